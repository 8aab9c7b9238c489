package com.dorvora.android.acmobileandroidzebra.util;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Reads back the editor HTML that WebView.evaluateJavascript returns as a JSON string literal.
 */
public class HtmlUtils {

    /**
     * Decodes the escapes of a JSON string body (quotes already removed): "\u003Cp>a\"b" gives
     * "&lt;p>a"b". Text that is not a valid string body comes back unchanged.
     */
    public static String unescape(String escaped) {
        try {
            return (String) new JSONTokener("\"" + escaped + "\"").nextValue();
        } catch (JSONException | ClassCastException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            return escaped;
        }
    }
}
