/*
 * Requests the course list through JsonLoadTask and turns its JSON result into CourseListOrm
 * objects for a CourseListListener. fetchCourseList builds the query URL, wraps the callback in a
 * JsonLoadListener and executes the task. The listener passes successful parses to
 * onCourseListLoaded, and request errors, timeouts and parse failures to onCourseListFailed.
 */
package app.course.api;

import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFetcher {
    /**
     * Example: u=x, a=y, org=3, flt=0 gives courseListUrl +
     * "?u=x&a=y&org=3&flt=0&link=1&act=1&ver=all&format=json"; org and flt are appended as given,
     * without encoding.
     */
    private String buildCourseListUrl(String u, String a, String org, String flt) {
        // Parameters are concatenated in this fixed order (u and a URL-encoded), followed by the constant
        // flags.
        String content = CampusUtils.courseListUrl +
                "?u=" + Uri.encode(u) +
                "&a=" + Uri.encode(a) +
                "&org=" + org +
                "&flt=" + flt +
                "&link=1&act=1&ver=all&format=json";
        return content;
    }

    public void fetchCourseList(String u, String a, String org, String flt, final CourseListListener callback) {
        JsonLoadTask.JsonLoadListener listener = new JsonLoadTask.JsonLoadListener() {
            // The start, progress and work-start notifications are ignored; only result, error and
            // timeout reach the callback.
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onResult(Map<String, Object> results) {
                try {
                    // When result is false, neither onCourseListLoaded nor onCourseListFailed is called.
                    if ((Boolean)results.get("result")) {
                        // The cast requires the "json" entry to be a JSONObject whenever "result"
                        // is true.
                        JSONObject resultJson = (JSONObject) results.get("json");
                        ArrayList<CourseListOrm> courses = CourseListParse.parseCourseList(resultJson);
                        callback.onCourseListLoaded(courses);
                    }
                } catch (JSONException e) {
                    // Only parse failures reach onCourseListFailed here; the listener's onError handles
                    // request failures along with their HTTP status.
                    AppLog.errorThrowable(e.getMessage(), e);
                    callback.onCourseListFailed(e);
                }
            }

            @Override
            public void onWorkStart() {

            }

            @Override
            public void onError(Exception error, Integer httpsStatus) {
                // httpsStatus is concatenated as given, so a null status shows up as "null" in the
                // log.
                AppLog.errorThrowable("httpsStatus=" + httpsStatus + ", " + error.getMessage(), error);
                callback.onCourseListFailed(error);
            }

            // A timeout reports the failure to the callback.
            @Override
            public void onTimeout() {
                callback.onCourseListFailed(new Exception("Course list request timed out"));
            }
        };

        String url = buildCourseListUrl(u, a, org, flt);
        JsonLoadTask task = new JsonLoadTask(listener);
        // JsonLoadTask performs the request, and every outcome comes back through the listener
        // above.
        task.execute(url);
    }
}
