// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library, which no registry here serves): a
// row whose surface view (its last child) slides sideways to uncover the bottom view (its first
// child). The bottom view's layout_gravity picks the edge (left/start, else right), as in the
// library; only horizontal swipes are kept.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which drags with its own drag helper, the stub moves only the surface, by
 * setTranslationX or a view animation, and never moves the bottom view. The library's pull-out
 * mode slides that view in beside the surface. The status used for the listener calls is worked
 * out from the surface's translation alone.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status {Middle, Open, Close}

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private long downTime;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    /** -1 when the surface slides left (bottom view on the right), +1 when it slides right. */
    private int direction() {
        View bottom = bottom();
        if (bottom == null) return -1;
        int gravity = Gravity.getAbsoluteGravity(((LayoutParams) bottom.getLayoutParams()).gravity, getLayoutDirection());
        return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? 1 : -1;
    }

    private float openOffset() {
        View bottom = bottom();
        return bottom == null ? 0 : direction() * bottom.getWidth();
    }

    public void open(boolean smooth, boolean notify) {
        settle(openOffset(), smooth, notify);
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    public void close(boolean smooth, boolean notify) {
        settle(0, smooth, notify);
    }

    private void settle(float target, boolean smooth, boolean notify) {
        View surface = surface();
        if (surface == null) return;
        surface.animate().cancel();
        if (smooth && isAttachedToWindow()) {
            surface.animate().translationX(target)
                    .setUpdateListener(a -> offsetChanged(surface.getTranslationX(), notify))
                    .withEndAction(() -> offsetChanged(target, notify))
                    .start();
        } else {
            surface.setTranslationX(target);
            offsetChanged(target, notify);
        }
    }

    private void offsetChanged(float offset, boolean notify) {
        Status previous = status;
        float open = openOffset();
        status = offset == 0 ? Status.Close : (open != 0 && Math.abs(offset) >= Math.abs(open) ? Status.Open : Status.Middle);
        if (!notify) return;
        List<SwipeListener> targets = new ArrayList<>(listeners);
        for (SwipeListener l : targets) {
            if (previous == Status.Close && status != Status.Close) l.onStartOpen(this);
            if (previous == Status.Open && status != Status.Open) l.onStartClose(this);
            l.onUpdate(this, (int) offset, 0);
            if (status == Status.Open && previous != Status.Open) l.onOpen(this);
            if (status == Status.Close && previous != Status.Close) l.onClose(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottom() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                startOffset = surface().getTranslationX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottom() == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                startOffset = surface().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float open = openOffset();
                float offset = Math.max(Math.min(startOffset + ev.getX() - downX, Math.max(0, open)), Math.min(0, open));
                dragging = true;
                surface().setTranslationX(offset);
                offsetChanged(offset, true);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) return super.onTouchEvent(ev);
                dragging = false;
                // xvel is the mean speed since the finger went down, in pixels per second, and
                // yvel is always 0. For example, 300 px in 0.5 s gives 600. The library instead
                // reports the release speed its drag helper tracks.
                float elapsed = Math.max(1, ev.getEventTime() - downTime) / 1000f;
                float xvel = (ev.getX() - downX) / elapsed;
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, xvel, 0);
                float open = openOffset();
                // Position alone decides here: past half the bottom view's width the row opens,
                // otherwise it closes. The library can also settle a fast fling by its speed.
                if (open != 0 && Math.abs(surface().getTranslationX()) > Math.abs(open) / 2) open(true, true);
                else close(true, true);
                return true;
            }
            default:
                return super.onTouchEvent(ev);
        }
    }
}
