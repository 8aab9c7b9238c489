/*
 * Shows the shake-to-confirm prompt for one attendance time; AttendanceThread posts it on the
 * activity's attendance handler. It does nothing for a time already confirmed (in positions), for
 * a prompt already open (statusMap true), or during a configuration change or restartPlayback.
 * Otherwise it builds an AuthDialog over the activity's shared lists, marks the time open, starts
 * the shake sensor with a ShakeAuthCallback and starts an AuthTimeoutThread that closes the prompt
 * four seconds later unless a shake came first.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.widget.ImageView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;

import app.ui.AuthDialog;

class ShakeAuthRunnable implements Runnable {

    final VideoPlayerActivity activity;
    final Integer time;
    final String code;
    final int startSec;
    final int endSec;

    ShakeAuthRunnable(VideoPlayerActivity playerActivity, Integer time, String code, int startSec, int endSec) {
        this.activity = playerActivity;
        this.time = time;
        this.code = code;
        this.startSec = startSec;
        this.endSec = endSec;
    }

    @Override
    public void run() {
        if (activity.positions.contains(time))
            return;

        if (activity.statusMap.containsKey(time)) {
            Boolean state = activity.statusMap.get(time);
            if (state)
                return;
        }

        if ( VideoPlayerActivity.isConfigChanging(activity) || VideoPlayerActivity.isResumed(activity) ) {
            return;
        }

        // The orientation requested before the prompt goes to the dialog and to the timeout
        // thread, which only logs it.
        int orientation = activity.getRequestedOrientation();
        final AuthDialog dialog = new AuthDialog(VideoPlayerActivity.getActivityContext(activity),activity.positions,activity.keys,activity.statusMap);
        dialog.setItemId(time);
        dialog.setCode(code);
        dialog.setOrientation(orientation);
        dialog.setContentView(R.layout.video_authentication);
        dialog.setCancelable(false);

        ImageView imageView = (ImageView) dialog
                .findViewById(R.id.ImageView01);
        imageView.setImageResource(R.drawable.shake);

        // Fixes the window to the current screen orientation while the prompt is up.
        activity.setRequestedOrientation(
                DeviceUtils.getScreenOrientation(VideoPlayerActivity.getSelf(activity)));
        dialog.show();
        // Set to true only after show(), and from then on AttendanceThread posts no new prompt for
        // this time until the entry turns false again.
        activity.statusMap.put(time, true);
        VideoPlayerActivity.getSensorHelper(activity).start();


        VideoPlayerActivity.getSensorHelper(activity).setShakeListener(new ShakeAuthCallback(this,dialog));
        VideoPlayerActivity.createAuthThread(activity,startSec, endSec,time,orientation,dialog).start();
    }


}
