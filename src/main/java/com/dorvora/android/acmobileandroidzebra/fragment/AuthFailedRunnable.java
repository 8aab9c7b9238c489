/*
 * Shows the authorization-failed message on the lecture activity; PrgDetailDownloadThread posts it
 * to its main-looper handler when fetching the detail throws AuthorizationException.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class AuthFailedRunnable implements Runnable {
    final PrgDetailDownloadThread thread;

    AuthFailedRunnable(PrgDetailDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        String str = AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.authorization_failed);
        CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.thread.fragment), str);
    }
}
