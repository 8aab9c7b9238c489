/*
 * Sets WebView user agents from CampusUtils values and tests whether a URL points to an image.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.webkit.WebView;

public class WebViewUtils {
    /**
     * WebViewのユーザーエージェントを明示的にセットする
     */
    public static void applyUserAgent(WebView wv, Activity context) {
        if (wv == null) return;

        String userAgent = CampusUtils.getUserAgent(context);
        wv.getSettings().setUserAgentString(userAgent);
    }


    // WebViewのuserAgentを適用する
    public static void applyUserAgentForUrl(WebView wv, Activity context) {

        // The prefix agent is used only while the loaded URL contains the mobile API URL;
        // otherwise null restores the WebView's default agent.
        if (wv==null || wv.getUrl()==null) return;

        int posMobileApi = wv.getUrl().indexOf(CampusUtils.mobileApiUrl);

        if (posMobileApi>=0) {
            String userAgent = CampusUtils.buildUserAgentPrefix(context);
            wv.getSettings().setUserAgentString(userAgent);
        } else {
            wv.getSettings().setUserAgentString(null);
        }
    }

    public static boolean isImageUrl(String url) {

        if (url==null) return false;

        url = url.toLowerCase();

        return url.matches("^http(|s)://.*\\.(jpg|png|jpeg|gif|bmp|heic|heif)$");
    }
}
