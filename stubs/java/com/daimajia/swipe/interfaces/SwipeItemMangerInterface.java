// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library): what an adapter's item manager
// does for the rows' SwipeLayouts.
package com.daimajia.swipe.interfaces;

import com.daimajia.swipe.SwipeLayout;

public interface SwipeItemMangerInterface {
    void closeAllItems();

    void removeShownLayouts(SwipeLayout layout);
}
