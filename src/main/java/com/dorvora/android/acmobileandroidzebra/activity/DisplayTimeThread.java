/*
 * Waits four seconds on its own thread after an authentication dialog is shown. It then posts work
 * to the handler that resets the sensor helper, sets the item's status to false, dismisses the
 * dialog if it is still showing, and logs whether the play position lies inside minPos..maxPos. It
 * returns without posting when the item's status is already false, which is what a shake writes,
 * or when the player has no playback controller.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Handler;

import app.ui.AuthDialog;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class DisplayTimeThread
        extends Thread
{
    final OatVideoPlayer player;
    final Integer itemId;
    final Handler handler;
    final AuthDialog dialog;
    final int minPos;
    final int maxPos;
    final int beforeOrientation;

    DisplayTimeThread(OatVideoPlayer player, Integer itemId, Handler handler, AuthDialog dialog, int minPos, int maxPos, int beforeOrientation)
    {
        this.player = player;
        this.itemId = itemId;
        this.handler = handler;
        this.dialog = dialog;
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.beforeOrientation = beforeOrientation;
    }

    public void run()
    {
        CampusUtils.sleep(4000);

        // A missing key does not stop the thread; only an existing false does.
        if ((player.statusMap.containsKey(itemId)) && (!player.statusMap.get(itemId).booleanValue())) {
            return;
        }
        if (OatVideoPlayer.getPlaybackController(player) == null) {
            return;
        }
        // Play time is in milliseconds and the division truncates to whole seconds, e.g. 65432
        // becomes 65.
        final int v_pos = player.getPlayTime() / 1000;

        // This thread is not the UI thread, so the dialog and helper calls are posted to the
        // handler. False is written there too, after the reset, so a dialog asked again for this
        // item keeps the shake listener it sets.
        handler.post(new Runnable()
        {
            public void run()
            {
                OatVideoPlayer.getSensorHelper(player).reset();
                player.statusMap.put(itemId, Boolean.valueOf(false));
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Both bounds are inclusive: with min 60 and max 65, a position of 65 logs
                // "display time".
                if ((v_pos < minPos) || (v_pos > maxPos)) {
                    AppLog.debug("out of display time:min=" + minPos + ",max=" + maxPos + ",v_pos=" + v_pos + ",before_orientation=" + beforeOrientation);
                } else {
                    AppLog.debug("display time:min=" + minPos + ",max=" + maxPos + ",v_pos=" + v_pos + ",before_orientation=" + beforeOrientation);
                }
            }
        });
    }
}
