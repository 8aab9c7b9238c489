/*
 * A LinearLayoutManager that behaves like its parent except when laying out children. There, an
 * IndexOutOfBoundsException thrown by the superclass is caught and logged instead of propagating.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

//
// To avoid IndexOutOfBoundsException from specific LinearLayoutManager
//
public class WrapCustomLinearLayout extends LinearLayoutManager {
    public WrapCustomLinearLayout(Context context) {
        super(context);
    }

    public WrapCustomLinearLayout(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapCustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // When caught, the pass ends with whatever the superclass laid out before it threw; other
        // exceptions still propagate.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            AppLog.errorTagged(WrapCustomLinearLayout.class,"meet a IOOBE in RecyclerView");
        }
    }
}
