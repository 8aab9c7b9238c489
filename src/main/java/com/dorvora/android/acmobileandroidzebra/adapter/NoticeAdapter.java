/*
 * Binds NoticeItem entries to notice rows in a RecyclerView. Each row shows an importance label,
 * an attachment icon, the title, a section and course path, a relative publish time and a pin
 * checkbox, with bold text and a red dot marking unread notices. Row taps go to a
 * NoticeClickListener and checkbox changes go to a NoticeCheckListener. Both are set through
 * setters after construction, and the click path skips the call while none is set. The list is the
 * caller's own, held by reference in a public field, so the caller changes it and notifies the
 * adapter.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {
    public ArrayList<NoticeItem> notices;
    private LayoutInflater inflater;
    private Context context;
    private NoticeClickListener clickListener;
    private NoticeCheckListener checkListener;
    /**
     * When true, every bound row hides its section line; this is applied at the end of
     * onBindViewHolder.
     */
    private boolean hideSection;

    public NoticeAdapter(Context context, ArrayList<NoticeItem> notices, boolean hideSection) {
        this.inflater = LayoutInflater.from(context);
        this.notices = notices;
        this.context = context;
        this.hideSection = hideSection;
    }

    public interface NoticeClickListener {
        /**
         * Receives the tapped row's notice fields plus its current adapter position.
         */
        void onNoticeClick(View view, String mId, String title, String sectionName, String couseName, String personInCharge, String mPublishDate, int position);
    }

    public interface NoticeCheckListener {
        void onNoticeChecked(boolean checked, int position);
    }

    // Notice ViewHolder
    public class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView titleText;
        TextView sectionText;
        TextView importantText;
        TextView dateText;
        ImageView attachIcon;
        ImageView programIcon;
        ImageView redDot;
        CheckBox checkBox;

        NoticeViewHolder(View itemView) {
            super(itemView);
            importantText = (TextView) itemView.findViewById(R.id.important_txt);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            sectionText = (TextView) itemView.findViewById(R.id.section_name);
            dateText = (TextView) itemView.findViewById(R.id.date_time);
            attachIcon = (ImageView) itemView.findViewById(R.id.attach_file);
            checkBox = (CheckBox) itemView.findViewById(R.id.notice_checkbox);
            programIcon = (ImageView) itemView.findViewById(R.id.imgIconProgram);
            redDot = (ImageView) itemView.findViewById(R.id.imgCircleRed);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row being removed or not yet laid out has no position, and reading the list at
            // NO_POSITION (-1) would throw.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Fields are read by the adapter position at tap time, not the position the row was
            // bound with, so a row shifted since binding still reports the notice it shows.
            if (clickListener != null) clickListener.onNoticeClick(v, notices.get(getAdapterPosition()).getId(),
                        notices.get(getAdapterPosition()).getTitle(),
            notices.get(getAdapterPosition()).getSectionName(),
                    notices.get(getAdapterPosition()).getCourseName(),
                    notices.get(getAdapterPosition()).getPersonInCharge(),
                    notices.get(getAdapterPosition()).getPublishDate(),
                    getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(final NoticeViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        NoticeItem item = notices.get(position);
        Glide.with(context)
                .load(item.getAttachedFileName())
                .into(holder.programIcon);
        if (notices.get(position).getIsImportant()) holder.importantText.setVisibility(View.VISIBLE);
        else holder.importantText.setVisibility(View.GONE);

        if (notices.get(position).getHasAttachedFile()) {
            holder.attachIcon.setVisibility(View.VISIBLE);
            holder.attachIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
        } else {
            holder.attachIcon.setVisibility(View.GONE);
        }

        holder.titleText.setText(notices.get(position).getTitle());
        // Both branches set every style property, because a recycled holder may still carry the
        // other state's bold face, colors or red dot.
        if (notices.get(position).getIsUnread()) {
            holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
            holder.sectionText.setTextColor(context.getResources().getColor(R.color.unread_color, null));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.unread_color, null));
            holder.dateText.setTextColor(context.getResources().getColor(R.color.date_color_notice_unread, null));
            holder.redDot.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setTypeface(Typeface.DEFAULT);
            holder.sectionText.setTextColor(context.getResources().getColor(R.color.read_color, null));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.read_color, null));
            holder.dateText.setTextColor(context.getResources().getColor(R.color.date_color_notice, null));
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread titles keep the
            // same position.
            holder.redDot.setVisibility(View.INVISIBLE);
        }

        // With a course name, the line reads the section, a fullwidth ＞ sign, then the course;
        // otherwise it shows just the section.
        if (notices.get(position).getCourseName() != null) {
            holder.sectionText.setText(notices.get(position).getSectionName() + "＞" + notices.get(position).getCourseName());
        } else {
            holder.sectionText.setText(notices.get(position).getSectionName());
        }

        DateTime dateTime = new DateTime(notices.get(position).getPublishDate());
        // Characters 5 through 9 of a string starting yyyy-MM-dd are its MM-dd part. A null
        // publish date leaves this null.
        String dayAndMonth = notices.get(position).getPublishDate() != null ? notices.get(position).getPublishDate().substring(5, 10) : null;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        // UTC offset of the device's default zone in milliseconds, minutes included, so "+0530"
        // counts 5.5 hours. On a UTC+9 device the -9h and offset terms cancel out.
        int offsetMs = TimeZone.getDefault().getOffset(currentLocalTime.getTime());
        // The year in the device's default zone, as a four-character string, compared against
        // publish date prefixes below.
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        DateTimeZone timeZone = null;
        try {
            // Joda throws for an unknown zone ID. The error is logged and timeZone stays null,
            // which selects the fallback branch.
            timeZone = DateTimeZone.forID("Asia/Tokyo");
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // Publish time is shifted from JST (UTC+9) by the device's UTC offset before comparing
        long diff;
        // getMillis is an epoch instant, so both branches take the current moment. The subtraction
        // shifts the publish instant by -9h plus the device offset, then divides down to whole
        // seconds. Example on a UTC+0 device: the offset is 0, so a publish time parsed as 12:00
        // UTC counts as 03:00 UTC.
        if (timeZone != null) {
            diff = (
                new DateTime(timeZone).getMillis() - (
                    dateTime.getMillis() - 3600 * 9 * 1000 +
                    offsetMs
                )
            ) / 1000;
        } else {
            diff = (
                System.currentTimeMillis() - (
                    dateTime.getMillis() - 3600 * 9 * 1000 +
                    offsetMs
                )
            ) / 1000;
        }

        if (notices.get(position).getPublishDate() != null) {
            // Buckets by elapsed seconds with integer division. 59 or less, including negative
            // values from future dates, shows 1 minute; 5400 shows 1 hour (5400/3600); 90000 shows
            // 1 day (90000/86400). From 604800 seconds (seven days) on, a calendar date is shown
            // instead.
            if (diff < 60) {
                holder.dateText.setText("1 " + context.getResources().getString(R.string.minutes_ago));
            } else if (diff < 60 * 60 && diff >= 60) {
                holder.dateText.setText(String.valueOf(diff / 60) + " " + context.getResources().getString(R.string.minutes_ago));
            } else if (diff >= 60 * 60 && diff < 24 * 60 * 60) {
                holder.dateText.setText(diff / (60*60) + " " + context.getResources().getString(R.string.hours_ago));
            } else if (diff >= 24 * 60 * 60 && diff < 7 * 24 * 60 * 60) {
                holder.dateText.setText(diff / (24*60*60) + " " + context.getResources().getString(R.string.days_ago));
            } else {
                String year = notices.get(position).getPublishDate().substring(0, 3);
                if (year.equals(currentYear)) {
                    holder.dateText.setText(dayAndMonth.replace("-", "/"));
                } else {
                    // The first ten characters become yyyy/MM/dd. Its year prefix decides between
                    // MM/dd for the current year and the full date otherwise.
                    String yearAndDay = notices.get(position).getPublishDate().substring(0, 10).replace("-", "/");
                    if (yearAndDay.substring(0, 4).equals(currentYear)) {
                        holder.dateText.setText(yearAndDay.substring(5, 10).replace("-", "/"));
                    } else {
                        holder.dateText.setText(yearAndDay);
                    }
                }
            }
        }

        // set listener
        holder.checkBox.setOnCheckedChangeListener(null);
        // The old listener was cleared just above, so restoring the pinned state of a recycled row
        // doesn't report a change for a different notice. When pinned is null, the checkbox shows
        // unchecked.
        if (item.getPinned() != null) {
            holder.checkBox.setChecked(item.getPinned());
        } else {
            holder.checkBox.setChecked(false);
        }
        // The pin state is written to the item before the listener hears of it, so a later rebind
        // of this row shows the new state. The listener receives the notice's id parsed as an int,
        // and setCheckListener must have run before a user toggles.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                item.setPinned(isChecked);
                checkListener.onNoticeChecked(isChecked, Integer.parseInt(item.getId()));
            }
        });

        holder.sectionText.setVisibility(hideSection ? View.GONE : View.VISIBLE);
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View view = inflater.inflate(R.layout.recyclerview_notice_row, parent, false);
        return new NoticeViewHolder(view);
    }

    public void setCheckListener(NoticeCheckListener listener) {
        this.checkListener = listener;
    }

    public void setClickListener(NoticeClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }
}
