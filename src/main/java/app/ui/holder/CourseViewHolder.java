/*
 * Caches the child views of one course row when the holder is created, so binding code can set the
 * name, period, images, progress bars, progress texts and unread badge without searching the view
 * tree again. Each field is assigned once in the constructor and is null when the inflated layout
 * has no view with that id.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

public class CourseViewHolder extends RecyclerView.ViewHolder {

    public TextView courseName, coursePeriod, progressText, discussionProgressText;
    public ImageView courseImage, programImage, progressFlag,lectureIcon, discussionIcon,selectedCourseFront,selectedCourseBack;
    public ProgressBar progressBar1, progressBar2, progressBar3, progressLecture;
    public View progressLayout, progressTextLayout;
    public View unreadBadge;

    /**
     * itemView must be the inflated course row, because every lookup below searches only inside
     * it.
     */
    public CourseViewHolder(View itemView) {
        super(itemView);
        courseImage = itemView.findViewById(R.id.courseImageView);

        selectedCourseFront = itemView.findViewById(R.id.selectedCourseImageViewFront);
        selectedCourseBack = itemView.findViewById(R.id.selectedCourseImageViewBack);

        coursePeriod = itemView.findViewById(R.id.coursePeriod);
        courseName = itemView.findViewById(R.id.courseNameTextView);
        programImage = itemView.findViewById(R.id.programImageView);

        progressFlag = itemView.findViewById(R.id.progress_flag);
        progressLecture = itemView.findViewById(R.id.progress_lecture);
        lectureIcon = itemView.findViewById(R.id.ic_lecture);

        progressBar1 = itemView.findViewById(R.id.progressBar1);
        progressBar2 = itemView.findViewById(R.id.progressBar2);
        progressBar3 = itemView.findViewById(R.id.progressBar3);

        discussionIcon =  itemView.findViewById(R.id.ic_discussion);

        progressLayout = itemView.findViewById(R.id.progress_layout);
        progressTextLayout = itemView.findViewById(R.id.progress_text_layout);
        progressText = itemView.findViewById(R.id.progress_text);
        // discussionProgressText is bound to the message_text view, so the field name and the view
        // id do not match.
        discussionProgressText = itemView.findViewById(R.id.message_text);

        unreadBadge = itemView.findViewById(R.id.viewDotUnread);
    }
}
