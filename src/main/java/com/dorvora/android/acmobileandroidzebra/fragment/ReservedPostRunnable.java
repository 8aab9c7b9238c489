/*
 * Runs on the ReservedSaveThread's handler after the message and its attachments are saved. When
 * shouldSend is set, it starts MessagePostService with the message's sid, user, account and the
 * receiver. If the network is available, it then shows the draft dialog or calls onDraftSaved.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;

import com.dorvora.android.acmobileandroidzebra.service.MessagePostService;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class ReservedPostRunnable implements Runnable {
  ReservedSaveThread saveThread;
  ReservedPostRunnable(ReservedSaveThread saveThread) {
    this.saveThread = saveThread;
  }
  @Override
  public void run() {
    if (saveThread.shouldSend) {
      Intent intent = new Intent();
      intent.setClassName(saveThread.context.getPackageName(),
          MessagePostService.class.getName());
      intent.putExtra("sid", saveThread.fragment.messageItem.getSid());
      intent.putExtra("u", saveThread.fragment.messageItem.getUser());
      intent.putExtra("a", saveThread.fragment.messageItem.getAccount());
      intent.putExtra("receiver", saveThread.fragment.getReceiver());

      // The status comes from the value fixed when the thread was built, not from the fragment's
      // current option. It is sent as a string, for example "1", with the fragment's schedule
      // time.
      if (saveThread.reserveStatus == 1
          || saveThread.reserveStatus == 2) {
        intent.putExtra("reserveStatus",
            "" + saveThread.reserveStatus);
        intent.putExtra("reserveDate",
            saveThread.fragment.getScheduleTime());
      }
      saveThread.context.startService(intent);

      // The service has already been started by this point, so an offline send still reaches it
      // and only the UI step is skipped.
      if (CampusUtils.isNetworkAvailable(saveThread.context)) {

        // The dialog is shown only for showDialog with a status other than 1 or 2. A reserved send
        // calls onDraftSaved directly.
        if (saveThread.showDialog) {
          if (saveThread.reserveStatus == 1 ||
              saveThread.reserveStatus == 2) {
            saveThread.fragment.onDraftSaved(saveThread.context);
          } else {
            saveThread.fragment.showDraftDialog(saveThread.context);
          }
        } else {
          saveThread.fragment.onDraftSaved(saveThread.context);
        }

      }
    }
  }
}
