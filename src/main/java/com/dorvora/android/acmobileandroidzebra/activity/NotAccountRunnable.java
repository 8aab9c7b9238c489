/*
 * Runs on the main thread when CheckAirSearchThread finds no usable program detail. It shows a
 * message naming the current user, read through CourseSelectionActivity's static accessor for the
 * thread's activity.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class NotAccountRunnable implements Runnable {
    /**
     * The thread that posted this runnable; its activity field supplies the user and the context
     * for the message.
     */
    final CheckAirSearchThread thread;

    NotAccountRunnable(CheckAirSearchThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // show not allowed AirSearch message
        Object[] args = new Object[1];
        CourseSelectionActivity activity = thread.activity;
        // The user's name fills the single format argument of
        // R.string.notAccountAirSearch.
        args[0] = CourseSelectionActivity.getCurrentUser(activity).getName();
        CampusUtils.showMessage(activity, activity.getString(
                R.string.notAccountAirSearch, args));
    }
}
