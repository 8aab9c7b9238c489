/*
 * Main-thread step after PrgDetailLoadThread succeeds: it clears the shared dialog slot, commits
 * bit data for the fragment's learningParams and the loaded detail, and starts playback as
 * AIRSEARCH. A status of OK plays the local file through a content URI built from the params'
 * video file name; any other status streams over HTTP with no local URI. An IOException from
 * either step is logged and the streaming-failed message shown.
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

class StreamPlayRunnable implements Runnable {
    final PrgDetailLoadThread thread;

    StreamPlayRunnable(PrgDetailLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (this.thread.dialog[0] != null) {
            this.thread.dialog[0].dismissAllowingStateLoss();
            this.thread.dialog[0] = null;
        }
        try {
            // Bit data is committed before playback starts; an IOException here skips playback
            // entirely.
            BitDataSync.commitBitData(AirSearchFragment.getLectureActivity(this.thread.fragment), this.thread.fragment.learningParams, this.thread.prgDetail[0]);
            // The window inset of the lecture activity, passed to startPlayback in either branch.
            int statusBarHeight = CampusUtils.getWindowInset(AirSearchFragment.getLectureActivity(this.thread.fragment).getWindow(), AirSearchFragment.getLectureActivity(this.thread.fragment));
            if (this.thread.dialog[0] != null && this.thread.dialog[0].hasDialog()) {
                this.thread.dialog[0].dismissIfShowing();
            }
            if (this.thread.status == VideoFileStatus.OK) {
                CampusUtils.startPlayback(this.thread.fragment.learningParams.getFullName(), FileUtil.buildContentUri(this.thread.fragment.learningParams.getVideoFileName()), this.thread.prgDetail[0], VideoSourceProtocol.STORAGE, AirSearchFragment.getLectureActivity(this.thread.fragment), statusBarHeight, AirSearchType.AIRSEARCH, this.thread.fragment.learningParams.getAccountId(), this.thread.fragment.learningParams.getAuthToken(), false, false);
            } else {
                CampusUtils.startPlayback(this.thread.fragment.learningParams.getFullName(), null, this.thread.prgDetail[0], VideoSourceProtocol.HTTP, AirSearchFragment.getLectureActivity(this.thread.fragment), statusBarHeight, AirSearchType.AIRSEARCH, this.thread.fragment.learningParams.getAccountId(), this.thread.fragment.learningParams.getAuthToken(), false, false);
            }
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.thread.fragment), AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.streaming_failed));
        }
    }
}
