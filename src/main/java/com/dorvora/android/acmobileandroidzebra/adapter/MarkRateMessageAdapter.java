/*
 * Binds rate entries to rows that show the forum name, the title and the author's avatar, and
 * reports row taps to an optional listener. The holder fills the text views and asks PhotoLoadTask
 * to load the avatar into the image view, using a cache shared by every adapter instance. The
 * entry list is read in place, so changes to it appear after the adapter is notified.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.async.PhotoLoadTask;
import com.dorvora.android.acmobileandroidzebra.R;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.collection.LruCache;
import model.RateEntry;

import java.util.List;

public class MarkRateMessageAdapter extends RecyclerView.Adapter<MarkRateMessageAdapter.MessageViewHolder> {
    private Context context;
    private List<RateEntry> messages;
    private OnMessageClickListener listener;
    /**
     * Static, so all instances and all rows share one cache. With the default per-entry size of
     * the androidx LruCache, the limit of 1000 counts bitmaps, not bytes.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<>(1000);

    public MarkRateMessageAdapter(@NonNull Context context, @NonNull List<RateEntry> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int i) {
        final RateEntry message = messages.get(i);
        holder.bind(message);
        // The listener field is read at click time, so setClickListener may be called after rows
        // are bound. When no listener is set, a tap does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessageClick(message);
                }
            }
        });
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mark_rate_message, viewGroup, false));
    }

    public void setClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages != null ? messages.size() : 0;
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView forumName;
        private TextView titleText;
        private CircleImageView avatar;
        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.civAvatarUser);
            forumName = itemView.findViewById(R.id.tvForumName);
            titleText = itemView.findViewById(R.id.tvTitle);
        }

        /**
         * Both texts are set on every bind, so a recycled holder never keeps the previous entry's
         * forum name or title.
         */
        public void bind(RateEntry message) {
            forumName.setText(message.getForumName());
            titleText.setText(message.getTitle());
            // The avatar loads only when this id is nonzero. It is passed as a decimal string. A
            // zero id clears any image left from a recycled view.
            if (message.getAuthor().getUuid()!= 0) {

                PhotoLoadTask.loadInto(avatar,
                        Integer.toString(message.getAuthor().getUuid()), "l", avatar.getContext(), bitmapCache);
            } else {
                avatar.setImageDrawable(null);
            }

        }
    }

    public interface OnMessageClickListener {
        void onMessageClick(RateEntry message);
    }
}
