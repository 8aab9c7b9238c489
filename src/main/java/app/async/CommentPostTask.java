/*
 * Posts a new lecture comment as a form-encoded request and builds a fresh LecCommentItem from the
 * server's JSON reply. The outgoing item supplies prgPerId, text, type, second and, for type 40,
 * an image URL. The reply supplies comment_id, date, formuser, image, second and text. Any failure
 * returns null, with the cause logged and kept in the protected exception field, while the finally
 * block closes the streams and disconnects.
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

public class CommentPostTask extends AsyncTask<LecCommentItem, Void, LecCommentItem> {

    protected String userId = null;
    protected String token = null;
    protected Exception exception = null;

    public CommentPostTask(String userId, String token) {
        this.token = token;
        this.userId = userId;
    }

    @Override
    protected LecCommentItem doInBackground(LecCommentItem... lecCommentItems) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader reader = null;

        // Only the first item is used; calling with no items throws ArrayIndexOutOfBoundsException
        // on the worker thread.
        LecCommentItem item = lecCommentItems[0];

        HashMap<String, String> params = new HashMap<>();
        params.put("u", this.userId);
        params.put("a", this.token);
        // Outgoing fields map prgPerId to "prg", type to "type" and second to "second". A "type"
        // of 40 also sends comment_image_url.
        params.put("prg", Integer.toString(item.getPrgPerId()));
        params.put("message", item.getText());
        params.put("type", Integer.toString(item.getType()));
        params.put("second", Integer.toString(item.getSecond()));

        // Only type 40 adds comment_image_url, so for any other type the item's image URL is not
        // sent.
        if (item.getType() == 40) {
            params.put("comment_image_url", item.getImageUrl());
        }

        String encodedString = null;
        try {
            encodedString = PostRequestTask.encodeParams(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // An encoding failure ends here with null and leaves exception unset, since only the log
        // records it.
        if (StringUtil.isEmpty(encodedString)) {
            return null;
        }

        try {
            byte[] encoded = encodedString.getBytes("UTF-8");
            URL url = new URL(CampusUtils.createLecCommentUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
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
            // A non-200 status is recorded, but reading continues. For statuses of 400 and above,
            // getInputStream throws IOException, and the catch stores that exception instead.
            if (status != 200) {
                this.exception = new Exception("Error HTTP Status Code -> "+String.valueOf(status));
            }

            reader = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
            String line = "";
            StringBuilder nativeBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                nativeBuilder.append(line);
            }

            // The reply fills a new item rather than the one sent, so prgPerId and type are not
            // carried over. Missing keys give comment_id 0, date 0, second 0, and empty strings
            // from optString.
            JSONObject object = new JSONObject(nativeBuilder.toString());
            item = new LecCommentItem();
            item.setServerCommentId(object.optInt("comment_id", 0));
            item.setTimestamp(object.optLong("date", 0));
            item.setComment(object.optString("formuser"));
            item.setImageUrl(object.optString("image"));
            item.setSecond(object.optInt("second"));
            item.setText(object.optString("text"));

            return item;
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.exception = e;
            // A non-JSON body or any network error ends here, so callers see null and must read
            // exception for the cause.
            return null;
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
    protected void onPostExecute(LecCommentItem item) {
        super.onPostExecute(item);
    }
}
