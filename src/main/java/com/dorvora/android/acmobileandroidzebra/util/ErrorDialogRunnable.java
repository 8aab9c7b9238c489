/*
 * Carries the values that loadPrgDetail collected for a failed detail response. When a Handler
 * runs it, it closes the loading dialog if one was given and opens a confirm dialog with the error
 * text. The dialog's ErrorDialogClickListener reads this object's fields later, which is why they
 * are final and set only in the constructor.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;

/**
 * エラーダイアログの表示する
 */
class ErrorDialogRunnable implements Runnable {
    final AirCampusLoadingDialogFragment progressDialog;
    final Activity activity;
    final String courseCode;
    final String logMessage;
    final String errorMessage;

    ErrorDialogRunnable(AirCampusLoadingDialogFragment progressDialog, Activity activity, String courseCode, String logMessage,
                        String errorMessage) {
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.courseCode = courseCode;
        this.logMessage = logMessage;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        DialogInterface.OnClickListener onClickListener = new ErrorDialogClickListener(this);
        CampusUtils.showConfirmDialog(activity, errorMessage,
                activity.getString(R.string.prgdetail_error_msg),
                onClickListener, null);
    }
}
