package com.dorvora.android.acmobileandroidzebra.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchDialogFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.IOException;

/**
 * Posted to the UI thread when the check succeeds; hides the course views and adds the AirSearch
 * dialog.
 */
class ShowAirSearchRunnable implements Runnable {
    final CheckAirSearchThread thread;

    ShowAirSearchRunnable(CheckAirSearchThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // 8 is View.GONE. Both layouts are hidden before the dialog is created and are not shown
        // again here.
        CourseSelectionActivity.getContentLayout(thread.activity).setVisibility(8);
        CourseSelectionActivity.getCourseListLayout(thread.activity).setVisibility(8);
        FragmentTransaction transaction = thread.activity.x0().m();
        try {
            DialogFragment f = AirSearchDialogFragment.newInstance(
                    thread.params, thread.learningObj,
                    AirSearchType.AIRSEARCH, thread.keyword, thread.activity.accountId2, null);
            f.p4(false);
            transaction.add(f, null);
            transaction.j();
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }
}
