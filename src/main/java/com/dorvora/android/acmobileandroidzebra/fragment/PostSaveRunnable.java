/*
 * Runs on the handler's thread after SaveWithStatusThread has stored the message, and does
 * anything only when shouldSend is set. It starts MessagePostService with the message's sid,
 * account id, auth token and the receiver, adds the reserve status and scheduled time when
 * reserveStatus is 1 or 2, and then, if the context is still alive, shows either the draft dialog
 * or the loading overlay.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;

import com.dorvora.android.acmobileandroidzebra.service.MessagePostService;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class PostSaveRunnable implements Runnable {

    final SaveWithStatusThread thread;

    PostSaveRunnable(SaveWithStatusThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // With shouldSend false the save stays local: no service starts and the screen does not
        // change.
        if (thread.shouldSend) {
            Intent intent = new Intent();
            intent.setClassName(thread.context.getPackageName(), MessagePostService.class.getName());
            intent.putExtra("sid", PostMessageFragment2.getPostMessage(thread.fragment).getSid());
            intent.putExtra("u", PostMessageFragment2.getPostMessage(thread.fragment).getAccountId());
            intent.putExtra("a", PostMessageFragment2.getPostMessage(thread.fragment).getAuthToken());
            intent.putExtra("receiver", PostMessageFragment2.getReceiver(thread.fragment));
            // The status is sent as a string, so reserveStatus 2 becomes the extra "2"; any other
            // value sends no reserve extras.
            if (thread.reserveStatus == 1 || thread.reserveStatus == 2) {
                intent.putExtra("reserveStatus", thread.reserveStatus + "");
                intent.putExtra("reserveDate", PostMessageFragment2.getScheduledTime(thread.fragment));
            }
            thread.context.startService(intent);
            // 本文保存完了後に実行
            if (CampusUtils.isContextAlive(thread.context)) {
                // Only a promptDraft save without a reservation shows the draft dialog; reserved
                // saves and saves without promptDraft show the loading overlay.
                if (thread.promptDraft) {
                    if (thread.reserveStatus == 1 || thread.reserveStatus == 2) {
                        PostMessageFragment2.showLoadingOverlay(thread.fragment, thread.context);
                    } else {
                        PostMessageFragment2.showDraftDialog(thread.fragment, thread.context);
                    }
                } else {
                    PostMessageFragment2.showLoadingOverlay(thread.fragment, thread.context);
                }
            }
        }
    }
}
