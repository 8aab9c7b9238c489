/*
 * Runs on the main looper when PrgDetailLoadThread got no detail or one with isFinished false: it
 * dismisses and clears the shared dialog slot, then shows the not-account message filled with the
 * fragment's learningParams account id.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class NotAccountRunnable implements Runnable {
    final PrgDetailLoadThread thread;

    NotAccountRunnable(PrgDetailLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (this.thread.dialog[0] != null) {
            this.thread.dialog[0].dismissAllowingStateLoss();
            this.thread.dialog[0] = null;
        }
        CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.thread.fragment), AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.notAccountAirSearch, this.thread.fragment.learningParams.getAccountId()));
    }
}
