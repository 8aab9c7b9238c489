package com.dorvora.android.acmobileandroidzebra.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a JSON object with a GET on the URL given to execute. The listener receives a map
 * holding "result" (Boolean), "json" (JSONObject) and, when the body is not JSON, "error".
 * A non-200 status goes to onError with that status; a connection that fails or times out goes
 * to onTimeout.
 */
public class JsonLoadTask extends AsyncTask<String, Integer, Map<String, Object>> {

    public interface JsonLoadListener {
        /** Before the request, on the UI thread. */
        void onRequestStart();

        /** Percent of the body read so far, on the UI thread. */
        void onProgress(int progress);

        /** The parsed response, on the UI thread. */
        void onResult(Map<String, Object> result);

        /** At the start of the background work, on the worker thread. */
        void onWorkStart();

        /** The server answered with a status other than 200, on the UI thread. */
        void onError(Exception error, Integer httpsStatus);

        /** The server could not be reached or stopped answering, on the UI thread. */
        void onTimeout();
    }

    private static final int TIMEOUT_MILLIS = 30000;

    private final JsonLoadListener listener;
    private int responseCode;
    private Exception error;
    private boolean timedOut = false;

    public JsonLoadTask(JsonLoadListener listener) {
        this.listener = listener;
    }

    /** The HTTP status of the last response, 0 before one has arrived. */
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onRequestStart();
    }

    @Override
    protected Map<String, Object> doInBackground(String... urls) {
        listener.onWorkStart();

        Map<String, Object> result = new HashMap<String, Object>();
        HttpURLConnection con = null;
        try {
            TrafficStats.setThreadStatsTag(1003);
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setRequestMethod("GET");
            con.connect();

            responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                error = new IOException("Error HTTP Status Code -> " + responseCode);
                return null;
            }

            int length = con.getContentLength();
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
                if (length > 0) {
                    publishProgress((int) (body.size() * 100L / length));
                }
            }
            in.close();

            try {
                result.put("json", new JSONObject(body.toString("UTF-8")));
                result.put("result", Boolean.TRUE);
            } catch (JSONException e) {
                result.put("result", Boolean.FALSE);
                result.put("error", e);
            }
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            error = e;
            timedOut = true;
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        if (timedOut) {
            listener.onTimeout();
        } else if (result == null) {
            listener.onError(error, responseCode);
        } else {
            listener.onResult(result);
        }
    }
}
