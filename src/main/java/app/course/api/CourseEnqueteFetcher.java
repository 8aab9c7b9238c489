/*
 * Fetches a course enquete with an HTTP GET on a background AsyncTask and hands the parsed
 * CourseEnqueteItem to an EnqueteCallback. requestEnquete passes its arguments through execute.
 * doInBackground forms the query URL, and fetchEnqueteItem downloads the JSON body and parses it
 * with CourseEnqueteParser. A failure is stored in the task's error field before cancel(true), so
 * AsyncTask runs onCancelled instead of onPostExecute, and the callback gets onError rather than
 * onLoaded.
 */
package app.course.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.CourseEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.parser.CourseEnqueteParser;

public class CourseEnqueteFetcher implements EnqueteRequester {
    /**
     * Base endpoint; each request appends its own query string to it.
     */
    private String enqueteUrl = "https://api.courses.example/course/enquete";

    @Override
    public void requestEnquete(final String u, final String a, final int cmpl_id, final EnqueteCallback callback) {
        AsyncTask<Object, Void, CourseEnqueteItem> task = new AsyncTask<Object, Void, CourseEnqueteItem>() {
            // Written on the background thread just before cancel(true) and read by onCancelled;
            // it stays null on success.
            private Exception error;

            @Override
            protected CourseEnqueteItem doInBackground(Object... params) {
                // The arguments arrive as Object in the order given to execute: u, a, then cmpl_id
                // boxed as Integer, so these casts depend on that order.
                String u = (String) params[0];
                String a = (String) params[1];
                int cmpl_id = (int) params[2];
                // u and a are URL-encoded. Example: u=x, a=y, cmpl_id=7
                // gives "...?u=x&a=y&cmpl_id=7".
                String url = enqueteUrl + "?u=" + Uri.encode(u) + "&a=" + Uri.encode(a) + "&cmpl_id=" + String.valueOf(cmpl_id);

                try {
                    return fetchEnqueteItem(url);
                } catch (JSONException e) {
                    error = e;
                    this.cancel(true);
                } catch (IOException e) {
                    error = e;
                    this.cancel(true);
                }
                // Reached only after a caught failure; the task is already cancelled, so this null
                // never reaches onLoaded.
                return null;
            }

            private CourseEnqueteItem fetchEnqueteItem(String enqueteUrl) throws IOException, JSONException {
                URL url = new URL(enqueteUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                connection.setRequestMethod("GET");
                connection.connect();
                // A non-200 status is logged and stored in error, so onError receives it.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    IOException statusError = new IOException("Network Error code:" + String.valueOf(connection.getResponseCode()));
                    AppLog.errorThrowable("Network Access Error", statusError);
                    error = statusError;
                    this.cancel(true);
                    return null;
                }

                //Stream バッファリング
                InputStream is = new BufferedInputStream(connection.getInputStream());
                // The whole response body is buffered in memory before parsing starts.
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
                CourseEnqueteItem enqueteItem = CourseEnqueteParser.parseEnquete(json);
                return enqueteItem;
                } finally {
                    // Runs on every exit from the block above, including the non-200 return and
                    // thrown exceptions, so the connection is released each time.
                    connection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(CourseEnqueteItem courseEnqueteItem) {
                super.onPostExecute(courseEnqueteItem);
                callback.onLoaded(courseEnqueteItem);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.onError(error);
            }
        };
        // Starts the task; an AsyncTask instance can be executed only once, so each call builds a
        // new one.
        task.execute(u, a, cmpl_id);
    }

}
