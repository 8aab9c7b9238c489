/*
 * Sends a GET carrying the account, token, course code and session number to
 * CampusUtils.txLoStatusUpdateUrl, then reduces the JSON reply to a TextInfo. The TextInfo title
 * is "success" only when response.success is true.
 */
package app.auth;

import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.TextInfo;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LearningStatusClient {
	/**
	 * Both timeouts are in milliseconds, so each is 30 seconds.
	 */
	private static int connectTimeout = 30000;
	private static int readTimeout = 30000;

	/**
	 * readLine strips line terminators, so a body of "a\nb" comes back as "ab".
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		return builder.toString();
	}

	public static TextInfo fetchLearningResult(LearningParams learningParams) throws IOException {
		// Only the id and token are URI-encoded; course code and session number are inserted as
		// they are.
		String str = "" + CampusUtils.txLoStatusUpdateUrl + "?u=" + Uri.encode(learningParams.getAccountId()) + "&a=" +
				Uri.encode(learningParams.getAuthToken()) + "&cid=" + learningParams.getCourseCode() + "&lid=" +
				learningParams.getSessionNo() + "&f=json";
		InputStream ins = null;
		TextInfo textInfo = new TextInfo();
		textInfo.setTitle("fail");

		URLConnection url = new URL(str).openConnection();
		url.setConnectTimeout(connectTimeout);
		url.setReadTimeout(readTimeout);
		ins = url.getInputStream();

		// 正常終了
		String jsonString = readStream(ins);
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONObject resObj = json.getJSONObject("response");
			boolean success = resObj.getBoolean("success");
			if (success) {
				textInfo.setTitle("success");
			} else {
				textInfo.setTitle("fail");
			}
		} catch (JSONException e) {
			// A malformed reply is only logged; the title keeps its initial "fail".
			AppLog.errorThrowable(e.getMessage(), e);
		} finally {
			ins.close();
		}

		return textInfo;
	}
}
