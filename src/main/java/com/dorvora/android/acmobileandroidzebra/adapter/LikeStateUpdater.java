/*
 * Applies a finished like toggle to its button. LikeCallback.onComplete posts it through the
 * button, so it runs on the UI thread. It reads the requested state from the callback, switches
 * both the icon and its tint, and updates the adapter's likedIds set, which is keyed by the row
 * position as text.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;

class LikeStateUpdater implements Runnable {
    final LikeCallback callback;

    LikeStateUpdater(LikeCallback callback) {
        this.callback = callback;
    }

    public void run() {
        // A like request removes the position from likedIds and shows the green complete icon. An
        // unlike request adds the position and shows the white circle with the icon colour.
        if (callback.liked) {
            if (DiscussionDetailRecyclerAdapter.getLikedIds(callback.clickListener.adapter).contains(String.valueOf(callback.clickListener.position))) {
                DiscussionDetailRecyclerAdapter.getLikedIds(callback.clickListener.adapter).remove(String.valueOf(callback.clickListener.position));
            }
            callback.button.setImageResource(R.drawable.ic_complete_green);
            callback.button.setColorFilter(ResourcesCompat.getColor(DiscussionDetailRecyclerAdapter.getContext(callback.clickListener.adapter).getResources(), R.color.point_color, null));
        } else {
            DiscussionDetailRecyclerAdapter.getLikedIds(callback.clickListener.adapter).add(String.valueOf(callback.clickListener.position));
            // mutate() gives this button a drawable whose state is not shared with other drawables
            // loaded from the same resource.
            Drawable toggleAfter = ContextCompat.getDrawable(DiscussionDetailRecyclerAdapter.getContext(callback.clickListener.adapter), R.drawable.ic_check_circle_white_48dp).mutate();
            callback.button.setColorFilter(ResourcesCompat.getColor(DiscussionDetailRecyclerAdapter.getContext(callback.clickListener.adapter).getResources(), R.color.icon_color, null));
            callback.button.setImageDrawable(toggleAfter);
        }
    }
}
