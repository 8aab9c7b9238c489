/*
 * Closes any progress dialog still showing and shows a message the caller chooses. DownloadThread
 * posts it when the learning object cannot be loaded, with either download_failed or
 * server_connection_failed.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class DownloadMessageRunnable implements Runnable {

    final DownloadThread thread;

    final String message;

    DownloadMessageRunnable(DownloadThread thread, String message) {
        this.thread = thread;
        this.message = message;
    }

    @Override
    public void run() {
        // The same dismiss-once pattern the other download runnables use on the shared progress
        // dialog field.
        if (DownloadClickListener.getProgressDialog(thread.listener) != null) {
            DownloadClickListener.getProgressDialog(thread.listener).dismissAllowingStateLoss();
            DownloadClickListener.setProgressDialog(thread.listener, null);
        }

        CampusUtils.showMessage(thread.listener.activity, message);

    }
}
