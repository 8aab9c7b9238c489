package com.dorvora.android.acmobileandroidzebra.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;

/**
 * One instance per bound row. position is captured at bind time and is not refreshed if rows
 * shift.
 */
class LikeClickListener implements View.OnClickListener {
    final DiscussionDetailRecyclerAdapter adapter;
    final MessageItem item;
    final int position;

    LikeClickListener(DiscussionDetailRecyclerAdapter adapter, MessageItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    public void onClick(View v) {
        AppCompatImageButton button = (AppCompatImageButton) v;
        // The request is the inverse of the read flag, so taps made before onSuccess all request
        // the same state.
        boolean liked = !this.item.getRead();
        DiscussionDetailRecyclerAdapter.getPresenter(this.adapter).updateMessageStatus(this.item, this.position, liked, new LikeCallback(this, button, liked));

    }
}
