// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, which no registry here
// serves): a row of dots, one per page, the selected one filled. The page count comes from the
// ViewPager named by app:piv_viewPager (its adapter's count), else from app:piv_count (3 by
// default, as in the library).
package com.rd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import es.beldevo.emt.R;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float padding;
    private final int count;
    private final int viewPagerId;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 6 * density;
        padding = 8 * density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView);
        count = a.getInt(R.styleable.PageIndicatorView_piv_count, 3);
        viewPagerId = a.getResourceId(R.styleable.PageIndicatorView_piv_viewPager, View.NO_ID);
        a.recycle();
    }

    private int pages() {
        if (viewPagerId != View.NO_ID && getParent() instanceof View) {
            View pager = ((View) getParent()).getRootView().findViewById(viewPagerId);
            if (pager instanceof ViewPager && ((ViewPager) pager).getAdapter() != null) {
                return ((ViewPager) pager).getAdapter().getCount();
            }
        }
        return count;
    }

    /** Marks the page at this position as the current one. */
    public void setSelected(int position) {
        selection = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pages = pages();
        int width = (int) (pages * 2 * radius + Math.max(0, pages - 1) * padding) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pages = pages();
        float y = getPaddingTop() + radius;
        for (int i = 0; i < pages; i++) {
            float x = getPaddingLeft() + radius + i * (2 * radius + padding);
            paint.setColor(i == selection ? Color.WHITE : Color.argb(0x33, 0xff, 0xff, 0xff));
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
