package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.MediaItem;

import com.dorvora.android.acmobileandroidzebra.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * Lists users to tag, narrowed by a title filter. When nothing matches, one placeholder row is
 * shown and counted.
 */
public class DiscussionTagUserAdapter extends RecyclerView.Adapter<DiscussionTagUserAdapter.ItemViewHolder> implements Filterable {

    private ArrayList<MediaItem> allItems;

    private ArrayList<MediaItem> filteredItems;
    private UserFilter userFilter;
    private LayoutInflater inflater;
    private ArrayList<MediaItem> displayedItems;
    private Context context;
    /**
     * Callback for changes of the number of shown items after filtering.
     */
    private OnSelectionListener onSelectionListener;
    private int selectedPosition;
    /**
     * Listener for item selection.
     */
    private OnItemClickListener onItemClickListener;

    public DiscussionTagUserAdapter(final Context context, final ArrayList<MediaItem> items) {
        // The shown and source lists start as the caller's list itself, not copies.
        this.displayedItems = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = items;
        // Creates the single filter now, so later getFilter calls return the same one.
        getFilter();
    }


    /**
     * Returns the filtered item at the given position.
     * If the position is past the end of the filtered items, this returns null.
     *
     * @param position Position of item which you'd like to know.
     * @return Item at the given position, or null if the given position is past the end.
     */
    public MediaItem getItem(final int position) {
        // filteredItems stays null until the first filtering, so before that every position gives
        // null.
        if (filteredItems == null || position >= filteredItems.size()) {
            return null;
        }

        return filteredItems.get(position);
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        MediaItem item = displayedItems.get(position);
        // Visibility is set in both directions because rows are recycled.
        if (item.getRoleLabel() == null) {
            holder.roleTypeView.setVisibility(View.GONE);
        } else {
            holder.roleTypeView.setVisibility(View.VISIBLE);
        }
        holder.authorView.setText(item.getTitle() + " " + item.getDisplayNameSuffix());
        holder.roleTypeView.setText(item.getRoleLabel());
        final String url = item.getImageUrl();
        Glide.with(holder.itemView.getContext()).setDefaultRequestOptions(new RequestOptions()
                .placeholder(R.drawable.ic_silhouttee)
                .error(R.drawable.ic_silhouttee)).load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.thumbnailView);

        // roleType 2 rows turn grey on a null latestPost or a "true" readOnly, while roleType 3
        // and 4 rows turn grey only on a "true" readOnly. The latestPost test comes first, so
        // readOnly is not read for roleType 2 rows without a latestPost.
        if (item.getRoleType() == 2 && item.getLatestPost() == null) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else if (item.getRoleType() == 2 && item.getReadOnly().equals("true")) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else if (item.getRoleType() == 3 && item.getReadOnly().equals("true")) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else if (item.getRoleType() == 4 && item.getReadOnly().equals("true")) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View item = inflater.inflate(R.layout.detail_tag_user, parent, false);
        ItemViewHolder holder = new ItemViewHolder(item);
        return holder;
    }


    /**
     * Callback while an item in list is clicked in this adapter.
     */
    public interface OnItemClickListener {

        /**
         * Call when an item is clicked.
         *
         * @param v Clicked View.
         * @param i Index of item in this adapter which is clicked.
         */
        void onItemClick(View v, int i);
    }

    /**
     * Set listener which is called while an item is clicked in this adapter.
     *
     * @param onItemClickListener Listener which is called while an item is clicked.
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Callback for the number of shown items after filtering.
     */
    public interface OnSelectionListener {

        /**
         * Call when filtering results are published.
         *
         * @param i Number of items currently shown.
         */
        void onSelectionChanged(int i);
    }

    /**
     * Set listener which is called after filtering with the number of shown items.
     *
     * @param onSelectionListener Listener which is called after filtering.
     */
    public void setOnSelectionListener(final OnSelectionListener onSelectionListener) {
        this.onSelectionListener = onSelectionListener;
    }

    @Override
    public Filter getFilter() {
        if (userFilter == null) {
            userFilter = new UserFilter();
        }
        return userFilter;
    }


    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    /**
     * ViewHolder for easier access of child views.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView roleTypeView;
        TextView authorView;
        ImageView thumbnailView;

        ItemViewHolder(View itemView) {
            super(itemView);

            roleTypeView = (TextView) itemView.findViewById(R.id.role_type);
            authorView = (TextView) itemView.findViewById(R.id.discussionAuthor);
            thumbnailView = (ImageView) itemView.findViewById(R.id.user_thmbnail_image);
            // The whole row is the click target, and this holder handles the click.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped while no listener is set.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Filter for this adapter.
     * It keeps items whose title, without whitespace, contains the user input, ignoring case.
     */
    class UserFilter extends Filter {

        /**
         * Perform filtering procedure.
         *
         * @param constraint User input for filtering. Usually String is specified.
         * @return Result of filtering
         * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
         */
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // A fresh local list is built on each run, and getItem sees it once it is published.
            ArrayList<MediaItem> filteredItems = new ArrayList<MediaItem>();
            // Null or empty input keeps every item, and filteredItems then is allItems itself.
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < allItems.size(); i++) {
                    // Only the title is stripped of whitespace, and both sides are upper-cased. So
                    // "Jo Smith" becomes "JOSMITH" and input "osm" matches, but input containing a
                    // space never does.
                    if (allItems.get(i).getTitle().toUpperCase().replaceAll("\\s+", "").contains(constraint.toString().toUpperCase())) {
                        filteredItems.add(allItems.get(i));
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                filteredItems = allItems;
                results.count = allItems.size();
                results.values = allItems;
            }

            return results;
        }

        /**
         * Publish the result of filtering procedure.
         *
         * @param constraint User input for filtering.
         * @param result     Result of filtering for this filter.
         * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults result) {
            displayedItems = (ArrayList<MediaItem>) result.values;
            // An empty result gets one item titled with the not_applicable string. It has no
            // roleLabel, so its role label is hidden.
            if (displayedItems.size() == 0) {
                displayedItems = new ArrayList<MediaItem>();
                MediaItem item = new MediaItem();
                item.setTitle(context.getResources().getString(R.string.not_applicable));
                displayedItems.add(item);
            }
            filteredItems = displayedItems;
            notifyDataSetChanged();
            // The count includes the placeholder, so it is 1 when nothing matched. The listener
            // must be set before results are published, since it is called without a check.
            selectedPosition = displayedItems.size();
            onSelectionListener.onSelectionChanged(selectedPosition);
        }
    }

}
