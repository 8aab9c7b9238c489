/*
 * Binds notice items to RecyclerView rows, showing importance, attachment and unread state, plus
 * either a relative age or a calendar date. Each bind reads the item at its position from the
 * notices list, which callers can replace or change through the public field and then notify the
 * adapter. The relative age compares the current Tokyo time with the notice timestamp, adjusted by
 * a fixed nine hours and the device offset, then picks minutes, hours, days or a date string. A
 * tap on a row passes that notice's fields and its position to OnNoticeClickListener.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

public class NoticeAdapter2 extends RecyclerView.Adapter<NoticeAdapter2.NoticeViewHolder> {

    /**
     * Public, and replaced as a whole by the constructor. getItemCount treats null as empty, but
     * onBindViewHolder reads from it directly.
     */
    public ArrayList<NoticeItem> notices = new ArrayList<>();

    private Context context;

    private OnNoticeClickListener listener;

    public NoticeAdapter2(ArrayList<NoticeItem> notices, OnNoticeClickListener listener, Context context) {
        this.notices = notices;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(NoticeAdapter2.NoticeViewHolder holder, final int position) {

        // Every view state is set in both branches because holders are recycled and would
        // otherwise keep the previous row's visibility, colours and typeface.
        if (notices.get(position).getIsImportant()) {
            holder.importantText.setVisibility(View.VISIBLE);
        } else {
            holder.importantText.setVisibility(View.GONE);
        }
        // The programIcon image is loaded from the value returned by getAttachedFileName.
        Glide.with(context).load(notices.get(position).getAttachedFileName()).into(holder.programIcon);
        if (notices.get(position).getHasAttachedFile()) {
            holder.attachIcon.setVisibility(View.VISIBLE);
            holder.attachIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
        } else {
            holder.attachIcon.setVisibility(View.GONE);
        }
        holder.titleText.setText(notices.get(position).getTitle());

        if (notices.get(position).getIsUnread()) {
            holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.unread_color));
            holder.dateText.setTextColor(context.getResources().getColor(R.color.unread_color));
            holder.unreadDot.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setTypeface(Typeface.DEFAULT);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.read_color));
            holder.dateText.setTextColor(context.getResources().getColor(R.color.read_color));
            holder.unreadDot.setVisibility(View.INVISIBLE);
        }

        // Joda parses the date string here; a null value yields the current instant rather than an
        // error, and the null check below then leaves the date text unset.
        BaseDateTime bDateTime = new DateTime(notices.get(position).getDateTime());
        // The date string is read as "yyyy-MM-dd..." and must be at least 10 characters long.
        // Characters 5 to 10 give "MM-dd"; a missing date gives null.
        String mmDD = notices.get(position).getDateTime() != null ? notices.get(position).getDateTime().substring(5, 10) : null;

        // cal serves only to get the current instant for the offset lookup below.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        // The device's offset in milliseconds, minutes included, so "+0530" counts 5.5 hours.
        long timeGMT = TimeZone.getDefault().getOffset(currentLocalTime.getTime());
        // The four-digit current year in the device's default zone, compared against the start of
        // the date string.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        DateTime today = new DateTime(DateTimeZone.forID("Asia/Tokyo"));
        // Elapsed seconds between now and the notice time, after subtracting 9 hours and adding
        // the device's offset.
        long timeDiff = (today.getMillis() - (bDateTime.getMillis() - 9 * 3600 * 1000 + timeGMT)) / 1000;
        // 経過時間を表示
        if (notices.get(position).getDateTime() != null) {
            // Integer division picks the unit. For example, a difference of 7,500 seconds falls in
            // the hour band and shows 7500 / 3600 = 2 hours ago. Anything under 60 seconds,
            // including negative values from later timestamps, shows 1 minute.
            if (timeDiff < 60) {
                holder.dateText.setText("1 " + context.getResources().getString(R.string.minutes_ago));
            } else if (timeDiff < 60 * 60 && timeDiff >= 60) {
                holder.dateText.setText(timeDiff / 60 + " " + context.getResources().getString(R.string.minutes_ago));
            } else if (timeDiff >= 60 * 60 && timeDiff < 24 * 60 * 60) {
                holder.dateText.setText(timeDiff / (60 * 60) + " " + context.getResources().getString(R.string.hours_ago));
            } else if (timeDiff >= 24 * 60 * 60 && timeDiff < 7 * 24 * 60 * 60) {
                holder.dateText.setText(timeDiff / (24 * 60 * 60) + " " + context.getResources().getString(R.string.days_ago));
            } else if (notices.get(position).getDateTime().substring(0, 3).equals(year)) {
                holder.dateText.setText(mmDD.replace("-", "/"));
            } else {
                // Older notices fall back to the first ten characters as year/month/day with
                // slashes. If that year equals the current year only month/day is shown; a notice
                // from an earlier year keeps all three parts.
                String save = notices.get(position).getDateTime().substring(0, 10).replace("-", "/");
                if (save.substring(0, 4).equals(year)) {
                    holder.dateText.setText(save.substring(5, 10).replace("-", "/"));
                } else {
                    holder.dateText.setText(save);
                }

            }
        }
        // The click reports the item at the position captured when this row was bound.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                listener.onNoticeClick(view, notices.get(position).getId(), notices.get(position).getTitle(), notices.get(position).getSectionName(),
                        notices.get(position).getCourseName(), notices.get(position).getPersonInCharge(), notices.get(position).getDateTime(), position);
            }
        });
    }

    @Override
    public NoticeAdapter2.NoticeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.notice_all_row, viewGroup, false);
        return new NoticeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (notices != null) {
            return notices.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row so that binding avoids repeated
     * findViewById calls.
     */
    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        TextView importantText;
        TextView titleText;
        TextView dateText;
        ImageView attachIcon;
        ImageView programIcon;
        ImageView unreadDot;
        RelativeLayout container;

        public NoticeViewHolder(View v) {
            super(v);
            importantText = v.findViewById(R.id.important_txt);
            titleText = v.findViewById(R.id.text_title);
            dateText = v.findViewById(R.id.date_time);
            attachIcon = v.findViewById(R.id.attach_file);
            container = v.findViewById(R.id.convertView);
            programIcon = v.findViewById(R.id.imgIconProgram);
            unreadDot = v.findViewById(R.id.imgCircleRed);
        }
    }

    /**
     * Receives the values in the order getId, getTitle, getSectionName, getCourseName,
     * getPersonInCharge, getDateTime, then the row position.
     */
    public interface OnNoticeClickListener {
        void onNoticeClick(View view,
                           String anumuntNumber,
                           String course_name,
                           String section_name,
                           String course_name_detail,
                           String person_in_charge,
                           String data_time,
                           int position);
    }

}
