/*
 * A PhotoView whose double tap always returns the image to scale 1. Before each touch is
 * dispatched, it lets the parent intercept drags at the image edges only while the image is not
 * zoomed in.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoView;

public class ZoomableImageView extends PhotoView {

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDoubleTap();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDoubleTap();
    }

    private void initDoubleTap() {
        // Installing this listener replaces the library's own double-tap handling.
        setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Returns to the unzoomed scale, and returning true consumes the double tap.
                setScale(1L);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checked on every touch event. At scale 1 or below, the parent may take over drags at the
        // edges, and when zoomed in the drags pan the image instead.
        setAllowParentInterceptOnEdge(getScale()<=1);
        return super.dispatchTouchEvent(event);
    }

}
