/*
 * Background thread that stores the fragment's message and then replaces its attachment rows under
 * the message sid. It reports the outcome by posting PostSaveRunnable2 on success or
 * SaveFailedRunnable2 on any exception. The handler binds to the thread that constructs this
 * object, so that thread needs a Looper, and the follow-ups run there rather than on this thread.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.os.Handler;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

class SaveThread extends Thread {
    final PostMessageFragment2 fragment;
    final Context context;
    final boolean shouldSend;
    final boolean promptDraft;
    Handler handler = new Handler();

    SaveThread(PostMessageFragment2 fragment, Context context, boolean shouldSend, boolean promptDraft) {
        this.fragment = fragment;
        this.context = context;
        this.shouldSend = shouldSend;
        this.promptDraft = promptDraft;
    }

    @Override
    public void run() {
        try {
            MessageDbUtil.saveMessage(context, PostMessageFragment2.getPostMessage(fragment));
            // The message is saved first, so an exception while replacing attachments still
            // reports the whole save as failed.
            AttachmentDao.replaceAttachments(context, PostMessageFragment2.getPostMessage(fragment).getAttachments(), PostMessageFragment2.getPostMessage(fragment).getSid());
            handler.post(new PostSaveRunnable2(this));
        } catch (Exception ex) {
            // The message may be null here, for example when getPostMessage returned null and
            // caused the exception, so it is added to the log only when present.
            if (PostMessageFragment2.getPostMessage(fragment) != null) {
                AppLog.errorThrowable(PostMessageFragment2.getPostMessage(fragment).toString() + "," + ex.getMessage(), ex);
            } else {
                AppLog.errorThrowable(ex.getMessage(), ex);
            }
            handler.post(new SaveFailedRunnable2(this));
        }

    }
}
