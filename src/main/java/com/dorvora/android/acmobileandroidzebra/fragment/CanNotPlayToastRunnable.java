/*
 * Shows the can-not-play message on the lecture activity; PrgDetailDownloadThread posts it to the
 * main looper when the fetched detail is null.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class CanNotPlayToastRunnable implements Runnable {
    final PrgDetailDownloadThread thread;

    CanNotPlayToastRunnable(PrgDetailDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.thread.fragment), AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.can_not_play));
    }
}
