/*
 * Shows the download-expired text in an untitled AlertDialog; PrgDetailDownloadThread posts it for
 * a 401 whose message matches the uid/lid/pid or uid/lid/cid authorization-exception pattern.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;

import com.dorvora.android.acmobileandroidzebra.R;

class ExpiredDownloadRunnable implements Runnable {
    final PrgDetailDownloadThread thread;

    ExpiredDownloadRunnable(PrgDetailDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        String str = AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.download_is_expired);
        new AlertDialog.Builder(this.thread.fragment.getContext()).setTitle("").setMessage(str).show();
    }
}
