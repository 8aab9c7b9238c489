/*
 * Handles the OK button of the connection-error dialog that PlaybackRunnable builds: playback from
 * local storage still starts, using the runnable's storage URI, detail and search type with the
 * download thread's row file name, window inset and credentials. An UnsupportedEncodingException
 * from startPlayback is logged and the can-not-play message shown instead.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.DialogInterface;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.UnsupportedEncodingException;

class PlaybackOkListener implements DialogInterface.OnClickListener {
    final PlaybackRunnable runnable;

    PlaybackOkListener(PlaybackRunnable playbackRunnable) {
        this.runnable = playbackRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            CampusUtils.startPlayback(this.runnable.thread.row.getFileName(), this.runnable.storageUri, this.runnable.prgDetail, VideoSourceProtocol.STORAGE, AirSearchFragment.getLectureActivity(this.runnable.thread.fragment), this.runnable.thread.windowInset, this.runnable.airSearchType, this.runnable.thread.learningParams.getAccountId(), this.runnable.thread.learningParams.getAuthToken(), false, false);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.runnable.thread.fragment), AirSearchFragment.getLectureActivity(this.runnable.thread.fragment).getString(R.string.can_not_play));
        }
    }
}
