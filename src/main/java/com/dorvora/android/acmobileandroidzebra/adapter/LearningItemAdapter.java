/*
 * Shows deadline items in a list, each row giving a description built by
 * LectureListAdapter2.formatDescription, the title and the submission deadline. getView reuses a
 * row's ViewHolder from its tag or inflates a new row, then binds the LearningItem at that
 * position. It also sets a click listener that opens the item through the listener from
 * setListener or, before the item's start time, shows a message with that time.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("javadoc")
public class LearningItemAdapter extends ArrayAdapter<Object> {

    private Context context;
    private LectureListAdapter2.LectureActionListener listener;

    public LearningItemAdapter(Context context) {
        super(context, R.layout.adapter_discussion_toplist_item);
        this.context = context;
    }

    public void setListener(LectureListAdapter2.LectureActionListener listener) {
        // Only the first listener is kept, and later calls are ignored even when they pass a
        // different listener.
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row is reused only when it carries a ViewHolder tag. Otherwise a fresh row is
        // inflated with the ripple background.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_home_deadline, parent, false);
            convertView.setBackgroundResource(R.drawable.listview_ripple);
            holder = new ViewHolder(convertView);
        }
        convertView.setTag(holder);

        // Every item added must be a LearningItem, because the Object returned by getItem is cast
        // without a check.
        final LearningItem item = (LearningItem) getItem(position);
        final String description = LectureListAdapter2.formatDescription(item.getBodyText(), item.getSummary());
        holder.descriptionView.setText(description);
        holder.titleView.setText(item.getTitle());
        Date endTime = item.getEndTime();
        // A missing end time leaves a dashes placeholder instead of the deadline text.
        if (endTime != null) {
            SimpleDateFormat dateFormatter =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
            holder.dateView.setText(context.getString(R.string.push_submission_deadline, dateFormatter.format(endTime)));
        } else {
            holder.dateView.setText("     ---      ");
        }
        // The listener is replaced on each bind, so it captures the item now at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null start time counts as already started. Otherwise the item opens only once
                // the current time is after its start.
                if (item.getStartTime() == null || Calendar.getInstance().getTime().after(item.getStartTime())) {
                    listener.openVideo(item);
                } else {
                    SimpleDateFormat dateFormatter =
                            new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
                    dateFormatter.setTimeZone(TimeZone.getDefault());
                    AppLog.debugTagged(LearningItemAdapter.this.getClass(), item.getStartTime().toString());
                    CampusUtils.showMessage(context,
                            context.getString(R.string.deadline_item_start_time_message, dateFormatter.format(item.getStartTime())));
                }
            }
        });
        return convertView;
    }

    /**
     * ViewHolder for easier access of views.
     */
    private class ViewHolder {

        public TextView descriptionView;
        public TextView titleView;
        public TextView dateView;

        public ViewHolder(View convertView) {
            descriptionView = (TextView) convertView.findViewById(R.id.name);
            titleView = (TextView) convertView.findViewById(R.id.message);
            dateView = (TextView) convertView.findViewById(R.id.term);
        }
    }
}
