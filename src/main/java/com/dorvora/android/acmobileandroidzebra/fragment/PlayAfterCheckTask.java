/*
 * Posted to the UI thread by PrgDetailLoadThread once the program detail is ready, it starts
 * storage playback of a downloaded lecture. It reads the key, position, parameters, progress
 * dialog and shared failure flag from that thread. When the flag is set, playback waits behind a
 * non-cancelable connection-error dialog whose OK button calls playAfterConfirm; otherwise it
 * plays at once. Both paths pass the same values to CampusUtils.playVideo and turn an
 * UnsupportedEncodingException into a "can not play" toast.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.UnsupportedEncodingException;

class PlayAfterCheckTask implements Runnable {
    final PrgDetailLoadThread thread;
    final String filePath;
    final PrgDetail prgDetail;
    final AirSearchType airType;

    PlayAfterCheckTask(PrgDetailLoadThread thread, String filePath, PrgDetail prgDetail, AirSearchType airType) {
        this.thread = thread;
        this.filePath = filePath;
        this.prgDetail = prgDetail;
        this.airType = airType;
    }

    @Override
    public void run() {
        try {
            // If the activity is already finished this returns before anything else, leaving the
            // progress dialog as it is.
            if (CampusUtils.isActivityFinished(thread.fragment.getActivity())) {
                return;
            }
            thread.dialog.dismiss();
            // The loading thread sets failedFlag[0] when there was no connection or the remote
            // fetch failed; the locally loaded detail is still played once the user confirms.
            if (thread.failedFlag[0]) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerFragment2.getContext3(thread.fragment));
                builder.setTitle(FileManagerFragment2.getContext3(thread.fragment).getString(R.string.connection_error));
                builder.setMessage(FileManagerFragment2.getContext3(thread.fragment).getString(R.string.download_prgdetail_error));
                // Not cancelable, so the only way out is OK, which goes on to attempt playback.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        (dialog, id) -> playAfterConfirm(this.thread.key,
                                this.filePath,
                                this.prgDetail,
                                this.thread.position,
                                this.airType,
                                this.thread.params,
                                dialog, id)
                );
                final AlertDialog alertDialog = builder.create();
                // Tinting happens in the show listener because the dialog's buttons can be reached
                // only once it is shown.
                alertDialog.setOnShowListener(dialog -> tintDialogButtons(alertDialog, dialog));
                alertDialog.show();
            } else {
                // filePath is the content URI built by PrgDetailLoadThread, not a raw file path.
                CampusUtils.playVideo(thread.key, filePath, prgDetail, VideoSourceProtocol.STORAGE,
                        FileManagerFragment2.getContext3(thread.fragment), thread.position, airType,
                        thread.params.getPrefix(), thread.params.getRoom(), false, false);
            }
        } catch (UnsupportedEncodingException ex) {
            AppLog.errorThrowable(ex.getMessage(), ex);
            CampusUtils.showToast(FileManagerFragment2.getContext3(thread.fragment),
                    FileManagerFragment2.getContext3(thread.fragment).getString(R.string.can_not_play));
        }
    }

    /**
     * Positive-button callback; the dialog and id arguments are not used, and playback uses the
     * values captured when this task was built.
     */
    private void playAfterConfirm(String key, String existPath, PrgDetail prgDetail,
                                  int position, AirSearchType airSearchType,
                                  LearningParams learningParams,
                                  DialogInterface dialog, int id) {
        try {
            CampusUtils.playVideo(key, existPath, prgDetail, VideoSourceProtocol.STORAGE,
                    FileManagerFragment2.getContext3(thread.fragment), position, airSearchType,
                    learningParams.getPrefix(), learningParams.getRoom(), false, false);
        } catch (UnsupportedEncodingException ex) {
            AppLog.errorThrowable(ex.getMessage(), ex);
            CampusUtils.showToast(FileManagerFragment2.getContext3(thread.fragment),
                    FileManagerFragment2.getContext3(thread.fragment).getString(R.string.can_not_play));
        }
    }

    private void tintDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
        // Both the negative and positive buttons get the activated option colour from the
        // fragment's resources.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                thread.fragment.getResources().getColor(R.color.option_button_activated, null)
        );
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                thread.fragment.getResources().getColor(R.color.option_button_activated, null)
        );
    }
}
