/*
 * Runs on the listener's Handler when the server's result title is "fail". It closes any progress
 * dialog still showing and reports failed_completing, the same message the error case uses.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class CompleteFailRunnable implements Runnable {

  final CompleteThread thread;

  CompleteFailRunnable(CompleteThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    // The check-dismiss-clear order lets the dialog be closed once, even if the activity state has
    // already been saved.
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
