/*
 * Waits four seconds off the UI thread after a shake prompt opens, then hands the prompt's timeout
 * to the handler it was given. If statusMap already holds false for this prompt time (a shake
 * answered it), it stops without posting. Otherwise it reads the playback second and posts
 * AuthTimeoutRunnable with it.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.ui.AuthDialog;

class AuthTimeoutThread extends Thread {
    final VideoPlayerActivity activity;
    final Integer time;
    final Handler handler;
    final AuthDialog dialog;
    final int minSec;
    final int maxSec;
    final int orientation;

    AuthTimeoutThread(VideoPlayerActivity activity,Integer time,Handler handler,AuthDialog dialog,int minSec, int maxSec, int orientation) {
        this.activity = activity;
        this.time = time;
        this.handler = handler;
        this.dialog = dialog;
        this.minSec = minSec;
        this.maxSec = maxSec;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        CampusUtils.sleep(4000);

        if (this.activity.statusMap.containsKey(this.time)) {
            if (!this.activity.statusMap.get(this.time)) {
                return;
            }
        }

        // Milliseconds become whole seconds, so 125700 ms gives 125; the runnable compares this
        // with minSec and maxSec.
        final int position = VideoPlayerActivity.getVideoView(this.activity).getCurrentPosition() / 1000;

        this.handler.post(new AuthTimeoutRunnable(this,position));
    }
}
