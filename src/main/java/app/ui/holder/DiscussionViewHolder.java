/*
 * Holds one discussion row's name, unread text, two favourite images and unread dot, each found
 * once from itemView and null if the row lacks that id.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

public class DiscussionViewHolder extends RecyclerView.ViewHolder{

    public TextView discussionName, discussionUnread;
    public ImageView favButton, favTransparentButton;
    public View unreadDot;

    public DiscussionViewHolder(View itemView){
        super(itemView);

        discussionName = itemView.findViewById(R.id.discussion_name_textview);
        discussionUnread = itemView.findViewById(R.id.discussionUnread);
        favButton = itemView.findViewById(R.id.favButton);
        favTransparentButton = itemView.findViewById(R.id.favTransparentButton);

        // The course row's badge uses the same id, but each lookup searches only its own row.
        unreadDot = itemView.findViewById(R.id.viewDotUnread);
    }
}
