/*
 * Shows a list of mark keys as an icon with a label and reports which position was tapped through
 * OnMarkClickListener. onBindViewHolder hands each key to MarkViewHolder.bind. bind maps seven
 * reserved keys to fixed drawables and string resources, and shows any other key as its own text
 * beside a generic icon. The click handler resolves the holder's current position at the moment of
 * the tap.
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

import java.util.ArrayList;

public class MarkAdapter extends RecyclerView.Adapter<MarkAdapter.MarkViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied; a null list counts as zero items.
     */
    private ArrayList<String> marks;
    /**
     * Optional; clicks are dropped while it is null.
     */
    private OnMarkClickListener listener;

    static class MarkViewHolder extends RecyclerView.ViewHolder {
        ImageView starImage;
        TextView labelText;

        MarkViewHolder(View itemView) {
            super(itemView);
            starImage = itemView.findViewById(R.id.ivStar);
            labelText = itemView.findViewById(R.id.tvNumberStar);
        }

        /**
         * A switch on a null String throws NullPointerException, so the list must hold no null
         * keys. Keys must match exactly, so "_Note" or "note" falls to the default branch.
         */
        void bind(String mark, Context context) {
            switch (mark) {
                case "_important":
                    // Glide takes its context from the image view, while the labels use the
                    // context passed in.
                    Glide.with(starImage.getContext()).load(R.drawable.important_mark).into(starImage);
                    labelText.setText(context.getString(R.string.important));
                    break;
                case "_note":
                    Glide.with(starImage.getContext()).load(R.drawable.mark_note).into(starImage);
                    labelText.setText(context.getString(R.string.note));
                    break;
                case "_see_the_light":
                    Glide.with(starImage.getContext()).load(R.drawable.mark_see_the_light).into(starImage);
                    labelText.setText(context.getString(R.string.see_the_light));
                    break;
                case "_other":
                    Glide.with(starImage.getContext()).load(R.drawable.mark_other).into(starImage);
                    labelText.setText(context.getString(R.string.other));
                    break;
                case "_interested":
                    Glide.with(starImage.getContext()).load(R.drawable.mark_interested).into(starImage);
                    labelText.setText(context.getString(R.string.interested));
                    break;
                case "_read_later":
                    Glide.with(starImage.getContext()).load(R.drawable.read_later_mark).into(starImage);
                    labelText.setText(context.getString(R.string.read_later));
                    break;
                case "_mark":
                    Glide.with(starImage.getContext()).load(R.drawable.mark).into(starImage);
                    labelText.setText(context.getString(R.string.title_archive));
                    break;
                // Any other key is shown as its raw string with the non-system icon; for example
                // "work" is displayed as work.
                default:
                    Glide.with(starImage.getContext()).load(R.drawable.mark_not_system).into(starImage);
                    labelText.setText(mark);
            }
        }
    }

    public MarkAdapter(Context context, ArrayList<String> marks) {
        this.context = context;
        this.marks = marks;
    }

    @Override
    public void onBindViewHolder(final MarkViewHolder holder, final int position) {
        holder.bind(marks.get(position), context);
        // A new listener is set on each bind and replaces the previous one on a recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of using the bound position, so a row
                // moved by later inserts or removals reports where it is now. NO_POSITION, given
                // while the item is being removed or a layout is pending, is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                    listener.onMarkClick(currentPosition);
                }
            }
        });
    }

    @Override
    public MarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MarkViewHolder(LayoutInflater
                .from(context).inflate(R.layout.item_star_mark_rate, parent, false));
    }

    public void setOnMarkClickListener(OnMarkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return marks != null ? marks.size() : 0;
    }

    public interface OnMarkClickListener {
        void onMarkClick(int position);
    }
}
