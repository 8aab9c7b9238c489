package com.dorvora.android.acmobileandroidzebra.activity;

import androidx.fragment.app.c_2;
import androidx.fragment.app.r_2;

import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchDialogFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.IOException;

/**
 * Posted on the main thread when the program detail loaded. It builds the search dialog from the
 * launch thread's parameters and the activity's search base URL.
 */
class ShowAirSearchRunnable implements Runnable
{
    final LearningLaunchThread launchThread;

    ShowAirSearchRunnable(LearningLaunchThread launchThread)
    {
        this.launchThread = launchThread;
    }

    @Override
    public void run()
    {
        r_2 ft = launchThread.activity.x0().m();

        // If building the dialog throws IOException, the error is logged and no dialog is shown.
        try
        {
            c_2 dialog =
                    AirSearchDialogFragment.newInstance(launchThread.params, launchThread.learningObj, AirSearchType.AIRSEARCH, launchThread.searchKeyword, launchThread.activity.searchBaseUrl, null);
            dialog.p4(false);
            ft.e(dialog, null);
            ft.j();
        }
        catch (IOException e)
        {
            AppLog.errorThrowable(e.getMessage(), e);
        }

    }
}
