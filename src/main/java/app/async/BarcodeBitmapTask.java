/*
 * Converts a string into a barcode BitmapDrawable off the main thread and hands it to a
 * ResultListener. Each character becomes its numeric value, and the list goes to
 * BitDataSync.createBarDrawable. A failure is stored and the task is cancelled, so onCancelled
 * reports it through onError; a null drawable with no error also reaches onError. Listener calls
 * are skipped once the context is no longer alive.
 */
package app.async;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.util.ArrayList;
import java.util.List;

public class BarcodeBitmapTask extends AsyncTask<Object, Void, BitmapDrawable> {

    private Context context = null;
    private ResultListener listener = null;
    private OutOfMemoryError memoryError = null;
    private Exception exception = null;

    public BarcodeBitmapTask(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected BitmapDrawable doInBackground(Object... params) {
        // params[0] must be a String. Example: "4902" becomes [4, 9, 0, 2].
        // Character.getNumericValue maps letters to 10 to 35 and characters with no numeric value
        // to -1.
        String value = (String) params[0];

        List<Integer> numList = new ArrayList<>();
        for (int i = 0, len = value.length(); i < len; i++) {
            numList.add(Character.getNumericValue(value.charAt(i)));
        }

        BitmapDrawable drawable = null;
        try {
            drawable = BitDataSync.createBarDrawable(context, numList);
        } catch (OutOfMemoryError e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.memoryError = e;
            this.cancel(true);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.exception = e;
            this.cancel(true);
        }
        return drawable;
    }

    @Override
    protected void onCancelled(BitmapDrawable drawable) {
        super.onCancelled(drawable);
        if (CampusUtils.isContextAlive(this.context)) {
            this.listener.onError(this.memoryError, this.exception);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        super.onPostExecute(drawable);
        if (CampusUtils.isContextAlive(this.context)) {
            if (drawable != null) {
                this.listener.onSuccess(drawable);
            } else {
                // Reached when createBarDrawable returned null without throwing, so both error
                // arguments are null.
                this.listener.onError(this.memoryError, this.exception);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (!CampusUtils.isContextAlive(this.context)) {
            this.cancel(true);
        }
    }

    public interface ResultListener {
        void onSuccess(BitmapDrawable drawable);

        void onError(OutOfMemoryError memoryError, Exception exception);
    }
}
