/*
 * Deletes the lectures checked in a FileManagerFragment2 on a background thread, between a message
 * dialog shown in onPreExecute and UI cleanup in onPostExecute. It reaches the fragment's state
 * only through FileManagerFragment2's static accessors, using the fragment and FragmentManager
 * held by the DeleteConfirmListener that starts it.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class DeleteCheckedLecturesTask extends AsyncTask<Void, Void, Void> {
    final DeleteConfirmListener listener;

    DeleteCheckedLecturesTask(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            int i = 0;
            // Row i is deleted when the checked flag at index i is true, so the flags must be
            // indexed by position in getFileRows order; the flag is logged before it is tested.
            for (FileManagerRow row : FileManagerFragment2.getFileRows(listener.fragment)) {
                AppLog.debug("delete:" + i + "," + FileManagerFragment2.getCheckedItems(listener.fragment).get(i));
                if (FileManagerFragment2.getCheckedItems(listener.fragment).get(i)) {
                    String existPath = row.b();
                    String fileName = row.k();
                    String slideSize = row.e();
                    // The download status is looked up by the row's file name and passed to
                    // deleteVideo together with the other row values.
                    VideoFileStatus downloadStatus = VideoFileDao.getDownloadStatusByKey(FileManagerFragment2.getContext3(listener.fragment), fileName);
                    FileManagerFragment2.deleteVideo(listener.fragment, existPath, fileName, downloadStatus, slideSize);
                }
                i++;
            }
        } catch (ConcurrentModificationException ex) {
            AppLog.errorThrowable(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Runs on the UI thread: edit mode and the download flag are cleared before the search
        // view is refreshed.
        FileManagerFragment2.setEditMode(listener.fragment, false);
        FileManagerFragment2.setShowDownloadFlag(listener.fragment, false);
        FileManagerFragment2.getSearchView(listener.fragment).refresh();
        // Selection is reset only while the fragment is still added, and counts refresh only on a
        // NavigationActivity that is not finishing.
        if (listener.fragment.isAdded()) {
            listener.fragment.resetSelection();
        }
        Activity activity = listener.fragment.getActivity();
        if ((activity instanceof NavigationActivity navigationActivity) && !activity.isFinishing()) {
            navigationActivity.refreshCounts();
        }
        // Reloads the object that onPreExecute stored through setDb.
        FileManagerFragment2.getDb(listener.fragment).reload();
        if (FileManagerFragment2.getContext3(listener.fragment) != null) {
            CampusUtils.showToast(FileManagerFragment2.getContext3(listener.fragment),
                    FileManagerFragment2.getContext3(listener.fragment).getString(R.string.deleted_attached_files));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the deleting message before the background work starts and keeps the returned
        // value in the fragment through setDb.
        FileManagerFragment2.setDb(listener.fragment,
                FragmentNavigator.showMessageDialog(listener.manager, R.string.deleting_lectures,
                        "deleteCheckedLectures"));
    }
}
