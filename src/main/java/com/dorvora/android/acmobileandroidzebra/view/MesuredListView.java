/*
 * A ListView that, when its height is not fixed exactly, makes its height the sum of its rows. It
 * measures up to 99 rows and adds dividers. Under AT_MOST the total is capped at the parent's
 * limit, and an exact height is kept as the superclass measured it.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;

public class MesuredListView extends android.widget.ListView {

	public MesuredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		// Runs the normal measure first, so the width and, in EXACTLY mode, the height are
		// available from getMeasured values.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		//set list height to fit all data
		if (mode != MeasureSpec.EXACTLY) {
			Adapter adapter = getAdapter();
			if (adapter != null && !adapter.isEmpty()) {
				int listPosition = 0;
				// Each row is a fresh view from the adapter with no recycled view, so every
				// measure inflates or binds up to 99 rows.
				for (listPosition = 0; listPosition < adapter.getCount() && listPosition < 99; listPosition++) {
				  View listItem = adapter.getView(listPosition, null, this);
				  if (listItem instanceof ViewGroup) {
					  // ViewGroup rows get WRAP_CONTENT list layout params so that they measure to
					  // their content.
					  listItem.setLayoutParams(new AbsListView.LayoutParams(
							  AbsListView.LayoutParams.WRAP_CONTENT, 
							  AbsListView.LayoutParams.WRAP_CONTENT)
					  );
				  }

				  listItem.measure(widthMeasureSpec, heightMeasureSpec);
				  height += listItem.getMeasuredHeight();
				}
				// Adds one divider height for each measured row. Three 50-pixel rows with a
				// 2-pixel divider give 150+6=156, and an AT_MOST limit of 120 then cuts this to
				// 120. An empty adapter yields 0.
				height += (getDividerHeight() * listPosition);
			}
			if (mode == MeasureSpec.AT_MOST && height > desiredHeight) {
				height = desiredHeight;
			}
			} else {
				height = getMeasuredHeight();
			}
			setMeasuredDimension(getMeasuredWidth(), height);
	}

}
