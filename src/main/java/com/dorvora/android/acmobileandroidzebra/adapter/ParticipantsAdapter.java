/*
 * Feeds a horizontal strip of reaction participants: round avatars fetched from a server by
 * account UUID and, when totalCount exceeds the accounts list, a fourth cell showing a count value
 * supplied by the caller. getItemCount and getItemViewType both compare totalCount with the list
 * size. That comparison chooses between the full list and three avatars plus the count cell.
 * onBindViewHolder then fills each cell by its type.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Accounts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Final with constant initializers, so both ids work as case labels.
     */
    private final int participantViewType = 1;
    private final int countViewType = 2;
    private Context context;
    private ArrayList<Accounts> accounts;
    private int totalCount;
    /**
     * Shown as given through String.valueOf; the adapter does not compute it from totalCount, and
     * null prints as "null".
     */
    private Object countValue;


    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarImage;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.civParticipant);
        }
    }

    static class ParticipantCountViewHolder extends RecyclerView.ViewHolder {
        TextView countText;

        ParticipantCountViewHolder(View itemView) {
            super(itemView);
            countText = itemView.findViewById(R.id.tvParticipantsCount);
        }
    }

    public ParticipantsAdapter(Context context, ArrayList<Accounts> accounts, int totalCount, Object value) {
        this.accounts = accounts;
        this.totalCount = totalCount;
        this.context = context;
        this.countValue = value;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case participantViewType:
                ParticipantViewHolder participantHolder = (ParticipantViewHolder) holder;
                Accounts ac = accounts.get(position);

                // Disk and memory caching are both off, so every bind downloads the image again;
                // the silhouette shows while loading and on failure.
                Glide.with(context)
                        .setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.ic_silhouttee).error(R.drawable.ic_silhouttee))
                        .load("https://app.example/svl/GetUserImage?uuid=" + ac.getUuid() + "&size=sq")
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(participantHolder.avatarImage);
                break;
            case countViewType:
                ParticipantCountViewHolder participantCountHolder = (ParticipantCountViewHolder) holder;
                participantCountHolder.countText.setText(String.valueOf(countValue));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case participantViewType:
                return new ParticipantViewHolder(LayoutInflater.from(context).inflate(R.layout.item_reaction, parent, false));
            default:
                return new ParticipantCountViewHolder(LayoutInflater.from(context).inflate(R.layout.item_reaction_count, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // With totalCount 12 and 10 accounts there are 4 cells: positions 0 to 2 are avatars and 3
        // is the count. With totalCount 10 and 10 accounts, all 10 are avatars. In the first case
        // positions 0 to 2 read the list, so it needs at least three accounts.
        return (totalCount > accounts.size() ? 4 : accounts.size());
    }

    @Override
    public int getItemViewType(int position) {
        return (totalCount > accounts.size() && position == 3) ? countViewType : participantViewType;
    }
}
