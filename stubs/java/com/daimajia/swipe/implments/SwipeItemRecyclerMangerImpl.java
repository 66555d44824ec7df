// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library): the item manager of a
// RecyclerView adapter. It tracks which positions are open across row recycling and keeps one row
// open at a time (the library's Single mode): a row that opens closes the others.
package com.daimajia.swipe.implments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl implements SwipeItemMangerInterface {
    private final SwipeAdapterInterface swipeAdapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new LinkedHashSet<>();

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter<?> adapter) {
        if (!(adapter instanceof SwipeAdapterInterface)) {
            throw new IllegalArgumentException("adapter should implement the SwipeAdapterInterface");
        }
        this.swipeAdapter = (SwipeAdapterInterface) adapter;
    }

    /** Called from onBindViewHolder: ties the row's SwipeLayout to its position. */
    public void bindView(View target, int position) {
        int resId = swipeAdapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = target.getId() == resId && target instanceof SwipeLayout ? (SwipeLayout) target : target.findViewById(resId);
        if (layout == null) throw new IllegalStateException("can not find SwipeLayout in target view");
        PositionTracker tracker = (PositionTracker) layout.getTag(resId);
        if (tracker == null) {
            tracker = new PositionTracker();
            layout.addSwipeListener(tracker);
            layout.setTag(resId, tracker);
            shownLayouts.add(layout);
        }
        tracker.position = position;
        // a recycled row shows the state of its new position, without telling the listeners
        if (openPositions.contains(position)) layout.open(false, false);
        else layout.close(false, false);
    }

    @Override
    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) layout.close();
    }

    private void closeAllExcept(SwipeLayout keep) {
        for (SwipeLayout layout : shownLayouts) {
            if (layout != keep) layout.close();
        }
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    private class PositionTracker implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onStartOpen(SwipeLayout layout) {
            closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            openPositions.clear();
            openPositions.add(position);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
