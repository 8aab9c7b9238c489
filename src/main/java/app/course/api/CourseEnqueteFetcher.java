package app.course.api;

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
    private String enqueteUrl = "https://api.courses.example/course/enquete";

    @Override
    public void requestEnquete(final String u, final String a, final int cmpl_id, final EnqueteCallback callback) {
        AsyncTask<Object, Void, CourseEnqueteItem> task = new AsyncTask<Object, Void, CourseEnqueteItem>() {
            private Exception error;

            @Override
            protected CourseEnqueteItem doInBackground(Object... params) {
                String u = (String) params[0];
                String a = (String) params[1];
                int cmpl_id = (int) params[2];
                // Values are appended as given, with no URL encoding. Example: u=x, a=y, cmpl_id=7
                // gives "...?u=x&a=y&cmpl_id=7".
                String url = enqueteUrl + "?u=" + u + "&a=" + a + "&cmpl_id=" + String.valueOf(cmpl_id);

                try {
                    return fetchEnqueteItem(url);
                } catch (JSONException e) {
                    error = e;
                    this.cancel(true);
                } catch (IOException e) {
                    error = e;
                    this.cancel(true);
                }
                return null;
            }

            private CourseEnqueteItem fetchEnqueteItem(String enqueteUrl) throws IOException, JSONException {
                URL url = new URL(enqueteUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // A non-200 status is only logged and error stays null, so onError receives null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    AppLog.errorThrowable("Network Access Error", new IOException("Network Error code:" + String.valueOf(connection.getResponseCode())));
                    // This is the task's own cancel, so onCancelled fires instead of
                    // onPostExecute.
                    this.cancel(true);
                    return null;
                }

                //Stream バッファリング
                InputStream is = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int readlength = 0;
                while ((readlength = is.read(buffer)) != -1) {
                    if (readlength > 0) {
                        baos.write(buffer, 0, readlength);
                    }
                }

                // Decodes the body with the platform default charset.
                JSONObject json = new JSONObject(new String(baos.toByteArray()));
                CourseEnqueteItem enqueteItem = CourseEnqueteParser.parseEnquete(json);
                return enqueteItem;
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
        // Order must match the params casts; cmpl_id is boxed to Integer here and unboxed by the
        // (int) cast.
        task.execute(u, a, cmpl_id);
    }

}
