/*
 * Handles the confirm button of the delete dialog. It logs an analytics select-content event, then
 * starts a DeleteCheckedLecturesTask only if indexOfValue finds at least one checked row. It keeps
 * the fragment and manager for that task to use.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;
    final FragmentManager manager;

    DeleteConfirmListener(final FileManagerFragment fragment, final FragmentManager manager) {
        super();
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_delete_lecture");
        if (FileManagerFragment.getCheckedItems(fragment).indexOfValue(true) < 0) {
            return;
        }

        new DeleteCheckedLecturesTask(this).execute();
    }
}
