/*
 * Runs a learning-completion sync on a background thread and turns the server's reply into a
 * success flag: only an info object titled "success" means true. On success, a live activity gets
 * a toast, an "AUTHSYNC_COMPLETED" broadcast and the optional CompletionListener call; on failure
 * it gets only a toast. An exception cancels the task instead, so onCancelled logs it and no toast
 * is shown.
 */
package app.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.RemoteInfoLoader;
import com.dorvora.android.acmobileandroidzebra.item.TextInfo;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import app.auth.LearningStatusClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AuthSyncTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<Activity> activityRef = null;
    private CompletionListener listener = null;
    private LearningParams params = null;
    private Exception exception = null;

    public AuthSyncTask(Activity activity, LearningParams params, CompletionListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {

            TextInfo info;
            // An empty section selects RemoteInfoLoader and any other section
            // LearningStatusClient; a null section throws here and takes the cancel path.
            if (params.getSection().equals("")) {
                info = RemoteInfoLoader.fetchInfo(params);
            } else {
                info = LearningStatusClient.fetchLearningResult(params);
            }

            // Only the exact title "success" gives true; "fail", any other title and a null info
            // all end as false.
            if (info != null) {
                if ("success".equals(info.getTitle())) {
                    return true;
                } else if ("fail".equals(info.getTitle())) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            this.exception = e;
            // Cancelling sends completion to onCancelled, so onPostExecute's toast and broadcast
            // are skipped for exceptions.
            cancel(true);
        }

        return false;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        // Only parser, SAX and IO failures are logged; other exception types end the task with no
        // log.
        if (this.exception instanceof ParserConfigurationException) {
            AppLog.errorThrowable("Slide XML Parse Error.", this.exception);
        } else if (this.exception instanceof SAXException) {
            AppLog.errorThrowable("Slide XML Parse Error.", this.exception);
        } else if (this.exception instanceof IOException) {
            AppLog.errorThrowable("Storage Error.", this.exception);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        Activity activity = activityRef.get();
        // The activity may have been collected or be finishing by the time the result arrives.
        if (!CampusUtils.isActivityAlive(activity)) {
            return;
        }

        if (aBoolean) {
            CampusUtils.showToast(activity, activity.getString(R.string.success_completing));
            activity.sendBroadcast(new Intent("AUTHSYNC_COMPLETED"));
            if (this.listener != null) {
                this.listener.onComplete();
            }
        } else {
            CampusUtils.showToast(activity, activity.getString(R.string.failed_completing));
        }
    }

    public interface CompletionListener {
        void onComplete();
    }
}
