/*
 * Loads a program's detail off the main thread and reports the outcome on the main thread. run()
 * calls PlaybackHelper.loadPrgDetail over HTTP with the given params and search keyword. It then
 * posts NotAvailableRunnable or ShowAirSearchRunnable to a main-looper Handler. Those runnables
 * read the activity back through this thread's package-visible fields.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Handler;
import android.os.Looper;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;

class LearningLaunchThread extends Thread
{
    final NavigationActivity activity;
    final LearningParams params;
    final String searchKeyword;
    final LearningObj learningObj;

    /**
     * Bound to the main looper so that the posted runnables run on the UI thread, not on this
     * worker thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    LearningLaunchThread(NavigationActivity activity, LearningParams params, String searchKeyword, LearningObj learningObj)
    {
        this.activity = activity;
        this.params = params;
        this.searchKeyword = searchKeyword;
        this.learningObj = learningObj;
    }

    @Override
    public void run()
    {
        PrgDetail prgDetail = PlaybackHelper.loadPrgDetail(activity, null, handler, params, VideoSourceProtocol.HTTP, searchKeyword);
        // A null result counts as not available, and so does an explicit false from isFinished().
        // A null isFinished() is treated like a finished program.
        if (prgDetail == null || (prgDetail.isFinished() != null && !prgDetail.isFinished()))
        {
            handler.post(new NotAvailableRunnable(this));
        }
        else
        {
            handler.post(new ShowAirSearchRunnable(this));
        }
    }
}
