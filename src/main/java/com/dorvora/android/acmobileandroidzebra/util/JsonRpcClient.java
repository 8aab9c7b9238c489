/*
 * Posts JSON-RPC requests over HTTP and builds direct-authentication URLs and XML feed reads for
 * the same service. postJsonRpc and postJsonRpcRaw share one path: the method name is written into
 * the caller's JSON object, and the body is posted as UTF-8 to an endpoint URL from CampusUtils. A
 * 200 response is read fully and parsed as a JSONObject; any other status becomes a
 * JsonRpcException. authenticatedUrl wraps a target page in a continue URL, with
 * buildDirectAuthUrl as its fallback, and parseXmlFeed streams a feed into a caller-supplied SAX
 * handler.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.xml.parser.BaseXmlHandler;

/**
 * This class provides a way to connect to our JsonRpc Servers
 */
public class JsonRpcClient {

    /**
     * Names for callers to pass as methodName; they are public and not final, so any assignment
     * changes the name every later caller sends.
     */
    public static String startAuthMethod = "ac.StartAuth";
    public static String executeAuthMethod = "ac.ExecuteAuth";
    public static String checkAuthMethod = "ac.CheckAuth";
    public static String authSynchMethod = "acex.AuthSynch";
    public static String postMessageMethod = "ac.PostMessage";
    public static String deleteMessageMethod = "ac.DeleteMessage";
    public static String commitPostMethod = "ac.CommitPost";
    public static String updateDraftMethod = "ac.UpdateDraft";
    public static String sendDraftMethod = "ac.SendDraft";
    public static String deleteDraftMethod = "ac.DeleteDraft";
    public static String deleteDraftFileMethod = "ac.DeleteDraftFile";
    public static String postErrorReportMethod = "ac.PostErrorReport";
    public static String updateStackMethod = "ac.UpdateStack";
    public static String deleteStackMethod = "ac.DeleteStack";


    /**
     * Mutates the given object by putting methodName, replacing any earlier value, so a reused
     * object keeps the last name. Throws JsonRpcException for a non-200 status, IOException for
     * connection or timeout failures, and JSONException when a 200 body is not a JSON object.
     */
    public static JSONObject postJsonRpc(Context context, String methodName, JSONObject json) throws JsonRpcException, IOException, JSONException {
        json.put("methodName", methodName);
        AppLog.verboseTagged(JsonRpcClient.class, "json -> " + json.toString());
        String jsonStr = json.toString();

        DataOutputStream dos = null;
        InputStream is = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;
        try {
            // Enable TrafficStats to monitor your web traffic
            TrafficStats.setThreadStatsTag(1008);

            URL urlPost = new URL(CampusUtils.rpcJsonUrl);
            AppLog.debug("JDOE - urlPost: " + urlPost);
            AppLog.debug("JDOE - json: " + json);

            // Open a HTTP  connection to  the URL
            conn = (HttpURLConnection) urlPost.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            // Five seconds to connect and ten for each read; a slow server surfaces as a
            // SocketTimeoutException, which is an IOException.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", CampusUtils.buildUserAgent(context));
            // Content-Length must count encoded bytes, not characters: each accented Latin letter
            // adds one byte beyond the string's length in UTF-8.
            byte[] jsonStrBytes = jsonStr.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(jsonStrBytes.length));

            conn.connect();

            // set params
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(jsonStrBytes, 0, jsonStrBytes.length);

            // finalize write
            dos.flush();
            // The body must be completely written before getResponseCode, which sends the request
            // if needed and blocks until the status arrives.
            dos.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                is = conn.getErrorStream();
                // With no error body to read, only the HTTP status is reported, with fault code 0
                // and an empty message.
                if (is == null) {
                    throw new JsonRpcException(0, "", responseCode);
                }
                bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = bufferedReader.readLine();
                // readLine drops line breaks, so the joined text has no newlines; JSON parsing is
                // unaffected.
                while (line != null) {
                    sb.append(line);
                    line = bufferedReader.readLine();
                }

                String errorStr = sb.toString();
                try {
                    // Expects an error body such as {"faultCode": n, "faultString": "..."}; a body
                    // missing either key or not JSON falls to the catch below, which reports fault
                    // code 0 with the raw text.
                    JSONObject jsonError = new JSONObject(errorStr);
                    int faultCode = jsonError.getInt("faultCode");
                    String faultString = jsonError.getString("faultString");

                    throw new JsonRpcException(faultCode, faultString, responseCode);
                } catch (JSONException e) {
                    throw new JsonRpcException(0, errorStr, responseCode, e.getCause());
                }
            } else {
                is = conn.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = bufferedReader.readLine();
                }
                // A 200 body that is empty or a JSON array fails here with JSONException.
                return new JSONObject(sb.toString());
            }
        } finally {
            // Runs on success and on every error path, including after a JsonRpcException has been
            // thrown.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same request and reading steps as postJsonRpc, but against a different endpoint URL, without
     * the debug logging of URL and body, and with any non-200 body passed through unparsed.
     */
    public static JSONObject postJsonRpcRaw(Context context, String methodName, JSONObject json) throws JsonRpcException, IOException, JSONException {
        json.put("methodName", methodName);
        AppLog.verboseTagged(JsonRpcClient.class, "json -> " + json.toString());
        String jsonStr = json.toString();

        DataOutputStream dos = null;
        InputStream is = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;
        try {
            // Enable TrafficStats to monitor your web traffic
            TrafficStats.setThreadStatsTag(1008);

            URL urlPost = new URL(CampusUtils.xmlRpcJsonUrl);

            // Open a HTTP  connection to  the URL
            conn = (HttpURLConnection) urlPost.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", CampusUtils.buildUserAgent(context));
            byte[] jsonStrBytes = jsonStr.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(jsonStrBytes.length));

            conn.connect();

            // set params
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(jsonStrBytes, 0, jsonStrBytes.length);

            // finalize write
            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                is = conn.getErrorStream();
                if (is == null) {
                    throw new JsonRpcException(0, "", responseCode);
                }
                bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = bufferedReader.readLine();
                }

                String errorStr = sb.toString();
                // The whole error body becomes the message, always with fault code 0.
                throw new JsonRpcException(0, errorStr, responseCode);
            }   else {
                is = conn.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = bufferedReader.readLine();
                }
                return new JSONObject(sb.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Returns a direct-auth URL whose continue parameter holds the target page with sience and key
     * added as the u and a query parameters.
     */
    public static String authenticatedUrl(String url, String sience, String key) {
        // Survey statistics pages are opened without the direct-auth redirect
        if (url.toLowerCase().matches("^http(|s)://(|www\\.|api\\.|system\\.|portal\\.)(|develop-|staging-)campus\\.example/svlenquete/statistics\\?enquete_id=.*"))
            return url;

        // Used only as the fallback if encoding below throws; unlike the main result it leaves the
        // target unencoded and omits the prefix when the target already starts with the
        // direct-auth path.
        StringBuilder urlBuilder = buildDirectAuthUrl(url, sience, key);
        try {
            StringBuilder directUrl = new StringBuilder();
            directUrl.append("https://www.campus.example");
            directUrl.append("/svlAuth/direct?continue=");
            // The target and its added query are encoded as one continue value. Example: target
            // /page with sience "a b" gives continue=%2Fpage%3Fu%3Da%2520b%26a%3D..., since
            // Uri.encode turns the space into %20 and URLEncoder then encodes that percent sign as
            // %25.
            directUrl.append(URLEncoder.encode(url + (url.contains("?") ? "&" : "?") +
                    "u=" + Uri.encode(sience) +
                    "&a=" + Uri.encode(key) +
                    "&device_type=android", "UTF-8"));
            return directUrl.toString();
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            return urlBuilder.toString();
        }
    }


    /**
     * Parses the document at apiUrl into the given handler and returns that same handler, from
     * which the caller reads the results; connection, parser setup and parse errors propagate as
     * the declared exceptions.
     */
    public static BaseXmlHandler parseXmlFeed(String apiUrl, BaseXmlHandler xmlHandler) throws IOException,
            ParserConfigurationException, SAXException {
        URL url;
        URLConnection connection;
        SAXParserFactory factory;
        SAXParser parser;
        InputSource inputSource;

        // Tags sockets opened on this thread for system traffic statistics; the tag stays set on
        // the thread after the method returns.
        TrafficStats.setThreadStatsTag(1008);

        // Read XML Feed
        url = new URL(apiUrl);
        connection = url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // Set up SAX parser
        factory = SAXParserFactory.newInstance();
        // The handlers match elements by local name, which a parser reports only when it is
        // namespace aware.
        factory.setNamespaceAware(true);
        parser = factory.newSAXParser();
        // No charset is set on the source, so the parser takes the encoding from the XML
        // declaration or byte-order mark.
        inputSource = new InputSource(connection.getInputStream());
        parser.parse(inputSource, xmlHandler);

        return xmlHandler;
    }

    /**
     * Builds the URL by plain concatenation: the prefix is added only when the target does not
     * already begin with it, then u, a and device_type follow "?" or, when the target already has
     * a query, "&".
     */
    private static StringBuilder buildDirectAuthUrl(String url, String sience, String key) {
        StringBuilder urlBuilder = new StringBuilder();

        if (!url.matches("^https://www.campus.example/svlAuth/direct\\?continue=.*")) {
            urlBuilder.append("https://www.campus.example");
            urlBuilder.append("/svlAuth/direct?continue=");
        }
        urlBuilder.append(url);

        if (url.contains("?")) {
            urlBuilder.append("&");
        } else {
            urlBuilder.append("?");
        }

        // sience and key are percent-encoded once; the target URL itself is appended unchanged.
        urlBuilder.append("u=").append(Uri.encode(sience));
        urlBuilder.append("&a=").append(Uri.encode(key));
        urlBuilder.append("&device_type=android");
        return urlBuilder;
    }

}
