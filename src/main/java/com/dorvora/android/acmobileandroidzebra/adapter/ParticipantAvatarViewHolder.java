/*
 * Holds the circular avatar view of a participant row, looked up once by the civParticipant id
 * when the holder is built.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

import de.hdodenhof.circleimageview.CircleImageView;

class ParticipantAvatarViewHolder extends RecyclerView.ViewHolder {
    CircleImageView avatarView;

    public ParticipantAvatarViewHolder(View view) {
        super(view);
        avatarView = (CircleImageView) view.findViewById(R.id.civParticipant);
    }
}
