package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.h_2;

/**
 * Vertical layout that is not reversed, with a flag that can block l().
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public LinearLayoutManagerWithSmoothScroller(Context _context) {
        super(_context, VERTICAL, false);
    }

    private class PositionSmoothScroller extends h_2 {

        PositionSmoothScroller(Context recyclerView) {
            super(recyclerView);
        }

        public PointF a(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.a(targetPosition);
        }

        protected int B() {
            return -1;
        }
    }

    /**
     * Builds a new scroller for each call, so no state from an earlier scroll carries over.
     */
    public void I1(RecyclerView recyclerView, RecyclerView.y_2 state, int position) {
        RecyclerView.x_2 smoothScroller = new PositionSmoothScroller(recyclerView.getContext());
        smoothScroller.p(position);
        J1(smoothScroller);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    /**
     * Returns false whenever setScrollEnabled(false) was called. Otherwise it defers to the
     * superclass.
     */
    public boolean l() {
        return this.scrollEnabled && super.l();
    }
}
