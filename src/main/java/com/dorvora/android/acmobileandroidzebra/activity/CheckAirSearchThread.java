/*
 * Runs a program-detail lookup for the keyword on this worker thread, then posts one of two
 * runnables to the main looper. It posts the AirSearch dialog runnable when a detail comes back
 * whose finished flag is null or true, and the not-account message runnable otherwise. Both
 * runnables read the activity, params, keyword and learning object back from this thread's fields.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Handler;
import android.os.Looper;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;

/**
 * Thread that checks the AirSearch account and then either shows the AirSearch dialog or a message
 */
class CheckAirSearchThread extends Thread {
    /**
     * Bound to the main looper in the constructor, so the runnables posted from run() execute on
     * the UI thread rather than here.
     */
    Handler uiHandler;
    // parent activity
    final CourseSelectionActivity activity;
    // learning params
    final LearningParams params;
    // keyword
    final String keyword;
    // current learning object
    final LearningObj learningObj;

    CheckAirSearchThread(final CourseSelectionActivity activity, final LearningParams params,
                                final String keyword, final LearningObj learningObj) {
        this.activity = activity;
        this.params = params;
        this.keyword = keyword;
        this.learningObj = learningObj;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        PrgDetail dummyPrgDetail = PlaybackHelper.loadPrgDetail(activity, null, uiHandler, params, VideoSourceProtocol.HTTP, keyword);
        // A null isFinished() counts as finished. A null detail, or a detail whose isFinished() is
        // false, leads to the not-account message.
        if (dummyPrgDetail != null &&
                (dummyPrgDetail.isFinished() == null || dummyPrgDetail.isFinished())) {
            uiHandler.post(new ShowAirSearchRunnable(this));
        } else {
            uiHandler.post(new NotAccountRunnable(this));
        }
    }
}
