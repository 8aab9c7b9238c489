/*
 * Lists drafts (PostMsgItem) in one of two layouts, chosen for the whole list by setViewType: a
 * normal row with an avatar, or an edit row with a checkbox. The edit row's checked state comes
 * from a SparseBooleanArray that the caller owns. getView reuses a recycled row that carries a
 * holder tag and binds it through bindNormalView or bindEditView. It then attaches click and
 * long-press handlers that write the adapter's threadId and messageId onto the item before handing
 * it to the DraftActionListener. Both bind methods show the course and section line, the draft's
 * relative age, an unsent label and a reserved-send label built by formatReserveTime.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.DraftListFragment;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DraftListAdapter extends ArrayAdapter<PostMsgItem> {
    /**
     * The ordinal of each value is the view type number returned by getItemViewType: normal is 0
     * and edit is 1.
     */
    public enum DraftViewType {
        normal,
        edit
    }
    public interface DraftActionListener {
        void onDraftOpened(int position, PostMsgItem item);
        void onDraftLongPressed(int position, PostMsgItem item);
    }

    /**
     * Static, so one cache of at most 100 entries is shared by every instance of this adapter.
     */
    private static LruCache<String, Bitmap> thumbnailCache = new LruCache<>(100);

    private DraftActionListener listener = null;
    private DraftViewType viewType = DraftViewType.normal;

    /**
     * Owned by the caller. Only its keys are read here, so a position counts as checked whenever
     * it is present, whatever value is stored.
     */
    private SparseBooleanArray checkedItems;
    final Calendar cal = Calendar.getInstance();
    final Date d = cal.getTime();
    final DateFormat tz = new SimpleDateFormat("Z");
    /**
     * Each value is compared with DraftListFragment.defaultCourseId or defaultFid when a row is
     * tapped. Any other value is written onto the item as its cid or fid.
     */
    private int threadId,messageId;
    /**
     * cal, d and tz are fixed when the adapter is built, so zone holds the default time zone's
     * offset at construction in the "Z" form, such as "+0900". The constructor then turns it into
     * "+09:00".
     */
    String zone = tz.format(d);
    private String accountId;

    public DraftListAdapter(Context context, SparseBooleanArray checkedItems, String accountId, DraftActionListener listener, int threadId, int messageId) {
        // The superclass gets no list, so the adapter starts empty and holds only what is added to
        // it.
        super(context, R.layout.fragment_draft_list2);
        this.listener = listener;
        this.checkedItems = checkedItems;
        this.accountId = accountId;
        this.threadId = threadId;
        this.messageId = messageId;
        // UTC offset as +hh:mm
        zone = zone.substring(0, 3) + ":" + zone.substring(3);
    }

    /**
     * Keeps the views of a normal row so a recycled row can be rebound without looking them up
     * again. The holder is stored as the row's tag.
     */
    private class NormalViewHolder {
        CircleImageView avatar;
        TextView discussionName;
        TextView title;
        TextView message;
        TextView unsentLabel;
        TextView dateTime;
        TextView reservedLabel;
        CharSequence unsentDefaultText;

        public NormalViewHolder(View view) {
            this.avatar = view.findViewById(R.id.user_thmbnail_image);
            this.discussionName = view.findViewById(R.id.discussionName);
            this.title = view.findViewById(R.id.discussionTitle);
            this.message = view.findViewById(R.id.discussionMessage);
            this.unsentLabel = view.findViewById(R.id.unsentDraft);
            // The layout's own label text is saved before any binding, so a recycled row can
            // restore it after showing the pending text.
            this.unsentDefaultText = unsentLabel.getText();
            this.dateTime = view.findViewById(R.id.date_time);
            this.reservedLabel = view.findViewById(R.id.tvReserved);
        }
    }

    private class EditViewHolder {
        CheckBox checkBox;
        TextView discussionName;
        TextView title;
        TextView message;
        TextView unsentLabel;
        TextView dateTime;
        TextView reservedLabel;
        CharSequence unsentDefaultText;

        private EditViewHolder(View view) {
            this.checkBox = view.findViewById(R.id.draft_checkbox);
            this.discussionName = view.findViewById(R.id.discussionName);
            this.title = view.findViewById(R.id.discussionTitle);
            this.message = view.findViewById(R.id.discussionMessage);
            this.unsentLabel = view.findViewById(R.id.unsentDraft);
            this.unsentDefaultText = unsentLabel.getText();
            // Taps on the row reach the row's listeners instead of toggling the box. The checked
            // state is set only from checkedItems in bindEditView.
            checkBox.setClickable(false);
            dateTime = view.findViewById(R.id.date_time);
            reservedLabel = view.findViewById(R.id.tvReserved);
        }
    }

    /**
     * Fills a normal row from item. Each branch sets both visibility and text, so a recycled
     * holder never shows data left from its previous item. getBody() must be non-null. A reserve
     * status that is not numeric throws NumberFormatException.
     */
    private void bindNormalView(PostMsgItem item, NormalViewHolder holder) {
        // The name line shows only when both names are non-null and not the literal text "null".
        if (item.getCourseName() != null && item.getSectionName() !=null && !item.getCourseName().equals("null") && !item.getSectionName().equals("null")) {
            holder.discussionName.setVisibility(View.VISIBLE);
            holder.discussionName.setText(item.getCourseName() + "＞" + item.getSectionName());
        } else {
            holder.discussionName.setVisibility(View.GONE);
        }

        // A null or empty title shows the no_title_draft string instead.
        holder.title.setText((item.getTitle() == null || item.getTitle().equals(""))?getContext().getString(R.string.no_title_draft):item.getTitle());
        // Removes every DEL character (U+007F) from the body before it is displayed.
        holder.message.setText(item.getBody().replaceAll("\u007f",""));
        DateTime dateTime = new DateTime(item.getDate());
        // Current UTC offset in milliseconds
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        // Offset of the default time zone at this moment, minutes included, so "+0530" counts 5.5 hours.
        int offsetVal = TimeZone.getDefault().getOffset(currentLocalTime.getTime());
        // A Joda DateTime's millis are the same instant in any zone, so the Tokyo zone does not
        // change now.getMillis(). The age comes out as now minus the draft time, plus nine hours,
        // minus offsetVal. With the device at +9:00 the two corrections cancel; at +5:30 the age
        // comes out 3.5 hours larger than the plain difference.
        DateTime now = new DateTime(DateTimeZone.forID("Asia/Tokyo"));
        // Seconds elapsed since the draft date
        long inSeconds = (now.getMillis() - (dateTime.getMillis() - 9 * 3600 * 1000 + offsetVal)) / 1000;

        // Only a non-null date updates the age text. A null date leaves whatever text the row view
        // already held.
        if (item.getDate() != null) {
            // Anything under a minute, including a negative age, reads as 1 minute. For example,
            // 150 s gives 2 minutes, 7200 s gives 2 hours and 200000 s gives 2 days.
            if (inSeconds < 60){
                holder.dateTime.setText("1 " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (inSeconds < 3600 && inSeconds >= 60) {
                holder.dateTime.setText(inSeconds / 60 + " " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (inSeconds >= 3600 && inSeconds < 3600 * 24) {
                holder.dateTime.setText(inSeconds / 3600 + " " + getContext().getResources().getString(R.string.hours_ago));
            } else if (inSeconds >= 3600 * 24 && inSeconds < 3600 * 24 * 7) {
                holder.dateTime.setText(inSeconds / (3600 * 24) + " " + getContext().getResources().getString(R.string.days_ago));
            } else {
                // From seven days on, the absolute date is shown instead: yyyy/MM/dd for a draft
                // from an earlier calendar year, MM/dd for one from the current year.
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.JAPANESE);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                SimpleDateFormat sdf;
                if (Integer.parseInt(yearFormat.format(item.getDate())) < currentYear) {
                    sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.JAPANESE);
                } else {
                    sdf = new SimpleDateFormat("MM/dd",Locale.JAPANESE);
                }
                holder.dateTime.setText(sdf.format(item.getDate()));
            }
        }

        // Display didNotSent label
        if (item.isAnonymous() == true ) {
            // The label text is replaced for STATUS_PENDING. Any other status gets the
            // layout's own text.
            holder.unsentLabel.setVisibility(View.VISIBLE);
            if (item.getErrorStatus() == MessageDbUtil.STATUS_PENDING) {
                holder.unsentLabel.setText(R.string.post_message_arleady_sent_draft);
            } else {
                holder.unsentLabel.setText(holder.unsentDefaultText);
            }
            // The unsent label replaces the age, so the two are never visible together.
            holder.dateTime.setVisibility(View.GONE);
        } else {
            holder.unsentLabel.setVisibility(View.GONE);
            holder.dateTime.setVisibility(View.VISIBLE);
        }

        // Display Post Reserved message
        if (item.getReserveStatus() != null && Integer.parseInt(item.getReserveStatus()) > 0) {
            holder.reservedLabel.setVisibility(View.VISIBLE);
            // The reserve date string is formatted by formatReserveTime. A status of zero or less
            // hides the label.
            holder.reservedLabel.setText(formatReserveTime(item.getReserveDate()));
        } else {
            holder.reservedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Does the same binding as bindNormalView, plus the checkbox. position is used only to look up
     * checkedItems.
     */
    private void bindEditView(int position, PostMsgItem item, EditViewHolder holder) {
        if (item.getCourseName() != null && item.getSectionName() !=null && !item.getCourseName().equals("null") && !item.getSectionName().equals("null")) {
            holder.discussionName.setVisibility(View.VISIBLE);
            holder.discussionName.setText(item.getCourseName() + "＞" + item.getSectionName());
        } else {
            holder.discussionName.setVisibility(View.GONE);
        }

        DateTime dateTime = new DateTime(item.getDate());
        // Current UTC offset in milliseconds
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        int offsetVal = TimeZone.getDefault().getOffset(currentLocalTime.getTime());
        DateTime now = new DateTime(DateTimeZone.forID("Asia/Tokyo"));
        // Seconds elapsed since the draft date
        long inSeconds = (now.getMillis() - (dateTime.getMillis() - 9 * 3600 * 1000 + offsetVal)) / 1000;


        Date date = item.getDate();
        if (date != null) {
            if (inSeconds < 60){
                holder.dateTime.setText("1 " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (inSeconds < 3600 && inSeconds >= 60) {
                holder.dateTime.setText(inSeconds / 60 + " " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (inSeconds >= 3600 && inSeconds < 3600 * 24) {
                holder.dateTime.setText(inSeconds / 3600 + " " + getContext().getResources().getString(R.string.hours_ago));
            } else if (inSeconds >= 3600 * 24 && inSeconds < 3600 * 24 * 7) {
                holder.dateTime.setText(inSeconds / (3600 * 24) + " " + getContext().getResources().getString(R.string.days_ago));
            } else {
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.JAPANESE);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                SimpleDateFormat sdf;
                if (Integer.parseInt(yearFormat.format(item.getDate())) < currentYear) {
                    sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.JAPANESE);
                } else {
                    sdf = new SimpleDateFormat("MM/dd",Locale.JAPANESE);
                }
                holder.dateTime.setText(sdf.format(item.getDate()));
            }
        }

        // Display didNotSent label
        if (item.isAnonymous() == true ) {
            holder.unsentLabel.setVisibility(View.VISIBLE);
            if (item.getErrorStatus() == MessageDbUtil.STATUS_PENDING) {
                holder.unsentLabel.setText(R.string.post_message_arleady_sent_draft);
            } else {
                holder.unsentLabel.setText(holder.unsentDefaultText);
            }
            holder.dateTime.setVisibility(View.GONE);
        } else {
            holder.unsentLabel.setVisibility(View.GONE);
            holder.dateTime.setVisibility(View.VISIBLE);
        }

        holder.title.setText((item.getTitle() == null || item.getTitle().equals(""))?getContext().getString(R.string.no_title_draft):item.getTitle());
        holder.message.setText(item.getBody().replaceAll("\u007f",""));

        // The box is checked when position is a key in checkedItems. Callers mark a row by putting
        // its position and unmark it by deleting the key.
        holder.checkBox.setChecked(checkedItems.indexOfKey(position) < 0 ? false : true);

        // Display Post Reserved message
        if (item.getReserveStatus() != null && Integer.parseInt(item.getReserveStatus()) > 0) {
            holder.reservedLabel.setVisibility(View.VISIBLE);
            holder.reservedLabel.setText(formatReserveTime(item.getReserveDate()));
        } else {
            holder.reservedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Gives today's date in the default time zone as yyyy-MM-dd, for comparison with the output of
     * formatIsoDate.
     */
    private String todayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }

    /**
     * Calendar.add rolls over month and year, so the last day of a year yields the first day of
     * the next.
     */
    private String tomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        String tomorrowDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        return tomorrowDate;
    }

    /**
     * Builds the reserved-send label from a date-time string. DateFormatter splits the string into
     * three parts: a date compared with today and tomorrow, a weekday-and-date text, and a time.
     * When the date matches today or tomorrow, that word replaces the weekday text.
     */
    private String formatReserveTime(String postDateTime) {
        String dateString = new DateFormatter().formatIsoDate(postDateTime);
        String weekMonthDay = new DateFormatter().formatWeekdayDate(postDateTime);
        String time = new DateFormatter().formatTime(postDateTime);
        // Matches only when formatIsoDate yields the same yyyy-MM-dd form as todayDate.
        if (dateString.equals(todayDate())) {
            weekMonthDay = getContext().getString(R.string.today);
        }
        if (dateString.equals(tomorrowDate())) {
            weekMonthDay = getContext().getString(R.string.tomorrow);
        }

        String displayText = null;
        Locale currentLocale = Locale.getDefault();
        // Only ja_JP and the bare ja locale get the 時/分 form. Every other locale, including other
        // Japanese variants, gets the sentence built in the else branch.
        if (currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
            // strHour and strMinute are parts 1 and 2 of the time as split by extractTimePart.
            String strHour = new DateFormatter().extractTimePart(time , 1);
            String strMinute = new DateFormatter().extractTimePart(time , 2);

            // For today or tomorrow, that word leads the text. For any other day,
            // formatJapaneseDate of the plain date leads.
            if (dateString.equals(todayDate()) || dateString.equals(tomorrowDate())) {
                displayText = weekMonthDay + strHour + "時" + strMinute + "分" + getContext().getString(R.string.reserve_send_at);
            } else {
                String formatDate = new DateFormatter().formatIsoDate(postDateTime);
                new DateFormatter().extractDatePart(formatDate, 3);
                new DateFormatter().extractDatePart(formatDate, 2);
                String formateStringDate = new DateFormatter().formatJapaneseDate(dateString);
                displayText = formateStringDate + strHour + "時" + strMinute + "分" + getContext().getString(R.string.reserve_send_at);
            }
        } else {
            // Builds reserve_send_at, then the time, then " on " and the weekday text or the
            // today/tomorrow word.
            displayText = getContext().getString(R.string.reserve_send_at) + " " + time + " on " + weekMonthDay;
        }
        return displayText;
    }

    /**
     * Takes effect the next time rows are built, since nothing here refreshes the list.
     */
    public void setViewType(DraftViewType type) {
        this.viewType = type;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the adapter-wide mode, not on position, so all rows share one
        // layout at a time.
        return (viewType == DraftViewType.normal) ? 0: 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let ListView keep recycled normal and edit rows in separate pools. This keeps
        // the holder cast in getView matched to the tag of the convertView it receives.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PostMsgItem item = getItem(position);

        View rowView;

        int viewType = getItemViewType(position);
        if (viewType == DraftViewType.normal.ordinal()) {
            // 0: normal type
            NormalViewHolder normalViewHolder = null;
            // A row without a tag is treated as new and inflated again.
            if (convertView != null && convertView.getTag() != null) {
                rowView = convertView;
                normalViewHolder = (NormalViewHolder) rowView.getTag();
            } else {
                // inflate view
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_draft_list_item, parent, false);
                normalViewHolder = new NormalViewHolder(rowView);
            }
            bindNormalView(item, normalViewHolder);
            // The tag is set even on reuse; it is the holder that getView reads back on the next
            // pass.
            rowView.setTag(normalViewHolder);
        } else {
            // 1: edit type
            EditViewHolder editViewHolder = null;
            if (convertView != null && convertView.getTag() != null) {
                rowView = convertView;
                editViewHolder = (EditViewHolder) rowView.getTag();
            } else {
                // inflate view
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_draft_list_item_edit, parent, false);
                editViewHolder = new EditViewHolder(rowView);
            }
            bindEditView(position, item, editViewHolder);
            rowView.setTag(editViewHolder);
        }
        // The handlers are replaced on each bind, so they capture this row's current position and
        // item.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DraftList, FAUtil.EventAction.TAP, "draftlist_to_discussionmessage");
                // A threadId or messageId that differs from the fragment's defaults overrides the
                // item's cid or fid before the item is passed on. For example, threadId 12 sets
                // cid to "12".
                if(threadId != DraftListFragment.defaultCourseId) {
                    item.setCid(String.valueOf(threadId));
                }
                if(messageId != DraftListFragment.defaultFid) {
                    item.setFid(String.valueOf(messageId));
                }
                if (listener != null) {
                    listener.onDraftOpened(position, item);
                }
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(threadId != DraftListFragment.defaultCourseId) {
                    item.setCid(String.valueOf(threadId));
                }
                if(messageId != DraftListFragment.defaultFid) {
                    item.setFid(String.valueOf(messageId));
                }
                // Long presses require a non-null listener.
                listener.onDraftLongPressed(position, item);
                // Returning true consumes the long press, so the click handler does not run when
                // the finger lifts.
                return true;
            }
        });
        return rowView;
    }
}
