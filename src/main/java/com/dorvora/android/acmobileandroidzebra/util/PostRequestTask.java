/*
 * Sends the collected parameters as a form-encoded POST to one URL on a background thread. A
 * caller builds it with the URL, adds pairs with addParam, then calls execute. The response body
 * is never read; only the status code is checked. A status other than 200, or any exception,
 * stores the error and cancels the task, so onCancelled logs the message and nothing is returned
 * to the caller.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class PostRequestTask extends AsyncTask<Void, Void, Void> {

    private String url;
    /**
     * Adding the same key twice keeps only the later value, since the map replaces it.
     */
    private HashMap<String, String> params = null;
    private Exception error;

    public PostRequestTask(String url) {
        this.url = url;
        this.params = new HashMap<String, String>();
    }

    /**
     * Receive a map of values and encode them as url parameters
     *
     * @throws java.io.UnsupportedEncodingException
     */
    public static String encodeParams(HashMap<String, String> params, String encoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        boolean first = true;
        // HashMap gives no fixed iteration order, so the pairs may not come out in the order they
        // were added.
        for (String key : params.keySet()) {
            if (first) {
                first = false;
            } else {
                encodedParams.append("&");
            }
            // Both key and value are form-encoded; for example key "name" with value "a b&c" gives
            // "name=a+b%26c".
            encodedParams.append(URLEncoder.encode(key, encoding));
            encodedParams.append("=");
            // A null value still writes "key=", with nothing after the equals sign.
            if (params.get(key) != null) {
                encodedParams.append(URLEncoder.encode(params.get(key), encoding));
            }
        }
        return encodedParams.toString();
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // call your server
        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        StringBuilder requestLog = new StringBuilder();
        try {
            String encodedParams = encodeParams(params, "UTF-8");
            requestLog.append(encodedParams);

            // Enable TrafficStats to monitor your web traffic
            TrafficStats.setThreadStatsTag(1002);

            URL urlRegister = new URL(url);

            // Open a HTTP  connection to  the URL
            conn = (HttpURLConnection) urlRegister.openConnection();
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", String.format("application/x-www-form-urlencoded; charset=%s", "UTF-8"));
            conn.connect();

            // set params
            dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which loses nothing here because
            // form encoding leaves only ASCII characters.
            dos.writeBytes(encodedParams);

            // finalize write
            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                error = new Exception("Error HTTP Status Code -> " + responseCode);
                // Cancelling from inside doInBackground makes AsyncTask run onCancelled instead of
                // onPostExecute once this method returns.
                cancel(true);
            }
        } catch (Exception ex) {
            error = ex;
            cancel(true);
        } finally {
            // The nested finally still disconnects when the second flush or close throws.
            try {
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // The error is null when the task was cancelled from outside.
        if (error != null) {
            AppLog.error(error.getMessage());
        }
    }
}
