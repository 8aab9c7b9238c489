/*
 * Starts a lecture download when its button is clicked: it closes the learning dialog, checks the
 * network, shows a download_ready progress dialog and runs a DownloadThread. The listener holds
 * the state that thread and its runnables share. The thread stores the loaded PrgDetail here and
 * reads the Handler and progress dialog through the static accessors. The runnables later dismiss
 * and clear that dialog on the UI thread.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;

public class DownloadClickListener implements View.OnClickListener {

  final LectureDownloadActivity activity;
  final LearningParams params;
  final Button button;
  private AirCampusLoadingDialogFragment progressDialog;
  /**
   * Created on the UI thread with the listener, so the runnables DownloadThread posts through it
   * run there.
   */
  private Handler handler;
  private double fileSize;
  /**
   * Null until DownloadThread stores the result of loadPrgDetail. It is replaced again with the
   * filled detail before saving.
   */
  private PrgDetail detail;

  DownloadClickListener(LectureDownloadActivity activity, LearningParams
          params, Button button) {
    this.activity = activity;
    this.params = params;
    this.button = button;
    this.detail = null;
    this.fileSize = 0;
    this.progressDialog = null;
    this.handler = new Handler();
  }


  private Thread createThread() {
    return new DownloadThread(this);
  }

  @Override
  public void onClick(View v) {
    if (v == button) {
      // The learning dialog closes before the network check, so with no network only the warning
      // remains and no thread is started.
      LearningFragment.dialog.dismiss();
      // 通信状態の確認
      if (!NetworkStatus.checkNetworkAndWarn(activity)) {
        return;
      }

      // Set before runner.start(), so the worker thread sees this dialog when it passes it on to
      // PlaybackHelper.
      progressDialog = FragmentNavigator.showMessageDialog(LearningFragment.getHostFragmentManager(), R.string.download_ready, "createDownloadOnClickListener");
      Thread runner = createThread();
      runner.start();
      return;
    }
  }

  static Handler getHandler(DownloadClickListener listener) {
    return listener.handler;
  }

  static AirCampusLoadingDialogFragment getProgressDialog(DownloadClickListener listener) {
    return listener.progressDialog;
  }

  static PrgDetail getDetail(DownloadClickListener listener) {
    return listener.detail;
  }

  static void setProgressDialog(DownloadClickListener listener, AirCampusLoadingDialogFragment dialog) {
    listener.progressDialog = dialog;
  }

  static void setDetail(DownloadClickListener listener, PrgDetail detail) {
    listener.detail = detail;
  }
}
