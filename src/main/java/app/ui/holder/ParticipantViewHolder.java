/*
 * Holds one participant's avatar and name views, found once from itemView.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Participant view holder
 */
public class ParticipantViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView participantAvatar;

    public TextView participantName;

    public ParticipantViewHolder(View itemView) {
        super(itemView);

        // findViewById takes CircleImageView as its type from the field, so a different view class
        // under this id throws ClassCastException here.
        participantAvatar = (itemView.findViewById(R.id.civSubGroupParticipant));
        participantName = itemView.findViewById(R.id.tvParticipantName);
    }

}
