package com.dorvora.android.acmobileandroidzebra.activity;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;

/**
 * Runs on the main thread. It stops the shake sensor, closes the dialog if it is still open, and
 * logs whether the video position lay within minSec..maxSec.
 */
class AuthTimeoutRunnable implements Runnable {
    final AuthTimeoutThread thread;
    final int position;

    AuthTimeoutRunnable(AuthTimeoutThread thread, int position) {
        this.thread = thread;
        this.position = position;
    }

    @Override
    public void run() {
        VideoPlayerActivity.getSensorHelper(this.thread.activity).reset();
        // Setting false closes the prompt state. While the position is still in the window,
        // AttendanceThread will then prompt again; it is written after the reset, so that prompt
        // keeps the shake listener it sets.
        this.thread.activity.statusMap.put(this.thread.time, false);
        if (this.thread.dialog.isShowing()) {
            this.thread.dialog.dismiss();
        }

        if (this.position < this.thread.minSec || this.thread.maxSec < this.position) {
            AppLog.debug("out of display time:min=" + this.thread.minSec
                    + ",max=" + this.thread.maxSec + ",v_pos="
                    + this.position + ",before_orientation="
                    + this.thread.orientation);
        } else {
            AppLog.debug("display time:min=" + this.thread.minSec
                    + ",max=" + this.thread.maxSec + ",v_pos="
                    + this.position + ",before_orientation="
                    + this.thread.orientation);
        }
    }
}
