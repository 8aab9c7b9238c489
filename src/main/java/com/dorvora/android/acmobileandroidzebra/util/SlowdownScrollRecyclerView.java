package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

//
// RecyclerView to set slow down scroll speed
//
public class SlowdownScrollRecyclerView extends RecyclerView {

    public static Float scrollFactor = 0.6f;

    public SlowdownScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Override fling to scroll slower at the same fling velocity
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX, (int)(velocityY * this.scrollFactor));
    }
}
