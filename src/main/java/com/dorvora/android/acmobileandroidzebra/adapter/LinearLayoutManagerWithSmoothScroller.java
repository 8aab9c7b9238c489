/*
 * Each smooth scroll uses a new PositionSmoothScroller built with the list's context, which aligns
 * the target item with the top edge. setScrollEnabled sets a flag, and canScrollVertically
 * combines that flag with the superclass's answer.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Vertical layout that is not reversed, with a flag that can block canScrollVertically().
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    /**
     * Starts true, so scrolling works until setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    public LinearLayoutManagerWithSmoothScroller(Context _context) {
        super(_context, VERTICAL, false);
    }

    private class PositionSmoothScroller extends LinearSmoothScroller {

        PositionSmoothScroller(Context recyclerView) {
            super(recyclerView);
        }

        public PointF computeScrollVectorForPosition(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        protected int getVerticalSnapPreference() {
            // -1 is LinearSmoothScroller.SNAP_TO_START: the target ends with its top at the top of
            // the list instead of at the nearest edge.
            return -1;
        }
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new PositionSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    public boolean canScrollVertically() {
        // When the flag is false, RecyclerView treats the list as unable to scroll vertically, so
        // drags and flings do not move it.
        return this.scrollEnabled && super.canScrollVertically();
    }
}
