/*
 * Callback reporting one loaded CourseSchedule or the exception that prevented it.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;

public interface ItemCallback {
    void onLoaded(CourseSchedule item);
    void onError(Exception e);
}
