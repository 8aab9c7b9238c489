package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Accounts;
import com.dorvora.android.acmobileandroidzebra.orm.MetaListCourse;
import com.dorvora.android.acmobileandroidzebra.orm.NotifyListOrm;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.ui3.SpacingItemDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Binds NotifyListOrm rows to adapter_notifications_item. Unread styling depends on the row's read
 * flag and on the timestamp of the first MetaListCourse.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter.NotificationViewHolder> {

    private ArrayList<NotifyListOrm> notifications;
    private ArrayList<MetaListCourse> metaListCourses;
    private LayoutInflater inflater;
    private Context context;
    private OnNotificationSelectedListener listener;
    /**
     * This one decoration instance is shared by the reaction list of every row. It is not created
     * per bind.
     */
    SpacingItemDecoration versatileItemGallyDecoration = new SpacingItemDecoration(-30);


    /**
     * metaListCourses must hold at least one element, because every bind reads index 0. Both lists
     * are kept by reference.
     */
    public NotificationsAdapter(Context context, ArrayList<NotifyListOrm> notifications, ArrayList<MetaListCourse> metaListCourses, OnNotificationSelectedListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.notifications = notifications;
        this.metaListCourses = metaListCourses;
        this.listener = listener;
    }

    @Override
    public com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_notifications_item, parent, false);
        return new com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter.NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Restyles the tapped holder as read and flags the model as read. Nothing happens when no
     * listener is set.
     */
    private void onItemClick(int pos, com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter.NotificationViewHolder v, View view) {
        if(listener != null) {
            listener.onNotificationSelected(notifications.get(pos));
            v.userName.setTypeface(Typeface.DEFAULT);
            v.courseTitle.setTypeface(Typeface.DEFAULT);
            v.textTitle.setTypeface(Typeface.DEFAULT);
            v.userName.setTextColor(context.getResources().getColor(R.color.read_color));
            v.courseTitle.setTextColor(context.getResources().getColor(R.color.read_color));
            v.textTitle.setTextColor(context.getResources().getColor(R.color.read_color));
            v.dateTime.setTextColor(context.getResources().getColor(R.color.read_color));
            v.textContent.setTextColor(context.getResources().getColor(R.color.read_color));
            v.unreadDot.setVisibility(View.GONE);

            // Once the flag is set, later binds skip the read/unread styling branch for this row.
            notifications.get(pos).setRead(true);

        }
    }

    @Override
    public void onBindViewHolder(com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter.NotificationViewHolder holder, int position) {
        final int pos = position;

        // The title is split on ":". Text before the first colon goes to userName and text after
        // the last colon goes to textTitle, so "A:Re:Hi" gives "A" and "Hi". Without a colon both
        // views show the whole title. split drops trailing empty parts, so "A:" also shows "A" in
        // both views.
        if (notifications.get(position).getNotificationTitle() != null) {
            String[] title = notifications.get(position).getNotificationTitle().split(":");
            holder.userName.setText(title[0]);
            if (title.length > 1) {
                holder.textTitle.setText(title[title.length - 1]);
            } else {
                holder.textTitle.setText(title[0]);
            }
        }
        holder.textContent.setText(notifications.get(position).getMessage());
        holder.courseTitle.setText(notifications.get(position).getSectionName() + " > " + notifications.get(position).getCourseName());

        //画像ロード
        String userIconHtml_ = notifications.get(position).getImageUrl();
        Glide.with(holder.itemView.getContext())
                .setDefaultRequestOptions(new RequestOptions()
                    .placeholder(R.drawable.ic_silhouttee)
                    .error(R.drawable.ic_silhouttee))
                .load(userIconHtml_)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.avatar);

        DateTime register = new DateTime(notifications.get(position).getSendDate());
        // getSendDate needs at least 10 characters. Characters 5–9 of "yyyy-MM-dd…" are "MM-dd",
        // shown as "MM/dd" for older items.
        String dateTime = notifications.get(position).getSendDate().substring(5, 10);

        Date currentLocalTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        // the device's offset in milliseconds, minutes included
        int offsetMs = TimeZone.getDefault().getOffset(currentLocalTime.getTime());

        DateTime now = new DateTime(DateTimeZone.forID("Asia/Tokyo"));
        // The send date is shifted by -9 h (9 × 3,600,000 ms) and by the device offset,
        // then the elapsed time is taken in seconds. With a device offset of +0900 the two shifts
        // cancel.
        long time_diff = (now.getMillis() - (register.getMillis() - 9 * 3600000L + offsetMs)) / 1000;

        // Anything under 60 s, including a negative difference, shows as "1" minute.
        if (time_diff < 60) {
            holder.dateTime.setText("1 " + context.getResources().getString(R.string.minutes_ago));
        } else if (time_diff < 3600 && time_diff >= 60) {
            holder.dateTime.setText(time_diff/60  + " " +  context.getResources().getString(R.string.minutes_ago));
        } else if (time_diff >= 3600 && time_diff < 86400) {
            holder.dateTime.setText(time_diff/3600 + " " +  context.getResources().getString(R.string.hours_ago));
        } else if (time_diff >= 86400 && time_diff < 604800) {
            holder.dateTime.setText(time_diff/86400 + " " +  context.getResources().getString(R.string.days_ago));
        } else {
            // At seven days (604,800 s) or more, the MM/dd date is shown instead of a relative
            // time.
            holder.dateTime.setText(dateTime.replace("-", "/"));
        }

        //check read/unread
        DateTime courseRead = new DateTime(metaListCourses.get(0).getCourseMeta());
        // A negative value means the notification was sent after the course-meta time, so it is
        // styled unread. Rows already flagged read keep the styling they have.
        long courseReadDuration = courseRead.getMillis() - register.getMillis();
        if (!notifications.get(position).getRead()) {
            if (courseReadDuration < 0) {
                holder.userName.setTypeface(Typeface.DEFAULT_BOLD);
                holder.courseTitle.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textTitle.setTypeface(Typeface.DEFAULT_BOLD);
                holder.userName.setTextColor(context.getResources().getColor(R.color.unread_color));
                holder.courseTitle.setTextColor(context.getResources().getColor(R.color.unread_color));
                holder.textTitle.setTextColor(context.getResources().getColor(R.color.unread_color));
                holder.dateTime.setTextColor(context.getResources().getColor(R.color.unread_color));
                holder.textContent.setTextColor(context.getResources().getColor(R.color.unread_color));
                holder.unreadDot.setVisibility(View.VISIBLE);
            } else {
                holder.userName.setTypeface(Typeface.DEFAULT);
                holder.courseTitle.setTypeface(Typeface.DEFAULT);
                holder.textTitle.setTypeface(Typeface.DEFAULT);
                holder.userName.setTextColor(context.getResources().getColor(R.color.read_color));
                holder.courseTitle.setTextColor(context.getResources().getColor(R.color.read_color));
                holder.textTitle.setTextColor(context.getResources().getColor(R.color.read_color));
                holder.dateTime.setTextColor(context.getResources().getColor(R.color.read_color));
                holder.textContent.setTextColor(context.getResources().getColor(R.color.read_color));
                holder.unreadDot.setVisibility(View.GONE);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(pos, holder, view);
            }
        });

        // getType must be non-null, since switching on a null String throws NullPointerException.
        // Unknown types get ic_info.
        switch (notifications.get(position).getType()) {
            case "4":
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_re));
                break;
            case "8":
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_at));
                break;
            case "9":
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like));
                break;
            case "6":
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bell));
                break;
            default:
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info));
        }

        if (notifications.get(position).getType().equals("9")) {
            holder.reactionsList.setVisibility(View.VISIBLE);
            String userIcon = notifications.get(position).getImageUrl();
            // Reaction rows need getReactions().getData().getAccounts() to be non-null.
            ArrayList<Accounts> accountList = notifications.get(position).getReactions().getThumbsup().getAccounts();
            for (Accounts item : accountList) {
                // Drops the first account whose image URL equals the notification's own image URL.
                // The break is required, because continuing a for-each after remove throws
                // ConcurrentModificationException. Each account's image URL must be non-null.
                if (item.getImageUrl().equals(userIcon)) {
                    accountList.remove(item);
                    break;
                }
            }
            ArrayList<Accounts> accountListPreview = new ArrayList<>();
            // The preview shows at most four accounts, while the full remaining count goes to
            // ParticipantsAdapter.
            if (accountList.size() > 4) {
                for (int i = 0; i < 4; i++) {
                    accountListPreview.add(accountList.get(i));
                }
            } else {
                accountListPreview.addAll(accountList);
            }

            ParticipantsAdapter participantsAdapter = new ParticipantsAdapter(context, accountListPreview, accountList.size(), notifications.get(position).getReactions().getThumbsup().getCount().toString());
            holder.reactionsList.setAdapter(participantsAdapter);
            holder.reactionsList.setHasFixedSize(true);
            holder.reactionsList.removeItemDecoration(versatileItemGallyDecoration);
            holder.reactionsList.addItemDecoration(versatileItemGallyDecoration);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setInitialPrefetchItemCount(accountListPreview.size());
            holder.reactionsList.setLayoutManager(layoutManager);
        } else {
            holder.reactionsList.setVisibility(View.GONE);
        }
    }

    /**
     * Clicks are handled by the itemView listener set in onBindViewHolder, so onClick here does
     * nothing.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View recyclerLayout;
        CircleImageView avatar;
        TextView userName;
        TextView courseTitle;
        TextView dateTime;
        TextView textTitle;
        TextView textContent;
        ImageView typeIcon;
        RecyclerView reactionsList;
        ImageView unreadDot;

        NotificationViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.user_image);
            userName = itemView.findViewById(R.id.user_name);
            courseTitle = itemView.findViewById(R.id.course_title);
            dateTime = itemView.findViewById(R.id.date_time);
            textTitle = itemView.findViewById(R.id.text_title);
            textContent = itemView.findViewById(R.id.text_content);
            recyclerLayout = itemView.findViewById(R.id.recycler_layout);
            typeIcon = itemView.findViewById(R.id.ivType);
            reactionsList = itemView.findViewById(R.id.rvReactions);
            unreadDot = itemView.findViewById(R.id.imgCircleRed);
        }
        @Override
        public void onClick(View view) {

        }
    }

    public interface OnNotificationSelectedListener {
        void onNotificationSelected(NotifyListOrm notifications);
    }
}
