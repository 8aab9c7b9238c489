/*
 * Holds the text view of a participant count row, looked up once by the tvParticipantsCount id
 * when the holder is built.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

class ParticipantCountViewHolder extends RecyclerView.ViewHolder {
    TextView countText;

    public ParticipantCountViewHolder(View view) {
        super(view);
        countText = (TextView) view.findViewById(R.id.tvParticipantsCount);
    }
}
