/*
 * Posts the user id, action and forum id as a UTF-8 form body on a background thread and passes
 * the server's JSON "success" flag to a CommentPostListener on the UI thread. doInBackground
 * encodes the parameters, opens the connection, writes the body, reads the whole response and
 * parses it. onPostExecute then hands that result, together with the last recorded exception, to
 * the listener. A failure after encoding leaves the result false and stores the error in the
 * exception field, which the callback reads once the background work ends.
 */
package app.async;

import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.PostRequestTask;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends a forum action through an HTTP POST request and reports whether it succeeded.
 *
 */
public class CommentPostTask2 extends AsyncTask<LecCommentItem, Void, Boolean> {

    /**
     * Chooses the endpoint: true posts to registerFavoriteForumUrl, false posts to
     * deleteFavoriteForumUrl.
     */
    private Boolean useSecureUrl;
    protected String action, userId;
    protected int forumId;
    /**
     * Set on the background thread and read in onPostExecute; stays null when no step failed.
     */
    protected Exception exception;

    private CommentPostListener callback;

    public CommentPostTask2(String userId, String action, int forumId, Boolean useSecureUrl,CommentPostListener listener) {
        this.action = action;
        this.userId = userId;
        this.forumId = forumId;
        this.useSecureUrl = useSecureUrl;
        callback = listener;
    }

    @Override
    protected Boolean doInBackground(LecCommentItem... items) {
        // Build post api parameters.
        HashMap<String, String> postParameters = new HashMap<>();

        postParameters.put("u", userId);
        postParameters.put("a", action);
        postParameters.put("fid", Integer.toString(forumId));

        // Set paramters.
        String params = null;
        try {
            params = PostRequestTask.encodeParams(postParameters, "UTF-8");
            AppLog.debug(params); // Debug
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // params is null when encoding threw, so this returns false without touching the network,
        // and exception stays null because the catch above only logs.
        if(StringUtil.isEmpty(params)) {
            return false;
        }

        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        DataOutputStream wr = null;

        String encoding = "UTF-8";

        try {
            // The body length is measured in UTF-8 bytes for the Content-Length header below.
            byte[] pBytes = params.getBytes(encoding);

            conn = (HttpURLConnection)new URL(useSecureUrl ? CampusUtils.registerFavoriteForumUrl : CampusUtils.deleteFavoriteForumUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body
            // is streamed rather than buffered whole.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Connection", "Keep-Alive"); // HTTP1.0 -> HTTP1.1(Persistent Connection)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(pBytes.length));
            conn.connect();

            wr = new DataOutputStream(conn.getOutputStream()); // Connect HttpURLConnection for Data OutputStream.
            // writeBytes keeps only the low byte of each char, so the bytes sent match pBytes only
            // while params is ASCII.
            wr.writeBytes(params);
            wr.flush();

            // output values
            StringBuilder sb = new StringBuilder();
            String output;

            int resCode = conn.getResponseCode();
            // A non-200 status is only recorded here; the body is still read, and if reading then
            // throws, the catch replaces this exception with that error.
            if (resCode != HttpURLConnection.HTTP_OK) {
                exception = new Exception("Error HTTP Status Code -> " + String.valueOf(resCode));
            }

            bufferedReader = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
            while ((output = bufferedReader.readLine()) != null) {
                sb.append(output);
            }

            // The whole body must be one JSON object; a missing or non-boolean "success" key
            // throws JSONException, which lands in the catch and yields false.
            JSONObject json = new JSONObject(sb.toString());
            return json.getBoolean("success");
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            exception = e;
        } finally {
            // Runs after both the return in try and the catch; an IOException while closing is
            // recorded in exception even when a true result is already being returned.
            try {
                if (wr != null) {
                    wr.flush();
                    wr.close();
                }

                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                exception = e;
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Runs on the UI thread; the listener can receive true together with a non-null exception,
        // as when the status was not 200 but the body still parsed.
        callback.onResult(aBoolean, exception);
    }

    /**
     * A callback interface that defines methods to be invoked when
     * {@link CommentPostTask2} has completed.
     *
     */
    public interface CommentPostListener {
        /**
         * Called when {@link CommentPostTask2} has completed.
         *
         * @param isSuccess true if completed successfully
         * @param e the error that occurred, or null
         */
        public void onResult(Boolean isSuccess, Exception e);
    }
}
