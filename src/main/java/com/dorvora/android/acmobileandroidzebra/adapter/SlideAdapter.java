/*
 * Shows announcement slides in a RecyclerView, each loading its image from an authenticated URL
 * with the WebView cookie for that URL attached, and opening the linked announcement on tap. The
 * slides list sets the item count and order, while each slide's index picks its announcement from
 * details, so both lists must stay consistent. Binding clears the old click handler and falls back
 * to a placeholder when there is no URL or the cookie lookup throws. Otherwise it loads the image
 * through Glide and then attaches the tap handler, which starts NoticeDetailActivity with the
 * account, token and announcement fields as extras.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import api.model2.ApiResponse.Announcement;
import api.model2.ApiResponse.FileIndexEntry;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {

    /**
     * Announcements are looked up by a slide's index, not by adapter position, so several slides
     * may point at the same one.
     */
    private final List<Announcement> details;
    /**
     * One entry per page, shown in list order.
     */
    private final List<FileIndexEntry> slides;
    private final Activity activity;
    private final String accountId;
    private final String authToken;

    public SlideAdapter(Activity activity,
                        String accountId,
                        String authToken,
                        List<Announcement> details,
                        List<FileIndexEntry> slides) {

        this.details = details;
        this.activity = activity;
        this.accountId = accountId;
        this.authToken = authToken;
        this.slides = slides;
    }

    public static class SlideViewHolder extends RecyclerView.ViewHolder {
        ImageView slideImage;

        public SlideViewHolder(View itemView) {
            super(itemView);
            slideImage = itemView.findViewById(R.id.ivSlide);
        }
    }

    @Override
    public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_slide, parent, false);
        return new SlideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlideViewHolder holder, int position) {

        // The slide's index must be a valid position in details, or this throws before anything is
        // drawn.
        Announcement ad = details.get(slides.get(position).index);
        String url = null;

        if (slides.get(position).file != null) {
            url = slides.get(position).file.getUrl();
        }

        // A recycled holder may still carry the previous slide's tap handler, so it is removed
        // before the early returns below can leave this slide without one.
        holder.slideImage.setOnClickListener(null);

        // Slides with no file or an empty URL show the placeholder and cannot be tapped.
        if (TextUtils.isEmpty(url)) {
            holder.slideImage.setImageResource(R.drawable.bg_placeholder);
            return;
        }

        // JsonRpcClient builds the URL carrying the account and token, and the cookie lookup below
        // uses this final URL.
        String authenticatedUrl =
                JsonRpcClient.authenticatedUrl(url, accountId, authToken);

        // Get cookie safely
        String cookieHeader = null;
        // Any Throwable from the cookie lookup ends the bind with the placeholder shown and no tap
        // handler set.
        try {
            cookieHeader = android.webkit.CookieManager.getInstance()
                    .getCookie(authenticatedUrl);
        } catch (Throwable e) {
            AppLog.error("SlideAdapter - getCookie error: " + e.getMessage());
            holder.slideImage.setImageResource(R.drawable.bg_placeholder);
            return;
        }

        // Build headers
        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        // The Cookie header is added only when the lookup returns a value, so requests for URLs
        // with no stored cookie carry no such header.
        if (!TextUtils.isEmpty(cookieHeader)) {
            builder.addHeader("Cookie", cookieHeader);
        }

        LazyHeaders headers = builder.build();

        // Wrapping the headers in the GlideUrl makes Glide send them with the image request.
        GlideUrl glideUrl =
                new GlideUrl(authenticatedUrl, headers);

        Glide.with(holder.slideImage.getContext())
                .load(glideUrl)
                .placeholder(R.drawable.bg_placeholder)
                .error(R.drawable.bg_placeholder)
                .addListener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                                Object model,
                                                Target<Drawable> target,
                                                boolean isFirst) {

                        AppLog.error("SlideAdapter - Glide load failed: " +
                                (e != null ? e.getMessage() : "null"));

                        // Returning false lets Glide carry on with its own handling, which shows
                        // the error drawable set above.
                        return false; // default error placeholder
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource,
                                                   Object model,
                                                   Target<Drawable> target,
                                                   DataSource dataSource,
                                                   boolean isFirst) {

                        return false; // allow Glide to show image
                    }
                })
                .into(holder.slideImage);

        // The handler is attached only after a load has been started, and captures the
        // announcement chosen for this slide.
        holder.slideImage.setOnClickListener(v -> openNotice(ad, v));
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }

    private void openNotice(Announcement ad, View v) {
        Intent intent2 = new Intent(activity, NoticeDetailActivity.class);
        intent2.putExtra("accountId", accountId);
        intent2.putExtra("authToken", authToken);
        // Intent extras are matched by exact key, so the receiving activity must read these
        // strings exactly as written, semicolons included. The id is sent as a string.
        intent2.putExtra("iid;", "" + ad.getId());
        intent2.putExtra("titleName;", ad.getTitle());
        intent2.putExtra("sectionName;", ad.getBbtSectionName());
        intent2.putExtra("courseNameDetail;", ad.getCourseName());
        intent2.putExtra("personInCharge;", ad.getPersonInCharge());
        intent2.putExtra("dateTime;", ad.getPublishDate());

        activity.startActivity(intent2);
    }
}
