/*
 * Loads the PrgDetail for playback off the UI thread. It uses STORAGE when the status is OK and
 * HTTP otherwise, and posts PlayResultRunnable only when a detail was loaded.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;

class PlayThread extends Thread {

  final PlayClickListener listener;
  PlayThread(PlayClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {

    // The same status test as PlayResultRunnable, so the detail and the playback use the same
    // protocol.
    if (listener.status == VideoFileStatus.OK) {
      PlayClickListener.setDetail(listener, PlaybackHelper.loadPrgDetail(listener.activity, PlayClickListener.getProgressDialog(listener), PlayClickListener.getHandler(listener), listener.params, VideoSourceProtocol.STORAGE, "AirCampus"));
    } else {
      PlayClickListener.setDetail(listener, PlaybackHelper.loadPrgDetail(listener.activity, PlayClickListener.getProgressDialog(listener), PlayClickListener.getHandler(listener), listener.params, VideoSourceProtocol.HTTP, "AirCampus"));
    }

    // A null detail ends the thread without posting; the progress dialog and Handler were already
    // handed to loadPrgDetail.
    if (PlayClickListener.getDetail(listener) == null) {
      return;
    } else {
      PlayClickListener.getHandler(listener).post(new PlayResultRunnable(this));
    }
  }
}
