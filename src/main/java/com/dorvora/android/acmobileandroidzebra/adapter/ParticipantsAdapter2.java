/*
 * Shows participant avatars in a RecyclerView, followed by one extra "+N" row when overflowCount
 * is positive. getItemCount and getItemViewType agree that this extra row sits at index
 * participants.size(). onCreateViewHolder inflates the count layout for it and the participant
 * layout for every other row. Avatars load through Glide with both disk and memory caching turned
 * off, using the silhouette drawable as placeholder and error image.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import api.model.AccountInfo;

import java.util.ArrayList;

public class ParticipantsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants also serve as case labels in onBindViewHolder, which requires them to stay
     * compile-time constants.
     */
    private final int viewTypeParticipant = 1;
    private final int viewTypeCount = 2;

    private ArrayList<AccountInfo> participants;
    private int totalCount;
    /**
     * Number of participants beyond the listed ones. Any value above zero adds the count row.
     */
    private int overflowCount;
    private Context context;

    public ParticipantsAdapter2(ArrayList<AccountInfo> participants, int totalCount, int overflowCount, Context context) {
        this.participants = participants;
        this.totalCount = totalCount;
        this.overflowCount = overflowCount;
        this.context = context;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case viewTypeCount:
                CountRowViewHolder countHolder = (ParticipantsAdapter2.CountRowViewHolder) holder;
                // The label is capped: an overflowCount of 150 shows "+99", and 7 shows "+7". This
                // case is bound only when overflowCount is positive, so "+0" never appears.
                if (overflowCount > 99) {
                    countHolder.countText.setText("+99");
                } else {
                    countHolder.countText.setText("+" + overflowCount);
                }
                break;
            case viewTypeParticipant:
                ParticipantsAdapter2.ParticipantViewHolder participantHolder = (ParticipantsAdapter2.ParticipantViewHolder) holder;
                // position indexes participants directly. That holds because the only extra row is
                // the last one, and it has the count type.
                AccountInfo participant = participants.get(position);
                // Skipping both caches makes each bind load the avatar from its URL again.
                Glide.with(context)
                        .setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.ic_silhouttee)
                                .error(R.drawable.ic_silhouttee))
                        .load(participant.getImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(participantHolder.avatarView);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 participants with overflowCount 3 give 6 rows. With an overflowCount of 0
        // or below, they give 5.
        if (overflowCount > 0) {
            return participants.size() + 1;
        } else {
            return participants.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position participants.size() is the count row only when overflowCount is positive.
        // Every other position binds as a participant.
        if (overflowCount > 0 && position == participants.size()) {
            return viewTypeCount;
        } else {
            return viewTypeParticipant;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Every other type, which here can only be the count type, gets the count layout.
        if (viewType == viewTypeParticipant) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_participant, parent, false);
            holder = new ParticipantsAdapter2.ParticipantViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_participants_count, parent, false);
            holder = new ParticipantsAdapter2.CountRowViewHolder(view);
        }
        return holder;
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;

        public ParticipantViewHolder(View view) {
            super(view);
            avatarView = (CircleImageView) view.findViewById(R.id.civParticipant);
        }
    }

    class CountRowViewHolder extends RecyclerView.ViewHolder {
        TextView countText;

        public CountRowViewHolder(View view) {
            super(view);
            countText = (TextView) view.findViewById(R.id.tvParticipantsCount);
        }
    }
}
