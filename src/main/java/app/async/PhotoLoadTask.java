/*
 * Loads a user's photo into an ImageView on a background thread, sharing decoded bitmaps through
 * an LruCache keyed by "uuid,size". loadInto puts a placeholder TaskDrawable on the view that
 * weakly points to its PhotoLoadTask. A later call can then find the running task, skip a
 * duplicate request for the same URL or cancel one for a different URL. doInBackground checks the
 * cache, downloads and decodes the image under a lock shared by all tasks, and caches the result.
 * onPostExecute applies the bitmap only if the view still holds this task, falling back to the
 * silhouette image when the load produced nothing.
 */
package app.async;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import app.net.SessionPrefs;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import androidx.collection.LruCache;

public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Weak so a pending download does not keep a discarded view alive; onPostExecute skips the
     * update once it has been cleared.
     */
    private final WeakReference<ImageView> imageViewRef;
    private WeakReference<Context> contextRef;
    private String uuid;
    private String photoSize;
    /**
     * Key for memoryCache, e.g. uuid "abc" and size "s" give "abc,s"; rebuilt in doInBackground
     * when the uuid is filled in from SessionPrefs.
     */
    private String cacheKey;
    /**
     * Assigned only inside doInBackground, so it stays null before the task starts and while it
     * waits on downloadLock.
     */
    private String requestUrl;
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Static, so all tasks run the cache check and download one at a time; a second task for the
     * same key that waits here then finds the first task's bitmap in the cache.
     */
    private final static Object downloadLock = new Object();

    public PhotoLoadTask(ImageView uPhoto, String uuid, String photoSize, Context c, LruCache<String, Bitmap> mc) {
        imageViewRef = new WeakReference<>(uPhoto);
        this.uuid = uuid;
        this.photoSize = photoSize;
        contextRef = new WeakReference<>(c);
        memoryCache = mc;
        cacheKey = this.uuid +","+photoSize;
    }

    /**
     * Returns false only when the view already carries a live task whose requestUrl equals the new
     * URL; a task that has not yet set requestUrl never matches, so it is cancelled and replaced.
     */
    private static boolean shouldStartLoad(String str_uuid, String photoSize, ImageView uPhoto) {
        final PhotoLoadTask loadTask = findLoaderTask(uPhoto);
        final String rUrl = buildImageUrl(str_uuid, photoSize);
        // If the task has taken and the uuid url value is the same, the URL download process is skipped.
        if (null != loadTask) {
            if (rUrl.equals(loadTask.requestUrl)) {
                return false;
            }
            // Otherwise the current task is cancelled.
            loadTask.cancel(true);
        }

        // No matching task is associated with the Image view, so a new downloading task is needed.
        return true;
    }

    /**
     * Example: uuid "abc" and size "s" give CampusUtils.userImageUrl + "?uuid=abc&size=s".
     */
    private static String buildImageUrl(String uuid, String photoSize) {
        StringBuffer urlBuilder = new StringBuffer();
        urlBuilder.append(CampusUtils.userImageUrl).append("?uuid=").append(uuid).append("&size=").append(photoSize);

        return urlBuilder.toString();
    }

    /**
     * Returns null for a null view, a view not showing a TaskDrawable, or one whose task has been
     * garbage-collected, since the drawable holds the task only weakly.
     */
    private static PhotoLoadTask findLoaderTask(ImageView uPhoto) {
        if (uPhoto != null) {
            Drawable drawable = uPhoto.getDrawable();
            if (drawable instanceof TaskDrawable) {
                TaskDrawable taskDrawable = (TaskDrawable) drawable;
                return TaskDrawable.taskOf(taskDrawable);
            }
        }
        return null;
    }

    public static void loadInto(ImageView uPhoto, String str_uuid, String photoSize, Context context, LruCache<String, Bitmap> memoryCache) {
        if (shouldStartLoad(str_uuid, photoSize,uPhoto)) {
            Context c = context;
            Bitmap placeHolderBitmap = ImageUtils.drawableToBitmap(c, R.drawable.ic_silhouttee);
            try {
                PhotoLoadTask loadTask = new PhotoLoadTask(uPhoto, str_uuid, photoSize, c, memoryCache);
                // The placeholder drawable links the view to the task before execution starts, so
                // findLoaderTask sees the task at once.
                TaskDrawable drawable = new TaskDrawable(c.getResources(), placeHolderBitmap, loadTask);

                // Visibility, color filter and alpha are reset because a reused view may still
                // carry state from a previous image.
                uPhoto.setVisibility(View.VISIBLE);
                uPhoto.setColorFilter(null);
                uPhoto.setImageAlpha(255);

                uPhoto.setImageDrawable(drawable);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                AppLog.warnThrowable(e.getMessage(), e);
            }
        } // end of if
    }

    private static class TaskDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable set on the view does not keep a finished or cancelled task
         * reachable.
         */
        private final WeakReference<PhotoLoadTask> taskRef;

        private TaskDrawable(Resources resources, Bitmap bitmap, PhotoLoadTask loadTask) {
            super(resources, bitmap);
            taskRef = new WeakReference<PhotoLoadTask>(loadTask);
        }

        static PhotoLoadTask taskOf(TaskDrawable taskDrawable){
            return taskDrawable.getTask();
        }
        private PhotoLoadTask getTask() {
            return taskRef.get();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap b = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        Context context = contextRef.get();

        // An empty uuid falls back to the one stored in SessionPrefs, and the cache key is rebuilt
        // to match.
        if (StringUtil.isEmpty(uuid)) {
            uuid = SessionPrefs.getUuid(context);
            cacheKey = uuid +","+photoSize;
        }

        // must be Sync always.
        synchronized (downloadLock) {
            if (memoryCache != null && StringUtil.isNotEmpty(cacheKey)) {
                b = memoryCache.get(cacheKey);
                if (b != null) {
                    return b;
                }
            }

            // Without both a uuid and a size no URL can be built, so null is returned and
            // onPostExecute shows the silhouette.
            if (StringUtil.isEmpty(uuid) || StringUtil.isEmpty(photoSize)) {
                return b;
            }

            try {
                requestUrl = buildImageUrl(uuid,photoSize);
                // Traffic statistics
                TrafficStats.setThreadStatsTag(1004);

                AppLog.debug(requestUrl); // Debug / check the user profile connection...

                // Connect the user profile URL.
                conn = (HttpURLConnection)new URL(requestUrl).openConnection();
                // Connecting and reading each time out after 30 seconds, throwing an IOException
                // subclass that the catch below logs.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();

                // A 404 becomes FileNotFoundException, which is an IOException, so it is only
                // logged as a warning and b stays null.
                if (conn.getResponseCode() == 404) {
                    conn.disconnect();

                    throw new FileNotFoundException("User Thumbnail Photo is Not Found >> " + requestUrl);
                }

                is = conn.getInputStream();

                String cntType = conn.getHeaderField("Content-Type");
                // Only bodies whose Content-Type starts with "image" are decoded; anything else,
                // or a missing header, is treated as a wrong URL.
                if (StringUtil.isNotEmpty(cntType) && cntType.startsWith("image")) {
                    b = BitmapFactory.decodeStream(is);
                } else {
                    throw new IOException("User Image url is wrong. [URL] " + requestUrl);
                }
            } catch (IOException e) {
                AppLog.warnThrowable(e.getMessage(),e);
            } catch (OutOfMemoryError e) {
                AppLog.errorThrowable(e.getMessage(),e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(),e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Only a successful decode is cached here; a failed load is cached as the silhouette
            // later, in onPostExecute.
            if (memoryCache != null && cacheKey != null && b != null) {
                memoryCache.put(cacheKey, b);
            }

            return b;
        } // end of synchronized
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        AppLog.verbose("onPostExecute - "+bm);

        // A task replaced by shouldStartLoad was cancelled and must not overwrite the view.
        if (isCancelled()) {
            return;
        }

        ImageView uPhoto = imageViewRef.get();
        Context c = contextRef.get();
        PhotoLoadTask loader = findLoaderTask(uPhoto);
        // The view may have been recycled and given a newer task, so only the task still attached
        // to it applies its result.
        if (this == loader && uPhoto != null && c != null) {
            uPhoto.setVisibility(View.VISIBLE);

            if (bm != null) {
                uPhoto.setColorFilter(null);
                uPhoto.setImageAlpha(255);
                uPhoto.setImageBitmap(bm);// Replace an image in the downloaded bitmap data.

                AppLog.verboseTagged(getClass(), "uPhoto width="+uPhoto.getWidth()+",height="+uPhoto.getHeight());
                AppLog.verboseTagged(getClass(), "bitmap size-> w="+bm.getWidth()+", h="+bm.getHeight());
            } else {
                // With no cache the view keeps showing the silhouette placeholder set by loadInto.
                if (memoryCache != null) {
                    Bitmap b = ImageUtils.drawableToBitmap(c, R.drawable.ic_silhouttee);

                    // Refresh the cache data.
                    if (b != null && cacheKey != null) {
                        // Caching the silhouette under this key makes later loads for the same
                        // uuid and size return it from the cache without another request.
                        memoryCache.put(cacheKey, b);
                    }

                    uPhoto.setColorFilter(null);
                    uPhoto.setImageAlpha(255);
                    uPhoto.setImageBitmap(b);
                }
            }
        }
    }
}
