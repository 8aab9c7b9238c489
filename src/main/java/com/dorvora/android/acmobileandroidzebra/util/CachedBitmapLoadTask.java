/*
 * Fetches an image for an ImageView through an in-memory LRU cache, going to the network only when
 * the cache has no entry for the URL. The view's tag, captured at construction, must equal the
 * requested URL or the task returns null, so a view that has moved on to another image drops the
 * stale request. Because every instance waits on one static lock, a second task for the same URL
 * finds the first task's result in the cache instead of downloading again.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.collection.LruCache;

public class CachedBitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    protected String url;
    LruCache<String, Bitmap> cache;
    String tag;
    // Shared by all tasks so that only one image is downloaded at a time
    private static final Object lock = new Object();
    /**
     * A weak reference, so a pending task does not keep the view alive; doInBackground never reads
     * it.
     */
    final WeakReference<ImageView> imageViewRef;

    public CachedBitmapLoadTask(ImageView imageView, LruCache<String, Bitmap> cache) {
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.cache = cache;
        // The tag is read once, on the constructing thread; later tag changes on the view do not
        // affect this task's check.
        this.tag = (String) imageView.getTag();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (isCancelled())
            return null;

        url = params[0];
        // An empty tag, or one naming a different URL, ends the task with null before any lock or
        // network use.
        if (StringUtil.isEmpty(tag) || !tag.equals(url)) {
            return null;
        }
        synchronized (lock) {

            InputStream in = null;
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                if (StringUtil.isEmpty(url))
                    return null;

                // Checked inside the lock, so a task that waited behind a download of the same URL
                // reuses that bitmap.
                Bitmap bitmapCache = cache.get(url);
                if (bitmapCache != null) {
                    AppLog.verbose("use cache >> " + url);
                    return bitmapCache;
                }

                // Tags sockets opened on this thread for system traffic statistics; the tag stays
                // on the thread afterwards.
                TrafficStats.setThreadStatsTag(1009);

                URL imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();
                in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                if (StringUtil.isNotEmpty(url) && bitmap != null)
                    cache.put(url, bitmap);
            } catch (Exception e) {
                AppLog.infoThrowable(e.getMessage(), e);
                return null;
            } catch (OutOfMemoryError e) {
                AppLog.errorThrowable(e.getMessage(), e);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }
    }
}
