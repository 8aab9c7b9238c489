package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.util.ImageLoadTask;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The lectures of one section of the lecture list: thumbnail, title, lecturer, length, end date
 * and the completion, download, test and material buttons. Taps are passed to the listener.
 */
public class LearningItemAdapter2 extends RecyclerView.Adapter<LearningItemAdapter2.LearningViewHolder> {

    private final Context context;
    private final ArrayList<LearningItem> items;
    private final int version;
    private final int roleType;
    private final LearningItemListener listener;
    private final LruCache<String, Bitmap> imageCache = BitmapCache.createMemoryCache();

    public LearningItemAdapter2(Context context, ArrayList<LearningItem> items, int version, int roleType, LearningItemListener listener) {
        this.context = context;
        this.items = items;
        this.version = version;
        this.roleType = roleType;
        this.listener = listener;
    }

    /**
     * Events of one lecture row.
     */
    public interface LearningItemListener {
        void onDownloadSelect(LearningItem item);

        void onShowMaterials(LearningParams params);

        void onLectureDetail(LearningItem item);

        void onLectureSelect(LearningItem item);

        LearningParams getParams(LearningItem item);

        void onUrl(String url);

        void onLectureOpen(LearningItem item);

        void onLectureUpdate(LearningItem item);
    }

    static class LearningViewHolder extends RecyclerView.ViewHolder {
        ImageView mask;
        ImageView thumbView;
        ImageView startedIcon;
        ImageView completeIcon;
        TextView infoText;
        TextView authorText;
        TextView termText;
        TextView titleText;
        TextView messageText;
        LinearLayout buttonsLayout;
        AppCompatImageButton checkCircleButton;
        AppCompatImageButton getAppButton;
        AppCompatImageButton schoolButton;
        AppCompatImageButton attachButton;

        LearningViewHolder(View view) {
            super(view);
            mask = view.findViewById(R.id.mask);
            thumbView = view.findViewById(R.id.thum_c);
            startedIcon = view.findViewById(R.id.img_started);
            completeIcon = view.findViewById(R.id.img_complete);
            infoText = view.findViewById(R.id.lec_info);
            authorText = view.findViewById(R.id.lec_author);
            termText = view.findViewById(R.id.lec_term);
            titleText = view.findViewById(R.id.lec_title);
            messageText = view.findViewById(R.id.message);
            buttonsLayout = view.findViewById(R.id.movie_buttons);
            checkCircleButton = view.findViewById(R.id.check_circle);
            getAppButton = view.findViewById(R.id.get_app);
            schoolButton = view.findViewById(R.id.school);
            attachButton = view.findViewById(R.id.attach_file);
        }
    }

    @Override
    public LearningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_lecture_top_child, parent, false);
        view.setBackgroundResource(R.drawable.listview_ripple);
        return new LearningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LearningViewHolder holder, int position) {
        final LearningItem item = items.get(position);

        // A bit value of zeros only means nothing has been watched yet. COMPLETED shows the
        // complete icon instead of the started one.
        if (item.getTcBit().getName().replace("0", "").length() <= 0 || item.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
            holder.startedIcon.setVisibility(View.GONE);
            holder.completeIcon.setVisibility(item.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED ? View.VISIBLE : View.GONE);
        } else {
            holder.startedIcon.setVisibility(View.VISIBLE);
            holder.completeIcon.setVisibility(View.GONE);
        }

        // A lecture the user may not open is masked, without buttons, with its title as message.
        if (!LearningItem.canAccess(item, version, roleType)) {
            holder.mask.setVisibility(View.VISIBLE);
            holder.buttonsLayout.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(item.getTitle());
        } else {
            holder.mask.setVisibility(View.GONE);
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.GONE);
        }

        int duration = item.getMovie().getDuration();
        holder.infoText.setText(String.format(Locale.US, "%02d:%02d", duration / 60, duration % 60));
        holder.authorText.setText(item.getLecturer().getName());
        holder.titleText.setText(LectureListAdapter2.formatDescription(item.getBodyText(), item.getSummary()));

        Date endTime = item.getEndTime();
        if (endTime != null) {
            holder.termText.setText(context.getString(R.string.lecture_enddate, new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE).format(endTime)));
        } else {
            holder.termText.setText("");
        }

        // A movie id of 0 has no thumbnail. Version 2 courses carry the whole path.
        int movieId = item.getMovie().getPerId();
        if (movieId != 0) {
            String imagePath;
            if (version == 2) {
                imagePath = "https://learning.example" + item.getUrl();
            } else {
                imagePath = "https://learning.example" + "/asp/data/" + movieId + "/thumb_c/mdoc/" + item.getUrl();
            }
            holder.thumbView.setTag(imagePath);
            ImageLoadTask.loadImage(holder.thumbView, imagePath, context, imageCache);
        } else {
            holder.thumbView.setTag(null);
            holder.thumbView.setImageDrawable(null);
        }

        bindCompleteButton(item, holder.checkCircleButton);
        bindTestButton(item, holder.schoolButton);
        bindMaterialButton(item, holder.attachButton);
        holder.getAppButton.setOnClickListener(v -> listener.onDownloadSelect(item));
        holder.itemView.setOnClickListener(v -> listener.onLectureUpdate(item));
    }

    /**
     * The check icon follows the lecture status. Tapping it asks to complete the lecture.
     */
    private void bindCompleteButton(final LearningItem item, AppCompatImageButton button) {
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp).mutate();
        button.clearColorFilter();
        button.setVisibility(View.VISIBLE);
        switch (item.getStatus()) {
            case STARTED:
            case UNVIEWED:
                drawable.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.iron, null), PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
                break;
            case DONE:
                drawable.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null), PorterDuff.Mode.SRC_IN);
                button.setImageDrawable(drawable);
                break;
            case COMPLETED:
                button.setImageResource(R.drawable.ic_complete_green);
                break;
            default:
                button.setVisibility(View.INVISIBLE);
                break;
        }
        button.setOnClickListener(v -> listener.onLectureOpen(item));
    }

    /**
     * The test icon shows when the lecture has a play or share button; an enabled one is
     * highlighted. Tapping it opens the test.
     */
    private void bindTestButton(final LearningItem item, AppCompatImageButton button) {
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_test).mutate();
        button.clearColorFilter();
        int color;
        if (item.getPlayButton().isVisible() && item.getPlayButton().isEnabled()) {
            color = R.color.point_color;
        } else if (item.getShareButton().isVisible() && item.getShareButton().isEnabled()) {
            color = item.getStatus() == LearningItem.ENUM_LEC_STATUS.DONE ? R.color.point_color : R.color.icon_color;
        } else if (!item.getPlayButton().isVisible() && !item.getShareButton().isVisible()) {
            button.setVisibility(View.INVISIBLE);
            return;
        } else {
            color = R.color.iron;
        }
        button.setVisibility(View.VISIBLE);
        drawable.setColorFilter(ResourcesCompat.getColor(context.getResources(), color, null), PorterDuff.Mode.SRC_IN);
        button.setImageDrawable(drawable);
        button.setOnClickListener(v -> listener.onLectureSelect(item));
    }

    /**
     * The material icon shows when the lecture has materials. It is highlighted once every
     * material is stored on the device; a tap then lists the stored files, otherwise it fetches
     * and shows the materials.
     */
    private void bindMaterialButton(final LearningItem item, final AppCompatImageButton button) {
        if (item.getMaterialButtons().isEmpty()) {
            button.setVisibility(View.INVISIBLE);
            button.setOnClickListener(null);
            return;
        }
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_attach_file_white_48dp).mutate();
        drawable.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null), PorterDuff.Mode.SRC_IN);
        button.clearColorFilter();
        button.setImageDrawable(drawable);
        button.setVisibility(View.VISIBLE);

        final LearningParams params = listener.getParams(item);
        final String fullName = params.getFullName();
        // The tag tells a late answer whether the button still shows this lecture.
        button.setTag(fullName);
        button.setOnClickListener(v -> listener.onLectureDetail(item));
        new MaterialRepository(context).queryMaterials(fullName, false, new VideoMaterialRepository.VideoMaterialListCallback() {
            @Override
            public void onVideosLoaded(ArrayList<VideoMaterialItem> materials, Object tag) {
                if (!fullName.equals(button.getTag())) {
                    return;
                }
                if (materials.size() > 0 && materials.size() == item.getMaterialButtons().size()) {
                    drawable.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null), PorterDuff.Mode.SRC_IN);
                    button.setImageDrawable(drawable);
                    button.setOnClickListener(v -> listener.onUrl(fullName));
                }
            }

            @Override
            public void onVideosError(Exception e) {
            }
        }, item);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
