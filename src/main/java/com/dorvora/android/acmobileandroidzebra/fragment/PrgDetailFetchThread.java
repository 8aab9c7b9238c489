/*
 * Prepares local playback of a downloaded lecture for a FileManagerFragment on a background
 * thread. With a network connection it fetches the program detail. Depending on the returned
 * fields it may post an error toast or dialog to the Handler and stop, or replace the result with
 * the stored detail, then commit bit data. A network or parse failure, or having no connection,
 * sets errorFlag[0] and lets playback go on. It then loads the stored detail, resets the saved
 * playback position to 0, applies the grade and posts a PlaybackStartRunnable that reads this
 * thread's fields. Dialogs and toasts go through the Handler because run is off the main thread.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.exception.AuthorizationException;
import com.dorvora.android.acmobileandroidzebra.exception.PrgDetailException;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.async.AccountLoginTask;
import app.auth.PrgDetailFetcher;
import app.net.VideoPlaybackPrefs;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class PrgDetailFetchThread extends Thread {

    final FileManagerFragment fragment;
    final String filePath;
    final LearningParams params;
    final Handler handler;
    final String videoKey;
    /**
     * One-element array shared with the caller and the PlaybackStartRunnable; TRUE in element 0
     * makes playback show the connection-error dialog first.
     */
    final Boolean[] errorFlag;
    final String grade;
    final int position;
    final boolean resumeFromLast;
    /**
     * Position of the current row in the fragment's rows; the queue handed to the player starts
     * after it.
     */
    final int listIndex;

    PrgDetailFetchThread(FileManagerFragment fragment, final String filePath, final LearningParams params, final Handler handler,
                         final String videoKey, final Boolean[] errorFlag, final String grade,
                         final int position, final boolean resumeFromLast, final int listIndex) {
        super();
        this.fragment = fragment;
        this.filePath = filePath;
        this.params = params;
        this.handler = handler;
        this.videoKey = videoKey;
        this.errorFlag = errorFlag;
        this.grade = grade;
        this.position = position;
        this.resumeFromLast = resumeFromLast;
        this.listIndex = listIndex;
    }

    private void showPlaybackError() {
        CampusUtils.showToast(FileManagerFragment.contextOf(fragment),
                FileManagerFragment.contextOf(fragment).getString(R.string.can_not_play));
    }

    /**
     * Closes the progress dialog, then shows the download-expired message in an
     * AlertDialogFragment with an empty title.
     */
    private void showExpiredDialog() {
        if (FileManagerFragment.getProgressDialog(fragment) != null) {
            FileManagerFragment.getProgressDialog(fragment).dismiss();
        }

        String msg = fragment.requireActivity().getString(R.string.download_is_expired);

        new AlertDialogFragment.Builder(fragment)
                .setTitle("")
                .setMessage(msg)
                .show();
    }

    /**
     * Handles a 401 code whose message matches neither authorization pattern through the shared
     * session-expired handling.
     */
    private void showErrorCode(int code) {
        AccountLoginTask.showSessionExpired(fragment.requireActivity(), code);
    }

    /**
     * Used when the detail reports isFinished as false; it shows the same message as
     * showExpiredDialog.
     */
    private void showExpiredMessage() {
        if (FileManagerFragment.getProgressDialog(fragment) != null) {
            FileManagerFragment.getProgressDialog(fragment).dismiss();
        }

        String msg;

        msg = fragment.requireActivity().getString(R.string.download_is_expired);

        new AlertDialogFragment.Builder(fragment)
                .setTitle("")
                .setMessage(msg)
                .show();
    }

    /**
     * Runs when the fetch throws AuthorizationException; the progress dialog is closed before the
     * toast.
     */
    private void showAuthorizationFailed() {
        if (FileManagerFragment.getProgressDialog(fragment) != null) {
            FileManagerFragment.getProgressDialog(fragment).dismiss();
        }
        String msg = FileManagerFragment.contextOf(fragment).getString(R.string.authorization_failed);

        CampusUtils.showToast(FileManagerFragment.contextOf(fragment), msg);
    }

    @Override
    public void run() {
        // Built by appending the stored folder path to a fixed content URI prefix; it is logged
        // and passed to the player.
        final String storageUri = "content://com.dorvora.fileproviderzebra/" + filePath;

        final NetworkStatus nwStatus = new NetworkStatus(FileManagerFragment.contextOf(fragment));
        // With no connection the fetch and bit-data commit are skipped, and errorFlag makes
        // playback show the error dialog first.
        if (nwStatus.hasAnyConnection()) {
            PrgDetail detail;
            try {
                detail = PrgDetailFetcher.fetchDownloadDetail(params, fragment.getActivity(), false);

                // A null detail closes any open detail and progress dialogs, posts a can't-play
                // toast and ends the thread with no playback.
                if (detail == null) {
                    if (FileManagerFragment.getDetailFragment(fragment) != null
                            && FileManagerFragment.getDetailFragment(fragment).hasDialog()) {
                        FileManagerFragment.getDetailFragment(fragment).dismiss();
                    }
                    if (FileManagerFragment.getProgressDialog(fragment) != null
                            && FileManagerFragment.getProgressDialog(fragment).isShowing()) {
                        FileManagerFragment.getProgressDialog(fragment).dismiss();
                    }
                    handler.post(this::showPlaybackError);
                    return;
                }

                // When the file name field equals "400", open dialogs are closed and the thread
                // ends with no message and no playback.
                if (detail.getFileName().equals("400")) {
                    if (FileManagerFragment.getDetailFragment(fragment) != null) {
                        if (FileManagerFragment.getDetailFragment(fragment).hasDialog()) {
                            FileManagerFragment.getDetailFragment(fragment).dismiss();
                        }
                    }
                    if (FileManagerFragment.getProgressDialog(fragment) != null) {
                        if (FileManagerFragment.getProgressDialog(fragment).isShowing()) {
                            FileManagerFragment.getProgressDialog(fragment).dismiss();
                        }
                    }
                    return;
                }

                // A non-empty code or message is logged as a PrgDetailException here, but logging
                // alone does not stop the run.
                if (!detail.getFileName().isEmpty() || !detail.getMessage().isEmpty()) {
                    String message = "code:" + detail.getFileName() + " message:" + detail.getMessage();
                    AppLog.errorTaggedThrowable(FileManagerFragment.class, "Failed GetPrgDetail ", new PrgDetailException(message));
                }

                // A numeric file name is parsed as a code; only 401 ends the run here, posting
                // either the expired dialog (message matches the pid or cid pattern) or the
                // session-expired handling.
                if (StringUtil.isNumeric(detail.getFileName())) {
                    int code = Integer.parseInt(detail.getFileName());
                    if (code == 401) {
                        if (StringUtil.isNotEmpty(detail.getMessage()) &&
                                (detail.getMessage().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), pid:(.+)\\}:.*")
                                        || detail.getMessage().matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), cid:(.+)\\}:.*"))) {
                            handler.post(this::showExpiredDialog);
                        } else {
                            handler.post(() -> showErrorCode(code));
                        }
                        return;
                    }
                }

                // isFinished is a nullable Boolean: only an explicit false shows the expired
                // message, while null passes through.
                if (detail.isFinished() != null && !detail.isFinished()) {
                    handler.post(this::showExpiredMessage);
                    return;
                }

                // Any code or message still present switches the search type to AIRSEARCH and
                // swaps the fetched detail for the stored one, with the teacher blanked.
                if (!detail.getMessage().equals("") || !detail.getFileName().equals("")) {
                    if (FileManagerFragment.getProgressDialog(fragment) != null) {
                        FileManagerFragment.getProgressDialog(fragment).dismiss();
                    }

                    FileManagerFragment.setSearchType(fragment, AirSearchType.AIRSEARCH);
                    detail = PrgDetail.loadDetailQuietly(videoKey, FileManagerFragment.contextOf(fragment));
                    detail.setTeacher("");
                }
            } catch (AuthorizationException e) {
                handler.post(this::showAuthorizationFailed);
                return;
            } catch (ParserConfigurationException | SAXException | IOException e) {
                // Network or parse failures fall back to the stored detail and set the error flag,
                // but the run continues to commit bit data and play.
                AppLog.errorThrowable(e.getMessage(), e);
                detail = PrgDetail.loadDetailQuietly(videoKey, FileManagerFragment.contextOf(fragment));
                errorFlag[0] = Boolean.TRUE;
            }

            try {
                // Commit failures are only logged; playback still proceeds.
                BitDataSync.commitBitData((Activity) FileManagerFragment.contextOf(fragment), params, detail);
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } else {
            errorFlag[0] = Boolean.TRUE;
        }

        // Playback always uses the locally stored detail
        final PrgDetail detail = PrgDetail.loadDetailQuietly(videoKey, FileManagerFragment.contextOf(fragment));
        // The saved position for this key is reset to 0 each time playback starts from here.
        VideoPlaybackPrefs.savePlaybackPosition(FileManagerFragment.contextOf(fragment), videoKey, 0);
        AppLog.debugTagged(FileManagerFragment.class, "storage_uri=" + storageUri);
        detail.setGrade(grade);
        // Read after the fetch, so it reflects the AIRSEARCH switch whenever that branch ran.
        AirSearchType type = FileManagerFragment.getSearchType(fragment);
        // Posted so that dialog and playback work runs on the Handler's thread; the runnable reads
        // key, position, resume flag, list index and params from this thread.
        handler.post(new PlaybackStartRunnable(PrgDetailFetchThread.this, storageUri, detail, type));
    }
}
