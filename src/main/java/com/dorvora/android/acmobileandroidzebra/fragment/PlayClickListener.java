/*
 * Starts playback of a lecture when its button is clicked. It closes the learning dialog, checks
 * the network and PlaybackHelper.checkDebugDisabled, shows a play_ready progress dialog and runs a
 * PlayThread. The download status captured when the menu was built decides whether PlayThread and
 * PlayResultRunnable use local storage or HTTP. The listener holds the state they share: Handler,
 * progress dialog and the PrgDetail the thread loads, reached through the static accessors.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;

public class PlayClickListener implements View.OnClickListener {

  /**
   * Captured once at construction; a download that finishes after the menu opened does not change
   * it.
   */
  final VideoFileStatus status;
  final LectureDownloadActivity activity;
  final LearningParams params;
  /**
   * Passed by PlayResultRunnable to CampusUtils.getKeyboardHeight before playback starts.
   */
  final Window window;
  final Button button;
  private AirCampusLoadingDialogFragment progressDialog;
  private PrgDetail detail;
  /**
   * Created on the UI thread with the listener, so PlayResultRunnable runs there.
   */
  private Handler handler;

  PlayClickListener(VideoFileStatus status, LectureDownloadActivity activity, LearningParams params, Window window, Button button) {
    this.status = status;
    this.activity = activity;
    this.params = params;
    this.window = window;
    this.button = button;
    this.progressDialog = null;
    this.detail = null;
    this.handler = new Handler();
  }

  private Thread createThread() {
    return new PlayThread(this);
  }

  @Override
  public void onClick(View v) {
    if (v == button) {
      LearningFragment.dialog.dismiss();

      // If either check fails, the method returns after the learning dialog is already gone, and
      // no progress dialog or thread is started.
      if (!NetworkStatus.checkNetworkAndWarn(activity)) {
        return;
      }
      if (!PlaybackHelper.checkDebugDisabled(activity)) {
        return;
      }

      // Stored before runner.start(), so PlayThread sees it when passing it to loadPrgDetail.
      progressDialog = FragmentNavigator.showMessageDialog(LearningFragment.getHostFragmentManager(), R.string.play_ready, "createPlayOnClickListener");
      Thread runner = createThread();
      runner.start();
      return;
    }
  }

  static Handler getHandler(PlayClickListener listener) {
    return listener.handler;
  }

  static AirCampusLoadingDialogFragment getProgressDialog(PlayClickListener listener) {
    return listener.progressDialog;
  }

  static PrgDetail getDetail(PlayClickListener listener) {
    return listener.detail;
  }

  static void setProgressDialog(PlayClickListener listener, AirCampusLoadingDialogFragment dialog) {
    listener.progressDialog = dialog;
  }

  static void setDetail(PlayClickListener listener, PrgDetail detail) {
    listener.detail = detail;
  }
}
