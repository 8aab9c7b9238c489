/*
 * Shows each SearchItem of the list it is given as one row holding the item's title. Each bound
 * row's click handler passes that row's item to whatever listener is set at the time of the tap,
 * so a listener set after binding still gets the taps.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

import search.SearchItem;

import java.util.ArrayList;

/**
 * The messages a discussion search (GetFindMessageList) found, by title. Tapping one reports it to
 * the listener, which opens its thread.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {

    public interface OnItemClickListener {
        void onItemClick(SearchItem item);
    }

    private final Context context;
    /**
     * The list is kept by reference, not copied, so later changes to it appear only after the
     * adapter is notified; a null list gives zero rows.
     */
    private final ArrayList<SearchItem> items;
    private OnItemClickListener listener;

    public SearchResultAdapter(Context context, ArrayList<SearchItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
        SearchItem item = items.get(position);
        holder.title.setText(item.title);
        // The lambda holds the item bound at this position, and the listener is read on each tap,
        // so with no listener set a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ResultHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder, so rebinding a recycled row only sets
            // its text.
            title = itemView.findViewById(R.id.tvTitle);
        }
    }
}
