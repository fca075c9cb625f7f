/*
 * Keeps a running estimate of how far an AbsListView has scrolled. It follows the middle visible
 * child and adds the change in that child's top edge to a total. syncState picks a child when
 * scrolling starts or when nothing is tracked, and onScroll drops the child once it is detached or
 * bound to another adapter position.
 */
package com.belrivia.activities.scroll;

import android.view.View;
import android.widget.AbsListView;

public class OnListGridScrollListener implements AbsListView.OnScrollListener {

    private int scroll = 0;
    private View mTrackedChild;

    private int mTrackedChildPrevTop;

    private int mTrackedChildPrevPosition;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) && mTrackedChild == null) {
            syncState(view);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mTrackedChild == null) {
            syncState(view);
        } else {
            // The delta only means something while the same view is still in this list at the same
            // adapter position; a recycled view would not give a usable delta.
            boolean childIsSafeToTrack = mTrackedChild.getParent() == view && view.getPositionForView(mTrackedChild) == mTrackedChildPrevPosition;

            if (childIsSafeToTrack) {
                final int top = mTrackedChild.getTop();
                float deltaY = top - mTrackedChildPrevTop;
                // Tops move opposite to the content, so a top going from 120 to 90 gives a deltaY
                // of -30 and adds 30 to scroll.
                scroll += -1 * deltaY;
                // Picks the middle child again and records its top, so the next delta is measured
                // from this frame.
                syncState(view);
            } else {
                // Adds nothing for this frame; the next onScroll call tracks a new child.
                mTrackedChild = null;
            }
        }
    }

    private void syncState(AbsListView view) {
        if (view.getChildCount() > 0) {
            mTrackedChild = getChildInTheMiddle(view);
            mTrackedChildPrevTop = mTrackedChild.getTop();
            mTrackedChildPrevPosition = view.getPositionForView(mTrackedChild);
        }
    }

    private View getChildInTheMiddle(AbsListView view) {
        // Integer division gives the middle index: 5 children give index 2, and 4 children also
        // give index 2.
        return view.getChildAt(view.getChildCount() / 2);
    }

}
