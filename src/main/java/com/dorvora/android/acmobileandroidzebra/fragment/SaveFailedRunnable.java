/*
 * Failure path for SaveWithStatusThread. On the handler's thread, if the fragment's activity is
 * still alive, it shows a toast saying the draft could not be saved to the device and then
 * finishes that activity; otherwise it does nothing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class SaveFailedRunnable implements Runnable {

    final SaveWithStatusThread thread;

    SaveFailedRunnable(SaveWithStatusThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (CampusUtils.isActivityAlive(thread.fragment.getActivity())) {
            CampusUtils.showToast(thread.context, thread.context.getString(R.string.fail_save_draft_to_device));
            thread.fragment.getActivity().finish();
        }
    }
}
