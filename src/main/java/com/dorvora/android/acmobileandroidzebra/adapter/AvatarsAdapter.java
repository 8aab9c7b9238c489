/*
 * Feeds a RecyclerView with at most six participant cells: avatar images loaded through Glide and,
 * when the participant list holds exactly six entries, a last cell showing how many more people
 * there are. getItemViewType picks the cell kind from the list size and the position.
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then fills the cell, reading
 * the list for avatars and the totalCount given at construction for the count cell.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import discussion.Participant;

import java.util.ArrayList;

public class AvatarsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both type ids are final with constant initializers, which makes them constant expressions
     * and lets them serve as case labels in the switches below.
     */
    private final int viewTypeAvatar = 1;
    private final int viewTypeCount = 2;
    private final Context context;
    private final ArrayList<Participant.Item> participants;
    /**
     * Full number of participants, which may exceed the list; only the count cell reads it.
     */
    private final int totalCount;

    static class AvatarViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;

        AvatarViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.civParticipant);
        }
    }

    static class AvatarCountViewHolder extends RecyclerView.ViewHolder {
        TextView countText;

        AvatarCountViewHolder(View itemView) {
            super(itemView);
            countText = itemView.findViewById(R.id.tvParticipantsCount);
        }
    }

    public AvatarsAdapter(Context context, ArrayList<Participant.Item> participants, int totalCount) {
        this.context = context;
        this.participants = participants;
        this.totalCount = totalCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case viewTypeAvatar:
                AvatarViewHolder avatarHolder = (AvatarViewHolder) holder;
                Participant.Item current = participants.get(position);

                // A failed load shows the silhouette drawable, and DiskCacheStrategy.ALL keeps the
                // fetched and the transformed image on disk for later binds.
                Glide.with(context)
                        .load(current.getImageUrl())
                        .error(R.drawable.ic_silhouttee)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(avatarHolder.avatarImage);
                break;
            case viewTypeCount:
                AvatarCountViewHolder countHolder = (AvatarCountViewHolder) holder;
                // Five avatars sit before the count cell, so the count is what remains. totalCount
                // 8 gives 3, and totalCount 20 gives 15, which shows "9+". A totalCount of 5 or
                // less hides the text.
                int countPersons = totalCount - 5;
                if (countPersons > 0)
                    if (countPersons > 9)
                        countHolder.countText.setText("9+");
                    else
                        countHolder.countText.setText(countPersons + "");
                else
                    countHolder.countText.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case viewTypeAvatar:
                return new AvatarViewHolder(LayoutInflater.from(context).inflate(R.layout.item_discussion_participant, parent, false));
            // Any type other than the avatar id builds the count cell.
            default:
                return new AvatarCountViewHolder(LayoutInflater.from(context).inflate(R.layout.item_discussion_participants_count, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // Caps the strip at six cells; a shorter list gives one cell per participant.
        return Math.min(participants.size(), 6);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the sixth slot (position 5) of a list with exactly six entries becomes the count
        // cell; every other slot is an avatar.
        return (participants.size() == 6) && (position == 5)
                ? viewTypeCount
                : viewTypeAvatar;
    }
}
