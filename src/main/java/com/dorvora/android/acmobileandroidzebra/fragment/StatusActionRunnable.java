/*
 * Picks the dialog that follows a download tap, on the main thread, from the status
 * StatusCheckThread read. OK and ARCHIVE report the download as done, ENTRY and LOADING show
 * nothing, NG offers a retry, and any other status asks to start the download.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;

class StatusActionRunnable implements Runnable {
    final StatusCheckThread thread;
    final VideoFileStatus status;
    final String lectureName;

    StatusActionRunnable(StatusCheckThread thread, VideoFileStatus status, String lectureName) {
        this.thread = thread;
        this.status = status;
        this.lectureName = lectureName;
    }

    @Override
    public void run() {
        switch (this.status) {
            case OK:
            case ARCHIVE:
                thread.fragment.showDownloadCompleted(thread.params);
                break;
            case ENTRY:
            case LOADING:
                break;
            case NG:
                thread.fragment.confirmRetryDownload(thread.params, lectureName);
                break;
            default:
                thread.fragment.confirmDownload(thread.params, lectureName);
        }
    }
}
