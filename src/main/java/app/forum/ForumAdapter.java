/*
 * Feeds a list of forum items into a RecyclerView. It inflates one row layout per holder and hands
 * every bound row the same host activity, mode string and action listener, so ForumViewHolder
 * decides which controls appear.
 */
package app.forum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;

import java.util.ArrayList;

public class ForumAdapter extends RecyclerView.Adapter<ForumViewHolder> {
    private final Activity activity;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear once the
     * adapter is notified.
     */
    private final ArrayList<ForumItem2> items;
    private final String mode;
    private final ForumActionListener listener;

    public ForumAdapter(Activity activity, ArrayList<ForumItem2> items, String mode, ForumActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ForumViewHolder holder, int position) {
        ForumItem2 item = items.get(position);
        holder.bind(activity, item, mode, listener);
    }

    @Override
    public ForumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching it to RecyclerView.
        View inflate = LayoutInflater.from(activity).inflate(R.layout.item_forum, parent, false);
        return new ForumViewHolder(inflate, activity);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
