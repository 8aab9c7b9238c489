/*
 * Linear layout manager whose programmatic scrolls animate the target item to the centre of the
 * RecyclerView instead of aligning an edge. Both scroll entry points build the same private
 * scroller, so scrollToPosition animates too rather than jumping.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterLayoutManager extends LinearLayoutManager {
	/**
	 * Kept because scrollToPosition receives no RecyclerView to take a context from.
	 */
	private Context context;

	public CenterLayoutManager(final Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * RecyclerView uses this four-argument form when the manager is named in an XML layout
	 * attribute.
	 */
	public CenterLayoutManager(final Context context,
			final AttributeSet attrs, final int defStyleAttr,
			final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	@Override
	public void smoothScrollToPosition(final RecyclerView recyclerView,
			final RecyclerView.State state, final int position) {
		final CenterSmoothScroller smoothScroller = new CenterSmoothScroller(
				recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	@Override
	public void scrollToPosition(final int position) {
		final CenterSmoothScroller smoothScroller = new CenterSmoothScroller(
				context);
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private static class CenterSmoothScroller extends LinearSmoothScroller {
		CenterSmoothScroller(final Context context) {
			super(context);
		}

		// Distance that puts the centre of the view on the centre of the box
		@Override
		public int calculateDtToFit(final int viewStart, final int viewEnd,
				final int boxStart, final int boxEnd, final int snapPreference) {
			// snapPreference is ignored, so the target is always centred. Example: box 0 to 1000
			// and view 100 to 300 give 500 minus 200, a shift of 300 that puts the view's centre
			// at 500.
			return (boxStart + (boxEnd - boxStart) / 2)
					- (viewStart + (viewEnd - viewStart) / 2);
		}
	}
}
