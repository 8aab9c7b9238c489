/*
 * Fetches one forum post message through MessageService in the background and reports progress to
 * a PostMsgListener. The listener gets onLoadStarted first, then onMessageLoaded on success, or
 * onLoadError or onLoadCancelled when the task ends cancelled. A failed fetch cancels the task
 * itself, so its error reaches the listener through onCancelled.
 */
package app.async;

import android.os.AsyncTask;

import app.auth.MessageService;

import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

/**
 * Retrieves a post message of a forum.
 *
 */
public class PostMsgLoadTask extends AsyncTask<String, Void, Boolean> {

    private PostMsgListener callback;

    private NamedLink forum;
    private Exception error;

    private PostMsgItem message;

    public PostMsgLoadTask(NamedLink forum, PostMsgListener listener) {
        this.forum = forum;
        callback = listener;
    }

    @Override
    protected Boolean doInBackground(String... platforms) {
        // Expects at least two strings, the sender id and then the forum id; fewer throws
        // ArrayIndexOutOfBoundsException.
        String sendId = platforms[0];
        String forumId = platforms[1];
        // A null, empty or "0" forum id still counts as success, so onMessageLoaded is called with
        // a null message.
        if (forumId == null || forumId.equals("") || forumId.equals("0")) {
            // Don't bother fetching the message. For whatever reasons,
            // we don't have a forumId.
            return true;
        }

        try {
            message = MessageService.fetchPostMessage(forum, sendId, forumId);
        } catch (Exception e) {
            AppLog.errorThrowable("Error, Couldn't retrieve a message or forum name.", e);
            error = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which is where
            // the stored error is reported.
            cancel(true);

            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // false is only returned together with cancel(true), and AsyncTask routes a cancelled task
        // to onCancelled, so this return guards a path normally not taken.
        if(!result) {
            return;
        }

        if (callback != null) {
            callback.onMessageLoaded(message);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (callback != null) {
            if (error != null) {
                callback.onLoadError(error);
            } else {
                callback.onLoadCancelled();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (callback != null) {
            callback.onLoadStarted();
        }
    }

    public interface PostMsgListener {

        public void onMessageLoaded(PostMsgItem data);

        public void onLoadStarted();

        public void onLoadCancelled();

        public void onLoadError(Exception error);

    }

}
