/*
 * Final main-thread step of PrgDetailDownloadThread: starts storage playback of the selected
 * downloaded row, or, when the thread flagged a fetch error, first shows a non-cancelable
 * connection-error dialog whose OK button starts the same playback through PlaybackOkListener. It
 * holds the storage URI, detail and search type the thread computed, and reads the row, window
 * inset, credentials and error flag from the thread.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.UnsupportedEncodingException;

class PlaybackRunnable implements Runnable {
    final String storageUri;
    final PrgDetail prgDetail;
    final AirSearchType airSearchType;
    final PrgDetailDownloadThread thread;

    PlaybackRunnable(PrgDetailDownloadThread thread, String storageUri, PrgDetail prgDetail, AirSearchType airSearchType) {
        this.thread = thread;
        this.storageUri = storageUri;
        this.prgDetail = prgDetail;
        this.airSearchType = airSearchType;
    }

    /**
     * Tints button -2 and the positive button with the activated color; called from the show
     * listener because the dialog's buttons exist once it is shown.
     */
    private void colorButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(-2).setTextColor(this.thread.fragment.getResources().getColor(R.color.option_button_activated, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.thread.fragment.getResources().getColor(R.color.option_button_activated, null));
    }

    @Override
    public void run() {
        try {
            // The post may run after the activity has started finishing; nothing is shown then.
            if (CampusUtils.isActivityFinishing(AirSearchFragment.getLectureActivity(this.thread.fragment))) {
                return;
            }
            // errorFlag is set by the thread when offline or when the fetch failed with an IO, SAX
            // or parser-configuration error; playback then waits for the OK button.
            if (this.thread.errorFlag[0]) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AirSearchFragment.getLectureActivity(this.thread.fragment));
                builder.setTitle(AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.connection_error));
                builder.setMessage(AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.download_prgdetail_error));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new PlaybackOkListener(this));
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(dialogInterface -> colorButtons(dialog, dialogInterface));
                dialog.show();
                return;
            }
            CampusUtils.startPlayback(this.thread.row.getFileName(), this.storageUri, this.prgDetail, VideoSourceProtocol.STORAGE, AirSearchFragment.getLectureActivity(this.thread.fragment), this.thread.windowInset, this.airSearchType, this.thread.learningParams.getAccountId(), this.thread.learningParams.getAuthToken(), false, false);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            // Encoding failures end in the can-not-play message rather than playback.
            CampusUtils.showMessage(AirSearchFragment.getLectureActivity(this.thread.fragment), AirSearchFragment.getLectureActivity(this.thread.fragment).getString(R.string.can_not_play));
        }
    }
}
