/*
 * Lists programs by name in a RecyclerView and reports taps to a listener. The row whose name
 * equals selectedName gets the activated colour on its divider view, and setSelectedName changes
 * that name and rebinds all rows. Taps do nothing while clickable is false or when the tapped row
 * is already selected. Otherwise the listener receives the item's name, its getPosition() value as
 * the icon argument, and the adapter position.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;

import java.util.ArrayList;

public class ProgramListAdapter extends RecyclerView.Adapter<ProgramListAdapter.ProgramViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ImageItem> programs;
    private ProgramSelectionListener selectionListener;
    private int selectedPosition;

    private String selectedName;

    /**
     * Public switch checked at the start of every tap. Setting it to false ignores all taps
     * without detaching any listener.
     */
    public boolean clickable = true;

    public interface ProgramSelectionListener {
        void onProgramSelected(String name, int icon, int position);
    }

    public ProgramListAdapter(ProgramSelectionListener listener, Context context, String selectedProgramName, ArrayList<ImageItem> programs) {
        this.selectionListener = listener;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectedName = selectedProgramName;
        this.programs = programs;
    }

    public class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;

        // This is the color/highlight of the item
        View divider;

        ProgramViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.menu_item_name);
            divider = itemView.findViewById(R.id.line_layout);
            // The holder itself is the click listener, so a tap reads the current adapter position
            // instead of one captured at bind time.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (!clickable) {
                return;
            }
            // Nothing is reported when programs is null, the index is negative, or the tapped
            // row's name equals selectedName.
            if (programs != null && this.getAdapterPosition() >= 0) {
                if (selectedName == null || !selectedName.equals(programs.get(this.getAdapterPosition()).getName())) {
                    selectionListener.onProgramSelected(programs.get(this.getAdapterPosition()).getName(), programs.get(this.getAdapterPosition()).getPosition(), this.getAdapterPosition());
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {
        holder.nameText.setText(programs.get(position).getName());
        // Selection is by name. If names repeat, every matching row is coloured, and
        // selectedPosition ends at the last matching row bound.
        if (selectedName != null && selectedName.equals(programs.get(position).getName())) {
            holder.divider.setBackgroundColor(ContextCompat.getColor(context, R.color.option_button_activated));
            // Store this position as selected
            selectedPosition = position;
        } else {
            holder.divider.setBackgroundColor(ContextCompat.getColor(context, R.color.background_program));
        }
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.select_program_list_item, parent, false);
        return new ProgramViewHolder(view);
    }

    /**
     * A tap only notifies the listener and never changes selectedName, so the highlight moves only
     * through this method. notifyDataSetChanged rebinds every row, clearing the old colour and
     * setting the new one.
     */
    public void setSelectedName(String name) {
        selectedName = name;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }
}
