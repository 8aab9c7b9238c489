/*
 * Posts the user and auth values as URL-encoded form data to a fixed notify endpoint in the
 * background. doInBackground encodes the pair with PostRequestTask.encodeParams, opens the
 * connection, writes the body and reads the status, and it records any non-200 status or exception
 * in error. It returns false on every path, and onPostExecute does nothing beyond the superclass,
 * so nothing is reported back to the caller.
 */
package app.async;

import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.PostRequestTask;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class NotifyReadTask extends AsyncTask<Void, Void, Boolean>{
    protected String user, auth;
    protected Exception error;

    public NotifyReadTask(String user, String auth) {
        this.auth = auth;
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("u", user);
        postParams.put("a", auth);

        String formData = null;
        try {
            formData = PostRequestTask.encodeParams(postParams, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // An encoding failure or an empty result returns before any connection is opened.
        if(StringUtil.isEmpty(formData)) {
            return false;
        }
        URL u;
        HttpURLConnection urlConnection = null;
        DataOutputStream outputStream = null;
        try {
            // Content-Length is taken from the UTF-8 byte count of formData.
            byte[] postBytes = formData.getBytes("UTF-8");
            u = new URL("https://api.learning.example/notify/read");

            urlConnection = (HttpURLConnection) u.openConnection();

            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(postBytes.length));

            // connect opens the connection before the output stream is taken; the body is written
            // afterwards, and getResponseCode completes the exchange.
            urlConnection.connect();

            outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.writeBytes(formData);
            outputStream.flush();

            final int responseCode = urlConnection.getResponseCode();
            // A status other than 200 is stored in error rather than thrown, so execution
            // continues to the cleanup below.
            if(responseCode != 200) {
                error = new Exception("Error HTTP Status Code -> " + String.valueOf(responseCode));;
            }

        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            // error holds the exception from any step above, including URL creation, connecting
            // and writing.
            error = e;
        } finally {
            // An IOException while closing is kept only when no earlier error was recorded.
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
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

}
