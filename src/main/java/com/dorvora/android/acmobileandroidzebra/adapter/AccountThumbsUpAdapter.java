/*
 * Shows one row per reacting account with its display name, its avatar and how long ago it
 * reacted. onBindViewHolder passes the account at the position to the holder's bind, which does
 * all formatting and image loading.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Accounts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AccountThumbsUpAdapter extends RecyclerView.Adapter<AccountThumbsUpAdapter.ThumbsUpViewHolder> {

    private Context context;
    private ArrayList<Accounts> accountList = new ArrayList<>();

    public AccountThumbsUpAdapter(Context context, ArrayList<Accounts> accountList) {
        this.context = context;
        this.accountList = accountList;

    }

    @Override
    public void onBindViewHolder(ThumbsUpViewHolder holder, int position) {
        final Accounts account = accountList.get(position);
        holder.bind(context, account);
    }

    @Override
    public ThumbsUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_thumbsup, parent, false);
        ThumbsUpViewHolder viewHolder = new ThumbsUpViewHolder(view);

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return accountList.size();
    }

    static class ThumbsUpViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatarView;
        TextView nameView;
        TextView dateView;
        View lineView;

        public ThumbsUpViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civAvatar);
            nameView = (TextView) itemView.findViewById(R.id.tvThumbsupName);
            dateView = (TextView) itemView.findViewById(R.id.tvThumbsupDate);
            lineView = itemView.findViewById(R.id.viewLine);
        }

        public void bind(Context context, Accounts account) {
            nameView.setText(account.getDisplayName());
            DateTime dt = new DateTime(account.getReactionDate());
            String dt_non_utc = account.getReactionDate().substring(5, 10);
            Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
            // The device's UTC offset is formatted as a sign plus hhmm, and only the sign and
            // hours are parsed, so "+0530" yields 5 and the half hour is dropped.
            String timeZoneOffset = new SimpleDateFormat("Z").format(date);
            int int_timeZoneOffset = Integer.parseInt(timeZoneOffset.substring(0, 3));
            long nowInMillis = new DateTime(DateTimeZone.forID("Asia/Tokyo")).getMillis();
            // The reaction instant is moved back nine hours and forward by the device offset in
            // hours, then subtracted from the current instant and cut to seconds. With an offset
            // of +0900 the two shifts cancel, so a reaction made 7200 seconds ago gives 7200.
            long differenceInSeconds = (nowInMillis - (dt.getMillis() - 3_600_000 * 9 + int_timeZoneOffset * 3_600_000)) / 1000L;

            int minutes = 60;
            int hours = 3600;
            int days = 86400;
            // Each constant is a span in seconds. month holds 604800, which is seven days, so any
            // gap of seven days or more shows a date instead of a count.
            int month = 604800;

            // A gap under 60 seconds, including a negative one, shows a fixed 1. The other
            // branches use integer division, so 7200 gives 2 hours and 7199 gives 1.
            if (differenceInSeconds < minutes) {
                dateView.setText("1 " + context.getResources().getString(R.string.minutes_ago));
            } else if (differenceInSeconds < hours && differenceInSeconds >= minutes) {
                dateView.setText(differenceInSeconds / minutes + " " + context.getResources().getString(R.string.minutes_ago));
            } else if (differenceInSeconds >= hours && differenceInSeconds < days) {
                dateView.setText(differenceInSeconds / hours + " " + context.getResources().getString(R.string.hours_ago));
            } else if (differenceInSeconds >= days && differenceInSeconds < month) {
                dateView.setText(differenceInSeconds / days + " " + context.getResources().getString(R.string.days_ago));
            } else {
                // For a string starting yyyy-MM-dd, characters 5 to 9 are MM-dd, shown here as
                // MM/dd without the year.
                dateView.setText(dt_non_utc.replace("-", "/"));
            }

            String url = "https://system.campus.example/svlAC/GetUserImage?uuid=" + account.getUuid() + "&size=sq";
            // Both Glide caches are bypassed, so the avatar is requested again on every bind, and
            // ic_silhouttee is shown until it arrives.
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.ic_silhouttee).into(avatarView);

        }
    }
}
