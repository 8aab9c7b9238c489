/*
 * Renders a course outline as a RecyclerView list in which each CourseModule becomes one of five
 * row kinds chosen from its type string, and unknown types fall back to an empty row.
 * getItemViewType maps the type to a view-type number, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder sets the row title and passes the module, its position, the sibling
 * count and the listener to that holder's bind. Group rows build a nested CourseListAdapter over
 * the module's outline, so the tree is drawn by recursion, with the same listener and depth passed
 * down. Rows draw connector lines from the module's path or order and from the row's place among
 * its siblings, and taps are reported through CourseActionListener.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.LinkPreviewFetcher;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui3.SpacingItemDecoration;
import api.model2.CourseModule;
import api.model2.ThumbItem;

import discussion.Participant;

/**
 * Holds the module list, a context used for resources and image loading, and a depth value passed
 * on to group and discussion rows.
 */
public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as an empty list so counting and binding work when no modules are given. The
     * constructor stores the caller's list itself rather than a copy.
     */
    private ArrayList<CourseModule> items = new ArrayList<>();
    private Context context;
    /**
     * Passed unchanged into nested group adapters and discussion rows. Only BbsViewHolder reads
     * it, and it only compares it with 2.
     */
    private int depth;

    public void setListener(CourseActionListener listener) {
        this.listener = listener;
    }

    /**
     * Each bind captures the listener that is current at bind time. Replacing it later affects
     * only rows bound afterwards, not rows already on screen.
     */
    private CourseActionListener listener;

    /**
     * All three fields are set only when courseModules is non-null. With a null list the adapter
     * stays empty, and context and depth keep null and 0; no row is ever bound in that case.
     */
    public CourseListAdapter(Context context, ArrayList<CourseModule> courseModules, int cardDepth) {
        if (courseModules != null) {
            this.items = courseModules;
            this.context = context;
            this.depth = cardDepth;
        }
    }
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Maps the module's type string to the numbers that onCreateViewHolder switches on, with two
     * accepted strings each for groups, lectures, discussions and links. Any other string yields
     * -1. For example, "FOLDER" gives 1 and a GroupViewHolder, while an unlisted type gives -1 and
     * an EmptyViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        CourseModule item = items.get(position);

        switch (item.getType()) {
            case "ANNOUNCEMENT":
                return 0;
            case "GROUP":
            case "FOLDER":
                return 1;
            case "LECTURE_LIST":
            case "LEC":
                return 2;
            case "DISCUSSION":
            case "BBS":
                return 3;
            case "LINK":
            case "URL":
                return 4;
        }
        return -1;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. The case
     * numbers here must stay in step with getItemViewType.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new AnnouncementViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_announcement, parent, false));
            case 1:
                return new GroupViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_group, parent, false));
            case 2:
                return new LectureViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_lecture, parent, false));
            case 3:
                return new BbsViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_bbs, parent, false));
            case 4:
                return new UrlViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_url, parent, false));
            // Reached for -1 and any other unmapped number. onBindViewHolder never binds the
            // resulting empty row.
            default:
                return new EmptyViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_course_list_empty, parent, false));
        }
    }

    /**
     * Dispatches on the holder's class, not on the view type. Every row except the announcement
     * shows the module name, or its text when the name is null. The announcement row always shows
     * a fixed string resource, and an EmptyViewHolder matches no branch and stays as inflated.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CourseModule courseModule = items.get(position);

        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.getNameView().setText(courseModule.getName() == null ? courseModule.getText() : courseModule.getName());
            // items.size() is the sibling count that the holders use to tell whether this row is
            // the last one.
            groupViewHolder.bind(context, courseModule, position, items.size(), listener, depth);
        } else if (holder instanceof LectureViewHolder) {
            LectureViewHolder lectureViewHolder = (LectureViewHolder) holder;
            lectureViewHolder.getNameView().setText(courseModule.getName() == null ? courseModule.getText() : courseModule.getName());
            lectureViewHolder.bind(context, courseModule, position, items.size(), listener);
        } else if (holder instanceof BbsViewHolder) {
            BbsViewHolder bbsViewHolder = (BbsViewHolder) holder;
            bbsViewHolder.getNameView().setText(courseModule.getName() == null ? courseModule.getText() : courseModule.getName());
            bbsViewHolder.bind(context, courseModule, position, items.size(), listener, depth);
        } else if (holder instanceof UrlViewHolder) {
            UrlViewHolder urlViewHolder = (UrlViewHolder) holder;
            urlViewHolder.getNameView().setText(courseModule.getName() == null ? courseModule.getText() : courseModule.getName());
            urlViewHolder.bind(courseModule, position, items.size(), listener);
        } else if (holder instanceof AnnouncementViewHolder) {
            AnnouncementViewHolder announcementHolder = (AnnouncementViewHolder) holder;
            announcementHolder.getNameView().setText(holder.itemView.getContext().getString(R.string.course_announcement));
            announcementHolder.bind(courseModule, listener);
        }
    }

    /**
     * Row for a folder-like module: a nested list of its outline children that can be expanded and
     * collapsed, plus three connector line views.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final RecyclerView childList;
        private final LinearLayout groupLayout;
        private final ImageView dropDown;
        private final ImageView dropUp;
        private final View horizontalLine;
        private final View verticalTopLine;
        private final View verticalBottomLine;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvGroupName);
            childList = itemView.findViewById(R.id.rvChildCourse);
            groupLayout = itemView.findViewById(R.id.llCourseGroup);
            dropDown = itemView.findViewById(R.id.ivDropDown);
            dropUp = itemView.findViewById(R.id.ivDropUp);
            horizontalLine = itemView.findViewById(R.id.viewHorizontal);
            verticalTopLine = itemView.findViewById(R.id.viewVerticalTop);
            verticalBottomLine = itemView.findViewById(R.id.viewVerticalBottom);
        }

        protected TextView getNameView() {
            return nameText;
        }

        /**
         * Each bind creates a fresh nested adapter and layout manager, so a recycled holder never
         * shows the previous module's children. A null outline gives an empty nested adapter
         * through the constructor's null check.
         */
        void bind(Context context, CourseModule courseModule, int position, int listSize, CourseActionListener listener, int depth) {
            CourseListAdapter courseListAdapter = new CourseListAdapter(context, courseModule.getOutline(), depth);
            courseListAdapter.setListener(listener);
            childList.setAdapter(courseListAdapter);
            childList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(childList.getContext()));

            // Toggle the child list open or closed
            groupLayout.setOnClickListener(v -> {
                // The open or closed state lives only in view visibility and bind never resets it,
                // so a recycled holder keeps the state it last had. The two arrow icons are always
                // switched opposite to each other.
                if (childList.getVisibility() == View.GONE) {
                    childList.setVisibility(View.VISIBLE);
                    dropDown.setVisibility(View.GONE);
                    dropUp.setVisibility(View.VISIBLE);
                } else {
                    childList.setVisibility(View.GONE);
                    dropDown.setVisibility(View.VISIBLE);
                    dropUp.setVisibility(View.GONE);
                }
            });

            // Path takes priority over order: when a path exists, order is not consulted. When
            // both are null, this bind leaves every line's visibility unchanged.
            if (courseModule.getPath() != null) {
                // When StringUtil.countChar reports more than two '/' in the path, the row is
                // drawn with connectors. Two or fewer hides all three lines.
                if (StringUtil.countChar(courseModule.getPath(), '/') > 2) {
                    verticalTopLine.setVisibility(View.VISIBLE);
                    horizontalLine.setVisibility(View.VISIBLE);
                    // Hides the line below the last sibling so the connector stops there. With
                    // listSize 4, only position 3 has it hidden.
                    if (position + 1 == listSize)
                        verticalBottomLine.setVisibility(View.GONE);
                    else
                        verticalBottomLine.setVisibility(View.VISIBLE);
                } else {
                    horizontalLine.setVisibility(View.GONE);
                    verticalTopLine.setVisibility(View.GONE);
                    verticalBottomLine.setVisibility(View.GONE);
                }
            } else if (courseModule.getOrder() != null) {
                // Without a path, connectors also need isChecked(). A positive order shows the top
                // and horizontal lines, and shows the bottom line on every row except the last.
                if (courseModule.getOrder() > 0 && courseModule.isChecked()) {
                    verticalTopLine.setVisibility(View.VISIBLE);
                    horizontalLine.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        verticalBottomLine.setVisibility(View.GONE);
                    } else {
                        verticalBottomLine.setVisibility(View.VISIBLE);
                    }
                } else if (courseModule.getOrder() == 0 && courseModule.isChecked()) {
                    // Order 0 with isChecked() shows all three lines at any position, including
                    // the last sibling.
                    horizontalLine.setVisibility(View.VISIBLE);
                    verticalTopLine.setVisibility(View.VISIBLE);
                    verticalBottomLine.setVisibility(View.VISIBLE);
                } else {
                    // Every other case, including a negative order or isChecked() being false,
                    // hides all three lines.
                    horizontalLine.setVisibility(View.GONE);
                    verticalTopLine.setVisibility(View.GONE);
                    verticalBottomLine.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Row for a lecture list: a connector, either slide thumbnails or a static image, a progress
     * bar of finished over total estimates, and a total-minutes label.
     */
    static class LectureViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        /**
         * Connector used with the slide layout. It is hidden whenever the module has no thumb
         * items.
         */
        private final ConstraintLayout line;
        private final View bottomLine;
        private final AppCompatImageView slideOne;
        private final AppCompatImageView slideTwo;
        private final ConstraintLayout slideLayout;
        private final ConstraintLayout singleSlideLayout;
        private final TextView progressText;
        private final TextView totalMinuteText;
        private final ProgressBar progressBar;
        private final LinearLayout progressLayout;
        /**
         * Connector shown in place of line when the module has no thumb items.
         */
        private final ConstraintLayout lineOldUi;
        private final View bottomLineOldUi;
        private final ImageView lectureImage;
        private final AppCompatImageView singleSlide;
        /**
         * Shared by every LectureViewHolder. A cached pool starts threads as needed and reuses
         * idle ones, so several link previews can be fetched at once away from the main thread.
         */
        private static final ExecutorService PREVIEW_EXECUTOR = Executors.newCachedThreadPool();

        public LectureViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvLectureName);
            line = itemView.findViewById(R.id.clLine);
            bottomLine = itemView.findViewById(R.id.viewVerticalBottom);
            bottomLineOldUi = itemView.findViewById(R.id.viewVerticalBottomOldUI);
            slideOne = itemView.findViewById(R.id.ivSlide1);
            slideTwo = itemView.findViewById(R.id.ivSlide2);
            slideLayout = itemView.findViewById(R.id.clSlide);
            lineOldUi = itemView.findViewById(R.id.clLineOldUI);
            singleSlide = itemView.findViewById(R.id.ivSingleSlide);
            singleSlideLayout = itemView.findViewById(R.id.clSingleSlide);
            progressText = itemView.findViewById(R.id.tvProgress);
            totalMinuteText = itemView.findViewById(R.id.tvTotalMinute);
            progressBar = itemView.findViewById(R.id.pbLecture);
            lectureImage = itemView.findViewById(R.id.ivLecture);
            progressLayout = itemView.findViewById(R.id.llProgressLecture);
        }

        protected TextView getNameView() {
            return nameText;
        }

        /**
         * Visibilities are set in a fixed order, and later steps override earlier ones. The order
         * is: connector lines, then the thumb layout (which can hide line again), then progress
         * values, then the count-driven visibilities.
         */
        void bind(Context context, CourseModule courseModule, int position, int listSize, CourseActionListener listener) {
            // Follows the same path-before-order rule as GroupViewHolder, but toggles both
            // bottom-line variants together and does not consult isChecked().
            if (courseModule.getPath() != null) {
                if (StringUtil.countChar(courseModule.getPath(), '/') > 2) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    } else {
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLineOldUi.setVisibility(View.VISIBLE);
                    }
                } else {
                    line.setVisibility(View.GONE);
                }
            } else if (courseModule.getOrder() != null) {
                if (courseModule.getOrder() > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    } else {
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLineOldUi.setVisibility(View.VISIBLE);
                    }
                } else if (listSize > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (listSize == 1) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    }
                } else {
                    line.setVisibility(View.GONE);
                }
            }

            // A non-empty thumb list switches to the slide layout. Fewer than two items use the
            // single-slide view and read item 0. Two or more items show only the first two.
            if (courseModule.getThumbItems() != null && !courseModule.getThumbItems().isEmpty()) {
                slideLayout.setVisibility(View.VISIBLE);
                lineOldUi.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                if (courseModule.getThumbItems().size() < 2) {
                    slideLayout.setVisibility(View.GONE);
                    singleSlideLayout.setVisibility(View.VISIBLE);
                    loadSlideImage(context, courseModule, courseModule.getThumbItems().get(0), singleSlide);
                } else {
                    slideLayout.setVisibility(View.VISIBLE);
                    singleSlideLayout.setVisibility(View.GONE);
                    loadSlideImage(context, courseModule, courseModule.getThumbItems().get(0), slideOne);
                    loadSlideImage(context, courseModule, courseModule.getThumbItems().get(1), slideTwo);
                }
            } else {
                // Without thumbs the row falls back to the static image and the old-UI connector.
                // Hiding line here overrides whatever the path or order step chose.
                slideLayout.setVisibility(View.GONE);
                lectureImage.setVisibility(View.VISIBLE);
                lineOldUi.setVisibility(View.VISIBLE);
                line.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
            }

            // The null checks and the non-zero total must pass before dividing and before the bar
            // is updated.
            if (courseModule.getAllEstimateCount() != null && courseModule.getDisplayFinishEstimateCount() != null && courseModule.getAllEstimateCount() != 0) {
                // Both counts are whole numbers, so the division truncates. Five finished of five
                // gives 1 and picks the completed drawable; four of five gives 0 and picks the
                // normal one.
                if ((courseModule.getDisplayFinishEstimateCount() / courseModule.getAllEstimateCount()) == 1) {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_horizontal_progress_bar_completed));
                } else {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_horizontal_progress_bar));
                }
                progressBar.setProgress(courseModule.getDisplayFinishEstimateCount());
                progressBar.setMax(courseModule.getAllEstimateCount());
            }

            // This runs even when the guard above skipped the bar; visibility for the text is
            // decided further down.
            progressText.setText(courseModule.getDisplayFinishEstimateCount() + "/" + courseModule.getAllEstimateCount());

            if (courseModule.getSumDuration() != null) {
                // Dividing by 60 truncates, so a sum of 150 shows 2 minutes.
                Long minutes = courseModule.getSumDuration() / 60;
                totalMinuteText.setText(minutes + " " + context.getString(R.string.minutes));
            }

            // Replaces the click listener from any earlier bind of this recycled row. Taps do
            // nothing when no listener was set.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onLectureClick(courseModule);
            });

            // INVISIBLE keeps the views' space in the layout, unlike GONE, so the row keeps its
            // height when the total is 0.
            if (courseModule.getAllEstimateCount() != null) {
                if (courseModule.getAllEstimateCount() == 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressText.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                }
            }

            // A null duration leaves the label's visibility as it was.
            if (courseModule.getSumDuration() != null) {
                if (courseModule.getSumDuration() == 0) {
                    totalMinuteText.setVisibility(View.INVISIBLE);
                } else {
                    totalMinuteText.setVisibility(View.VISIBLE);
                }
            }

            // Runs last so it overrides the progressLayout VISIBLE set in the thumb branch. A
            // module whose totals are both 0 shows no progress row.
            if (courseModule.getAllEstimateCount() != null && courseModule.getSumDuration() != null) {
                if (courseModule.getAllEstimateCount() == 0 && courseModule.getSumDuration() == 0)
                    progressLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Clears any pending Glide request and shows the no-image drawable first, so a recycled
         * view does not keep the previous item's image while the new one loads.
         */
        private void loadSlideImage(android.content.Context context, CourseModule courseModule, ThumbItem thumbItem, AppCompatImageView image) {
            Glide.with(image).clear(image);
            image.setImageResource(R.drawable.lecture_no_image);

            // The tag, stored under the ivSingleSlide id as key, records which item the view now
            // shows. It prefers the link URL over the thumb file URL, and the background result is
            // checked against it.
            String taggedUrl = (thumbItem.getLinkUrl() != null) ? thumbItem.getLinkUrl() : thumbItem.getThumbFileUrl();
            image.setTag(R.id.ivSingleSlide, taggedUrl);

            // Only a thumb whose lecObjId equals 12 and that has a link URL takes the preview
            // path. Every other thumb is loaded straight from its thumb file URL.
            if (thumbItem.getLecObjId() == 12 && thumbItem.getLinkUrl() != null) {
                // Resolve the link's preview image off the main thread
                PREVIEW_EXECUTOR.execute(() -> {
                    try {
                        // The blocking fetch runs on the shared executor. Its result is posted
                        // back to the main looper because views may only be changed on that
                        // thread.
                        String imageUrl = LinkPreviewFetcher.fetchPreviewImage(thumbItem.getLinkUrl());

                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Only apply if the view still shows the same item
                            Object currentTag = image.getTag(R.id.ivSingleSlide);
                            if (currentTag != null && currentTag.equals(taggedUrl)) {
                                // A null preview URL shows the link icon. A failed Glide load also
                                // ends in the link icon through the error drawable.
                                if (imageUrl != null) {
                                    Glide.with(image)
                                            .load(imageUrl)
                                            .apply(new RequestOptions()
                                                    .placeholder(R.drawable.bg_gray)
                                                    .error(R.drawable.ic_link_lecture))
                                            .into(image);
                                } else {
                                    image.setImageResource(R.drawable.ic_link_lecture);
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Any exception during the fetch ends in the link icon, under the same
                        // check that the view still shows this item.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Object currentTag = image.getTag(R.id.ivSingleSlide);
                            if (currentTag != null && currentTag.equals(taggedUrl)) {
                                image.setImageResource(R.drawable.ic_link_lecture);
                            }
                        });
                    }
                });

            } else {
                // Upcoming modules put a fixed host string in front of the thumb file URL and use
                // the coming-soon image as both placeholder and error drawable.
                if (courseModule.isUpcoming()) {
                    String imageUrl = "https://assets.example" + thumbItem.getThumbFileUrl();
                    Glide.with(context)
                            .load(imageUrl)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.img_course_comingsoon)
                                    .error(R.drawable.img_course_comingsoon))
                            .into(image);
                } else {
                    // Glide.with(context) ties these loads to the context's lifecycle, while the
                    // preview path above uses the view.
                    Glide.with(context)
                            .load(thumbItem.getThumbFileUrl())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.lecture_no_image)
                                    .error(R.drawable.lecture_no_image))
                            .into(image);
                }
            }
        }
    }

    /**
     * Discussion row: connector lines, an unread count and dot, an overlapping strip of
     * participant avatars, and a thumbnail built from the module's item id.
     */
    static class BbsViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final ConstraintLayout line;
        private final View bottomLine;
        private final View bottomLineOldUi;
        private final ImageView thumbnail;
        private final TextView unreadCountText;
        private final View unreadDot;
        private final RecyclerView participantList;
        private final ConstraintLayout discussionLayout;
        private final LinearLayout progressLayout;
        /**
         * One decoration instance per holder lets bind remove it before adding it. Adding it on
         * every rebind without the removal would stack the spacing each time.
         */
        SpacingItemDecoration overlapDecoration = new SpacingItemDecoration(-30);
        private AppCompatImageView thumbnailSlide;

        public BbsViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvBbsName);
            line = itemView.findViewById(R.id.clLine);
            bottomLine = itemView.findViewById(R.id.viewVerticalBottom);
            bottomLineOldUi = itemView.findViewById(R.id.viewVerticalBottomOldUI);
            unreadDot = itemView.findViewById(R.id.viewDotUnread);
            thumbnail = itemView.findViewById(R.id.ivDiscussion);
            unreadCountText = itemView.findViewById(R.id.tvDiscussionUnreadCount);
            participantList = itemView.findViewById(R.id.rvDiscussionParticipants);
            discussionLayout = itemView.findViewById(R.id.clSingleDiscussion);
            progressLayout = itemView.findViewById(R.id.llDiscussionProgress);
            thumbnailSlide = itemView.findViewById(R.id.ivSingleSlide);
        }

        protected TextView getNameView() {
            return nameText;
        }

        /**
         * The connector logic matches LectureViewHolder. After that, the status object decides
         * between the unread and participant display and the depth-based layout switch.
         */
        void bind(Context context, CourseModule bbsItem, int position, int listSize, CourseActionListener listener, int depth) {
            if (bbsItem.getPath() != null) {
                if (StringUtil.countChar(bbsItem.getPath(), '/') > 2) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    } else {
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLineOldUi.setVisibility(View.VISIBLE);
                    }
                } else {
                    line.setVisibility(View.GONE);
                }
            } else if (bbsItem.getOrder() != null) {
                if (bbsItem.getOrder() > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    } else {
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLineOldUi.setVisibility(View.VISIBLE);
                    }
                } else if (listSize > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (listSize == 1) {
                        bottomLine.setVisibility(View.GONE);
                        bottomLineOldUi.setVisibility(View.GONE);
                    }
                } else {
                    line.setVisibility(View.GONE);
                }
            }

            // With a status, the unread text shows whenever a count exists, but the dot shows only
            // for a count above 0. For a count of 0, the text reads 0 and the dot stays INVISIBLE.
            if (bbsItem.getStatus() != null) {
                if (bbsItem.getMsgUnread() != null) {
                    unreadCountText.setText(context.getString(R.string.unread) + " : " + bbsItem.getMsgUnread());
                    unreadCountText.setVisibility(View.VISIBLE);
                    unreadDot.setVisibility(bbsItem.getMsgUnread() > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    unreadDot.setVisibility(View.INVISIBLE);
                    unreadCountText.setVisibility(View.INVISIBLE);
                }

                // A null or empty participant list hides the avatar strip.
                if (bbsItem.getStatus().getParticipants() != null && !bbsItem.getStatus().getParticipants().isEmpty()) {
                    participantList.setVisibility(View.VISIBLE);

                    // Copies the participants into a new list for the avatar adapter, which also
                    // receives the total participant count separately.
                    ArrayList<Participant.Item> avatarUrls = new ArrayList<>(bbsItem.getStatus().getParticipants());
                    AvatarsAdapter avatarsAdapter = new AvatarsAdapter(context, avatarUrls, bbsItem.getStatus().getParticipantCount());
                    participantList.setAdapter(avatarsAdapter);
                    participantList.setHasFixedSize(true);
                    participantList.removeItemDecoration(overlapDecoration);
                    participantList.addItemDecoration(overlapDecoration);
                    // A new horizontal layout manager is created on each bind. Its prefetch count
                    // equals the number of participants, so a nested strip can lay out all avatars
                    // ahead of scrolling.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                            LinearLayoutManager.HORIZONTAL, false);
                    layoutManager.setInitialPrefetchItemCount(bbsItem.getStatus().getParticipants().size());
                    participantList.setLayoutManager(layoutManager);
                } else {
                    participantList.setVisibility(View.GONE);
                }
            } else {
                // Without a status, depth 2 swaps the plain thumbnail for the discussion and
                // progress layouts, and any other depth does the reverse. With a status, none of
                // these three views is changed.
                if (depth == 2) {
                    thumbnail.setVisibility(View.GONE);
                    discussionLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    thumbnail.setVisibility(View.VISIBLE);
                    discussionLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                }
            }
            // The thumbnail URL is built only from the item id. A null id skips loading and leaves
            // thumbnailSlide as it was.
            if (bbsItem.getItemId() != null) {
                String thumbUrl = "https://images.example/_next/image?url=https://assets.example/thumbs/course_item/" + bbsItem.getItemId() + "&w=1920&q=75";
                // Timestamp query defeats caching of the thumbnail
                long timestamp = System.currentTimeMillis();
                thumbUrl += "&v=" + timestamp;
                // With disk caching off and the memory cache skipped, every bind downloads the
                // image again.
                Glide.with(context)
                        .load(thumbUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.thumb_side_discussion))
                        .error(R.drawable.thumb_side_discussion)
                        .into(thumbnailSlide);
            }

            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onBbsClick(bbsItem);
            });

            // Returning false leaves the long press unconsumed, so Android may also deliver a
            // normal click when the finger lifts.
            itemView.setOnLongClickListener(v -> {
                if (listener != null) listener.onBbsLongClick(bbsItem, itemView, position);
                return false;
            });
        }
    }

    /**
     * Link row: one connector with a single bottom line, and a tap callback.
     */
    static class UrlViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final ConstraintLayout line;
        private final View bottomLine;

        public UrlViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvUrlName);
            line = itemView.findViewById(R.id.clLine);
            bottomLine = itemView.findViewById(R.id.viewVerticalBottom);
        }

        protected TextView getNameView() {
            return nameText;
        }

        /**
         * Applies the same path-then-order connector rules as the lecture row, to its single
         * bottom line.
         */
        void bind(CourseModule urlItem, int position, int listSize, CourseActionListener listener) {
            if (urlItem.getPath() != null) {
                if (StringUtil.countChar(urlItem.getPath(), '/') > 2) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize)
                        bottomLine.setVisibility(View.GONE);
                    else
                        bottomLine.setVisibility(View.VISIBLE);
                } else {
                    line.setVisibility(View.GONE);
                }
            } else if (urlItem.getOrder() != null) {
                if (urlItem.getOrder() > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (position + 1 == listSize) {
                        bottomLine.setVisibility(View.GONE);
                    } else {
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                } else if (listSize > 0) {
                    line.setVisibility(View.VISIBLE);
                    if (listSize == 1) {
                        bottomLine.setVisibility(View.GONE);
                    }
                } else {
                    line.setVisibility(View.GONE);
                }
            }

            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onUrlClick(urlItem);
            });
        }
    }

    /**
     * Announcement row: a fixed title set by onBindViewHolder, plus an unread dot.
     */
    static class AnnouncementViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private View unreadDot;

        public AnnouncementViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvAnnouncementName);
            unreadDot = itemView.findViewById(R.id.viewDotUnreadNotice);
        }

        protected TextView getNameView() {
            return nameText;
        }

        /**
         * The dot shows when getFavoriteFlag() is true and is GONE otherwise. The click callback
         * passes no module.
         */
        void bind(CourseModule announcementItem, CourseActionListener listener) {
            unreadDot.setVisibility(announcementItem.getFavoriteFlag() ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onAnnouncementClick();
            });
        }
    }

    /**
     * Row for unmapped types. It looks up no views and nothing binds it.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks the rows raise on tap or long press. Nested group adapters receive the same
     * instance, so one listener hears events from every level of the tree.
     */
    public interface CourseActionListener {
        void onLectureClick(CourseModule lecture);

        void onBbsClick(CourseModule bbsItem);

        void onBbsLongClick(CourseModule bbsItem, View view, int position);

        void onUrlClick(CourseModule urlItem);

        void onAnnouncementClick();
    }
}
