package com.dorvora.android.acmobileandroidzebra.util;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import app.xml.parser.ResultDateXmlHandler;

/**
 * Requests the URL given to execute and reads the &lt;result&gt; element of the XML answer. The
 * listener receives a map with "result" true when the server answered "success", and "error"
 * holding the exception when the request or the parse failed.
 */
public class XmlResultLoader extends AsyncTask<String, Integer, Map<String, Object>> {

    public interface XmlLoadListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(Map<String, Object> results);

        void cancel();
    }

    private final XmlLoadListener listener;

    public XmlResultLoader(XmlLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    @Override
    protected Map<String, Object> doInBackground(String... urls) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            ResultDateXmlHandler handler = (ResultDateXmlHandler) JsonRpcClient.parseXmlFeed(urls[0], new ResultDateXmlHandler());
            publishProgress(100);
            results.put("result", "success".equals(handler.getResult().getTitle()));
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            results.put("result", Boolean.FALSE);
            results.put("error", e);
        }
        return results;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> results) {
        super.onPostExecute(results);
        listener.onComplete(results);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.cancel();
    }
}
