package com.dorvora.android.acmobileandroidzebra.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchDialogFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.IOException;
import android.view.View;

/**
 * Posted to the UI thread when the check succeeds; hides the course views and adds the AirSearch
 * dialog.
 * <p>
 * Built from a LearningLaunchThread instead (launchThread set, thread null):
 * Posted on the main thread when the program detail loaded. It builds the search dialog from the
 * launch thread's parameters and the activity's search base URL.
 */
class ShowAirSearchRunnable implements Runnable {
    final CheckAirSearchThread thread;
    final LearningLaunchThread launchThread;

    ShowAirSearchRunnable(CheckAirSearchThread thread) {
        this.thread = thread;
        this.launchThread = null;
    }

    ShowAirSearchRunnable(LearningLaunchThread launchThread)
    {
        this.thread = null;
        this.launchThread = launchThread;
    }

    @Override
    public void run() {
        if (launchThread != null) {
            FragmentTransaction ft = launchThread.activity.getSupportFragmentManager().beginTransaction();

            // If building the dialog throws IOException, the error is logged and no dialog is shown.
            try
            {
                DialogFragment dialog =
                        AirSearchDialogFragment.newInstance(launchThread.params, launchThread.learningObj, AirSearchType.AIRSEARCH, launchThread.searchKeyword, launchThread.activity.accountId, null);
                dialog.setCancelable(false);
                ft.add(dialog, null);
                ft.commit();
            }
            catch (IOException e)
            {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            return;
        }
        // Both layouts are hidden before the dialog is created and are not shown again here.
        CourseSelectionActivity.getContentLayout(thread.activity).setVisibility(View.GONE);
        CourseSelectionActivity.getCourseListLayout(thread.activity).setVisibility(View.GONE);
        FragmentTransaction transaction = thread.activity.getSupportFragmentManager().beginTransaction();
        try {
            DialogFragment f = AirSearchDialogFragment.newInstance(
                    thread.params, thread.learningObj,
                    AirSearchType.AIRSEARCH, thread.keyword, thread.activity.accountId, null);
            f.setCancelable(false);
            transaction.add(f, null);
            transaction.commit();
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }
}
