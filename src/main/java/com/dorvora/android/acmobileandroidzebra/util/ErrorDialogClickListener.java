/*
 * Button handler for the dialog shown by ErrorDialogRunnable: any click passes that runnable's
 * activity, course code and log message to FragmentNavigator.updateCourseItem.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.DialogInterface;

/**
 * エラーダイアログのクリック処理
 */
class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable owner;

    ErrorDialogClickListener(ErrorDialogRunnable runnable) {
        owner = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentNavigator.updateCourseItem(owner.activity,
                "", owner.courseCode, "", owner.logMessage);
    }
}
