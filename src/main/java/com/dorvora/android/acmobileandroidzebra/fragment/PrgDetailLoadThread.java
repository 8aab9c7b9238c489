/*
 * Background thread for playing a program with no matching downloaded row: it loads the detail
 * through PlaybackHelper from storage when the status is OK and over HTTP otherwise, passing the
 * fragment's learningParams and programId. A set currentCurId is stored as the detail's level. A
 * detail that exists and is not explicitly unfinished posts StreamPlayRunnable; otherwise
 * NotAccountRunnable is posted. The one-element detail and dialog arrays are the slots those
 * runnables read.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;

class PrgDetailLoadThread extends Thread {
    final VideoFileStatus status;
    final PrgDetail[] prgDetail;
    final AirCampusLoadingDialogFragment[] dialog;
    final Handler handler;
    final AirSearchFragment fragment;

    PrgDetailLoadThread(AirSearchFragment fragment, VideoFileStatus status, PrgDetail[] prgDetail, AirCampusLoadingDialogFragment[] dialog, Handler handler) {
        this.fragment = fragment;
        this.status = status;
        this.prgDetail = prgDetail;
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.status == VideoFileStatus.OK) {
            this.prgDetail[0] = PlaybackHelper.loadPrgDetail(AirSearchFragment.getLectureActivity(this.fragment), this.dialog[0], this.handler, this.fragment.learningParams, VideoSourceProtocol.STORAGE, AirSearchFragment.getProgramId(this.fragment));
        } else {
            this.prgDetail[0] = PlaybackHelper.loadPrgDetail(AirSearchFragment.getLectureActivity(this.fragment), this.dialog[0], this.handler, this.fragment.learningParams, VideoSourceProtocol.HTTP, AirSearchFragment.getProgramId(this.fragment));
        }
        if (!(this.prgDetail[0] == null || AirSearchFragment.getCurrentCurId(this.fragment) == null)) {
            this.prgDetail[0].setLevel(String.valueOf(AirSearchFragment.getCurrentCurId(this.fragment)));
        }
        // A null isFinished counts as playable; a null detail or an explicit false leads to the
        // not-account message.
        if (this.prgDetail[0] != null && (this.prgDetail[0].isFinished() == null || this.prgDetail[0].isFinished())) {
            this.handler.post(new StreamPlayRunnable(this));
            return;
        }
        this.handler.post(new NotAccountRunnable(this));
    }
}
