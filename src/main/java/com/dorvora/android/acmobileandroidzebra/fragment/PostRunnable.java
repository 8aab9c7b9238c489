/*
 * Runs on the SaveDraftThread's handler after the message and its attachments are saved. It acts
 * only when shouldSend is set. It starts MessagePostService with the message's sid, user, account
 * and the receiver, then, if the network is available, either shows the draft dialog or calls
 * onDraftSaved.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;

import com.dorvora.android.acmobileandroidzebra.service.MessagePostService;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class PostRunnable implements Runnable {
  SaveDraftThread saveThread;
  PostRunnable(SaveDraftThread saveThread) {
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


      // Only schedule options 1 and 2 add reserve extras. The status is sent as a string, so
      // option 2 goes out as "2", along with the fragment's schedule time.
      if (saveThread.fragment.getScheduleOption()==1 ||
          saveThread.fragment.getScheduleOption()==2) {
        intent.putExtra("reserveStatus",
            "" + saveThread.fragment.getScheduleOption());
        intent.putExtra("reserveDate",
            saveThread.fragment.getScheduleTime());
      }
      saveThread.context.startService(intent);

      // The service is already started before this check, so without a network the send is still
      // handed to the service and only the UI step is skipped.
      if (CampusUtils.isNetworkAvailable(saveThread.context)) {

        // The draft dialog appears only when showDialog is set and the option is neither 1 nor 2.
        // Scheduled sends go straight to onDraftSaved.
        if (saveThread.showDialog) {
          if ( saveThread.fragment.getScheduleOption() == 1 ||
              saveThread.fragment.getScheduleOption() == 2 ) {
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
