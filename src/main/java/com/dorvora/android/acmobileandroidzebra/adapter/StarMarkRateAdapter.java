/*
 * Shows a list of star ratings, each row with a star image and the rating as text, and reports
 * which row was tapped. onBindViewHolder hands the rating to the holder, which maps it to one of
 * five star drawables loaded through Glide. It also wires a click that passes the row position to
 * the optional listener.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class StarMarkRateAdapter extends RecyclerView.Adapter<StarMarkRateAdapter.StarViewHolder> {
    /**
     * Held by reference; getItemCount treats a null list as empty.
     */
    private List<Integer> ratings;
    private Context context;

    private OnStarSelectedListener listener;

    public StarMarkRateAdapter(@NonNull Context context, @NonNull List<Integer> ratings) {
        this.context = context;
        this.ratings = ratings;
    }

    /**
     * Only the position reaches the listener, and a tap does nothing when no listener is set.
     */
    private void notifyStarSelected(int s, View view){
        if(listener != null){
            listener.onStarSelected(s);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StarViewHolder holder, int i) {
        holder.bindRating(ratings.get(i));

        // Passes the row position captured at bind time, not the rating. For ratings [5, 4, 3], a
        // tap on the second row reports 1.
        holder.itemView.setOnClickListener(v -> notifyStarSelected(i, v));
    }

    @NonNull
    @Override
    public StarViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new StarViewHolder(LayoutInflater.from(context).inflate(R.layout.item_star_mark_rate, viewGroup, false));
    }

    public void setListener(OnStarSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return ratings != null ? ratings.size() : 0;
    }

    /**
     * interface to response to star selection event
     *
     */
    public interface OnStarSelectedListener {
        /**
         * Receives the adapter position of the tapped row.
         */
        void onStarSelected(int index);
    }

    static class StarViewHolder extends RecyclerView.ViewHolder {
        ImageView starIcon;
        TextView ratingText;


        public StarViewHolder(@NonNull View itemView) {
            super(itemView);
            starIcon = itemView.findViewById(R.id.ivStar);
            ratingText = itemView.findViewById(R.id.tvNumberStar);
        }

        /**
         * Ratings 1 through 5 each load their own star drawable. Any other non-null value, such as
         * 0 or 7, falls to the default and loads the one-star drawable. Every load shows the same
         * placeholder while Glide resolves the image.
         */
        public void bindRating(Integer rating) {
            // A null rating skips the image load, so a recycled view keeps the star image it
            // already had.
            if (rating != null) {
                switch (rating) {
                    case 1:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_one)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                    case 2:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_two)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                    case 3:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_three)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                    case 4:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_four)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                    case 5:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_five)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                    default:
                        Glide.with(starIcon.getContext())
                                .load(R.drawable.ic_star_one)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_white_48dp))
                                .into(starIcon);
                        break;
                }
            }

            // Runs for every rating, null included. String.valueOf on a null Integer gives the
            // text null, and a rating of 7 shows 7 even though its image is one star.
            ratingText.setText(String.valueOf(rating));

        }
    }


}
