/*
 * A SeekBar stood on end, with the minimum at the bottom. Measuring and size changes reach the
 * superclass with width and height swapped, so it lays out its track along the view's height.
 * onDraw rotates the canvas to match that layout. Touches are handled here instead of by the
 * superclass: the y coordinate sets the progress, and the stored listener gets the start and stop
 * tracking calls.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar turned upright: the minimum is at the bottom and the maximum at the top.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Kept here so onTouchEvent can call onStartTrackingTouch and onStopTrackingTouch itself.
     */
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so the superclass places its track and thumb along the upright length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // A superclass measure of 400 wide by 40 tall becomes a view 40 wide by 400 tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the quarter turn, shifting by the height brings the drawing back into view, so the
        // superclass's x axis runs from bottom to top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed by onSizeChanged, so it is called again with the current size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves the touch unconsumed, so views behind can handle it.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                updateFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            // A cancelled gesture ends tracking without moving the thumb to the last position.
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Consuming every event keeps the move and up events coming after the down.
        return true;
    }

    /**
     * The distance from the bottom edge gives the progress, so the top edge is the maximum.
     */
    private void updateFromTouch(MotionEvent event) {
        int height = getHeight();
        // Skips the update when there is no height yet, which would otherwise be a division by
        // zero.
        if (height <= 0) {
            return;
        }
        // With max 100 and height 400, a touch at y 100 gives 100 - 25 = 75; a touch above the
        // view at y -20 gives 105, which the next line clamps to 100.
        int progress = getMax() - (int) (getMax() * event.getY() / height);
        progress = Math.max(0, Math.min(getMax(), progress));
        // setProgress reports the change to the listener.
        if (progress != getProgress()) {
            setProgress(progress);
        }
    }
}
