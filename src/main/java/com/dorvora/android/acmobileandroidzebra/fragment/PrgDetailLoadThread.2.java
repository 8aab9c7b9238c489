/*
 * Runs off the UI thread to prepare playback of a downloaded lecture: when any network is
 * available it fetches the program detail, stops early on the error cases it recognises and
 * commits bit data. It then loads the detail stored locally under key, resets its playback
 * position and posts a PlayAfterCheckTask. Every early exit is posted through handler, so dialogs
 * and toasts are touched on the handler's thread. failedFlag is the single-element array the
 * posted task reads to decide whether to warn before playing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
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

class PrgDetailLoadThread extends Thread {
    final FileManagerFragment2 fragment;
    final String filePath;
    final LearningParams params;
    final Handler handler;
    final ProgressDialog dialog;
    final String key;
    /**
     * Single-element array shared with PlayAfterCheckTask; set to true here when there is no
     * connection or the fetch fails with a parse or I/O error.
     */
    final Boolean[] failedFlag;
    final String grade;
    final int position;

    /**
     * The string argument becomes key, used both to load the local detail and to store the
     * playback position; booleans becomes failedFlag.
     */
    PrgDetailLoadThread(FileManagerFragment2 fragment, String filePath, LearningParams params, Handler handler, ProgressDialog dialog, String string, Boolean[] booleans, String grade, int position) {
        this.fragment = fragment;
        this.filePath = filePath;
        this.params = params;
        this.handler = handler;
        this.dialog = dialog;
        this.key = string;
        this.failedFlag = booleans;
        this.grade = grade;
        this.position = position;
    }

    private void showCannotPlayToast() {
        CampusUtils.showToast(FileManagerFragment2.getContext3(fragment),
                FileManagerFragment2.getContext3(fragment).getString(R.string.can_not_play));
    }

    /**
     * Dismisses the progress dialog and shows the download-expired message with an empty title;
     * used for a 401 whose category matches an authorization pattern.
     */
    private void showDownloadExpired(ProgressDialog dialog) {
        dialog.dismiss();
        String str = fragment.getActivity().getString(R.string.download_is_expired);
        new AlertDialogFragment.Builder(this.fragment)
                .setTitle("")
                .setMessage(str)
                .show();
    }

    /**
     * Hands the numeric code to AccountLoginTask.showSessionExpired; the progress dialog is not
     * dismissed on this path.
     */
    private void showErrorCode(int errorCode) {
        AccountLoginTask.showSessionExpired(this.fragment.getActivity(), errorCode);
    }

    /**
     * Same dialog and message as showDownloadExpired; used when the detail reports isFinished as
     * false.
     */
    private void showExpiredNotice(ProgressDialog dialog) {
        dialog.dismiss();
        String str = this.fragment.getActivity().getString(R.string.download_is_expired);
        new AlertDialogFragment.Builder(this.fragment)
                .setTitle("")
                .setMessage(str)
                .show();
    }

    /**
     * Dismisses the dialog only if it is still showing, then toasts the authorization-failed text;
     * used when the fetch throws AuthorizationException.
     */
    private void showAuthorizationFailed(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        String string = FileManagerFragment2.getContext3(fragment).getString(R.string.authorization_failed);
        CampusUtils.showToast(FileManagerFragment2.getContext3(fragment), string);
    }

    @Override
    public void run() {
        PrgDetail prgDetail;
        String uriString = "content://com.dorvora.fileproviderzebra/" + filePath;
        // Without any connection the fetch and the bit-data commit are skipped and failedFlag is
        // set, so the user sees the connection-error dialog before local playback.
        boolean connected = new NetworkStatus(FileManagerFragment2.getContext3(fragment)).hasAnyConnection();
        if (connected) {
            try {
                prgDetail = PrgDetailFetcher.fetchDownloadDetail(params, fragment.requireActivity(), false);
                // With no detail, the progress dialog is dismissed, a toast is shown and nothing
                // is played.
                if (prgDetail == null) {
                    handler.post(() -> {
                        dialog.dismiss();
                        showCannotPlayToast();
                    });
                    return;
                }
                // A file name of "400" dismisses the progress dialog and ends the thread with no playback.
                if (prgDetail.getFileName().equals("400")) {
                    handler.post(dialog::dismiss);
                    return;
                }
                if (!(
                        prgDetail.getFileName().isEmpty() && prgDetail.getCategory().isEmpty()
                )) {
                    AppLog.errorTaggedThrowable(
                            FileManagerFragment.class,
                            "Failed GetPrgDetail ",
                            new PrgDetailException("code:" + prgDetail.getFileName()
                                    + " message:"
                                    + prgDetail.getCategory())
                    );
                }
                // A numeric file name is read as an error code; only 401 ends the thread here, and
                // any other number falls through to the checks below.
                if (StringUtil.isNumeric(prgDetail.getFileName())) {
                    int errorCode = Integer.parseInt(prgDetail.getFileName());
                    if (errorCode == 401) {
                        // A non-empty category matching either authorization-exception pattern
                        // (one ends in pid, the other in cid) is shown as an expired download; any
                        // other 401 goes to showErrorCode.
                        if (
                                StringUtil.isNotEmpty(prgDetail.getCategory())
                                        && (
                                        prgDetail.getCategory()
                                                .matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), pid:(.+)\\}:.*")
                                                || prgDetail.getCategory()
                                                .matches("^authorization exception\\.\\{uid:(.+), lid:(\\d+), cid:(.+)\\}:.*")
                                )
                        ) {
                            handler.post(() -> showDownloadExpired(dialog));
                            return;
                        } else {
                            handler.post(() -> showErrorCode(errorCode));
                            return;
                        }
                    }
                }
                // A null isFinished is skipped; only an explicit false ends the thread with the
                // expired notice.
                if (prgDetail.isFinished() != null && !prgDetail.isFinished()) {
                    handler.post(() -> showExpiredNotice(dialog));
                    return;
                }
                // When either field is still non-empty the remote detail is set aside: the dialog
                // is dismissed, the air search type switches to AIRSEARCH, and the detail is
                // reloaded locally by key with its teacher cleared.
                if (!(prgDetail.getCategory().equals("") && prgDetail.getFileName().equals(""))) {
                    dialog.dismiss();
                    FileManagerFragment2.setAirSearchType(fragment, AirSearchType.AIRSEARCH);
                    prgDetail = PrgDetail.loadDetailQuietly(key, FileManagerFragment2.getContext3(fragment));
                    prgDetail.setTeacher("");
                }
            } catch (AuthorizationException ex) {
                // An authorization failure ends the thread with a toast and nothing is played.
                handler.post(() -> showAuthorizationFailed(dialog));
                return;
            } catch (ParserConfigurationException | SAXException | IOException ex) {
                AppLog.errorThrowable(ex.getMessage(), ex);
                prgDetail = PrgDetail.loadDetailQuietly(key, FileManagerFragment2.getContext3(fragment));
                failedFlag[0] = true;
            }
            // Bit data is committed with whichever detail the fetch step left; an I/O failure here
            // is only logged and playback continues.
            try {
                BitDataSync.commitBitData((Activity) FileManagerFragment2.getContext3(fragment),
                        params, prgDetail);
            } catch (IOException ex) {
                AppLog.errorThrowable(ex.getMessage(), ex);
            }
        } else {
            failedFlag[0] = true;
        }
        // On every path that reaches this point, the detail handed to playback is the one loaded
        // locally by key, whatever was fetched above.
        prgDetail = PrgDetail.loadDetailQuietly(key, FileManagerFragment2.getContext3(fragment));
        // Stores position 0 for this key before playback starts.
        VideoPlaybackPrefs.savePlaybackPosition(FileManagerFragment2.getContext3(fragment), key, 0);
        AppLog.debugTagged(FileManagerFragment.class, "storage_uri=" + uriString);
        // The grade passed to the constructor replaces the loaded detail's grade.
        prgDetail.setGrade(grade);
        // Read after the possible AIRSEARCH switch above, so the posted task sees the updated
        // type.
        AirSearchType airType = FileManagerFragment2.getAirSearchType(fragment);
        handler.post(new PlayAfterCheckTask(this, uriString, prgDetail, airType));
    }
}
