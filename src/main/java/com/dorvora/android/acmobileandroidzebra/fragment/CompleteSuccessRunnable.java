/*
 * Posted when the result title is "success". It dismisses and clears the progress dialog, then
 * calls LearningFragment.getDefaultHost and ignores the result; no message is shown.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public class CompleteSuccessRunnable implements Runnable {

  final CompleteThread thread;

  CompleteSuccessRunnable(CompleteThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    if (CompleteClickListener.getProgressDialog(thread.listener) != null) {
      CompleteClickListener.getProgressDialog(thread.listener).dismissAllowingStateLoss();
      CompleteClickListener.setProgressDialog(thread.listener, null);
    }

    LearningFragment.getDefaultHost();

  }
}
