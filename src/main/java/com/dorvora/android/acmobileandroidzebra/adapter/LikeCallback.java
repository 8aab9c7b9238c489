package com.dorvora.android.acmobileandroidzebra.adapter;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.Map;

/**
 * Handles the result of one like toggle. onStart, onProgress and cancel do nothing, so a failed
 * toggle leaves the item, the icon and the liked ids unchanged.
 */
class LikeCallback implements DiscussionDetailRecyclerAdapter.DialogCallback {
    final LikeClickListener clickListener;
    final AppCompatImageButton button;
    final boolean liked;

    LikeCallback(LikeClickListener clickListener, AppCompatImageButton button, boolean liked) {
        this.clickListener = clickListener;
        this.button = button;
        this.liked = liked;

    }

    public void onStart() {
    }

    public void onComplete(Map<String, Object> attachments) {
        DiscussionDetailRecyclerAdapter.getLikeStateMap(this.clickListener.adapter).put(this.clickListener.item.getMessageId(), true);
        this.button.startAnimation(this.clickListener.adapter.likeAnimation);
        // LikeClickListener reads this flag to pick the next requested state, so it changes only
        // on success.
        this.clickListener.item.setRead(this.liked);
        this.button.post(new LikeStateUpdater(this));
    }

    public void onProgress(int code) {
    }

    public void cancel() {
    }
}
