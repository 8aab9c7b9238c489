package app.course.api;

import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;

import java.util.ArrayList;

/**
 * Receives the loaded course list, or the exception that stopped loading.
 */
public interface CourseListCallback {
    void onLoaded(ArrayList<CourseListOrm> courseListOrms);
    void onError(Exception exception);
}
