package video.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;

import java.util.List;

/**
 * Rows of the subtitle chooser of the player controller: "Off" first, then one row per caption
 * label. The row of the subtitle in use is checked, and a tap hands the chosen row to the
 * listener.
 */
public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder> {

    public interface SubtitleSelectListener {
        void dismissSubtitles();

        void onSubtitleSelected(SubtitleObject subtitleObject, int position);
    }

    private final Context context;
    private final List<SubtitleObject> subtitles;
    private final SubtitleSelectListener listener;
    private int selectedIndex;

    /**
     * @param subtitleShown whether subtitles are on; when off the "Off" row is checked
     * @param selectedIndex position of the subtitle in use
     */
    public SubtitleAdapter(Context context, List<SubtitleObject> subtitles, SubtitleSelectListener listener,
                           boolean subtitleShown, int selectedIndex) {
        this.context = context;
        this.subtitles = subtitles;
        this.listener = listener;
        this.selectedIndex = subtitleShown ? selectedIndex : 0;
    }

    @NonNull
    @Override
    public SubtitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new SubtitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubtitleViewHolder holder, int position) {
        SubtitleObject subtitle = subtitles.get(position);
        holder.nameView.setText(subtitle.getLanguage());
        holder.nameView.setChecked(position == selectedIndex);
        holder.itemView.setOnClickListener(v -> {
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) {
                return;
            }
            // Choosing the row already in use only closes the chooser.
            if (clicked == selectedIndex) {
                listener.dismissSubtitles();
                return;
            }
            selectedIndex = clicked;
            notifyDataSetChanged();
            listener.onSubtitleSelected(subtitles.get(clicked), clicked);
        });
    }

    @Override
    public int getItemCount() {
        return subtitles.size();
    }

    static class SubtitleViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView nameView;

        SubtitleViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(android.R.id.text1);
        }
    }
}
