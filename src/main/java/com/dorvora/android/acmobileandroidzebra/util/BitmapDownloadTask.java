/*
 * Downloads and decodes one image from a URL on a background thread and reports each stage through
 * a Callback. onPreExecute fires onStart, and the worker fires onBitmapReady once an image
 * decodes. After that, either onPostExecute delivers onComplete or, when a URL or I/O error
 * cancels the task, onCancelled delivers onFailure with the stored exception.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * onBitmapReady is called on the worker thread; the other three run on the main thread as
     * AsyncTask callbacks.
     */
    public interface Callback {
        void onStart();

        void onFailure(Exception e);

        void onComplete(Bitmap bitmap);

        void onBitmapReady(Bitmap bitmap);
    }


    private Callback callback;
    /**
     * Set by the worker just before it cancels and read in onCancelled; it stays null when the
     * task is cancelled from outside.
     */
    protected Exception lastError = null;

    public BitmapDownloadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;

        try {
            // Only the first URL argument is used.
            URL aURL = new URL(urls[0]);
            TrafficStats.setThreadStatsTag(1009);
            InputStream is = aURL.openStream();
            // decodeStream returns null for data it cannot decode instead of throwing, so
            // onComplete can receive null.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (MalformedURLException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            lastError = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so onComplete
            // is skipped for a failed download.
            cancel(true);
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            lastError = e;
            cancel(true);
        }
        if (bitmap != null) {
            callback.onBitmapReady(bitmap);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        callback.onComplete(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.onFailure(lastError);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
