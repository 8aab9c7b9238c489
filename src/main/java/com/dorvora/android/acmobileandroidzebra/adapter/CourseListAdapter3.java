package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.bumptech.glide.Glide;

import app.course.list.CourseDetail;
import app.ui.holder.CourseViewHolder;

import java.util.List;

/**
 * Binds CourseDetail rows. A row counts as selected only when both its name/code key and its
 * course index match the values given to the constructor.
 */
public class CourseListAdapter3 extends RecyclerView.Adapter<CourseViewHolder> {

    private Context context;
    private List<CourseDetail> courses;
    private String selectedCourseKey;
    private Integer selectedCourseIndex;
    private OnCourseClickListener clickListener;

    public CourseListAdapter3(
            Context context,
            List<CourseDetail> courses,
            String selectedCourseKey,
            Integer selectedCourseIndex,
            OnCourseClickListener listener) {

        this.context = context;
        this.courses = courses;
        this.selectedCourseKey = selectedCourseKey;
        this.selectedCourseIndex = selectedCourseIndex;
        this.clickListener = listener;
    }


    public interface OnCourseClickListener {
        void onCourseClick(int position);
    }


    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.adapter_course_list_item, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position) {

        // For a null entry every view keeps what the previous binding set, and only the click
        // listener is attached.
        final CourseDetail course = courses.get(position);
        if (course != null) {

            // The key is name and code joined by an underscore, e.g. name "Math" and code "101"
            // give "Math_101". selectedCourseKey must be built the same way to match.
            final String courseKey = course.getCourseName() + "_" + course.getCourseCode();

            // -----------------------------
            // IMAGE HANDLING
            // -----------------------------
            if (StringUtil.isEmpty(course.getCourseImageUrl())) {

                holder.courseImage.setVisibility(View.INVISIBLE);
                holder.programImage.setVisibility(View.VISIBLE);

                String url = course.getExtraInfo();

                // With no course image URL, the extra info value is loaded as the image URL. The
                // bitmap is requested at 512x288.
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .override(512, 288)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource,
                                          @Nullable Transition<? super Bitmap> transition) {
                                holder.programImage.setImageBitmap(resource);
                            }
                        });

            } else {

                holder.programImage.setVisibility(View.INVISIBLE);
                holder.courseImage.setVisibility(View.VISIBLE);

                // All whitespace is removed before loading, so "a b.png" is requested as "ab.png".
                String url = course.getCourseImageUrl()
                        .replaceAll("\\s+", "");

                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .override(512, 288)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource,
                                          @Nullable Transition<? super Bitmap> transition) {
                                holder.courseImage.setImageBitmap(resource);
                            }
                        });
            }

            // -----------------------------
            // SELECTED STATE
            // -----------------------------
            if (selectedCourseKey != null
                    && courseKey.equals(selectedCourseKey)
                    && selectedCourseIndex == course.getCmplId()) {

                // Selected rows show only the back marker.
                holder.selectedCourseFront.setVisibility(View.INVISIBLE);
                holder.selectedCourseBack.setVisibility(View.VISIBLE);

            } else {

                // Unselected rows reset the name colour to the base font colour.
                holder.courseName.setTextColor(
                        ResourcesCompat.getColor(
                                context.getResources(),
                                R.color.base_font_color,
                                null
                        ));

                holder.selectedCourseFront.setVisibility(View.INVISIBLE);
                holder.selectedCourseBack.setVisibility(View.INVISIBLE);
            }

            // -----------------------------
            // DATE DISPLAY
            // -----------------------------
            if (course.getIsTermDisplay()) {

                // Progress term dates are used only when both are present. Otherwise the plain
                // start and end dates are used. Both forms render as "start~end".
                if (course.getProgressTermStart() != null
                        && course.getProgressTermEnd() != null) {

                    holder.coursePeriod.setText(
                            new DateFormatter()
                                    .formatLocalDateSlash(course.getProgressTermStart())
                                    + "~"
                                    + new DateFormatter()
                                    .formatLocalDateSlash(course.getProgressTermEnd())
                    );

                } else {

                    holder.coursePeriod.setText(
                            new DateFormatter()
                                    .formatLocalDateSlash(course.getStartDate())
                                    + "~"
                                    + new DateFormatter()
                                    .formatLocalDateSlash(course.getEndDate())
                    );
                }

            } else {
                // Rows without term display get a single space, not empty text.
                holder.coursePeriod.setText(" ");
            }

            // -----------------------------
            // TEXT
            // -----------------------------
            holder.courseName.setText(course.getCourseName());


            // Each known flag maps to one icon, 01 to 05. Any other non-null value keeps the flag
            // visible with whatever drawable it already had.
            if (course.getProgressFlag() != null) {

                holder.progressFlag.setVisibility(View.VISIBLE);

                if (course.getProgressFlag().equals("BLUE")) {

                    holder.progressFlag.setImageDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_ico_status_01
                            ));

                } else if (course.getProgressFlag().equals("GREEN")) {

                    holder.progressFlag.setImageDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_ico_status_02
                            ));

                } else if (course.getProgressFlag().equals("YELLOW")) {

                    holder.progressFlag.setImageDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_ico_status_03
                            ));

                } else if (course.getProgressFlag().equals("RED")) {

                    holder.progressFlag.setImageDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_ico_status_04
                            ));

                } else if (course.getProgressFlag().equals("N/A")) {

                    holder.progressFlag.setImageDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_ico_status_05
                            ));
                }

            } else {
                holder.progressFlag.setVisibility(View.INVISIBLE);
            }

            // -----------------------------
            // LECTURE PROGRESS
            // -----------------------------
            if (course.getLecComplatePercent() != null) {

                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressLecture.setVisibility(View.VISIBLE);
                holder.lectureIcon.setVisibility(View.VISIBLE);

                int percent;

                if (course.getLecDelivered() == 0)
                    percent = 0;
                else
                    percent =
                            (course.getLecComplated() * 100)
                                    / course.getLecDelivered();

                // The bar is first filled to 100 with its layout drawable. Only values under 100
                // switch to the blue drawable and the real value, so 100 or more shows a full bar.
                holder.progressLecture.setProgress(100);

                if (percent < 100) {

                    holder.progressLecture.setProgressDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.circular_blue_progress_bar
                            ));

                    holder.progressLecture.setProgress(percent);
                }

            } else {

                holder.progressText.setVisibility(View.INVISIBLE);
                holder.lectureIcon.setVisibility(View.INVISIBLE);
                holder.progressLecture.setVisibility(View.INVISIBLE);
            }

            // -----------------------------
            // DISCUSSION PROGRESS
            // -----------------------------
            if (course.getCriteriaPercent() != null) {

                holder.discussionProgressText.setVisibility(View.VISIBLE);
                holder.discussionIcon.setVisibility(View.VISIBLE);
                holder.progressBar1.setVisibility(View.VISIBLE);

                int percent;

                if (course.getCriteriaPostCount() == 0)
                    percent = 0;
                else
                    percent =
                            (course.getPostCount() * 100)
                                    / course.getCriteriaPostCount();

                holder.progressBar1.setProgress(100);

                if (percent < 100) {

                    holder.progressBar1.setProgressDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    R.drawable.circular_blue_progress_bar
                            ));

                    holder.progressBar1.setProgress(percent);

                } else if (100 < percent && percent <= 200) {

                    holder.discussionIcon.setVisibility(View.INVISIBLE);
                    holder.progressBar1.setVisibility(View.VISIBLE);
                    holder.progressBar1.setProgress(100);

                    holder.progressBar2.setVisibility(View.VISIBLE);
                    holder.progressBar2.setProgress(percent - 100);

                } else if (percent > 200) {

                    holder.discussionIcon.setVisibility(View.INVISIBLE);
                    holder.progressBar1.setVisibility(View.VISIBLE);
                    holder.progressBar1.setProgress(100);

                    holder.progressBar2.setVisibility(View.VISIBLE);
                    holder.progressBar2.setProgress(200);

                    holder.progressBar3.setVisibility(View.VISIBLE);
                    holder.progressBar3.setProgress(percent - 200);
                }

            } else {

                holder.discussionProgressText.setVisibility(View.INVISIBLE);
                holder.progressBar1.setVisibility(View.INVISIBLE);
                holder.progressBar2.setVisibility(View.INVISIBLE);
                holder.progressBar3.setVisibility(View.INVISIBLE);
                holder.discussionIcon.setVisibility(View.INVISIBLE);
            }

            // -----------------------------
            // LAYOUT VISIBILITY LOGIC
            // -----------------------------
            if (course.getProgressFlag() == null
                    && course.getCriteriaPercent() == null
                    && course.getLecComplatePercent() == null) {

                holder.progressLayout.setVisibility(View.GONE);
                holder.progressTextLayout.setVisibility(View.GONE);

            } else {

                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.progressTextLayout.setVisibility(View.VISIBLE);
            }

            // -----------------------------
            // UNREAD BADGE
            // -----------------------------
            if (course.getMsgUnreadCount() > 0
                    || course.getLpInfoUnreadCount() > 0) {

                holder.unreadBadge.setVisibility(View.VISIBLE);

            } else {

                holder.unreadBadge.setVisibility(View.GONE);
            }
        }

        // The listener keeps the position from bind time and reports that position, not the
        // holder's current one.
        holder.itemView.setOnClickListener(v ->
                onItemClick(position, v));
    }

    private void onItemClick(int position, View view) {
        // clickListener is called without a null check, so it must be supplied.
        clickListener.onCourseClick(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return courses != null ? courses.size() : 0;
    }
}
