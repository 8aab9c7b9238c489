/*
 * Loads a course's progress with an HTTP GET on a background AsyncTask and hands the parsed
 * CourseProgress to a CourseProgressCallback. requestProgress passes its arguments through
 * execute. doInBackground builds the URL and logs it, and fetchProgress reads the JSON body and
 * parses it with CourseProgressParser. A JSON or IO failure is kept in error and the task is
 * cancelled, so onCancelled reports it through onProgressError instead of onLoaded.
 */
package app.course.api;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.parser.CourseProgressParser;

public class CourseProgressFetcher implements CourseProgressRequester {
    /**
     * Base endpoint for progress requests; the query parameters are appended per request.
     */
    private String progressUrl = "https://api.courses.example/course/progress";

    /**
     * Applies UTF-8 form encoding, where a space becomes "+", unlike the Uri.encode used by the
     * other fetchers. Java platforms must support UTF-8, so the checked exception only gets
     * rethrown as an unchecked one.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public void requestProgress(final int course_code, final String u, final String a, final String cmpl_id, final CourseProgressCallback callback) {
        AsyncTask<Object, Void, CourseProgress> task = new AsyncTask<Object, Void, CourseProgress>() {
            // Written on the background thread before cancel(true) and read by onCancelled; it
            // stays null on success.
            private Exception error;

            @Override
            protected CourseProgress doInBackground(Object... objects) {
                // The casts follow the execute order: course_code boxed as Integer, then u, a and
                // cmpl_id.
                int course_code = (int) objects[0];
                String u = (String) objects[1];
                String a = (String) objects[2];
                String cmpl_id = (String) objects[3];
                // Example: course_code=5, cmpl_id="9" gives
                // "...?course_code=5&u=..&a=..&cmpl_id=9"; values are URL-encoded.
                String url = progressUrl + "?course_code=" + course_code +
                        "&u=" + encode(u) +
                        "&a=" + encode(a) +
                        "&cmpl_id=" + encode(cmpl_id);
                // u/a are credentials and are left out of the log
                AppLog.debug(CourseProgressFetcher.class.getName() + ":url=" + progressUrl + "?course_code=" + course_code +
                        "&cmpl_id=" + cmpl_id);
                try {
                    return fetchProgress(url);
                } catch (JSONException e) {
                    error = e;
                    this.cancel(true);
                } catch (IOException e) {
                    error = e;
                    this.cancel(true);
                }
                // Reached only after a caught failure; since the task is cancelled, onLoaded never
                // receives this null.
                return null;
            }

            private CourseProgress fetchProgress(String progressUrl) throws IOException, JSONException {
                URL url = new URL(progressUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                connection.setRequestMethod("GET");
                connection.connect();
                // Tags this thread's network traffic for TrafficStats accounting.
                TrafficStats.setThreadStatsTag(1017);
                // A non-200 status is logged and passed to onProgressError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = new IOException("Network Error code:" + String.valueOf(connection.getResponseCode()));
                    AppLog.errorThrowable("Network Access Error", error);
                    this.cancel(true);
                    return null;
                }

                //Stream バッファリング
                InputStream is = new BufferedInputStream(connection.getInputStream());
                // The whole response body is buffered in memory before it is parsed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int readlength = 0;
                try {
                while ((readlength = is.read(buffer)) != -1) {
                    if (readlength > 0) {
                        baos.write(buffer, 0, readlength);
                    }
                }
                } finally {
                    is.close();
                }

                // new String(bytes) decodes with the platform default charset.
                JSONObject json = new JSONObject(new String(baos.toByteArray()));
                CourseProgress progress = CourseProgressParser.parseProgress(json);
                return progress;
                } finally {
                    // Releases the connection on success, on the non-200 return and on any thrown
                    // exception.
                    connection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(CourseProgress courseProgress) {
                super.onPostExecute(courseProgress);
                callback.onLoaded(courseProgress);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.onProgressError(error);
            }
        };
        // The argument order here must match the indexes read in doInBackground.
        task.execute(course_code, u, a, cmpl_id);
    }
}
