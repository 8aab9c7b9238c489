/*
 * Starts local playback of a downloaded lecture from its storage URI, using the detail and search
 * type a PrgDetailFetchThread hands in. The thread posts it through its Handler. Position, resume
 * flag, list index and account parameters come from that thread's fields. run first stops if the
 * fragment's activity is gone, then closes the progress dialog. It then either plays at once or,
 * when the thread set its error flag, shows a non-cancelable connection-error dialog whose OK
 * button starts the same playback. Both paths give the player a copy of the rows after the current
 * one.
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
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class PlaybackStartRunnable implements Runnable {
    final PrgDetailFetchThread thread;
    final String storageUri;
    final PrgDetail detail;
    final AirSearchType type;

    PlaybackStartRunnable(final PrgDetailFetchThread thread, String storageUri, PrgDetail prgDetail, AirSearchType type) {
        this.thread = thread;
        this.storageUri = storageUri;
        this.detail = prgDetail;
        this.type = type;
    }

    /**
     * Used as the error dialog's OK action; it repeats the direct playback call in run, so a
     * change to one path needs the same change in the other.
     */
    private void startPlayback(final String key, final String storageUri, final PrgDetail detail,
                               final int position, final AirSearchType type, final LearningParams bd,
                               final boolean resume, final int listIndex, final DialogInterface dialog,
                               final int which) {
        try {
            // The start index is listIndex + 1 while listIndex is below the row count: with 5 rows
            // and listIndex 2, subListFrom gets 3, and with listIndex 5 it gets 5 unchanged.
            CampusUtils.playVideo(key, storageUri, detail,
                    VideoSourceProtocol.STORAGE,
                    FileManagerFragment.contextOf(thread.fragment),
                    position, type, bd.getAccountId(),
                    bd.getAuthToken(), false, resume,
                    new ArrayList<>(ListUtil.subListFrom(FileManagerFragment.rowsOf(thread.fragment),
                            listIndex < FileManagerFragment.rowsOf(thread.fragment).size()
                                    ? listIndex + 1
                                    : listIndex)));
        } catch (final UnsupportedEncodingException e) {
            // An UnsupportedEncodingException from playVideo is logged and shown to the user as a
            // can't-play toast.
            AppLog.errorThrowable(e.getMessage(), e);
            CampusUtils.showToast(FileManagerFragment.contextOf(thread.fragment),
                    FileManagerFragment.contextOf(thread.fragment).getString(R.string.can_not_play));
        }
    }

    /**
     * Colors both buttons with the activated option color; it is called from the show listener
     * because getButton returns null before the dialog is shown.
     */
    private void tintDialogButtons(final AlertDialog dialog, final DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(thread.fragment.getResources().getColor(R.color.option_button_activated, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(thread.fragment.getResources().getColor(R.color.option_button_activated, null));
    }

    @Override
    public void run() {
        try {
            // Stops when the fragment is detached or its activity is destroyed, since the dialogs
            // and toasts below need a live activity context.
            if (thread.fragment.getActivity() == null
                    || CampusUtils.isActivityDestroyed(thread.fragment.requireActivity())) return;

            // Closed on every path that passes the guard, before either the error dialog or
            // playback.
            if (FileManagerFragment.getProgressDialog(thread.fragment) != null) {
                FileManagerFragment.getProgressDialog(thread.fragment).dismiss();
            }

            // The thread sets element 0 when there was no connection or fetching the detail failed
            // with a network or parse error.
            if (thread.errorFlag[0]) {
                AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(FileManagerFragment.contextOf(thread.fragment));
                dlgbuilder.setTitle(FileManagerFragment.contextOf(thread.fragment).getString(R.string.connection_error));
                dlgbuilder.setMessage(FileManagerFragment.contextOf(thread.fragment).getString(R.string.download_prgdetail_error));
                // Back and outside taps can't close it, so OK is the only way out, and OK still
                // starts playback.
                dlgbuilder.setCancelable(false);
                dlgbuilder.setPositiveButton("OK", (dialog, which) -> startPlayback(thread.videoKey, storageUri, detail,
                        thread.position, type, thread.params, thread.resumeFromLast, thread.listIndex, dialog, which));
                final AlertDialog dialog = dlgbuilder.create();
                dialog.setOnShowListener(dialog1 -> tintDialogButtons(dialog, dialog1));
                dialog.show();
            } else {
                //play video
                CampusUtils.playVideo(thread.videoKey, storageUri, detail,
                        VideoSourceProtocol.STORAGE,
                        FileManagerFragment.contextOf(thread.fragment),
                        thread.position, this.type, thread.params.getAccountId(),
                        thread.params.getAuthToken(), false, thread.resumeFromLast,
                        new ArrayList<>(ListUtil.subListFrom(FileManagerFragment.rowsOf(thread.fragment),
                                thread.listIndex < FileManagerFragment.rowsOf(thread.fragment).size()
                                        ? thread.listIndex + 1
                                        : thread.listIndex)));
            }
        } catch (final UnsupportedEncodingException e) {
            // Same handling as in startPlayback: log, then a can't-play toast.
            AppLog.errorThrowable(e.getMessage(), e);
            CampusUtils.showToast(FileManagerFragment.contextOf(thread.fragment),
                    FileManagerFragment.contextOf(thread.fragment).getString(R.string.can_not_play));
        }

    }
}
