/*
 * Posts a JSON body to CampusUtils.rpcJsonUrl on a background AsyncTask and hands the parsed JSON
 * response to a JsonResultListener. postJson adds u, a and the method name to the caller's data
 * object, sends it as UTF-8 and reads the reply line by line. Any failure, including a non-200
 * status, is stored in error and the task is cancelled, so the listener gets onError instead of
 * onSuccess.
 */
package app.course.api;

import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonPoster {
    /**
     * Written by the background task right before cancel(true) and read in onCancelled to report
     * the failure.
     */
    private Exception error;
    public void postJson(final String u, final String a, final String mehodName, final JSONObject data, final JsonResultListener listener){
        AsyncTask<Object,Void, JSONObject> task = new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                // The casts follow the execute order: u, a, mehodName, data.
                String urlinfo = (String) params[0];
                String ainfo = (String) params[1];
                String mehodName = (String) params[2];
                JSONObject values = (JSONObject) params[3];
                HttpURLConnection connection = null;

                try {
                    // These puts change the caller's data object in place, and they replace any
                    // existing u, a or methodName keys.
                    values.put("u", urlinfo);
                    values.put("a", ainfo);
                    values.put("methodName", mehodName);
                }catch(Exception e){
                    // A failed put cancels before any connection is opened.
                    error = e;
                    this.cancel(true);
                    return null;
                }

                try {
                    // The target is always CampusUtils.rpcJsonUrl; u travels only inside the JSON
                    // body.
                    URL url = new URL(CampusUtils.rpcJsonUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    //write POST content
                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    // The body is exactly values.toString() encoded as UTF-8, which matches the
                    // charset declared in Content-Type.
                    dos.write(values.toString().getBytes("UTF-8"));
                    dos.flush();
                    dos.close();

                    //Response check
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK){
                        error = new Exception("Request Error: Status Code -> " + String.valueOf(status));
                        this.cancel((true));
                        return null;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so a multi-line reply is joined without
                    // separators before parsing; outside string values JSON treats the breaks as
                    // whitespace, so the parse result is the same.
                    String line = reader.readLine();
                    while (line != null){
                        sb.append(line);
                        line = reader.readLine();
                    }
                    return new JSONObject(sb.toString());
                }catch(Exception e){
                    // IO, JSON and URL failures all end here the same way; the finally block still
                    // disconnects.
                    error = e;
                    this.cancel(true);
                    return null;
                } finally {
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onCancelled(JSONObject jsonObject) {
                // This overload receives the null result; error was set before cancel, so onError
                // gets the cause.
                super.onCancelled(jsonObject);
                //リクエストとレスポンス処理の失敗
                listener.onError(error);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);

                // Reached only when the task was not cancelled, so jsonObject holds the parsed
                // reply.
                listener.onSuccess(jsonObject);
            }

        };
        task.execute(u,a,mehodName,data);
    }
}
