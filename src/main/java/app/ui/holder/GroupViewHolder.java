/*
 * Holds one group row's title, subtitle and size texts, toggle icon, three layouts and nested
 * participant list, all looked up once from itemView.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

/**
 * Group view holder
 */
public class GroupViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText, subTitleText, sizeText;

    /**
     * A RecyclerView nested inside the row, which shows nothing until an adapter and a layout
     * manager are set on it.
     */
    public RecyclerView participantList;

    public ImageView toggleIcon;

    public LinearLayout noMemberLayout, toggleLayout, titleLayout;


    public GroupViewHolder(View itemView) {
        super(itemView);

        titleText = itemView.findViewById(R.id.tvTitle);
        subTitleText = itemView.findViewById(R.id.tvSubTitle);
        participantList = itemView.findViewById(R.id.rvSubGroupParticipant);
        titleLayout = itemView.findViewById(R.id.llTitle);

        toggleIcon = itemView.findViewById(R.id.ivToggle);

        sizeText = itemView.findViewById(R.id.tvSize);

        toggleLayout = itemView.findViewById(R.id.llToggle);
        noMemberLayout = itemView.findViewById(R.id.llNoMember);
    }

}
