/*
 * Handles the delete confirmation button: it logs an analytics event, then starts
 * DeleteCheckedLecturesTask only when at least one checked flag is true; with nothing checked the
 * click just returns.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Both values are read by DeleteCheckedLecturesTask through this listener.
     */
    final FileManagerFragment2 fragment;
    final FragmentManager manager;

    DeleteConfirmListener(FileManagerFragment2 fragment, FragmentManager manager) {
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_delete_lecture");
        if (FileManagerFragment2.getCheckedItems(fragment).indexOfValue(true) < 0) {
            return;
        }
        new DeleteCheckedLecturesTask(this).execute();
    }
}
