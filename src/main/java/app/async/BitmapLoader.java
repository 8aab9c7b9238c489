/*
 * Loads one image in the background, keyed by the string passed to execute, and sets it on an
 * ImageView. doInBackground first looks the key up in the supplied LruCache. On a miss it opens a
 * stream through the VideoSourceProtocol, decodes a downsampled bitmap with
 * ImageUtils.decodeSampled and caches it. onPostExecute applies the bitmap only if the view is
 * still reachable and the result is non-null.
 */
package app.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {
    private final Object lock = new Object();
    /**
     * The view is held weakly so a running load does not keep a discarded view alive;
     * onPostExecute skips the update once the view has been collected.
     */
    private final WeakReference<ImageView> imageRef;
    private float reqWidth;
    private float reqHeight;
    private int maxSize;
    private Context context;
    private VideoSourceProtocol protocol;
    private LruCache<String, Bitmap> cache;

    public BitmapLoader(Context context, ImageView imageView, VideoSourceProtocol protocol, float reqWidth,
                        float reqHeight, int maxSize, LruCache<String, Bitmap> cache) {
        this.imageRef = new WeakReference<>(imageView);
        this.context = context;
        this.protocol = protocol;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.maxSize = maxSize;
        this.cache = cache;
    }


    @Override
    protected Bitmap doInBackground(String... params) {
        // No key: nothing is loaded and the view is left unchanged.
        if (params[0] == null) {
            return null;
        }
        Bitmap result;

        // The cache lookup, the stream read and the cache put run as one block under this task's
        // lock.
        synchronized (lock) {
            result = cache.get(params[0]);
            if(result == null) {
                InputStream input = null;
                try {
                    input = protocol.getInputStream(params[0], context);
                    result = ImageUtils.decodeSampled(input, reqWidth, reqHeight, maxSize);
                    // A failed decode is not cached. The null result then leaves the view
                    // unchanged.
                    if(result != null) {
                        cache.put(params[0], result);
                    }
                } catch (IOException | OutOfMemoryError e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                } finally {
                    // The stream is closed whether decoding succeeded or threw; a failure while
                    // closing is only logged.
                    if(input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageRef.get();
        if(imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
