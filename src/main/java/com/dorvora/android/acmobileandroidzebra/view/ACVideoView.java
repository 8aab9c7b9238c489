/*
 * A VideoView whose measured size comes only from dimensions the caller supplies. It also turns
 * IllegalStateException from the underlying player into logged fallbacks: a caller-set position
 * for getCurrentPosition and false for isPlaying.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public class ACVideoView extends VideoView {

	private int videoHeight = 0;
	private int videoWidth = 0;
	/**
	 * Returned by getCurrentPosition when the player throws, and stays 0 until
	 * setCurrentPositionOnError is called.
	 */
	private int fallbackPosition = 0;

    public ACVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public ACVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setVideoDimensions(int width, int height){
		videoHeight = height;
		videoWidth = width;
	}

	@Override
	public int getCurrentPosition() {
		try {
			return super.getCurrentPosition();
		} catch (IllegalStateException e) {
			AppLog.errorThrowable(e.getMessage(), e);
			return this.fallbackPosition;
		}
	}

	@Override
	public boolean isPlaying() {
		try {
			return super.isPlaying();
		} catch (IllegalStateException e) {
			AppLog.errorThrowable(e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both measure specs are ignored, so the view is 0 by 0 until setVideoDimensions runs, and
		// after that it is exactly that size whatever the parent offers.
		setMeasuredDimension(videoWidth, videoHeight);
	}

	public void setCurrentPositionOnError(int fallbackPosition) {
		this.fallbackPosition = fallbackPosition;
	}
}
