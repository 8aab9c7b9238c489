/*
 * Binds MessageItem threads into RecyclerView rows and reports taps back through
 * OnItemClickListener. setMessages replaces the adapter's own copy of the list. onBindViewHolder
 * reads one thread per row, builds the date label in bindDateText and the reply label from
 * getMessageCount and getDeleted, and creates a ParticipantAdapter for the nested horizontal list.
 * The hosting activity is reached through the context field for its unread cache and image cache,
 * so the kind of activity that created the adapter changes how rows are filled.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.view.CenterCircleImageView;

import app.async.PhotoLoadTask;
import app.ui3.SpacingItemDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Lists discussion threads. Each row shows title, author, relative date, reply and unread counts,
 * an avatar and a horizontal participant strip. Avatar loading and the unread cache lookup run
 * only when the context is DiscussionActivity or CourseSelectionActivity.
 */
public class DiscussionsAdapter extends RecyclerView.Adapter<DiscussionsAdapter.DiscussionViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until setMessages swaps in a new list.
     */
    private ArrayList<MessageItem> messages = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called; onItemClicked calls it without a check, so the
     * listener must be set before a row can be tapped.
     */
    private OnItemClickListener itemClickListener;
    private Context context;
    /**
     * One decoration instance shared by every row's participant list; onBindViewHolder removes it
     * before adding it so a rebound list never holds it twice.
     */
    SpacingItemDecoration spacingDecoration = new SpacingItemDecoration( -20);


    /**
     * Custom view holder for discussion item.
     */
    static class DiscussionViewHolder extends RecyclerView.ViewHolder {
        CenterCircleImageView avatarImage;
        TextView messageText;
        TextView authorText;
        TextView dateText;
        TextView unreadCountText;
        TextView messageIdText;
        TextView replyCountText;
        RecyclerView participantsList;

        DiscussionViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.user_thmbnail_image);
            messageText = itemView.findViewById(R.id.discussionMessage);
            authorText = itemView.findViewById(R.id.discussionAuthor);
            dateText = itemView.findViewById(R.id.discussionDate);
            unreadCountText = itemView.findViewById(R.id.tvUnreadCount);
            messageIdText = itemView.findViewById(R.id.message_id);
            replyCountText = itemView.findViewById(R.id.tvReplyCount);
            participantsList = itemView.findViewById(R.id.rvForumParticipant);
        }
    }

    /**
     * Constructor.
     *
     * @param c context used for inflating views and reading resources
     */
    public DiscussionsAdapter(Context c) {
        context = c;
    }

    /**
     * Handler for item click events.
     *
     * @param index index of the clicked element
     * @param view current discussion item
     */
    private void onItemClicked(int index, View view) {
        itemClickListener.onItemClick(index);
    }

    /**
     * Convert date for messages list.
     *
     * @param i current discussion item
     * @param tvDate view showing the date
     */
    private void bindDateText(MessageItem i, TextView tvDate) {
        // getCreatedDate is parsed by Joda for the absolute time and year. It is also cut with
        // substring(5, 10), which for a string shaped yyyy-MM-dd... yields the MM-dd part used in
        // the fallback label.
        DateTime dateTime = new DateTime(i.getCreatedDate());
        String d = i.getCreatedDate().substring(5, 10);
        int year = dateTime.getYear();
        // The current year is read in GMT for the comparison with the thread's year.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        int current_year = calendar.get(Calendar.YEAR);
        Date date = calendar.getTime();
        DateFormat formatter;
        // The formatter has no zone set, so it renders the device's default offset. From +0900 the
        // first three characters, sign and hours, parse to 9, and -0500 parses to -5.
        formatter = new SimpleDateFormat("Z");
        String f = formatter.format(date);
        int gmt = Integer.parseInt(f.substring(0, 3));
        // Only getMillis of this value is used, and that is the current instant whatever the zone.
        DateTime moscow = new DateTime(DateTimeZone.forID("Asia/Tokyo"));

        // posted time is shifted from JST (UTC+9) to the device's offset
        long time = (dateTime.getMillis() - 32400000) + (gmt * 60 * 60 * 1000);
        // Age in whole seconds between now and the adjusted posting time; the integer divisions
        // below round each unit down.
        long diff = ((moscow.getMillis() - time) / 1000);

        // Anything under a minute, including a negative diff from a time in the future, shows as 1
        // minute.
        if (diff < 60)
            tvDate.setText("1 " + context.getResources().getString(R.string.minutes_ago));
        else if (diff < 3600 && diff >= 60) {
            // For example diff 150 shows 150 / 60 = 2 minutes.
            tvDate.setText(diff / 60 + " " + context.getResources().getString(R.string.minutes_ago));
        } else if (diff >= 3600 && diff < 86400)
            tvDate.setText(diff / 3600 + " " + context.getResources().getString(R.string.hours_ago));
        else if (diff >= 86400 && diff < 604800) {
            // For example diff 200000 falls in the day band and shows 200000 / 86400 = 2 days.
            tvDate.setText(diff / 86400 + " " + context.getResources().getString(R.string.days_ago));
        } else {
            // Threads a week old or more show a plain date: MM-dd becomes MM/dd, or yyyy/MM/dd
            // when the thread's year differs from the current GMT year.
            if (year != current_year) {
                String s = year + "/" + d.replace("-", "/");
                tvDate.setText(s);
            } else {
                String s = d.replace("-", "/");
                tvDate.setText(s);
            }
        }
    }

    @Override
    public void onBindViewHolder(DiscussionViewHolder discussionViewHolder, final int i) {

        MessageItem element = messages.get(i);

        discussionViewHolder.messageText.setText(element.getTitle());
        discussionViewHolder.authorText.setText(element.getAuthorName());
        bindDateText(element, discussionViewHolder.dateText);

        int replies = element.getMessageCount();
        // The unread figure starts as getUnreadCount. In DiscussionActivity, the cache entry keyed
        // by getMessageId replaces it when one exists.
        int unreads = element.getUnreadCount();

        // Only a DiscussionActivity host reads the static viewStateCache; the indexOfKey test
        // keeps a thread with no entry from taking SparseIntArray's default of 0.
        if (context instanceof DiscussionActivity) {
            SparseIntArray viewState = DiscussionActivity.viewStateCache;
            if (viewState != null && viewState.indexOfKey(element.getMessageId()) >= 0) {
                unreads = viewState.get(element.getMessageId());
            }
        } else if (context instanceof CourseSelectionActivity) {
            SparseIntArray viewState = new SparseIntArray();
            if (viewState.indexOfKey(element.getMessageId()) >= 0) {
                unreads = viewState.get(element.getMessageId());
            }
        }
        // Japanese is detected by exact Locale equality with ja_JP or ja, so other Japanese
        // variants get the other label style. In Japanese the label comes first and the number
        // follows, with no singular or plural split.
        boolean fulllanguage = false;

        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            fulllanguage = true;
        }
        // Threads that are not deleted show one fewer reply than getMessageCount. Other languages
        // use the singular label for 0 and 1, so such a thread with 2 replies shows "1 reply".
        if (element.getDeleted()) {

            // Deleted threads show getMessageCount unchanged; outside Japanese, 1 pairs with the
            // reply string and 3 with the replies string.
            if (fulllanguage) {
                if (replies > 0)
                    discussionViewHolder.replyCountText.setText(context.getString(R.string.replies) + " " + replies);
                else
                    discussionViewHolder.replyCountText.setText(context.getString(R.string.replies) + " 0");
            } else {
                if (replies > 0)
                    if (replies > 1)
                        discussionViewHolder.replyCountText.setText(replies + " " + context.getString(R.string.replies));
                    else
                        discussionViewHolder.replyCountText.setText(replies + " " + context.getString(R.string.reply));
                else
                    discussionViewHolder.replyCountText.setText("0 " + context.getString(R.string.reply));
            }
        } else {
            // A count of 0 still shows 0 rather than -1 because the subtraction sits inside the
            // replies > 0 test.
            if (fulllanguage) {
                if (replies > 0)
                    discussionViewHolder.replyCountText.setText(context.getString(R.string.replies) + " " + (replies - 1));
                else
                    discussionViewHolder.replyCountText.setText(context.getString(R.string.replies) + " 0");
            } else {
                if (replies > 0)
                    if (replies - 1 > 1)
                        discussionViewHolder.replyCountText.setText(replies - 1 + " " + context.getString(R.string.replies));
                    else
                        discussionViewHolder.replyCountText.setText(replies - 1 + " " + context.getString(R.string.reply));
                else
                    discussionViewHolder.replyCountText.setText("0 " + context.getString(R.string.reply));
            }
        }
        // Both branches set visibility, color and typeface, since a recycled holder would
        // otherwise keep the previous thread's unread styling. For example 12 unread shows 9+ and
        // a bold title in the base color, while 0 hides the badge and greys the title.
        if (unreads > 0) {
            discussionViewHolder.unreadCountText.setVisibility(View.VISIBLE);
            if (unreads > 9)
                discussionViewHolder.unreadCountText.setText("9+");
            else
                discussionViewHolder.unreadCountText.setText(String.valueOf(unreads));
            discussionViewHolder.messageText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.base_font_color, null));
            discussionViewHolder.messageText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            discussionViewHolder.unreadCountText.setVisibility(View.GONE);
            discussionViewHolder.messageText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.aluminum, null));
            discussionViewHolder.messageText.setTypeface(Typeface.DEFAULT);
        }

        // These colors and the hidden id view are reset on every bind whatever the thread.
        discussionViewHolder.authorText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.aluminum, null));
        discussionViewHolder.replyCountText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.aluminum, null));
        discussionViewHolder.dateText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.aluminum, null));
        discussionViewHolder.messageIdText.setVisibility(View.GONE);

        // Each host passes its own cache field to PhotoLoadTask, keyed on the author id as a
        // string; any other host gets no avatar load here.
        if (context instanceof DiscussionActivity) { // For discussion activity
            PhotoLoadTask.loadInto(discussionViewHolder.avatarImage, Integer.toString(element.getAuthorId()), "l", context, ((DiscussionActivity) context).bitmapCache);
        } else if (context instanceof CourseSelectionActivity) {
            PhotoLoadTask.loadInto(discussionViewHolder.avatarImage, Integer.toString(element.getAuthorId()), "l", context, ((CourseSelectionActivity) context).imageCache);
        }
        // The lambda captures the bind-time position i, so it reports the index the row had when
        // it was last bound.
        discussionViewHolder.itemView.setOnClickListener(view -> onItemClicked(i, view));
        // A new ParticipantAdapter and layout manager are built on every bind, replacing those of
        // the thread the holder showed before.
        ParticipantAdapter participantAdapter = new ParticipantAdapter(context, element.getParticipants());
        discussionViewHolder.participantsList.setAdapter(participantAdapter);
        discussionViewHolder.participantsList.setHasFixedSize(true);
        discussionViewHolder.participantsList.removeItemDecoration(spacingDecoration);
        discussionViewHolder.participantsList.addItemDecoration(spacingDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        layoutManager.setInitialPrefetchItemCount(messages.size());
        discussionViewHolder.participantsList.setLayoutManager(layoutManager);

    }

    @Override
    public DiscussionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.adapter_discussions_list_item, parent, false);
        return new DiscussionViewHolder(root);
    }

    /**
     * Set action messages.
     *
     * @param messages Array with messages objects.
     */
    public void setMessages(ArrayList<MessageItem> messages) {
        // Clears the old list and then stores a shallow copy, so later changes to the caller's
        // list do not reach the adapter until setMessages is called again. notifyDataSetChanged
        // then rebinds every row.
        this.messages.clear();
        this.messages = new ArrayList<>(messages);
        notifyDataSetChanged();
    }

    /**
     * Set the listener for clicks on elements of the message list.
     *
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids shift whenever the list changes.
        return position;
    }

    /**
     * Interface for items clicks.
     */
    public interface OnItemClickListener {
        /**
         * Handler for click event.
         *
         * @param position Value defined current element.
         */
        void onItemClick(int position);
    }
}
