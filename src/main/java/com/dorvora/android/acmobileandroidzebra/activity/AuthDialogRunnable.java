/*
 * Shows a shake-to-authenticate dialog for one item of an OatVideoPlayer and records the result in
 * the player's shared positions, keys and statusMap. run() does nothing when the item id is
 * already in positions, when statusMap holds true for it, or while the player is rotating.
 * Otherwise it shows the dialog and marks the item true. It then starts the sensor helper and sets
 * a shake listener. A shake stores the id and code, sets the status to false and dismisses the
 * dialog. The thread from createAuthTimeoutThread is started after the listener is set.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.widget.ImageView;

import app.ui.AuthDialog;

import sensor.PlayerLayoutHelper;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

class AuthDialogRunnable implements Runnable
{
    final OatVideoPlayer player;
    final Integer itemId;
    final String code;
    final int minPos;
    final int maxPos;

    AuthDialogRunnable(OatVideoPlayer player, Integer itemId, String code, int minPos, int maxPos)
    {
        this.player = player;
        this.itemId = itemId;
        this.code = code;
        this.minPos = minPos;
        this.maxPos = maxPos;
    }

    public void run()
    {
        // Ids enter positions only through a successful shake below, so an item that has already
        // passed is never asked again.
        if (player.positions.contains(itemId)) {
            return;
        }
        // True is written just after the dialog is shown, so a second post of this runnable while
        // that dialog is up returns here.
        if ((player.statusMap.containsKey(itemId)) && player.statusMap.get(itemId).booleanValue()) {
            return;
        }
        if (OatVideoPlayer.isRotating(player)) {
            return;
        }
        // Read before the orientation is fixed below, so the timeout thread gets the orientation
        // from before the dialog.
        int requestedOrientation = player.getRequestedOrientation();
        final AuthDialog dialog = new AuthDialog(OatVideoPlayer.getSelfActivity(player), player.positions, player.keys, player.statusMap);

        dialog.setItemId(itemId);
        dialog.setCode(code);
        dialog.setOrientation(requestedOrientation);
        dialog.setContentView(R.layout.video_authentication);
        dialog.setCancelable(false);
        ((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(R.drawable.shake); //搖動圖畫
        player.setRequestedOrientation(DeviceUtils.getScreenOrientation(OatVideoPlayer.getSelfActivity(player))); //固定螢幕方向
        dialog.show(); //顯示搖動訊息對話框
        // Set after show(), so the checks at the top of run() see the pending dialog.
        player.statusMap.put(itemId, Boolean.valueOf(true));




        OatVideoPlayer.getSensorHelper(player).start();

        OatVideoPlayer.getSensorHelper(player).setShakeListener(new PlayerLayoutHelper.ShakeListener()
        {
            @Override
            public void onShake()
            {
                // A shake during rotation is ignored, and the dialog stays open for a later shake.
                if (OatVideoPlayer.isRotating(AuthDialogRunnable.this.player)) {
                    return;
                }
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.Authentication, "videoplayer_authentication_shake");
                AuthDialogRunnable.this.player.positions.add(AuthDialogRunnable.this.itemId);
                AuthDialogRunnable.this.player.keys.add(code);
                // False together with the id in positions means done: later runs stop at the first
                // check.
                AuthDialogRunnable.this.player.statusMap.put(itemId, Boolean.FALSE);


                OatVideoPlayer.getSensorHelper(player).reset();
                AppLog.debug("onShake");
                CampusUtils.showMessage(OatVideoPlayer.getSelfActivity(player), OatVideoPlayer.getSelfActivity(player).getString(R.string.auth_ok));

                dialog.dismiss();
            }
        });
        Thread authThread = OatVideoPlayer.createAuthTimeoutThread(player, minPos, maxPos, itemId, requestedOrientation, dialog);

        authThread.start();
    }
}
