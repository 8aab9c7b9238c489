/*
 * Reads a width-to-height ratio from the fixedAspectRatio XML attribute, defaulting to 1. During
 * measure it turns the one dimension the parent fixes exactly into an exact value for the other.
 * When both dimensions or neither are exact, the specs pass through unchanged and the ratio has no
 * effect.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvora.android.acmobileandroidzebra.R;

/**
 * A FrameLayout that knows what its aspect ratio has to be.
 */
public class FixedAspectFrameLayout extends FrameLayout {
	/**
	 * Width divided by height, so 1.5 means half again as wide as tall.
	 */
	private float aspectRatio;

	public FixedAspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectFrameLayout);
		aspectRatio = a.getFloat(R.styleable.FixedAspectFrameLayout_fixedAspectRatio, 1.0f);
		// The TypedArray must be recycled once the value has been copied out.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With an exact width of 300 and a ratio of 1.5, the height becomes exactly (int) 200.0 =
		// 200, and fractions are truncated.
		if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width / aspectRatio);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int width = (int) (height * aspectRatio);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
