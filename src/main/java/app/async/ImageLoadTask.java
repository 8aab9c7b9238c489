/*
 * Downloads an image from one URL on a background thread, scales it to an icon size chosen from
 * the screen size, and sets it on an ImageView. doInBackground first checks the memory cache from
 * BitmapCache, then fetches over HttpURLConnection, decodes through ImageUtils and stores the
 * result under the URL. onPostExecute then applies a non-null bitmap on the UI thread. The view
 * and context are held weakly, so a task whose screen has gone returns or applies nothing. A
 * static lock makes the background work of every instance run one at a time.
 */
package app.async;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像読込タスク
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	/** 排他制御のためのJavaロック. */
	private static final Object LOCK = new Object();

	/** memory cache */
	private LruCache<String, Bitmap> bitmapCache = BitmapCache.createMemoryCache();

	private WeakReference<ImageView> imageViewRef;
	private String url;
	private WeakReference<Context> contextRef;

	/**
	 * Constructor
	 *
	 * @param imageView image view
	 * @param url URL
	 * @param context context
	 */
	public ImageLoadTask(ImageView imageView, String url, Context context) {
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.url = url;
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// The lock is held across cache lookup, download and cache put, so no two tasks of this
		// class download at the same time.
		synchronized (LOCK) {
			if (StringUtil.isEmpty(this.url)) {
				return null;
			}
			Bitmap bitmapFromBitmapCache = this.bitmapCache.get(this.url);
			if (bitmapFromBitmapCache != null) {
				return bitmapFromBitmapCache;
			}

			Context context = this.contextRef.get();
			if (context == null) return null;

			Bitmap bitmap = null;
			if (!StringUtil.isEmpty(this.url)) {
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					URL imageURL = new URL(this.url);
					// Tags socket traffic from this thread for TrafficStats accounting before the
					// connection opens.
					TrafficStats.setThreadStatsTag(1009);
					conn = (HttpURLConnection) imageURL.openConnection();

					// ヘッダ付与
					conn.setRequestProperty(
							"USER-AGENT",
							CampusUtils.getUserAgent(context));
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);

					// 接続
					conn.connect();
					// An error status makes getInputStream throw IOException, which is logged
					// below and leaves bitmap null.
					conn.getResponseCode();
					in = conn.getInputStream();
					// Extra-large screens get a 64 dp square whose corners are rounded with that
					// pixel size; every other screen size gets a plain 48 dp square.
					int ss = context.getResources().getConfiguration()
							.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					if (ss == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						float px = ImageUtils.dpToPx(context, 64);
						bitmap = ImageUtils.decodeScaled(in, px, px);
						if (bitmap != null) {
							bitmap = ImageUtils.roundCorners(bitmap, (int) px);
						}
					} else {
						float px = ImageUtils.dpToPx(context, 48);
						bitmap = ImageUtils.decodeScaled(in, px, px);
					}
				} catch (IOException e) {
					AppLog.warnThrowable(e.getMessage(), e);
				} catch (OutOfMemoryError e) {
					AppLog.errorThrowable(e.getMessage(), e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							AppLog.errorThrowable(e.getMessage(), e);
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}

			}

			// Only successful decodes are cached, so a URL that failed is fetched again by the
			// next task.
			if (bitmap != null) {
				this.bitmapCache.put(this.url, bitmap);
			}

			return bitmap;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null result, from an empty URL, a lost context or a failed fetch, leaves the view's
		// current image unchanged.
		if (bitmap != null) {
			ImageView imageView = this.imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

}
