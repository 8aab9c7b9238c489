/*
 * Shows a list of attached files in a RecyclerView, one row per item with the file's name and a
 * tinted icon. Each row's holder handles its own clicks: it passes the row position to the
 * listener set through setOnItemClickListener, if there is one, and then plays an animation on the
 * row. Binding and the item count read the list given to the constructor by reference, so they see
 * any later changes the caller makes to that list.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.AttachedFile;

import java.util.List;

public class AttachFileAdapter extends RecyclerView.Adapter<AttachFileAdapter.AttachFileHolder> {
    private LayoutInflater inflater;
    private List<AttachedFile> items;
    private OnItemClickListener listener;
    private Context context;

    public class AttachFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView nameView;

        AttachFileHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name_file);
            iconView = view.findViewById(R.id.attach_file);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener is optional and may be null. The animation below runs whether or not a
            // listener is set. getAdapterPosition can return RecyclerView.NO_POSITION (-1) while
            // the adapter's data change is still being laid out.
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.expandable_list));
        }
    }
    public AttachFileAdapter(Context context, List<AttachedFile> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(AttachFileHolder holder, int position) {
        holder.nameView.setText(items.get(position).getName());
        // The tint is set again on every bind, so a recycled row always shows the same icon
        // colour. Passing a null theme resolves the colour without theme attributes.
        holder.iconView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
    }

    @Override
    public AttachFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = inflater.inflate(R.layout.recyclerview_attach_file_row, parent, false);
        AttachFileHolder holder = new AttachFileHolder(view);
        return holder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
