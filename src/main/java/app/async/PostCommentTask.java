/*
 * Posts a lecture comment as a URL-encoded form to CampusUtils.updateLecCommentUrl and turns the
 * JSON reply into a new LecCommentItem. The form carries the user, the token, the comment's server
 * id and its text, and the reply's fields fill a fresh item rather than the one passed in.
 * Failures are logged and stored in the error field, while the result stays null when encoding,
 * sending or parsing fails. onPostExecute adds nothing beyond the superclass call.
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

public class PostCommentTask extends AsyncTask<LecCommentItem, Void, LecCommentItem> {
	/**
	 * Last failure seen by doInBackground; null after a fully successful post.
	 */
	protected Exception error;
	private String token, user;
	
	public PostCommentTask(String user, String token) {
		this.token = token;
		this.user = user;
	}
	
	@Override
	protected LecCommentItem doInBackground(LecCommentItem... params) {
		LecCommentItem result = null;
		LecCommentItem comment = params[0];
		String data = null;
		HashMap<String, String> map = new HashMap<String, String>();
		// Keys u and a carry the user and the token.
		map.put("u", user);
		map.put("a", token);
		// commentId is sent from the item's serverCommentId. The reply's comment_id is written
		// back into serverCommentId on the result.
		map.put("commentId", Integer.toString(comment.getServerCommentId()));
		map.put("message", comment.getText());
		try {
			data = PostRequestTask.encodeParams(map, "UTF-8");
			AppLog.debug(data);
		} catch (UnsupportedEncodingException e1) {
  		AppLog.errorThrowable(e1.getMessage(), e1);
		}
		
		// Skips the request entirely when encoding failed and data is still null.
		if (!StringUtil.isEmpty(data)) {
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			DataOutputStream os = null;
			try {
				// Byte length in UTF-8 is what the Content-Length header reports.
				byte[] commentDataBytes = data.getBytes("UTF-8");
				URL url = new URL(CampusUtils.updateLecCommentUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setChunkedStreamingMode(0);
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				connection.setRequestProperty("Content-Length", String.valueOf(commentDataBytes.length));

				connection.connect();
				os = new DataOutputStream(connection.getOutputStream());
				os.writeBytes(data);
				os.flush();

				int status_code = connection.getResponseCode();
				// A non-200 status is recorded but the body is still read; if reading then throws,
				// the catch below replaces this error.
				if (status_code != HttpURLConnection.HTTP_OK) {
					error = new Exception("Error HTTP Status Code -> " + String.valueOf(status_code));  
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				// Lines are joined without separators, which is harmless for a JSON body.
				String line = reader.readLine();
				while (line != null) {
		        sb.append(line);
		        line = reader.readLine();
				}
				JSONObject json = new JSONObject(sb.toString());
		    result = new LecCommentItem();
		    // Missing numeric fields default to 0 and missing strings to an empty string, so a
		    // sparse reply still yields an item.
		    result.setServerCommentId(json.optInt("comment_id", 0));
		    result.setTimestamp(json.optLong("date", 0));
        // The formuser value is stored through setComment.
        result.setComment(json.optString("formuser"));
		    result.setImageUrl(json.optString("image"));
		    result.setSecond(json.optInt("second"));
		    result.setText(json.optString("text"));
			} catch (Exception e) {
    		AppLog.errorThrowable(e.getMessage(), e);
    		// Overwrites any status error recorded above, since this exception is more specific.
    		error = e;
			} finally {
				try {
					// An IOException from a close is logged and kept in error only if no earlier
					// error was recorded; the remaining closes and disconnect still run.
					try {
						if (os != null) {
							// Flushed again before close so buffered bytes are written before the
							// stream is released.
							os.flush();
							os.close();
						}
					} catch (IOException e) {
		    		AppLog.errorThrowable(e.getMessage(), e);
						if (error == null) {
							error = e;
						}
					}
					// A failure here is caught by the outer catch, which keeps an earlier error if
					// one exists.
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
	    		AppLog.errorThrowable(e.getMessage(), e);
					if (error == null) {
						error = e;
					}
				} finally {
					// In its own finally, so the connection is released even when a close throws.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}			
		}
		// Can be non-null while error is set, for example when a non-200 reply still carried
		// parseable JSON.
		return result;
	}
	
	@Override
  protected void onPostExecute(LecCommentItem result) {
		super.onPostExecute(result);
	}
}
