/*
 * Runs on the listener's Handler when the completion result is missing or has an unexpected title.
 * It closes the progress dialog if one is still showing and tells the user failed_completing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class CompleteErrorRunnable implements Runnable {

  final CompleteThread thread;

  CompleteErrorRunnable(CompleteThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    // Clearing the field after the dismiss means a later runnable finds null and skips it;
    // dismissAllowingStateLoss also works after the activity state was saved.
    if (CompleteClickListener.getProgressDialog(thread.listener) != null) {
      CompleteClickListener.getProgressDialog(thread.listener).dismissAllowingStateLoss();
      CompleteClickListener.setProgressDialog(thread.listener, null);
    }

    CampusUtils.showMessage(
        thread.listener.activity,
        thread.listener.activity.getString(R.string.failed_completing)
    );
  }
}
