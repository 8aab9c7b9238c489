/*
 * Runs on the UI thread once PlayThread has loaded a PrgDetail. It closes the progress dialog,
 * commits bit data for the params and detail, then starts the player from local storage or over
 * HTTP. An IOException in these steps is logged and reported as streaming_failed.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import java.io.IOException;

public class PlayResultRunnable implements Runnable {

  final PlayThread thread;

  PlayResultRunnable(PlayThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    // Dismiss once, then clear the shared field.
    if (PlayClickListener.getProgressDialog(thread.listener) != null) {
      PlayClickListener.getProgressDialog(thread.listener).dismissAllowingStateLoss();
      PlayClickListener.setProgressDialog(thread.listener, null);
    }

    try {

      // This must succeed first: an IOException here skips playVideo and shows streaming_failed.
      BitDataSync.commitBitData(thread.listener.activity, thread.listener.params, PlayClickListener.getDetail(thread.listener));

      // The value from getKeyboardHeight is passed to playVideo in the argument named orientation.
      int orientation = CampusUtils.getKeyboardHeight(thread.listener.window, thread.listener.activity);

      // Only status OK plays the stored file, using a content URI built from the video file name
      // with STORAGE. Every other status, ARCHIVE included, passes a null URI with HTTP, matching
      // the protocol PlayThread used to load the detail.
      if (thread.listener.status == VideoFileStatus.OK) {
        String uri = FileUtil.buildContentUri(thread.listener.params.getVideoFileName());
        CampusUtils.playVideo(
            thread.listener.params.getFullName(),
            uri,
            PlayClickListener.getDetail(thread.listener),
            VideoSourceProtocol.STORAGE,
            thread.listener.activity,
            orientation,
            AirSearchType.NONE,
            thread.listener.params.getStreamUrl(),
            thread.listener.params.getAccountId(),
            thread.listener.params.getAuthToken(),
            false, false);
      } else {
        CampusUtils.playVideo(
            thread.listener.params.getFullName(),
            null,
            PlayClickListener.getDetail(thread.listener),
            VideoSourceProtocol.HTTP,
            thread.listener.activity,
            orientation,
            AirSearchType.NONE,
            thread.listener.params.getStreamUrl(),
            thread.listener.params.getAccountId(),
            thread.listener.params.getAuthToken(),
            false, false);
      }

    } catch (IOException e) {
      AppLog.errorThrowable(e.getMessage(), e);
      CampusUtils.showMessage(thread.listener.activity, thread.listener.activity.getString(R.string.streaming_failed));
    }
  }
}
