/*
 * Shows at most five participant cells in a RecyclerView: avatars loaded through PhotoLoadTask
 * and, when there are more than five participants, a fifth cell counting the rest. getItemCount
 * caps the list at five, and getItemViewType returns the count type only for position 4 in that
 * case. onCreateViewHolder and onBindViewHolder both switch on that type. The image cache comes
 * from the hosting activity.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;

import app.async.PhotoLoadTask;
import app.model.Timing;

import java.util.ArrayList;

public class ParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Type ids returned by getItemViewType and matched in onCreateViewHolder and onBindViewHolder.
     */
    private final int viewTypeParticipant = 1;
    private final int viewTypeCount = 2;

    private ArrayList<Timing> participants = new ArrayList<>();
    private Context context;

    public ParticipantAdapter(Context context, ArrayList<Timing> data) {
        this.context = context;
        this.participants = data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case viewTypeParticipant: {
                ParticipantAvatarViewHolder viewHolder = (ParticipantAvatarViewHolder) holder;
                Timing single_book = participants.get(position);

                // The cache is taken from the hosting activity. In any other context no image is
                // requested, and the avatar keeps whatever the layout or a recycled row shows.
                if (context instanceof DiscussionActivity) {
                    // The participant's getDuration value, turned into text, is the key handed to
                    // PhotoLoadTask.
                    PhotoLoadTask.loadInto(viewHolder.avatarView, Long.toString(single_book.getDuration()), "l", context, ((DiscussionActivity)context).bitmapCache);
                } else if (context instanceof CourseSelectionActivity) {
                    PhotoLoadTask.loadInto(viewHolder.avatarView, Long.toString(single_book.getDuration()), "l", context, ((CourseSelectionActivity)context).imageCache);
                }

                break;
            }
            case viewTypeCount: {
                ParticipantCountViewHolder viewHolder = (ParticipantCountViewHolder) holder;
                // Four avatars come before this cell, so it counts everyone else; 12 participants
                // show 4 avatars and then 8.
                int count = participants.size() - 4;
                // 100人以上いた場合は99と表示する
                if (count > 99) {
                    viewHolder.countText.setText("99");
                } else {
                    viewHolder.countText.setText("" + count);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Exactly five participants all fit as avatars; the count cell replaces the fifth avatar
        // only from six participants upward.
        if(participants.size() > 5 && position == 4) {
            return viewTypeCount;
        } else {
            return viewTypeParticipant;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v1;

        if (viewType == viewTypeParticipant) {
            v1 = LayoutInflater.from(context).inflate(R.layout.item_participant, parent, false);
            ParticipantAvatarViewHolder viewHolder = new ParticipantAvatarViewHolder(v1);
            return viewHolder;
        } else {
            v1 = LayoutInflater.from(context).inflate(R.layout.item_participants_count, parent, false);
            ParticipantCountViewHolder viewHolder = new ParticipantCountViewHolder(v1);
            return viewHolder;
        }
    }

    @Override
    public int getItemCount() {
        if (participants != null) {
            // Five cells at most; everyone beyond appears only as the number in the count cell.
            return Math.min(participants.size(), 5);
        } else {
            return 0;
        }
    }
}
