/*
 * Deletes the lectures checked in a FileManagerFragment on a background thread, reaching the
 * fragment and its FragmentManager through the DeleteConfirmListener that started it. onPreExecute
 * shows a progress message dialog. doInBackground walks the fragment's rows and, for each row
 * whose index is checked, looks up the stored download status and passes path, name and status to
 * updateVideoStatus. onPostExecute then clears the deleting and checked state, refreshes the list,
 * sends a local download-update broadcast, closes the detail dialog and shows a toast.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.util.ConcurrentModificationException;

class DeleteCheckedLecturesTask extends AsyncTask<Void, Void, Void> {
    final DeleteConfirmListener deleteListener;

    DeleteCheckedLecturesTask(final DeleteConfirmListener deleteListener) {
        super();
        this.deleteListener = deleteListener;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            // Counts rows so each row's checked flag can be looked up by its index in the rows
            // list.
            int i = 0;
            for (final FileManagerRow row : FileManagerFragment.rowsOf(deleteListener.fragment)) {
                AppLog.debug("delete:" + i + "," + FileManagerFragment.getCheckedItems(deleteListener.fragment).get(i));
                // Unchecked rows are left alone and only advance the index.
                if (FileManagerFragment.getCheckedItems(deleteListener.fragment).get(i)) {
                    String filePath = row.getFolderPath();
                    String key = row.getFileName();
                    // The row's file name serves as the key for its stored download status.
                    VideoFileStatus status = VideoFileDao.getDownloadStatusByKey(
                            FileManagerFragment.contextOf(deleteListener.fragment), key);
                    FileManagerFragment.updateVideoStatus(deleteListener.fragment, filePath, key, status);
                }
                i++;
            }
        } catch (ConcurrentModificationException e) {
            // If the rows collection changes during the loop, the exception is logged and the loop
            // stops early; rows not yet reached are untouched, and onPostExecute still runs.
            AppLog.errorThrowable(e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        // Runs on the main thread once the loop is done, so list and checked state are reset here
        // rather than in doInBackground.
        FileManagerFragment.setDeleting(deleteListener.fragment, false);
        FileManagerFragment.setAllChecked(deleteListener.fragment, false);
        FileManagerFragment.getAdapter(deleteListener.fragment).notifyDataSetChanged();

        // resetAndReload is skipped when the fragment is no longer attached to its activity.
        if (deleteListener.fragment.isAdded()) {
            deleteListener.fragment.resetAndReload();
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this app for this
        // action see it.
        Intent updateIntent = new Intent("INTENT_UPDATE_DOWNLOAD_ACTION");
        if (deleteListener.fragment.getActivity() != null) {
            LocalBroadcastManager.getInstance(deleteListener.fragment.getActivity().getApplicationContext()).sendBroadcast(updateIntent);
        }

        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state, where plain dismiss would throw.
        FileManagerFragment.getDetailFragment(deleteListener.fragment).dismissAllowingStateLoss();

        if (FileManagerFragment.contextOf(deleteListener.fragment) != null) {
            CampusUtils.showToast(FileManagerFragment.contextOf(deleteListener.fragment),
                    FileManagerFragment.contextOf(deleteListener.fragment).getString(R.string.deleted_attached_files));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Kept on the fragment so later code can close it through getProgressDialog.
        FileManagerFragment.setProgressDialog(deleteListener.fragment, FragmentNavigator.showMessageDialog(deleteListener.manager,
                R.string.deleting_lectures, "deleteCheckedLectures"));
    }
}
