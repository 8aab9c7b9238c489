/*
 * Starts the "complete" request for a lecture. A click on the bound button closes the learning
 * dialog, shows a progress dialog and runs a CompleteThread. That thread's result runnables come
 * back through this listener's Handler and clear the progress dialog through the static accessors
 * below.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;

public class CompleteClickListener implements View.OnClickListener {

  final LearningParams params;
  final Activity activity;
  final Button button;
  private AirCampusLoadingDialogFragment progressDialog;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the listener. LearningFragment.onCreateView creates it on the UI thread, and the result
   * runnables rely on this to touch views.
   */
  private Handler handler;

  CompleteClickListener(LearningParams params, Activity activity, Button button) {
    this.params = params;
    this.activity = activity;
    this.button = button;
    this.progressDialog = null;
    this.handler = new Handler();
  }

  private Thread createThread() {
    return new CompleteThread(this);
  }

  @Override
  public void onClick(View v) {
    // Clicks from any other view do nothing.
    if (v == button) {
      LearningFragment.dialog.dismiss();

      // Stored before the thread starts, so the worker and the runnables it posts see this dialog.
      progressDialog = FragmentNavigator.showMessageDialog(LearningFragment.getHostFragmentManager(), R.string.completing, "createDownloadOnClickListener");
      Thread runner = createThread();
      runner.start();
      return;
    }
  }

  static Handler getHandler(CompleteClickListener listener) {
    return listener.handler;
  }

  static AirCampusLoadingDialogFragment getProgressDialog(CompleteClickListener listener) {
    return listener.progressDialog;
  }

  static void setProgressDialog(CompleteClickListener listener, AirCampusLoadingDialogFragment dialog) {
    listener.progressDialog = dialog;
  }
}
