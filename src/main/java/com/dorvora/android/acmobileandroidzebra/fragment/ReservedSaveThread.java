/*
 * Background thread that saves the fragment's message and replaces its attachments by message id
 * and sid. It then posts ReservedPostRunnable to the handler's thread, or ReservedFailureRunnable
 * if either step throws. The reserve status is fixed at construction and read later by the post
 * runnable.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

class ReservedSaveThread extends Thread {

  /**
   * Bound to the looper of the thread that constructs this object, so the posted runnables run
   * there and not on this worker thread. That constructing thread must have a looper.
   */
  Handler handler = new Handler();
  PostMessageFragment fragment;
  final boolean shouldSend, showDialog;
  final Context context;
  final int reserveStatus;

  ReservedSaveThread(PostMessageFragment fragment,
      Context context, boolean shouldSend, int reserveStatus, boolean showDialog) {
    this.fragment = fragment;
    this.context = context;
    this.shouldSend = shouldSend;
    this.reserveStatus = reserveStatus;
    this.showDialog = showDialog;
  }

  @Override
  public void run() {
    try {

      // The message is saved before its attachments are replaced. If either call throws, only the
      // failure runnable is posted.
      MessageDbUtil.saveMessage(context, fragment.messageItem);

      AttachmentDao.replaceAttachments(context,
          fragment.messageItem.getMessageId(), fragment.messageItem.getSid());

      handler.post(new ReservedPostRunnable(this));
    } catch (Exception e) {
      if ( fragment.messageItem != null ) {
        AppLog
            .errorThrowable(fragment.messageItem.toString() + "," + e.getMessage(), e);
      } else {
        AppLog.errorThrowable(e.getMessage(), e);
      }

      handler.post(new ReservedFailureRunnable(this));

    }
  }
}
