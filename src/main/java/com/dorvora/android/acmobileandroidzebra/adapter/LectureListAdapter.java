/*
 * Binds an expandable list whose group rows show a course or folder and whose child rows show one
 * learning item. Each row is inflated once with a holder kept in its tag. Every bind reads that
 * holder back and applies a visibility preset first, since rows are recycled across item kinds.
 * bindChildView sets the title, lecStatus icons and row click, then dispatches on lecture type to
 * one binder per kind, and the video binder also starts background lookups. Every tap goes to one
 * LectureActionListener and is dropped while it is null. Group rows show course closure, progress,
 * survey status and a loading spinner.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemFolder;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGeneral;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;

import androidx.collection.LruCache;

import api.model.CourseItem2;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

import app.async.BarcodeBitmapTask;
import app.async.VideoStatusTask;

import app.ui3.SpacingItemDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

/**
 * The context and inflater fields used throughout are inherited from GroupedExpandableAdapter,
 * typed here with CourseItem2 groups and LearningItem children. The create methods only inflate
 * rows and attach holders; all data goes in through the bind methods.
 */
public class LectureListAdapter extends GroupedExpandableAdapter<CourseItem2, LearningItem> {

    /**
     * Null until setListener is called, and null again after clearListener. Every tap handler
     * reads this field at tap time rather than at bind time, so clearing it disables buttons
     * already on screen. bindVideoItem also checks it before calling buildParams.
     */
    private LectureActionListener listener = null;
    /**
     * Loaded once in the constructor and started on whichever button is tapped, so every button
     * shares this one AnimationSet instance.
     */
    protected AnimationSet tapAnimation;
    /**
     * Together with isPlaying this picks the single group row that shows its loading spinner;
     * within this class only bindGroupView reads them.
     */
    protected int currentPosition;
    protected boolean isPlaying;
    /**
     * Passed with listType to LearningItem.canAccess when a video row is bound.
     */
    private int userRole;
    /**
     * One decoration instance, built with -20, is shared by every participant list. bindVideoItem
     * removes it before adding it, so a recycled list never holds it twice.
     */
    SpacingItemDecoration scrollListener = new SpacingItemDecoration(-20);
    /**
     * Also chooses the thumbnail URL form: the value 2 appends the thumbnail path directly to the
     * host, and any other value builds a path under the stream's data id.
     */
    private int listType;
    /**
     * Handed to ImageLoadTask with each thumbnail load and keyed by string; it lives as long as
     * this adapter does.
     */
    protected LruCache<String, Bitmap> thumbnailCache;

    /**
     * listType and userRole are set only here and stay fixed for the adapter's life; the playing
     * flag starts false.
     */
    public LectureListAdapter(Context context, int listType, int userRole) {
        super(context);
        this.listType = listType;
        this.userRole = userRole;
        // LruCache's default sizeOf counts every entry as 1, so this cap is 1000 bitmaps whatever
        // their byte size, and the least recently used entry is evicted first.
        thumbnailCache = new LruCache<>(1000);
        isPlaying = false;
        // The cast requires the animation resource's root to be a set; any other root type fails
        // here with ClassCastException when the adapter is built.
        tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
    }

    @Override
    protected View createChildView(LayoutInflater inflater, int groupPosition, int childPosition,
            ViewGroup viewGroup, boolean isLastChild) {

        // attachToRoot is false, so the parent's layout params apply while the returned view stays
        // detached for the list to attach.
        View v = inflater.inflate(R.layout.fragment_lecture_top_child, viewGroup, false);

        // bindChildView and every type binder read this holder back with getTag and cast it, so
        // the row's own tag must stay a ChildHolder for the row's whole life.
        v.setTag(new ChildHolder(v));

        return v;
    }

    @Override
    protected View createGroupView(LayoutInflater inflater, int groupPosition, ViewGroup viewGroup,
            boolean isExpanded) {

        View v = inflater.inflate(R.layout.fragment_lecture_top_group, viewGroup, false);

        // bindGroupView casts this tag back to GroupHolder on every bind.
        v.setTag(new GroupHolder(v));

        return v;
    }

    @Override
    protected void bindChildView(LearningItem learning, int groupPosition, int childPosition,
            View v, boolean isLastChild) {

        // The holder was created in createChildView, so no view lookup happens during binding.
        ChildHolder holder = (ChildHolder) v.getTag();

        // lecStatus codes "0", "1" and "10" show the started icon, "2" shows the complete icon, and
        // any other value hides all three. When lecStatus is null the icons keep whatever state
        // the recycled view had, until a type-specific bind below changes them.
        if (learning.getLecStatus() != null) {
            switch (learning.getLecStatus()) {
                case "0" :
                case "1" :
                case "10" :
                    ChildHolder.getCompleteIcon(holder).setVisibility(View.GONE);
                    ChildHolder.getDoneIcon(holder).setVisibility(View.GONE);
                    ChildHolder.getStartedIcon(holder).setVisibility(View.VISIBLE);
                    break;
                case "2" :
                    ChildHolder.getCompleteIcon(holder).setVisibility(View.VISIBLE);
                    ChildHolder.getDoneIcon(holder).setVisibility(View.GONE);
                    ChildHolder.getStartedIcon(holder).setVisibility(View.GONE);
                    break;
                default :
                    ChildHolder.getCompleteIcon(holder).setVisibility(View.GONE);
                    ChildHolder.getDoneIcon(holder).setVisibility(View.GONE);
                    ChildHolder.getStartedIcon(holder).setVisibility(View.GONE);
                    break;
            }
        }

        // Replaced on every bind, so the row's click reports the item now bound. The position
        // passed on is the group position, not the child index.
        setGotoVideoListener(groupPosition, learning, v, holder);
        // The tag records which item this row's status image was last bound for.
        ChildHolder.getDownloadProgress(holder).setTag(learning);

        String lectureTitle = LectureListAdapter2.formatDescription(learning.getBodyText(), learning.getSummary());
        // Both title views get the same text. The first-line variant is shown only when the title
        // begins with a character that startsWithBracket accepts, such as a full-width opening
        // bracket, and is hidden for any other start, for an empty title and for null.
        ChildHolder.getLectureTitle(holder).setText(lectureTitle);
        ChildHolder.getLectureTitleFirstLine(holder).setText(lectureTitle);
        if (!startsWithBracket(lectureTitle)) {
            ChildHolder.getLectureTitleFirstLine(holder).setVisibility(View.GONE);
        } else {
            ChildHolder.getLectureTitleFirstLine(holder).setVisibility(View.VISIBLE);
        }

        // Each binder applies its holder preset first, and it runs after the lecStatus icons and
        // title visibility above. Every preset except the full video one hides the started and
        // complete icons, so on non-video rows those icons show only where the binder sets them
        // again. The section preset also hides both title views. Types 12 and 22 share the link
        // binder, and any type not listed, such as 3, falls through to bindComputerItem.
        switch (learning.getLectureType()) {
            case 0 :
                bindTextItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
            case 1 :
                bindVideoItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
            case 8 : // exercise
                bindExerciseItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
            case 12:
            case 22:
                bindLinkItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
            case 25:
                bindCompletedItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
            default:
                bindComputerItem(learning, groupPosition, childPosition, v, isLastChild);
                break;
        }

    }

    @Override
    protected void bindGroupView(CourseItem2 course, int groupPosition, View v, boolean isExpanded) {

        GroupHolder holder = (GroupHolder) v.getTag();
        // Folder rows show only the folder name. The else branch shows the course views again and
        // hides the folder name, so a recycled row switches cleanly between the two forms.
        if (course instanceof CourseItemFolder) {
            GroupHolder.getFolderName(holder).setText(course.getName());
            GroupHolder.getLayout(holder).setVisibility(View.GONE);
            GroupHolder.getCourseName(holder).setVisibility(View.GONE);
            GroupHolder.getLoadingProgress(holder).setVisibility(View.GONE);
            GroupHolder.getProgressText(holder).setVisibility(View.GONE);
            GroupHolder.getProgress(holder).setVisibility(View.GONE);
            GroupHolder.getFolderName(holder).setVisibility(View.VISIBLE);

        } else {
            // コースが終了しているかを判定
            Date currentTime = Calendar
                    .getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
            // The offset of the device's default time zone at this instant, in milliseconds with
            // its minutes, so "+0530" counts 5.5 hours.
            long zoneOffset = TimeZone.getDefault().getOffset(currentTime.getTime());
            // The end date is treated as Japan time and moved into the device's zone: subtract 9
            // hours, then add the device offset. On a device at "+0900" the two cancel. At "+0000"
            // the end instant moves 9 hours earlier.
            BaseDateTime instantCourseClosedDate = new DateTime(course.getEndDate());
            // このコースの終了日時
            long courseClosedMillis = (instantCourseClosedDate.getMillis() - (9 * 60 * 60 * 1000L))
                    + zoneOffset;
            // 現在の日時（日本標準時）
            BaseDateTime instantJapanStandard = new DateTime(
                    DateTimeZone.forID("Asia/Tokyo"));
            // The whole-second difference between now and the adjusted end; DateTime's zone does
            // not change getMillis, so this is the current instant. Example: a device at +0000 and
            // an end of 12:00 UTC give an adjusted end of 03:00 UTC. At 04:00 UTC the difference
            // is 3600, above 0, so the course counts as closed. Integer division truncates toward
            // zero, so any gap under one second in either direction gives 0 and counts as open.
            long secondsDiff = (instantJapanStandard.getMillis() - courseClosedMillis) / 1000;

            // 終了している場合
            if (secondsDiff > 0) {
                // In night mode both the closed and the open branch use base_font_color, so
                // closure is shown by color only in day mode.
                if (!ToastHelper.isNightMode(inflater.getContext())) {
                    GroupHolder.getCourseName(holder).setTextColor(
                            ContextCompat.getColor(context, R.color.color_lecture_closed));
                } else {
                    GroupHolder.getCourseName(holder).setTextColor(
                            ContextCompat.getColor(context, R.color.base_font_color));
                }
            } else {
                if (!ToastHelper.isNightMode(inflater.getContext())) {
                    GroupHolder.getCourseName(holder).setTextColor(
                            ContextCompat.getColor(context,
                                    R.color.text_description_color));
                } else {
                    GroupHolder.getCourseName(holder).setTextColor(
                            ContextCompat.getColor(context, R.color.base_font_color));
                }
            }

            GroupHolder.getCourseName(holder).setText(course.getName());
            // A progress string such as "75%"; null hides the bar and its text below.
            String status = course.getProgressRate();
            // 学習進捗状況表示
            if (course instanceof TxCourseItemGeneral) {
                TxCourseItemGeneral txCourse = (TxCourseItemGeneral) course;
                AppLog.info("enquete_status=" + txCourse.getRank());
                switch (txCourse.getRank()) {
                    case 2 :
                        GroupHolder.getEnqueteStatus(holder).setVisibility(View.VISIBLE);
                        // The title is passed as the format argument of the string resource.
                        GroupHolder.getEnqueteStatus(holder).setText(
                                context.getString(R.string.subject_enquete_answer, txCourse.getTitle()));
                        break;

                    case 3 :
                        GroupHolder.getEnqueteStatus(holder).setVisibility(View.VISIBLE);
                        GroupHolder.getEnqueteStatus(holder).setText(
                                context.getString(R.string.subject_enquete_answered, txCourse.getTitle()));
                        break;

                    case 0 :
                    case 1 :
                    default :
                        GroupHolder.getEnqueteStatus(holder).setVisibility(View.GONE);
                        break;
                }

                AppLog.info("enquete_name=" + txCourse.getTitle());
            }

            if (status != null) {
                GroupHolder.getProgressText(holder).setVisibility(View.VISIBLE);
                GroupHolder.getProgress(holder).setVisibility(View.VISIBLE);
                // Drops the last character and parses the rest, so "75%" gives 75. The string must
                // be digits plus exactly one trailing character; an empty string or a bare "%"
                // throws here.
                int rate = Integer.valueOf(status.substring(0, status.length() - 1));
                // Below 100 the bar and its text take option_button_activated, and at 100 or above
                // they take point_color. SRC_IN keeps the drawable's shape and replaces its color.
                if (rate < 100) {
                    GroupHolder.getProgress(holder).getProgressDrawable().setColorFilter(
                            ResourcesCompat.getColor(context.getResources(),
                            R.color.option_button_activated, null), PorterDuff.Mode.SRC_IN);
                    GroupHolder.getProgressText(holder).setTextColor(
                            ResourcesCompat.getColor(context.getResources(),
                            R.color.option_button_activated, null));
                } else {
                    GroupHolder.getProgress(holder).getProgressDrawable().setColorFilter(
                            ResourcesCompat.getColor(context.getResources(),
                            R.color.point_color, null), PorterDuff.Mode.SRC_IN);
                    GroupHolder.getProgressText(holder).setTextColor(
                            ResourcesCompat.getColor(context.getResources(),
                            R.color.point_color, null));
                }

                GroupHolder.getProgressText(holder).setText(status);
                // ProgressBar clamps the value into its min-to-max range, so a rate above the
                // bar's max draws as full.
                GroupHolder.getProgress(holder).setProgress(rate);
            } else {
                GroupHolder.getProgressText(holder).setVisibility(View.GONE);
                GroupHolder.getProgress(holder).setVisibility(View.GONE);
            }

            // Only the group that matches currentPosition shows the spinner, and only while
            // isPlaying is true.
            if (isPlaying && currentPosition == groupPosition) {
                GroupHolder.getLoadingProgress(holder).setVisibility(View.VISIBLE);
            } else {
                GroupHolder.getLoadingProgress(holder).setVisibility(View.GONE);
            }
            // Restores the views that the folder branch hides, for rows recycled from folder
            // groups.
            GroupHolder.getLayout(holder).setVisibility(View.VISIBLE);
            GroupHolder.getCourseName(holder).setVisibility(View.VISIBLE);
            GroupHolder.getFolderName(holder).setVisibility(View.GONE);
        }

    }

    /**
     * Installs the row click that reports onVideoPlay for every child kind, not only for video
     * rows.
     */
    private void setGotoVideoListener(final int position, final LearningItem learning, View view,
            final ChildHolder holder) {
        // The anonymous listener captures position and learning as finals from this bind, and the
        // next bind's replacement drops them.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.TAP, "lecturelist_goto_videoplay");
                    listener.onVideoPlay(position, learning);
                }
            }
        });
    }

    /**
     * The check button asks the listener to toggle completion, sending the group position.
     */
    private void setCheckListener(final int position, final LearningItem learning,
            final ChildHolder holder) {
        ChildHolder.getCheckButton(holder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.TAP, "lecturelist_complete_button");
                    v.startAnimation(tapAnimation);
                    listener.onCompleteToggle(position, learning);
                }
            }
        });
    }

    /**
     * Only bindVideoItem calls this, so only video rows get download, test and attachment
     * handlers. It also reinstalls the check handler through setCheckListener.
     */
    private void setActionListeners(final int position, final LearningItem learning,
            final ChildHolder holder) {

        setCheckListener(position, learning, holder);

        ChildHolder.getDownloadButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    Animation animationDownload = ChildHolder.getDownloadButton(holder)
                            .getAnimation();
                    // A tap counts only when the button has no animation, or one that is not a
                    // RotateAnimation. While a rotation is running on the button, the tap is
                    // ignored without logging. Starting tapAnimation on the same button replaces
                    // its animation with an AnimationSet, so the next tap passes again.
                    if (animationDownload == null
                            || !(animationDownload instanceof RotateAnimation)) {
                        FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                                FAUtil.EventAction.TAP, "lecturelist_lecture_download");
                        v.startAnimation(tapAnimation);
                        listener.onDownloadRequested(position, learning);
                    }
                }
            }
        });

        // The button held as materialButton reports onTestRequested, while the attach button below
        // reports onMaterialDownload.
        ChildHolder.getMaterialButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.TAP, "lecturelist_comprehension_test");
                    v.startAnimation(tapAnimation);
                    listener.onTestRequested(position, learning);
                }
            }
        });

        ChildHolder.getAttachButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.TAP, "lecturelist_material_download");
                    v.startAnimation(tapAnimation);
                    listener.onMaterialDownload(position, learning);
                }
            }
        });

    }

    /**
     * Section header rows: the section preset hides the lecture views, the summary goes into both
     * section labels, and the score fields fill the counts row.
     */
    private void bindTextItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder2 = (ChildHolder) v.getTag();

        ChildHolder.applySectionLayout(holder2, v);

        // The same first-character rule as for the lecture title, applied here to the summary.
        if (!startsWithBracket(learning.getSummary())) {
            ChildHolder.getSectionLabelFirstLine(holder2).setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) ChildHolder
                    .getSectionLabelFirstLine(holder2).getLayoutParams();
            ChildHolder.getSectionLabelFirstLine(holder2).setLayoutParams(layout);
            ChildHolder.getSectionLabelFirstLine(holder2).setVisibility(View.VISIBLE);
        }

        ChildHolder.getSectionLabel(holder2).setText(learning.getSummary());
        ChildHolder.getSectionLabelFirstLine(holder2).setText(learning.getSummary());
        // The score getters must return non-null, since toString is called on each. Example: max
        // 10, min 3 and pass 45 show "3", "/10" and "45 分".
        ChildHolder.getTotalCount(holder2).setText("/" + learning.getMaxScore().toString());
        ChildHolder.getCompletedCount(holder2).setText(learning.getMinScore().toString());
        ChildHolder.getTotalTime(holder2).setText(learning.getPassScore().toString() + " 分");
    }

    /**
     * Fallback for every lecture type without its own binder: the material preset, with the
     * computer icon tinted iron.
     */
    private void bindComputerItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder2 = (ChildHolder) v.getTag();

        ChildHolder.applyMaterialLayout(holder2, v);

        int iconColor = ResourcesCompat.getColor(
                context.getResources(), R.color.iron, null);
        ChildHolder.getLectureIcon(holder2).setImageDrawable(
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_computer_white_24dp, null));
        // The int overload of ImageView.setColorFilter uses SRC_ATOP, so the iron color covers the
        // icon's opaque pixels.
        ChildHolder.getLectureIcon(holder2).setColorFilter(iconColor);
    }

    /**
     * Link rows use the test preset and get status tints from updateStatusIcons and an icon chosen
     * by URL. Their check handler is built inline rather than through setCheckListener, with the
     * same logging, animation and callback.
     */
    private void bindLinkItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder2 = (ChildHolder) v.getTag();

        ChildHolder.applyTestLayout(holder2, v);

        updateStatusIcons(learning, holder2);
        // A link whose URL contains "/download/" gets the download icon, and no link or any other
        // URL gets the link icon. When a link is present, its URL must be non-null.
        if (learning.getOgpLink() != null && learning.getOgpLink().getUrl()
                .contains("/download/")) {
            ChildHolder.getLectureIcon(holder2).setImageDrawable(
                    ResourcesCompat.getDrawable(context.getResources(),
                            R.drawable.ic_filedownload, null));
        } else {
            ChildHolder.getLectureIcon(holder2).setImageDrawable(
                    ResourcesCompat.getDrawable(context.getResources(),
                            R.drawable.ic_link_lecture, null));
        }
        // getLinkButton must be non-null. The message is set only when that button is disabled or
        // hidden; otherwise the view keeps the text it last had.
        if (!learning.getLinkButton().isEnabled() || !learning.getLinkButton().isVisible()) {
            String lectureTitle = learning.getMessage();

            ChildHolder.getMessage(holder2).setText(lectureTitle);
        }
        ChildHolder.getCheckButton(holder2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.TAP, "lecturelist_complete_button");
                    v.startAnimation(tapAnimation);
                    listener.onCompleteToggle(groupPosition, learning);
                }
            }
        });
        // Runs after updateStatusIcons, so this decides the final icon state: COMPLETED shows only
        // the complete icon, and every other status hides all three.
        if (learning.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
            ChildHolder.getDoneIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getStartedIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getCompleteIcon(holder2).setVisibility(View.VISIBLE);
        } else {
            ChildHolder.getDoneIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getStartedIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getCompleteIcon(holder2).setVisibility(View.GONE);
        }
    }

    /**
     * Type 25 rows use the default preset, the identity icon and the shared check handler, with
     * the same final icon rule as link rows.
     */
    private void bindCompletedItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder2 = (ChildHolder) v.getTag();

        ChildHolder.applyDefaultLayout(holder2, v);

        updateStatusIcons(learning, holder2);
        ChildHolder.getLectureIcon(holder2).setImageDrawable(
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_identity, null));
        setCheckListener(groupPosition, learning, holder2);
        if (learning.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
            ChildHolder.getDoneIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getStartedIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getCompleteIcon(holder2).setVisibility(View.VISIBLE);
        } else {
            ChildHolder.getDoneIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getStartedIcon(holder2).setVisibility(View.GONE);
            ChildHolder.getCompleteIcon(holder2).setVisibility(View.GONE);
        }
    }

    /**
     * Exercise rows use the lecture preset, the exercise icon, an end-date line and the message
     * text.
     */
    private void bindExerciseItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder2 = (ChildHolder) v.getTag();
        ChildHolder.applyLectureLayout(holder2, v);

        ChildHolder.getLectureIcon(holder2).setImageDrawable(
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_exercise, null));

        Date endDate = learning.getEndTime();
        if (endDate != null) {
            Date currentDate = new Date();
            // Check if the lecture has ended.
            int resourceId;
            // Date.after is strict, so at the exact end instant the lecture still counts as open
            // and shows its end date.
            if (currentDate.after(endDate)) {

                resourceId = R.string.lecture_ended;

                ChildHolder.getLectureTerm(holder2).setText(resourceId);
            } else {
                resourceId = R.string.lecture_enddate;

                // The pattern gives a four-digit year and a two-digit month and day joined by
                // slashes. SimpleDateFormat uses the device's default time zone unless told
                // otherwise.
                DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);

                ChildHolder.getLectureTerm(holder2).setText(
                        context.getString(resourceId, sdf.format(endDate)));
            }
        } else {
            // An empty string clears any term left over from the row's previous item.
            ChildHolder.getLectureTerm(holder2).setText("");
        }
        String lectureTitle = learning.getMessage();

        ChildHolder.getMessage(holder2).setText(lectureTitle);

    }

    /**
     * Returns false for null or empty input. Otherwise it returns true only when the first UTF-16
     * unit is one of the listed characters: the ideographic space or a full-width opening bracket.
     * Example: a leading "【" gives true, while an ASCII "(" gives false.
     */
    private boolean startsWithBracket(String summary) {
        boolean result = false;
        if (summary == null || summary.isEmpty()) {
            return result;
        }

        // The list is rebuilt on every call, and the check is a plain scan over single-character
        // strings.
        List<String> brackets = Arrays.asList("\u3000", "［", "｛", "『", "「", "（", "『",
                "〔", "〈", "《", "【");

        // Check if start with bracket
        if (brackets.contains(summary.substring(0, 1))) {
            result = true;
        }

        return result;
    }

    /**
     * Video rows get the full preset and most of the row's data. Several parts below start
     * asynchronous work whose results may arrive after the row has been rebound to another item.
     */
    private void bindVideoItem(final LearningItem learning, final int groupPosition,
            final int childPosition, View v, final boolean isLastChild) {
        ChildHolder holder = (ChildHolder) v.getTag();
            ChildHolder.applyFullLayout(holder, v);

        // A null participants object hides the list. Otherwise a new adapter and a new horizontal
        // layout manager are set on each bind, with prefetch sized to the account count, so
        // getAccounts must be non-null.
        if (learning.getParticipants() != null) {
            ChildHolder.getParticipantList(holder).setVisibility(View.VISIBLE);

            ParticipantsAdapter2 participantsAdapter = new ParticipantsAdapter2(
                    learning.getParticipants().getAccounts(), learning.getParticipants().getTotal(),
                    learning.getParticipants().getRest(), context);

            ChildHolder.getParticipantList(holder).setAdapter(participantsAdapter);
            ChildHolder.getParticipantList(holder).setHasFixedSize(true);
            // Removing first keeps exactly one copy of the shared decoration on a recycled list,
            // because addItemDecoration would append the same instance again.
            ChildHolder.getParticipantList(holder).removeItemDecoration(scrollListener);
            ChildHolder.getParticipantList(holder).addItemDecoration(scrollListener);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                    context, LinearLayoutManager.HORIZONTAL, false);
            ((LinearLayoutManager) layoutManager).setInitialPrefetchItemCount(
                    learning.getParticipants().getAccounts().size());
            ChildHolder.getParticipantList(holder).setLayoutManager(layoutManager);
        } else {
            ChildHolder.getParticipantList(holder).setVisibility(View.GONE);
        }

            // When access is refused, the movie buttons are hidden, the mask is shown, and the
            // message text is set but stays hidden. When access is allowed nothing here runs, and
            // the mask hidden and buttons shown by the full preset stay as they are.
            if (!LearningItem.canAccess(learning, listType,
                    userRole)) {
                ChildHolder.getMovieButtons(holder).setVisibility(View.GONE);
                ChildHolder.getMask(holder).setVisibility(View.VISIBLE);
                ChildHolder.getMessage(holder).setVisibility(View.GONE);

                String lectureTitle = learning.getMessage();
                ChildHolder.getMessage(holder).setText(lectureTitle);
            }

        // Handlers are installed whatever the access check decided.
        setActionListeners(groupPosition, learning, holder);

        // Stream duration
        ChildHolder.getThumbnail(holder).setImageDrawable(null);
        // Clearing the drawable and filter first keeps the previous item's image off a recycled
        // row. With a zero data id no load starts, and the thumbnail stays empty.
        ChildHolder.getThumbnail(holder).clearColorFilter();
        ChildHolder.getThumbnail(holder).setScaleType(ImageView.ScaleType.FIT_XY);
        // Duration is in seconds and is split into minutes and remainder without wrapping into
        // hours: 754 shows "12:34" and 3725 shows "62:05".
        int vMinutes = learning.getStream().getDuration() / 60;
        int vSeconds = learning.getStream().getDuration() % 60;
        String videoLengthStr = String.format("%02d:%02d", vMinutes, vSeconds);
        ChildHolder.getLectureInfo(holder).setText(videoLengthStr);

        // Set lecture author
        ChildHolder.getLectureAuthor(holder).setText(learning.getLecturer().getName());

        // Update thumbnail
        int dataId = learning.getStream().getPerId();
        // A zero per-id skips the load; otherwise listType picks between the two URL forms.
        if (dataId != 0) {
            String imageUrl = listType == 2
                    ? "https://lms.example" + learning.getThumbnailPath()
                    : "https://lms.example/asp/data/" + dataId + "/thumb_c/mdoc/" + learning.getThumbnailPath();
            ChildHolder.getThumbnail(holder).setTag(imageUrl);
            ImageLoadTask.loadImageWithComingSoon(learning.isScheduled(), ChildHolder.getThumbnail(holder), imageUrl, context, thumbnailCache);
        }

        // Set end date
        int resourceId;
        Date endDate = learning.getEndTime();
        // The same end-date rule as exercise rows: the ended text after the end instant, the
        // formatted end date before it, and empty text when there is no end date.
        if (endDate != null) {
            Date currentDate = new Date();
            // Check if the lecture has ended.
            if (currentDate.after(endDate)) {
                resourceId = R.string.lecture_ended;
                ChildHolder.getLectureTerm(holder).setText(resourceId);
            } else {
                resourceId = R.string.lecture_enddate;
                DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
                ChildHolder.getLectureTerm(holder).setText(
                        context.getString(resourceId, sdf.format(endDate)));
            }
        } else {
            ChildHolder.getLectureTerm(holder).setText("");
        }

        // Scheduled items show the coming-soon text with the start date, which must be non-null
        // for format; unscheduled items hide that text.
        if (learning.isScheduled()) {
            ChildHolder.getComingSoonText(holder).setVisibility(View.VISIBLE);
            Date openDate = learning.getStartTime();
            int resourceId2 = R.string.lecture_comingsoon;
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
            ChildHolder.getComingSoonText(holder).setText(
                    context.getString(resourceId2, sdf.format(openDate)));
        } else {
            ChildHolder.getComingSoonText(holder).setVisibility(View.GONE);
        }

        BarcodeBitmapTask barcodeBitmapTask = new BarcodeBitmapTask(context,
                new BarcodeBitmapTask.ResultListener() {

                    @Override
                    public void onSuccess(BitmapDrawable result) {
                        // A null result, or a row since rebound to another item, leaves the
                        // download progress image as set by the layout and by updateStatusIcons.
                        if (result != null
                                && ChildHolder.getDownloadProgress(holder).getTag() == learning) {
                            ChildHolder.getDownloadProgress(holder).setVisibility(View.VISIBLE);
                            ChildHolder.getDownloadProgress(holder).setImageDrawable(result);
                        }
                    }

                    @Override
                    public void onError(OutOfMemoryError e, Exception e2) {
                        if (e != null) {
                            // Only an OutOfMemoryError leads to a toast. A plain exception is
                            // ignored, and the progress image keeps its current state.
                            CampusUtils.showToast(context, R.string.lack_of_memory);
                        }

                    }
                });

        // The input is the name from getTcBit. AsyncTask's serial executor is process-wide, so
        // these tasks from all rows run one at a time in submission order.
        barcodeBitmapTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                learning.getTcBit().getName());

        // Params come from the listener on every bind and stay null without one. A null value also
        // skips the download-state task and hides the attach button below. buildParams must not
        // return null when a listener exists, since getFullName is called on the result.
        final LearningParams params = listener != null
                ? listener.buildParams(groupPosition, learning) : null;
        if (listener != null) {
            String fullName = params.getFullName();
            // The button is tagged with the full name before VideoStatusTask receives it along
            // with the full name and stream URL.
            ChildHolder.getDownloadButton(holder).setTag(fullName);
            VideoStatusTask localDownloadButtonUpdate = new VideoStatusTask(context,
                    ChildHolder.getDownloadButton(holder));
            localDownloadButtonUpdate
                    .execute(new String[] { params.getFullName(), params.getStreamUrl() });
        }

        // The attach button shows only when there is a listener and at least one material, so
        // getMaterials must be non-null. It starts in icon_color and turns point_color later only
        // if the repository lookup matches.
        if (params != null && !learning.getMaterials().isEmpty()) {
            ChildHolder.getAttachButton(holder).clearColorFilter();
            int colorGreyActive = ResourcesCompat.getColor(context.getResources(),
                    R.color.icon_color, null);
            ChildHolder.getAttachButton(holder).setVisibility(View.VISIBLE);
            // mutate gives this bind its own drawable state, so tinting it does not recolor other
            // users of the same resource. The callback below tints this same instance.
            final Drawable lDrawable = ContextCompat.getDrawable(context,
                    R.drawable.ic_attach_file_white_48dp).mutate();
            lDrawable.setColorFilter(colorGreyActive, PorterDuff.Mode.SRC_IN);
            ChildHolder.getAttachButton(holder).clearColorFilter();
            ChildHolder.getAttachButton(holder).setImageDrawable(lDrawable);

            MaterialRepository materialRepository = new MaterialRepository(context);
            ChildHolder.getAttachButton(holder).setTag(params.getFullName());
            materialRepository.queryMaterials(params.getFullName(), false,
                    new VideoMaterialRepository.VideoMaterialListCallback() {
                        @Override
                        public void onVideosLoaded(ArrayList<VideoMaterialItem> videos,
                                Object item) {
                            // The item is cast back to LearningItem; the call below passes the
                            // bound learning as that argument.
                            LearningItem learning = (LearningItem) item;
                            if (videos.size() > 0) {
                                String tag = (String) ChildHolder.getAttachButton(holder).getTag();
                                String name = videos.get(0).getName();
                                // The lookup counts only when the first returned item's name
                                // equals the button's current tag and the counts agree. Example:
                                // an item with two materials and two returned videos, whose first
                                // name equals the tag, turns the icon point_color. One video, or a
                                // tag changed by a later bind, leaves it icon_color.
                                if (name.equals(tag)
                                           && videos.size() == learning.getMaterials().size()) {
                                    int activeColor = ResourcesCompat.getColor(
                                            context.getResources(), R.color.point_color, null);
                                    lDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                                    ChildHolder.getAttachButton(holder).setImageDrawable(lDrawable);
                                }

                            }
                        }

                        // Errors leave the icon in icon_color.
                        @Override
                        public void onVideosError(Exception e) {
                        }
                    }, learning);
        } else {
            // INVISIBLE keeps the button's space in the row, unlike GONE.
            ChildHolder.getAttachButton(holder).setVisibility(View.INVISIBLE);
        }

        // Set comprehension test enabled
        ChildHolder.getMaterialButton(holder).clearColorFilter();
        // The test button has four outcomes, checked in order. Play enabled and visible gives
        // point_color. Otherwise, share enabled and visible gives point_color for status DONE and
        // icon_color for any other status. Otherwise, either button merely enabled gives iron.
        // Otherwise the button is hidden but keeps its space. Example: play enabled but hidden,
        // with share disabled, falls to iron.
        final Drawable testDrawable = ContextCompat.getDrawable(context,
                R.drawable.ic_test).mutate();
        if (learning.getPlayButton().isEnabled() && learning.getPlayButton().isVisible()) {
            int lColor = ResourcesCompat.getColor(context.getResources(),
                    R.color.point_color, null);
            testDrawable.setColorFilter(lColor, PorterDuff.Mode.SRC_IN);
            ChildHolder.getMaterialButton(holder).setVisibility(View.VISIBLE);
            ChildHolder.getMaterialButton(holder).setImageDrawable(testDrawable);
        } else if (learning.getShareButton().isEnabled() && learning.getShareButton().isVisible()) {
            int lColor = (learning.getStatus() == LearningItem.ENUM_LEC_STATUS.DONE)
                    ? ResourcesCompat.getColor(context.getResources(), R.color.point_color,
                        null)
                    : ResourcesCompat.getColor(context.getResources(), R.color.icon_color,
                        null);
            ChildHolder.getMaterialButton(holder).setVisibility(View.VISIBLE);
            testDrawable.setColorFilter(lColor, PorterDuff.Mode.SRC_IN);
            ChildHolder.getMaterialButton(holder).setImageDrawable(testDrawable);
        } else if (learning.getPlayButton().isEnabled() || learning.getShareButton().isEnabled()) {
            int lColor = ResourcesCompat.getColor(context.getResources(), R.color.iron,
                    null);
            ChildHolder.getMaterialButton(holder).setVisibility(View.VISIBLE);
            testDrawable.setColorFilter(lColor, PorterDuff.Mode.SRC_IN);
            ChildHolder.getMaterialButton(holder).setImageDrawable(testDrawable);
        } else {
            ChildHolder.getMaterialButton(holder).setVisibility(View.INVISIBLE);
        }

        // Update status icons
        updateStatusIcons(learning, holder);

    }

    /**
     * Clears the flag only; the spinner goes away when the group row is bound again.
     */
    public void resetPlaying() {
        isPlaying = false;
    }

    /**
     * Tints the check button and the download progress image by status, and adjusts some status
     * icons. A fresh mutated check drawable on each call keeps the tint local to this row. The
     * status must be non-null, since switching on a null enum throws.
     */
    public void updateStatusIcons(LearningItem learning, ChildHolder holder) {
        final Drawable checkDrawable = ContextCompat.getDrawable(context,
                R.drawable.ic_check_circle_white_48dp)
                .mutate();

        // The view-level filter is cleared so that only the drawable's own filter colors the check
        // icon.
        ChildHolder.getCheckButton(holder).clearColorFilter();

        int colorGreyActive;
        int colorAccent;
        switch (learning.getStatus()) {
            // UNVIEWED gives a grey check and a primary-colored progress image, and hides the
            // started and complete icons.
            case UNVIEWED :
                colorGreyActive = ResourcesCompat.getColor(context.getResources(),
                        R.color.iron, null);
                colorAccent = ResourcesCompat.getColor(context.getResources(),
                        R.color.colorPrimary, null);
                ChildHolder.getDownloadProgress(holder).setColorFilter(colorAccent);
                checkDrawable.setColorFilter(colorGreyActive, PorterDuff.Mode.SRC_IN);
                ChildHolder.getCheckButton(holder).setImageDrawable(checkDrawable);

                ChildHolder.getStartedIcon(holder).setVisibility(View.GONE);
                ChildHolder.getCompleteIcon(holder).setVisibility(View.GONE);
                break;
            // STARTED and NONE share the same tints and leave icon visibility unchanged.
            case STARTED :
            case NONE :
                colorGreyActive = ResourcesCompat.getColor(context.getResources(),
                        R.color.iron, null);
                colorAccent = ResourcesCompat.getColor(context.getResources(),
                        R.color.colorPrimary, null);
                ChildHolder.getDownloadProgress(holder).setColorFilter(colorAccent);
                checkDrawable.setColorFilter(colorGreyActive, PorterDuff.Mode.SRC_IN);
                ChildHolder.getCheckButton(holder).setImageDrawable(checkDrawable);
                break;
            // DONE differs from STARTED only in using icon_color for the check.
            case DONE :
                colorGreyActive = ResourcesCompat.getColor(context.getResources(),
                        R.color.icon_color, null);
                colorAccent = ResourcesCompat.getColor(context.getResources(),
                        R.color.colorPrimary, null);
                ChildHolder.getDownloadProgress(holder).setColorFilter(colorAccent);
                checkDrawable.setColorFilter(colorGreyActive, PorterDuff.Mode.SRC_IN);
                ChildHolder.getCheckButton(holder).setImageDrawable(checkDrawable);

                break;
            // COMPLETED swaps in a different check drawable, tints it and the progress image
            // point_color, and shows the complete icon.
            case COMPLETED :
                colorGreyActive = ResourcesCompat.getColor(context.getResources(),
                        R.color.point_color, null);

                ChildHolder.getDownloadProgress(holder).setColorFilter(colorGreyActive);

                Drawable checkCircleDrawable = ContextCompat.getDrawable(context,
                        R.drawable.ic_complete_green).mutate();
                checkCircleDrawable.setColorFilter(
                        colorGreyActive, PorterDuff.Mode.SRC_IN);
                ChildHolder.getCheckButton(holder).setImageDrawable(checkCircleDrawable);

                ChildHolder.getCompleteIcon(holder).setVisibility(View.VISIBLE);

                break;
            // Any other status hides the check button while keeping its space. No case here makes
            // the button visible again; that comes from the next layout preset.
            default :
                ChildHolder.getCheckButton(holder).setVisibility(View.INVISIBLE);
                colorAccent = ResourcesCompat.getColor(context.getResources(),
                        R.color.colorPrimary, null);
                ChildHolder.getDownloadProgress(holder).setColorFilter(colorAccent);
                break;
        }
    }

    /**
     * After this, taps are ignored and video binds skip buildParams.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Replaces any earlier listener. Handlers already installed read the field at tap time, so
     * they report to the new listener.
     */
    public void setListener(LectureActionListener listener) {
        this.listener = listener;
    }

    /**
     * Receiver for every user action on child rows. Every position this adapter passes is the
     * group position, not the child index, and buildParams is called while each video row is
     * bound.
     */
    public static interface LectureActionListener extends EventListener {
        LearningParams buildParams(int position, LearningItem learning);

        void onVideoPlay(int position, LearningItem learning);

        void onDownloadRequested(int position, LearningItem learning);

        void onMaterialDownload(int position, LearningItem learning);

        void onTestRequested(int position, LearningItem learning);

        void onCompleteToggle(int position, LearningItem learning);
    }

    /**
     * Caches a child row's views and sets their visibility per row kind through six presets; the
     * binders reach it through static helpers that take the holder.
     */
    private class ChildHolder {

        private ImageView maskImage;
        private TextView sectionLabel;
        private TextView sectionLabelFirstLine;
        private View sectionRow;
        private TextView completedCount;
        private TextView totalCount;
        private TextView totalTime;
        private View timeLayout;
        private View itemImageLayout;

        private View bottomLine;
        private ImageView thumbnail;

        private ImageView lectureIcon;
        private ImageView downloadProgress;
        private ImageView startedIcon;
        private ImageView completeIcon;
        private ImageView doneIcon;
        private TextView lectureInfo;
        private TextView lectureAuthor;
        private TextView lectureTerm;
        private TextView lectureTitle;
        private TextView lectureTitleFirstLine;

        private LinearLayout movieButtons;
        private AppCompatImageButton checkButton;
        private AppCompatImageButton downloadButton;
        private AppCompatImageButton materialButton;
        private AppCompatImageButton attachButton;
        private TextView message;
        private RecyclerView participantList;
        private TextView comingSoonText;

        /**
         * Each lookup runs once per inflated row, and an id missing from the layout leaves its
         * field null.
         */
        private ChildHolder(View view) {

            maskImage = (ImageView) view.findViewById(R.id.mask);
            sectionLabel = (TextView) view.findViewById(R.id.section_label);
            sectionLabelFirstLine = (TextView) view.findViewById(R.id.section_label_first_line);
            sectionRow = view.findViewById(R.id.section_row_layout);
            completedCount = (TextView) view.findViewById(R.id.fraction_number_completed);
            totalCount = (TextView) view.findViewById(R.id.fraction_number_total);
            totalTime = (TextView) view.findViewById(R.id.total_time);
            timeLayout = view.findViewById(R.id.time_layout);
            itemImageLayout = view.findViewById(R.id.item_image_layout);

            bottomLine = view.findViewById(R.id.line_bottom);
            thumbnail = (ImageView) view.findViewById(R.id.thum_c);

            lectureIcon = (ImageView) view.findViewById(R.id.lecture_icon);
            downloadProgress = (ImageView) view.findViewById(R.id.dw_progress_bar);
            startedIcon = (ImageView) view.findViewById(R.id.img_started);
            completeIcon = (ImageView) view.findViewById(R.id.img_complete);
            doneIcon = (ImageView) view.findViewById(R.id.img_done);
            lectureInfo = (TextView) view.findViewById(R.id.lec_info);
            lectureAuthor = (TextView) view.findViewById(R.id.lec_author);
            lectureTerm = (TextView) view.findViewById(R.id.lec_term);
            lectureTitle = (TextView) view.findViewById(R.id.lec_title);
            lectureTitleFirstLine = (TextView) view.findViewById(R.id.lec_title_first_line);

            movieButtons = (LinearLayout) view.findViewById(R.id.movie_buttons);
            checkButton = (AppCompatImageButton) view.findViewById(R.id.check_circle);
            downloadButton = (AppCompatImageButton) view.findViewById(R.id.get_app);
            materialButton = (AppCompatImageButton) view.findViewById(R.id.school);
            attachButton = (AppCompatImageButton) view.findViewById(R.id.attach_file);
            message = (TextView) view.findViewById(R.id.message);
            participantList = (RecyclerView) view.findViewById(R.id.rvParticipants);
            comingSoonText = (TextView) view.findViewById(R.id.tvComingSoon);
        }

        static ImageView getMask(ChildHolder holder) {
            return holder.maskImage;
        }

        static TextView getSectionLabel(ChildHolder holder) {
            return holder.sectionLabel;
        }

        static TextView getSectionLabelFirstLine(ChildHolder holder) {
            return holder.sectionLabelFirstLine;
        }

        static TextView getCompletedCount(ChildHolder holder) {
            return holder.completedCount;
        }

        static TextView getTotalCount(ChildHolder holder) {
            return holder.totalCount;
        }

        static TextView getTotalTime(ChildHolder holder) {
            return holder.totalTime;
        }

        static ImageView getThumbnail(ChildHolder holder) {
            return holder.thumbnail;
        }

        static ImageView getLectureIcon(ChildHolder holder) {
            return holder.lectureIcon;
        }

        static ImageView getDownloadProgress(ChildHolder holder) {
            return holder.downloadProgress;
        }

        static TextView getLectureInfo(ChildHolder holder) {
            return holder.lectureInfo;
        }

        static TextView getLectureAuthor(ChildHolder holder) {
            return holder.lectureAuthor;
        }

        static TextView getLectureTerm(ChildHolder holder) {
            return holder.lectureTerm;
        }

        static TextView getLectureTitle(ChildHolder holder) {
            return holder.lectureTitle;
        }

        static TextView getLectureTitleFirstLine(ChildHolder holder) {
            return holder.lectureTitleFirstLine;
        }

        static ImageView getCompleteIcon(ChildHolder holder) {
            return holder.completeIcon;
        }

        static ImageView getDoneIcon(ChildHolder holder) {
            return holder.doneIcon;
        }

        static ImageView getStartedIcon(ChildHolder holder) {
            return holder.startedIcon;
        }

        static TextView getMessage(ChildHolder holder) {
            return holder.message;
        }

        static LinearLayout getMovieButtons(ChildHolder holder) {
            return holder.movieButtons;
        }

        static AppCompatImageButton getCheckButton(ChildHolder holder) {
            return holder.checkButton;
        }

        static AppCompatImageButton getDownloadButton(ChildHolder holder) {
            return holder.downloadButton;
        }

        static AppCompatImageButton getMaterialButton(ChildHolder holder) {
            return holder.materialButton;
        }

        static AppCompatImageButton getAttachButton(ChildHolder holder) {
            return holder.attachButton;
        }

        static RecyclerView getParticipantList(ChildHolder holder) {
            return holder.participantList;
        }

        static TextView getComingSoonText(ChildHolder holder) {
            return holder.comingSoonText;
        }

        /**
         * Lecture preset, used for exercise rows. It shows the icon, title, term and message. The
         * thumbnail and progress image are gone, while the info, author and time row are
         * invisible. Every action button is hidden but keeps its place.
         */
        private void setLectureLayout(View layout) {
            layout.setBackgroundResource(R.drawable.listview_ripple);
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.GONE);
            sectionRow.setVisibility(View.GONE);
            sectionLabelFirstLine.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            startedIcon.setVisibility(View.GONE);
            completeIcon.setVisibility(View.GONE);
            lectureIcon.setVisibility(View.VISIBLE);
            lectureTitle.setVisibility(View.VISIBLE);
            lectureTerm.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
            lectureInfo.setVisibility(View.INVISIBLE);
            lectureAuthor.setVisibility(View.INVISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);
            movieButtons.setVisibility(View.INVISIBLE);
            checkButton.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            materialButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            message.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
        }

        /**
         * Material preset, used by the fallback binder. It matches the lecture preset except that
         * the term and message are gone and the check button is marked visible.
         */
        private void setMaterialLayout(View layout) {
            layout.setBackgroundResource(R.drawable.listview_ripple);
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.GONE);
            sectionRow.setVisibility(View.GONE);
            sectionLabelFirstLine.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            startedIcon.setVisibility(View.GONE);
            completeIcon.setVisibility(View.GONE);
            lectureIcon.setVisibility(View.VISIBLE);
            lectureTitle.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
            lectureInfo.setVisibility(View.INVISIBLE);
            lectureAuthor.setVisibility(View.INVISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);
            lectureTerm.setVisibility(View.GONE);
            movieButtons.setVisibility(View.INVISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            materialButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            message.setVisibility(View.GONE);
            bottomLine.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
        }

        /**
         * Test preset, used for link rows. It matches the material preset except that the movie
         * buttons container is shown.
         */
        private void setTestLayout(View layout) {
            layout.setBackgroundResource(R.drawable.listview_ripple);
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.GONE);
            sectionRow.setVisibility(View.GONE);
            sectionLabelFirstLine.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            startedIcon.setVisibility(View.GONE);
            completeIcon.setVisibility(View.GONE);
            lectureIcon.setVisibility(View.VISIBLE);
            lectureTitle.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
            lectureInfo.setVisibility(View.INVISIBLE);
            lectureAuthor.setVisibility(View.INVISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);
            lectureTerm.setVisibility(View.GONE);
            movieButtons.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            materialButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            message.setVisibility(View.GONE);
            bottomLine.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
        }

        /**
         * Default preset, used for type 25 rows. It is the test preset with the message shown as
         * well.
         */
        private void setDefaultLayout(View layout) {
            layout.setBackgroundResource(R.drawable.listview_ripple);
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.GONE);
            sectionRow.setVisibility(View.GONE);
            sectionLabelFirstLine.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            startedIcon.setVisibility(View.GONE);
            completeIcon.setVisibility(View.GONE);
            lectureIcon.setVisibility(View.VISIBLE);
            lectureTitle.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
            lectureInfo.setVisibility(View.INVISIBLE);
            lectureAuthor.setVisibility(View.INVISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);
            lectureTerm.setVisibility(View.GONE);
            movieButtons.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            materialButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            message.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
        }

        /**
         * Leaves the started and complete icons alone. Those come from the lecStatus switch and
         * from updateStatusIcons.
         */
        private void setFullLayout(View layout) {
            layout.setBackgroundResource(R.drawable.listview_ripple);
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.GONE);
            sectionRow.setVisibility(View.GONE);
            sectionLabelFirstLine.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            lectureIcon.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            lectureInfo.setVisibility(View.VISIBLE);
            lectureAuthor.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            lectureTerm.setVisibility(View.VISIBLE);
            lectureTitle.setVisibility(View.VISIBLE);
            movieButtons.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            materialButton.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            itemImageLayout.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.VISIBLE);
        }

        /**
         * Section preset for header rows. The ripple background is removed and replaced by a flat
         * card color, the section views are shown, and nearly every lecture view is gone.
         */
        private void setSectionLayout(View layout) {
            layout.setBackgroundResource(0);
            layout.setBackgroundColor(
                    ResourcesCompat.getColor(
                            context.getResources(), R.color.card_color, null));
            maskImage.setVisibility(View.GONE);
            sectionLabel.setVisibility(View.VISIBLE);
            sectionRow.setVisibility(View.VISIBLE);
            sectionLabelFirstLine.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.GONE);
            startedIcon.setVisibility(View.GONE);
            completeIcon.setVisibility(View.GONE);
            lectureIcon.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            lectureInfo.setVisibility(View.GONE);
            lectureAuthor.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            lectureTerm.setVisibility(View.GONE);
            lectureTitle.setVisibility(View.GONE);
            lectureTitleFirstLine.setVisibility(View.GONE);
            movieButtons.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            itemImageLayout.setVisibility(View.GONE);
            bottomLine.setVisibility(View.GONE);
            participantList.setVisibility(View.GONE);
        }

        /**
         * Static entry points the binders call; each forwards to the matching preset on the given
         * holder.
         */
        static void applyDefaultLayout(ChildHolder holder, View layout) {
            holder.setDefaultLayout(layout);
        }

        static void applyMaterialLayout(ChildHolder holder, View layout) {
            holder.setMaterialLayout(layout);
        }

        static void applyTestLayout(ChildHolder holder, View layout) {
            holder.setTestLayout(layout);
        }

        static void applyFullLayout(ChildHolder holder, View layout) {
            holder.setFullLayout(layout);
        }

        static void applySectionLayout(ChildHolder holder, View layout) {
            holder.setSectionLayout(layout);
        }

        static void applyLectureLayout(ChildHolder holder, View layout) {
            holder.setLectureLayout(layout);
        }
    }

    /**
     * Caches a group row's views, which bindGroupView toggles between the folder and course forms.
     */
    private class GroupHolder {

        private LinearLayout layout;
        private TextView courseName;
        private ProgressBar loadingProgress;
        private TextView progressText;
        private ProgressBar progress;
        private TextView folderName;
        private TextView enqueteStatus;

        /**
         * Each view is looked up once per inflated group row.
         */
        private GroupHolder(View layout) {
            this.layout = (LinearLayout) layout.findViewById(R.id.group_layout);
            courseName = (TextView) layout.findViewById(R.id.course_item);
            loadingProgress = (ProgressBar) layout.findViewById(R.id.loading_progress);
            progressText = (TextView) layout.findViewById(R.id.progress_text);
            progress = (ProgressBar) layout.findViewById(R.id.progress);
            folderName = (TextView) layout.findViewById(R.id.folder_name);
            enqueteStatus = (TextView) layout.findViewById(R.id.enquete_status);
        }

        static TextView getCourseName(GroupHolder holder) {
            return holder.courseName;
        }

        static TextView getFolderName(GroupHolder holder) {
            return holder.folderName;
        }

        static TextView getEnqueteStatus(GroupHolder holder) {
            return holder.enqueteStatus;
        }

        static ProgressBar getLoadingProgress(GroupHolder holder) {
            return holder.loadingProgress;
        }

        static TextView getProgressText(GroupHolder holder) {
            return holder.progressText;
        }

        static ProgressBar getProgress(GroupHolder holder) {
            return holder.progress;
        }

        static LinearLayout getLayout(GroupHolder holder) {
            return holder.layout;
        }
    }
}
