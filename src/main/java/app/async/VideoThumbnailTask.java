/*
 * Fetches a video thumbnail through ImageUtil.loadBitmap off the UI thread and switches the
 * visibility of an ImageView, a placeholder layout and an empty-state view around it. Before
 * loading, the placeholder is hidden when path is non-empty. Otherwise it is shown when the image
 * view is visible but has nothing loaded. After loading, the placeholder is hidden, and the result
 * decides between showing the bitmap and showing the empty view. The constructor's protocol, size
 * and position are forwarded unchanged to the loader.
 */
package app.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.lang.ref.WeakReference;

public class VideoThumbnailTask extends AsyncTask<String, Void, Bitmap> {
  private VideoSourceProtocol protocol;
	private String path;
	private float width, height;
	private int position;
	private Context context;
	private final WeakReference<ImageView> imageRef;
	private LinearLayout placeholderLayout;
	private boolean showImage;
	private TextView emptyView;
	private OatVideoPlayer player;

	public VideoThumbnailTask(Context context, ImageView imageView, VideoSourceProtocol protocol, float width, float height, int position) {
		this.imageRef = new WeakReference<ImageView>(imageView);
		this.context = context;
		this.protocol = protocol;
		this.width = width;
		this.height = height;
		this.position = position;
		// Starts true, so a loaded image is made visible and a failed load reveals the empty view.
		this.showImage = true;
	}

	/**
	 * A BitmapDrawable counts as loaded only if it holds a bitmap; any other non-null drawable
	 * counts as loaded, and no drawable gives false.
	 */
	private boolean isBitmapLoaded(ImageView imageView) {
		boolean isLoaded = false;
		Drawable drawable = imageView.getDrawable();
		boolean isDrawable = drawable != null;
		if (isDrawable && drawable instanceof BitmapDrawable) {
	    BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
	    Bitmap bitmap = bitmapDrawable.getBitmap();
	    if (bitmap != null) {
	    	isLoaded = true;
	    }
	    return isLoaded;
		}
		return isDrawable;		
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is used as the source string.
		return ImageUtil.loadBitmap(params[0], context, protocol, width, height, position);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The placeholder is hidden whether or not a bitmap was returned.
		if (placeholderLayout != null && placeholderLayout.getVisibility() == View.VISIBLE) {
			placeholderLayout.setVisibility(View.GONE);
		}
		final ImageView imageView = imageRef.get();
		if (bitmap != null) {
			if (emptyView != null) {
				// player is read whenever emptyView is set, so both must be set together; the
				// empty view is hidden only on the Slide tab.
				if (player.getScreenTab() == VideoScreenTab.Slide) {
					emptyView.setVisibility(View.GONE);
				}
			}
			if (imageView != null) {
				// showImage only controls visibility; the bitmap is set on the view either way.
				if (showImage) {
			    imageView.setVisibility(View.VISIBLE);
				}
		    imageView.setImageBitmap(bitmap);
		  }
		} else {
			if (emptyView != null && showImage) {
				emptyView.setVisibility(View.VISIBLE);
			}
			if (imageView != null) {
			  // On a failed load the image view is hidden even when showImage is false.
			  imageView.setVisibility(View.GONE);
			}
		}
	}

  @Override
  protected void onPreExecute() {
  	if (StringUtil.isNotEmpty(path)) {
  		if (placeholderLayout != null && placeholderLayout.getVisibility() == View.VISIBLE) {
  			placeholderLayout.setVisibility(View.GONE);
  		}
  	} else {
  		final ImageView imageView = imageRef.get();
  		// If image exists but not loaded, display placeholder.
  		if (placeholderLayout != null && imageView != null) {
  			// Shows the placeholder only for a visible view whose drawable isBitmapLoaded rejects,
  			// e.g. a BitmapDrawable with no bitmap.
  			if (imageView.getVisibility() == View.VISIBLE && !isBitmapLoaded(imageView)) {
  				placeholderLayout.setVisibility(View.VISIBLE);
  			}
  		}
  	}
  }
}
