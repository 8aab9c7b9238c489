/*
 * Deletes a lecture comment on the server with a form-encoded POST and returns whether the JSON
 * reply's "success" field is true. The user id, the token and the item's server comment id form
 * the body, and an encoding failure returns false before any connection opens. Any failure during
 * the request is logged, kept in the protected exception field and turned into false, while the
 * finally block closes the streams and disconnects. onPostExecute does not act on the result.
 */
package app.async;

import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.PostRequestTask;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class CommentDeleteTask extends AsyncTask<LecCommentItem, Void, Boolean> {

    protected String userId = null;
    protected String token = null;
    /**
     * Holds the last recorded failure: a non-200 status, a request exception, or a close failure
     * when nothing else was recorded.
     */
    protected Exception exception = null;

    public CommentDeleteTask(String userId, String token) {
        this.token = token;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(LecCommentItem... lecCommentItems) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader reader = null;

        // Only the first item is used; calling with no items throws ArrayIndexOutOfBoundsException
        // on the worker thread.
        LecCommentItem item = lecCommentItems[0];

        HashMap<String, String> params = new HashMap<>();
        params.put("u", this.userId);
        params.put("a", this.token);
        // The id is read from serverCommentId, which is the field CommentPostTask fills from the
        // reply's comment_id.
        params.put("commentId", Integer.toString(item.getServerCommentId()));

        String encodedString = null;
        try {
            encodedString = PostRequestTask.encodeParams(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // When encoding fails, encodedString stays null, so this check returns false without
        // opening a connection.
        if (StringUtil.isEmpty(encodedString)) {
            return false;
        }

        try {
            byte[] encoded = encodedString.getBytes("UTF-8");
            URL url = new URL(CampusUtils.deleteLecCommentUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the connection streams the
            // body instead of buffering it.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(encoded.length));
            conn.connect();

            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(encodedString);
            dos.flush();

            Integer status = conn.getResponseCode();
            // A non-200 status is recorded, but the body is still read. For statuses of 400 and
            // above, HttpURLConnection.getInputStream throws IOException, and the catch below
            // stores that in place of this one.
            if (status != 200) {
                this.exception = new Exception("Error HTTP Status Code -> "+String.valueOf(status));
            }

            reader = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
            String line = "";
            StringBuilder nativeBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                nativeBuilder.append(line);
            }

            // A body that is not JSON, or has no boolean "success", throws JSONException and ends
            // as false.
            JSONObject object = new JSONObject(nativeBuilder.toString());
            return object.getBoolean("success");
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.exception = e;
            return false;
        } finally {
            // A cleanup failure is kept only when no earlier exception was recorded, and the
            // connection is always disconnected.
            try {
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                if (this.exception == null) {
                    this.exception = e;
                }
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);
    }
}
