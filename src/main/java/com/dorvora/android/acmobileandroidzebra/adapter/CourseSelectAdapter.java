/*
 * Shows a list of CourseLearning items, one text row each, holding the caller's list by reference
 * rather than a copy. Each row shows the course code. Tapping that text forwards the course and
 * its row position to the listener given at construction, so the caller decides what a selection
 * does.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;

import java.util.ArrayList;

public class CourseSelectAdapter extends RecyclerView.Adapter<CourseSelectAdapter.CourseViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<CourseLearning> courses;
    private Context context;
    private CourseSelectListener listener;

    /**
     * Callback from the host. The adapter calls it with no null check, so a listener must be
     * passed to the constructor.
     */
    public interface CourseSelectListener {
        void onCourseSelected(CourseLearning course, int position);
    }

    public CourseSelectAdapter(Context context, ArrayList<CourseLearning> courses, CourseSelectListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.courses = courses;
        this.listener = listener;
    }

    class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView courseName;

        public CourseViewHolder(View itemView) {
            super(itemView);
            courseName = (TextView) itemView.findViewById(R.id.tvSelectCourse);
        }
    }

    @Override
    public void onBindViewHolder(final CourseViewHolder holder, final int position) {
        final CourseLearning course = courses.get(position);
        holder.courseName.setText(course.getCode());
        // A new listener is set on each bind, so a recycled row reports the course it now shows.
        // The captured position is the one from this bind.
        holder.courseName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCourseSelected(course, position);
            }
        });
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_dialog_select_course, parent, false);
        CourseViewHolder holder = new CourseViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }
}
