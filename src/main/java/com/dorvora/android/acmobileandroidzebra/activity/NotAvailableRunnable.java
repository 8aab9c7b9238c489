/*
 * Runs on the main thread after LearningLaunchThread finds no program detail, or finds one that is
 * not finished. It shows a message formatted with the current account's name, read from the
 * launching activity when run() executes.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class NotAvailableRunnable implements Runnable
{
    final LearningLaunchThread launchThread;

    NotAvailableRunnable(LearningLaunchThread launchThread)
    {
        this.launchThread = launchThread;
    }

    @Override
    public void run()
    {
        CampusUtils.showMessage(launchThread.activity,
                launchThread.activity.getString(R.string.notAccountAirSearch, launchThread.activity.account.getName()));
    }
}
