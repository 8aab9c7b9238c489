package task;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.RemoteInfoLoader;
import com.dorvora.android.acmobileandroidzebra.item.TextInfo;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.auth.LearningStatusClient;

/**
 * Marks one lecture as completed at the server, the way the completion button of the learning
 * dialog does: a lecture without a section goes through RemoteInfoLoader, any other through
 * LearningStatusClient. A "success" result runs onCompleted when one is given; a "fail" result or
 * a failed request shows the failed-completing message.
 */
public class CompletionTask extends AsyncTask<Void, Void, TextInfo> {

    private final Activity activity;
    private final LearningParams params;
    private final Runnable onCompleted;

    public CompletionTask(Activity activity, LearningParams params, Runnable onCompleted) {
        this.activity = activity;
        this.params = params;
        this.onCompleted = onCompleted;
    }

    @Override
    protected TextInfo doInBackground(Void... voids) {
        try {
            if (params.getSection().equals("")) {
                return RemoteInfoLoader.fetchInfo(params);
            }
            return LearningStatusClient.fetchLearningResult(params);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TextInfo info) {
        if (info != null && "success".equals(info.getTitle())) {
            if (onCompleted != null) {
                onCompleted.run();
            }
            return;
        }
        if ((info == null || "fail".equals(info.getTitle())) && activity != null && !activity.isFinishing()) {
            CampusUtils.showMessage(activity, activity.getString(R.string.failed_completing));
        }
    }
}
