/*
 * Posted by DownloadThread when resolving the download URL throws IOException. It closes any
 * progress dialog still shown and reports download_failed.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class DownloadFailedRunnable implements Runnable {

  final DownloadThread thread;
  DownloadFailedRunnable(DownloadThread thread) {
    this.thread = thread;
  }
  @Override
  public void run() {
    // Dismisses with state loss allowed, then clears the field so the dialog is closed only once.
    if (DownloadClickListener.getProgressDialog(thread.listener) != null) {
      DownloadClickListener.getProgressDialog(thread.listener).dismissAllowingStateLoss();
      DownloadClickListener.setProgressDialog(thread.listener, null);
    }

    CampusUtils.showMessage(thread.listener.activity, thread.listener.activity.getString(R.string.download_failed));
  }
}
