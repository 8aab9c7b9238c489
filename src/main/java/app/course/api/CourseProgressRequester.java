/*
 * Asynchronous progress lookup for one course by sid and credentials, answered through
 * CourseProgressCallback.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;

public interface CourseProgressRequester {
    interface CourseProgressCallback {
        void onLoaded(CourseProgress progress);
        void onProgressError(Exception exception);
    }
    void requestProgress(int sid, String account, String token, String refresh, CourseProgressCallback callback);
}
