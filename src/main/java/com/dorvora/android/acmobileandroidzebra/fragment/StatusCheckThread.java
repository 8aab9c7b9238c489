/*
 * Reads one lecture's stored download status by its full name in the background, then posts a
 * StatusActionRunnable with the item's formatted description as the lecture name.
 * LectureListFragment.startStatusThread creates and starts one per download tap.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;
import android.os.Looper;

import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

// Looks up the download status off the main thread and reacts to it on the main thread
class StatusCheckThread extends Thread {
    final LectureListFragment fragment;
    final LearningParams params;
    final LearningItem item;
    /**
     * Bound to the main looper, so StatusActionRunnable's dialog code runs on the UI thread even
     * though this thread posts it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    StatusCheckThread(LectureListFragment fragment, LearningParams params, LearningItem item) {
        this.fragment = fragment;
        this.params = params;
        this.item = item;
    }

    @Override
    public void run() {
        super.run();
        VideoFileStatus status = VideoFileDao.getDownloadStatusByKey(fragment.getContext(), params.getFullName());
        String name = LectureListAdapter2.formatDescription(item.getBodyText(), item.getSummary());
        StatusActionRunnable action = new StatusActionRunnable(this, status, name);
        handler.post(action);
    }
}
