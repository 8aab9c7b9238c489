/*
 * Callback pair that reports either a loaded list of course records or the exception that stopped
 * loading.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;

import java.util.ArrayList;

public interface CourseListListener {
    void onCourseListLoaded(ArrayList<CourseListOrm> courseListOrms);
    void onCourseListFailed(Exception exception);
}
