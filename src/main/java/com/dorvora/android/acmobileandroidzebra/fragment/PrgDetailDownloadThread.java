/*
 * Background thread that prepares playback of a downloaded row chosen by playDownloadedRow.
 * Online, it fetches the program detail and turns the reply's code and message, carried in the
 * file-name and category fields, into notices posted to the main-looper handler, ending the run on
 * auth, expiry or null results, while parse and IO failures set the shared error flag instead. It
 * then reloads the saved detail, resets the saved playback position, applies the row's grade and
 * posts PlaybackRunnable with a content URI for the row's folder path.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.exception.AuthorizationException;
import com.dorvora.android.acmobileandroidzebra.exception.PrgDetailException;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.net.VideoPlaybackPrefs;
import app.auth.PrgDetailFetcher;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class PrgDetailDownloadThread extends Thread {
    final String folderPath;
    final LearningParams learningParams;
    final Handler handler;
    final FileManagerRow row;
    final Boolean[] errorFlag;
    final String grade;
    final int windowInset;
    final AirSearchFragment fragment;

    PrgDetailDownloadThread(AirSearchFragment fragment, String folderPath, LearningParams learningParams, Handler handler, FileManagerRow row, Boolean[] errorFlag, String grade, int windowInset) {
        this.fragment = fragment;
        this.folderPath = folderPath;
        this.learningParams = learningParams;
        this.handler = handler;
        this.row = row;
        this.errorFlag = errorFlag;
        this.grade = grade;
        this.windowInset = windowInset;
    }

    @Override
    public void run() {
        PrgDetail prgDetail;
        // The fixed provider authority followed by the row's folder path, which loadFileRows set
        // to the video file name.
        String storageUri = "content://com.dorvora.fileproviderzebra/" + this.folderPath;
        if (new NetworkStatus(AirSearchFragment.getLectureActivity(this.fragment)).hasAnyConnection()) {
            try {
                prgDetail = PrgDetailFetcher.fetchDownloadDetail(this.learningParams, AirSearchFragment.getLectureActivity(this.fragment), false);
                // No detail at all: the can-not-play message is posted and nothing plays.
                if (prgDetail == null) {
                    this.handler.post(new CanNotPlayToastRunnable(this));
                    return;
                }
                StringBuffer sb;
                String message;
                // A file name of 400 ends the run with no notice and no playback.
                if (prgDetail.getFileName().equals("400")) {
                    return;
                }
                // Any code or message is logged as a PrgDetailException tagged with
                // FileManagerFragment's class before it is acted on.
                if (!prgDetail.getFileName().isEmpty() || !prgDetail.getCategory().isEmpty()) {
                    sb = new StringBuffer();
                    sb.append("code:").append(prgDetail.getFileName());
                    sb.append(" message:").append(prgDetail.getCategory());
                    message = sb.toString();
                    AppLog.errorTaggedThrowable(FileManagerFragment.class, "Failed GetPrgDetail ", new PrgDetailException(message));
                }
                // For 401, a message such as authorization exception.{uid:u1, lid:12, pid:p9}:x
                // matches the first pattern and posts the expiry dialog; any other 401 posts the
                // session-expired handling with the code. Other numeric codes fall through.
                if (StringUtil.isNumeric(prgDetail.getFileName())) {
                    int errorCode = Integer.parseInt(prgDetail.getFileName());
                    if (errorCode == 401) {
                        if (StringUtil.isNotEmpty(prgDetail.getCategory()) && (prgDetail.getCategory().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), pid:(.+)\\}:.*") || prgDetail.getCategory().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), cid:(.+)\\}:.*"))) {
                            this.handler.post(new ExpiredDownloadRunnable(this));
                            return;
                        } else {
                            this.handler.post(new ErrorCodeRunnable(this, errorCode));
                            return;
                        }
                    }
                }
                // A null isFinished counts as finished; only an explicit false posts the expiry
                // notice and stops.
                if (!(prgDetail.isFinished() == null || prgDetail.isFinished())) {
                    this.handler.post(new ExpiredNoticeRunnable(this));
                    return;
                }
                // A code or message still present here replaces the fetched detail with the saved
                // one, blanks its teacher and forces the search type to AIRSEARCH.
                if (!prgDetail.getCategory().equals("") || !prgDetail.getFileName().equals("")) {
                    AirSearchFragment.airSearchType = AirSearchType.AIRSEARCH;
                    prgDetail = PrgDetail.loadDetailQuietly(this.row.getFileName(), AirSearchFragment.getLectureActivity(this.fragment));
                    prgDetail.setTeacher("");
                }
            } catch (ParserConfigurationException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                prgDetail = PrgDetail.loadDetailQuietly(this.row.getFileName(), AirSearchFragment.getLectureActivity(this.fragment));
                this.errorFlag[0] = Boolean.TRUE;
            } catch (SAXException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                prgDetail = PrgDetail.loadDetailQuietly(this.row.getFileName(), AirSearchFragment.getLectureActivity(this.fragment));
                this.errorFlag[0] = Boolean.TRUE;
            } catch (AuthorizationException e) {
                this.handler.post(new AuthFailedRunnable(this));
                return;
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                prgDetail = PrgDetail.loadDetailQuietly(this.row.getFileName(), AirSearchFragment.getLectureActivity(this.fragment));
                this.errorFlag[0] = Boolean.TRUE;
            }
            try {
                // Bit data is committed only on the online path; a failure is logged and playback
                // still goes ahead.
                BitDataSync.commitBitData(AirSearchFragment.getLectureActivity(this.fragment), this.learningParams, prgDetail);
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } else {
            // Offline: nothing is fetched and the flag makes PlaybackRunnable show the
            // connection-error dialog first.
            this.errorFlag[0] = Boolean.TRUE;
        }
        // Whatever was fetched, the saved detail is reloaded here and is what PlaybackRunnable
        // receives.
        prgDetail = PrgDetail.loadDetailQuietly(this.row.getFileName(), AirSearchFragment.getLectureActivity(this.fragment));
        // The saved position for this file is reset to 0 before playback.
        VideoPlaybackPrefs.savePlaybackPosition(AirSearchFragment.getLectureActivity(this.fragment), this.row.getFileName(), 0);
        AppLog.debugTagged(FileManagerFragment.class, "storage_uri=" + storageUri);
        // The grade taken from the row's saved detail is copied onto the reloaded detail.
        prgDetail.setGrade(this.grade);
        // The static search type is read at post time: AIRSEARCH if forced above, else the value
        // playDownloadedRow set.
        this.handler.post(new PlaybackRunnable(this, storageUri, prgDetail, AirSearchFragment.airSearchType));
    }
}
