/*
 * Background thread that saves the fragment's message and replaces its attachments by message id
 * and sid. It then posts PostRunnable to the handler's thread, or FailureRunnable if either step
 * throws; the runnables read this thread's fields.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

class SaveDraftThread extends Thread {

  /**
   * Bound to the looper of the constructing thread, which must have one, so the follow-up
   * runnables run there rather than on this thread.
   */
  Handler handler = new Handler();
  final Context context;
  final boolean shouldSend, showDialog;

  PostMessageFragment fragment;

  SaveDraftThread(PostMessageFragment fragment, Context context, boolean shouldSend,
      boolean showDialog) {

    this.fragment = fragment;
    this.context = context;
    this.shouldSend = shouldSend;
    this.showDialog = showDialog;
  }

  @Override
  public void run() {
    try {

      // The message is saved before its attachments are replaced. If either call throws, only
      // FailureRunnable is posted.
      MessageDbUtil.saveMessage(context, fragment.messageItem);

      AttachmentDao.replaceAttachments(context,
          fragment.messageItem.getMessageId(), fragment.messageItem.getSid());

      handler.post(new PostRunnable(this));
    } catch (Exception e) {
      if ( fragment.messageItem != null ) {
        AppLog
            .errorThrowable(fragment.messageItem.toString() + "," + e.getMessage(), e);
      } else {
        AppLog.errorThrowable(e.getMessage(), e);
      }

      handler.post(new FailureRunnable(this));

    }
  }
}
