/*
 * Passes the numeric error code to AccountLoginTask.showSessionExpired; PrgDetailDownloadThread
 * posts it for a 401 whose message lacks the authorization-exception pattern.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import app.async.AccountLoginTask;

class ErrorCodeRunnable implements Runnable {
    final PrgDetailDownloadThread thread;
    final int errorCode;

    ErrorCodeRunnable(PrgDetailDownloadThread thread, int errorCode) {
        this.thread = thread;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        AccountLoginTask.showSessionExpired(AirSearchFragment.getLectureActivity(this.thread.fragment), this.errorCode);
    }
}
