/*
 * Fetches presence data as JSON on a background AsyncTask and passes the CourseSchedule parsed by
 * ParticipantJson to an ItemCallback. fetchPresence hands cid, uuid, u and a to the task.
 * doInBackground picks one of two URL forms, and requestPresence downloads the body and parses it.
 * JSON and IO failures and any non-200 status are kept in error and end with cancel(true), so
 * onCancelled calls onError instead of onLoaded.
 */
package app.course.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.parser.ParticipantJson;

public class PresenceFetcher {
    /**
     * Base endpoint; the query string is built per request in doInBackground.
     */
    private String presenceUrl = "https://www.academy.example/svlAC/GetPresence3";
    public void fetchPresence(final String u, final String a, final Integer uuid, final Integer cid, final ItemCallback callback){
        AsyncTask<Object,Void, CourseSchedule> task = new AsyncTask<Object, Void, CourseSchedule>() {
            // Set on the background thread before cancel(true) and read by onCancelled.
            private Exception error;
            @Override
            protected CourseSchedule doInBackground(Object... params) {
                // params[0] is cid and params[1] is uuid, per the execute call; they are read here
                // as course_id and lesson_id.
                Integer course_id = (Integer)params[0];
                Integer lesson_id = (Integer)params[1];
                String u = (String) params[2];
                String a = (String) params[3];
                String url ;
                // If either id is null, both are left out. Example: cid=12, uuid=34 gives
                // "?format=json&act=1&cid=12&uuid=34&u=..&a=.."; cid=12, uuid=null gives
                // "?format=json&act=1&u=..&a=..".
                if(course_id == null || lesson_id == null){
                    url = presenceUrl + "?format=json&act=1&u=" + Uri.encode(u) + "&a=" + Uri.encode(a);
                }else {
                    url = presenceUrl + "?format=json&act=1&cid=" + course_id + "&uuid=" + lesson_id + "&u=" + Uri.encode(u) + "&a=" + Uri.encode(a);
                }

                try {
                    return requestPresence(url);
                } catch (JSONException e) {
                    error = e;
                    this.cancel(true);
                } catch (IOException e) {
                    error = e;
                    this.cancel(true);
                }
                // Reached only after a caught failure, when the task is already cancelled.
                return null;
            }

            private CourseSchedule requestPresence(String url) throws IOException, JSONException {
                URL url_obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) url_obj.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                // A non-200 status is logged and stored in error, so onError receives it.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    IOException statusError = new IOException("Network Error code:" + String.valueOf(con.getResponseCode()));
                    AppLog.errorThrowable("Network Access Error", statusError);
                    error = statusError;
                    // Disconnects here because this early return comes before the try whose
                    // finally would release the connection.
                    con.disconnect();
                    this.cancel(true);
                    return null;
                }

                //Stream Parse
                InputStream is = null;
                // The body is fully buffered first, so the connection can be closed before
                // parsing.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    is = new BufferedInputStream(con.getInputStream());
                    byte[] bufByte = new byte[1024];
                    int readLength = 0;
                    while ((readLength = is.read(bufByte)) != -1) {
                        if (readLength > 0) {
                            baos.write(bufByte, 0, readLength);
                        }
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    // Runs whether reading succeeds or throws, so the connection is closed before
                    // the JSON is parsed.
                    con.disconnect();
                }
                try {
                    // new String(bytes) decodes with the platform default charset.
                    JSONObject json = new JSONObject(new String(baos.toByteArray()));
                    return ParticipantJson.parseParticipantResponse(json);
                } catch (JSONException e) {
                    throw e;
                } finally {
                    baos.close();
                }
            }


            @Override
            protected void onPostExecute(CourseSchedule schedule) {
                super.onPostExecute(schedule);
                callback.onLoaded(schedule);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.onError(error);
            }
        };
        // This order sets the indexes read in doInBackground: cid first, then uuid.
        task.execute(cid,uuid,u,a);
    }
}
