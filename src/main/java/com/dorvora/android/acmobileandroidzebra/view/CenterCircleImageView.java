/*
 * Draws the view's drawable as an anti-aliased circle. onDraw turns the drawable into a bitmap,
 * rasterising vector drawables into a cached bitmap, then crops it to a centred square. It scales
 * that square to the smaller side of the canvas and paints it through a BitmapShader. onDraw
 * records that diameter in fallbackSize, and onMeasure falls back to it when the parent gives no
 * size.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public class CenterCircleImageView extends AppCompatImageView {
	private Paint paint;
	/**
	 * Offscreen target for rasterising a vector drawable. It is created once, at the first vector
	 * draw, with that drawable's intrinsic size and is reused for later draws.
	 */
	private Bitmap circleBitmap;
	private Canvas bitmapCanvas;


	/**
	 * Diameter used on the last draw, which is the smaller canvas side. It is 0 before the first
	 * draw, so an unconstrained measure before then yields 0 width.
	 */
	private int fallbackSize;

	public CenterCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
	}
	
	public CenterCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
    }
	
	/**
	 * Returns the source itself when it is already square. Otherwise it draws the source at a
	 * negative offset into a new side-by-side bitmap of the shorter side: a 200x100 source gives
	 * w=100 and left=(100-200)/2=-50, so source columns 50 to 149 are kept.
	 */
	private Bitmap squareCrop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        
	    if (width == height)
            return source;

        int w = Math.min(width, height);

        Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float left = 0;
        float top = 0;

        if (width > w) {
            left = (w - width) / 2;
        }

        if (height > w) {
            top = (w - height) / 2;
        }

        canvas.drawBitmap(source, left, top, null);
        return bitmap;
    }
	
	/**
	 * EXACTLY and AT_MOST both take the spec size, and any other mode takes fallbackSize. Two
	 * pixels are then added in every case, so an AT_MOST spec of 300 gives 302.
	 */
	private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY
                || specMode == MeasureSpec.AT_MOST) {
            // We were told how big to be
            result = specSize;
        } else {
            // Fall back to the last drawn size
            result = this.fallbackSize;
        }
        result += 2;
        return result;
    }
	
	/**
	 * Same choice as measureHeight but without the extra two pixels.
	 */
	private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // We were told how big to be
            result = specSize;
        } else {
            // Fall back to the last drawn size
            result = this.fallbackSize;
        }

        return result;

	}
	
	@Override
	protected void onDraw(Canvas canvas) {

        BitmapDrawable bitmapDrawable = null;

        Drawable drawable = getDrawable();
        // Bitmap drawables are used directly, vector drawables are rasterised, and any other
        // drawable type leaves bitmapDrawable null, so nothing is drawn for it.
        if (drawable instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable)drawable;
        } else if (drawable instanceof VectorDrawable){
            if(this.circleBitmap == null){
                this.circleBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            if(this.bitmapCanvas == null){
                this.bitmapCanvas = new Canvas(this.circleBitmap);
            }

            // Clears the reused bitmap to transparent so the previous frame's pixels do not show
            // through the new render.
            this.circleBitmap.eraseColor(0);
            drawable.setBounds(0, 0, this.bitmapCanvas.getWidth(), this.bitmapCanvas.getHeight());
            drawable.draw(this.bitmapCanvas);
            bitmapDrawable = new BitmapDrawable(getResources(), this.circleBitmap);
        }

        if( drawable == null)
            return;

        if(getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if(bitmapDrawable == null) {
            return;
        }

        Bitmap bitmap = bitmapDrawable.getBitmap();
	    if (bitmap == null)
            return;

	    Bitmap cropped;
	    try {
	        cropped = squareCrop(bitmap);
	        // Stored before the size check so that onMeasure sees the latest canvas size even when
	        // this draw is skipped.
	        this.fallbackSize =  canvas.getWidth();
	        if(canvas.getHeight() < this.fallbackSize)
	            this.fallbackSize = canvas.getHeight();
	        if(this.fallbackSize <= 0)
	            return;

	        Bitmap scaled = Bitmap.createScaledBitmap(cropped, this.fallbackSize, this.fallbackSize, false);
			
			paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		} catch (OutOfMemoryError e) {
			AppLog.errorThrowable(e.getMessage(), e);
			return;
		}
		int radius = this.fallbackSize / 2;
		// The circle sits in the top-left square of the canvas, inset by one pixel. For a 120x80
		// canvas the diameter is 80, the centre is at (40,40) and the radius is 39.
		canvas.drawCircle(radius, radius, radius - 1, paint);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
}
