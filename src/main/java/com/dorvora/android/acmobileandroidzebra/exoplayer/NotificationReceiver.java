/*
 * Turns notification button broadcasts into PlaybackControls calls: PLAY plays, PAUSE and
 * CANCEL_NOTIFICATION stop play-when-ready, and RE_PLAY replays. CANCEL_NOTIFICATION also sends
 * that action to SoundPlayerService.
 */
package com.dorvora.android.acmobileandroidzebra.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvora.android.acmobileandroidzebra.service.SoundPlayerService;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Leaves controls null, so only CANCEL_NOTIFICATION has any effect, through the service.
     */
    public NotificationReceiver() {
    }

    private PlaybackControls controls;

    public interface PlaybackControls {
        void play();

        void setPlayWhenReady(boolean value);

        void replay();
    }

    public NotificationReceiver(PlaybackControls controls) {
        this.controls = controls;
    }

    /**
     * Controls Exoplayer when a notification button is pressed
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions not matched here are ignored.
        switch (intent.getAction()) {
            case "PLAY":
                if (controls != null) controls.play();
                break;
            case "PAUSE":
                if (controls != null) controls.setPlayWhenReady(false);
                break;
            case "RE_PLAY":
                //go to beginning
                if (controls != null) controls.replay();
                break;
            case "CANCEL_NOTIFICATION":
                if (controls != null) controls.setPlayWhenReady(false);

                Intent intent1 = new Intent(context, SoundPlayerService.class);
                intent1.setAction("CANCEL_NOTIFICATION");
                // Started as a foreground service.
                context.startForegroundService(intent1);
                break;
        }
    }

}
