// Stand-in for daimajia swipe (com.daimajia.swipe): what the item manager needs from an adapter.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    /** Id of the SwipeLayout inside the row at {@code position}. */
    int getSwipeLayoutResourceId(int position);

    void notifyDatasetChanged();
}
