/*
 * Runs when the user confirms deletion in a dialog. It logs an analytics event, then sends a
 * MessageService request with the fragment's account ID and auth token and the message's forum and
 * message IDs. The result goes to a DeleteMessageCallback built from this listener, which reads
 * its fragment and position.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.DialogInterface;

import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

import app.auth.MessageService;

import org.json.JSONException;

class DeleteMessageClickListener implements DialogInterface.OnClickListener {
    final DiscussionDetailFragment fragment;

    final MessageItem message;

    /**
     * List index of the chosen message; DeleteMessageCallback copies it into the fragment after a
     * successful result.
     */
    final int position;

    DeleteMessageClickListener(DiscussionDetailFragment fragment, MessageItem message, int position) {
        this.fragment = fragment;
        this.message = message;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionDetail,
                FAUtil.EventAction.ACTION, "discussiondetail_delete_own_message");
        try {
            MessageService.getMessageFile(fragment.getContext(), DiscussionDetailFragment.getAccountId(fragment),
                    DiscussionDetailFragment.getAuthToken(fragment),
                    message.getForumId(), message.getMessageId(),
                new DeleteMessageCallback(this));
        } catch (JSONException ex) {
            // A JSONException here is only logged, so the user sees no error message from this
            // path.
            AppLog.errorTaggedThrowable(DiscussionDetailFragment.class, ex.getMessage(), ex);
        }
    }

}
