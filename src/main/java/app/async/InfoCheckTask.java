/*
 * Sends the check state of a list of information ids to the server in the background and reports
 * the outcome through an InfoCheckListener. doInBackground sends user and auth in the query string
 * built by buildUrl and writes a JSON body of the form {"id":[...]}. It uses DELETE when remove is
 * true and POST otherwise. A 200 response calls onCheckSucceeded from the background thread, so
 * setListener must be called before execute. Any other status or exception is stored in error, and
 * onPostExecute then calls onCheckFinished on the main thread when a listener is set.
 */
package app.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.PostRequestTask;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 情報のチェック状態を送信するAsyncTask
 */
public class InfoCheckTask extends AsyncTask<Void, Void, Boolean>{

    protected String user, auth;
    /**
     * Holds the first failure recorded: a non-200 status, an exception from the request, or a
     * close failure when nothing was recorded before it.
     */
    protected Exception error;
    protected Boolean remove;
    private Boolean enabled;
    private List<Integer> ids;
    protected Context context;
    private String checkUrl= "https://api.learning.example/information/check/";
    private InfoCheckListener listener;

    public InfoCheckTask(String user, String auth, Boolean remove, Context context, List<Integer> ids, Boolean enabled) {
        this.auth = auth;
        this.user = user;
        this.context = context;
        this.ids = ids;
        this.enabled = enabled;
        this.remove = remove;
    }

    /**
     * user and auth are URL-encoded and appended to the query string.
     */
    public String buildUrl() {
        // Example: user "a b" and auth "x&y" give the path plus ?u=a+b&a=x%26y, since URLEncoder
        // turns spaces into plus signs and escapes the ampersand.
        String url = CampusUtils.aircampUrl + "/information/check/";
        url += "?u=" + encode(user);
        url += "&a=" + encode(auth);
        return url;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; the exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String formData = null;
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("u", user);
        postParams.put("a", auth);

        try {
            formData = PostRequestTask.encodeParams(postParams, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // The encoded form data is not sent; it serves only as a guard, so an encoding failure or
        // an empty result returns false before any connection is opened.
        if(StringUtil.isEmpty(formData)) {
            return false;
        }

        JSONObject json = new JSONObject();
        URL u;
        HttpURLConnection urlConnection = null;
        DataOutputStream outputStream = null;
        JSONArray jsonArray = new JSONArray(ids);
        boolean result = false;
        try {
            // For ids 3 and 7 the body becomes {"id":[3,7]}; if put fails, the body is sent as {}.
            json.put("id", jsonArray);
        } catch (Exception e) {
            // 失敗時はidなしで送信する
        }

        String jsonString = json.toString();

        try {
            byte[] postBytes = jsonString.getBytes("utf-8");
            u = new URL(buildUrl());
            urlConnection = (HttpURLConnection) u.openConnection();
            // The same JSON body is sent with either method.
            if(remove) {
                urlConnection.setRequestMethod("DELETE");
            } else {
                urlConnection.setRequestMethod("POST");
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(postBytes.length));

            // The body is written and flushed before connect and getResponseCode, and
            // getResponseCode sends the request and waits for the status.
            outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(postBytes);
            outputStream.flush();
            urlConnection.connect();


            final int responseCode = urlConnection.getResponseCode();
            // Only an exact 200 counts as success; any other code, including other 2xx codes, is
            // recorded in error.
            if(responseCode != 200) {
                error = new Exception("Error HTTP Status Code -> " + String.valueOf(responseCode));
            } else {
                listener.onCheckSucceeded(enabled, remove);
            }

        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            error = e;
        } finally {
            // A close failure is kept only when nothing was recorded earlier, and disconnect runs
            // in the inner finally even if closing threw.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                if (error == null) {
                    error = e;
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        // onPostExecute does not use this value; the caller learns the outcome only through the
        // listener callbacks.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(listener != null) {
            listener.onCheckFinished();
        }
    }

    public void setListener(InfoCheckListener listener) {
        this.listener = listener;
    }

    public interface InfoCheckListener {
        void onCheckSucceeded(Boolean enabled, Boolean removed);
        void onCheckFinished();
    }
}
