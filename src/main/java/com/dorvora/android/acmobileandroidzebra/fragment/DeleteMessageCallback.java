/*
 * Handles the result of the request sent by DeleteMessageClickListener, reading that listener's
 * fragment and list position. onStart shows the host activity's loading indicator. onResult
 * reloads the messages, marks the fragment for refresh, stores the position and clears cached
 * threads for the forum. onError hides refreshing, shows a failure message and logs the exception.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationActivity;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ForumThreadLoader;

import app.async.JsonRpcTask;

import org.json.JSONObject;

class DeleteMessageCallback implements JsonRpcTask.JsonRpcListener {
    final DeleteMessageClickListener clickListener;

    DeleteMessageCallback(DeleteMessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(JSONObject result) {
        // All updates are skipped when CampusUtils reports the activity unavailable, so nothing
        // touches a fragment whose host is gone.
        if (!CampusUtils.isActivityUnavailable(clickListener.fragment.getActivity())) {
            DiscussionDetailFragment fragment = clickListener.fragment;
            fragment.loadMessages(false, DiscussionDetailFragment.isTopLevelStatic(fragment));
            DiscussionDetailFragment fragment2 = clickListener.fragment;
            fragment2.needsRefresh = true;
            // The refresh flag and the list index of the chosen message are set together, right
            // after the reload is requested.
            fragment2.pendingTopPosition = clickListener.position;
            // Drops the cached threads for this forum so they are not shown from the cache after
            // the message changes.
            new ForumThreadLoader(fragment2.getContext()).removeThreads(DiscussionDetailFragment.getForumId(fragment2));
        }
    }

    @Override
    public void onStart() {
        // Only DiscussionActivity and NotificationActivity get a loading indicator; any other host
        // shows nothing.
        if (clickListener.fragment.getActivity() instanceof DiscussionActivity) {
            ((DiscussionActivity)clickListener.fragment.getActivity()).showLoadingProgress();
        } else if (clickListener.fragment.getActivity() instanceof NotificationActivity) {
            ((NotificationActivity)clickListener.fragment.getActivity()).showLoading();
        }
    }

    @Override
    public void onRequest() {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onError(Exception ex, Integer taskId) {
        // Refreshing is hidden before the availability check, so it is cleared even when no
        // message can be shown.
        clickListener.fragment.hideRefreshing();
        if (CampusUtils.isActivityAvailable(clickListener.fragment.getActivity())) {
            CampusUtils.showMessage(clickListener.fragment.getActivity(), clickListener.fragment.getActivity().getString(R.string.failed_delete_message));
        }

        AppLog.errorThrowable(ex.getLocalizedMessage(), ex);
    }
}
