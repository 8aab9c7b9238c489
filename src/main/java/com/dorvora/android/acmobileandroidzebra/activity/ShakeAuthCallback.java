/*
 * Completes an open shake prompt when the sensor helper reports a shake. It records the prompt
 * time in the activity's positions list and its code in keys, sets the time's statusMap entry to
 * false, resets the shake sensor, shows a success toast and dismisses the dialog.
 * ShakeAuthRunnable registers it, and the false entry makes AuthTimeoutThread skip its timeout.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import sensor.PlayerLayoutHelper;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import app.ui.AuthDialog;

class ShakeAuthCallback implements PlayerLayoutHelper.ShakeListener {

    final ShakeAuthRunnable runnable;
    final AuthDialog dialog;

    ShakeAuthCallback(ShakeAuthRunnable shakeAuthRunnable, AuthDialog dialog) {

        this.runnable = shakeAuthRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onShake() {

        // A shake during a configuration change or inside restartPlayback is ignored, and the
        // prompt stays open.
        if (VideoPlayerActivity.isConfigChanging(runnable.activity)
                || VideoPlayerActivity.isResumed(runnable.activity)) {
            return;
        }
        runnable.activity.positions.add(runnable.time);
        runnable.activity.keys.add(runnable.code);

        runnable.activity.statusMap.put(runnable.time, false);
        VideoPlayerActivity.getSensorHelper(runnable.activity).reset();
        AppLog.debug("onShake");
        CampusUtils.showToast(VideoPlayerActivity.getSelf(runnable.activity),
                VideoPlayerActivity.getSelf(runnable.activity).getString(R.string.auth_ok));
        dialog.dismiss();


    }
}
