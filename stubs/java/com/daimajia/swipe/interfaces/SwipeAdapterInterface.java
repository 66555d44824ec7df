// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library): an adapter whose rows hold a
// SwipeLayout, with the id of that layout in the row at a position.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
