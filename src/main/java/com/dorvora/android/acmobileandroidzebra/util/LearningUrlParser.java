/*
 * Pulls fields out of slash-separated URLs by position. Each method URL-decodes the whole string
 * as UTF-8 before splitting on "/", so an encoded %2F also becomes a separator. Positions count
 * the scheme piece and the empty piece from the double slash.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchAuth;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LearningUrlParser {
    public static LearningObj parseLearningObject(String url) {
        // URLの解析
        String [] params = null;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            params = url.split("/");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        LearningObj learningObj = new LearningObj();
        learningObj.setLanguage(params[3]);
        learningObj.setObjectCode(params[4]);

        return learningObj;
    }

    public static LearningParams buildLearningParams(String url, NamedLink networkParams) {
        // URLの解析
        String [] params = null;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            params = url.split("/");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // The file name is the third piece; the account ID and token come from networkParams, not
        // from the URL.
        return (new LearningParams.LearningParamsBuilder())
            .setFileName(params[2])
            .setAccountId(networkParams.getName())
            .setAuthToken(networkParams.getAuthToken())
            .build();
    }

    public static String extractAuthToken(String url) {
        String [] params = null;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            params = url.split("/");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        // Exactly eight pieces are required. split drops trailing empty pieces, so a URL ending in
        // "/" with an empty token fails this check.
        if (params.length != 8)
            return null;

        return params[7];
    }

    /**
     * Returns INVALID_URL when the piece count is not eight, INVALID_AUTH_TOKEN when the eighth
     * piece differs from expectedAuthToken, and SUCCESS otherwise.
     */
    public static AirSearchAuth validateAuthUrl(String url, String expectedAuthToken) {
        String [] params = null;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            params = url.split("/");

            // Debug logging replaces the token piece at index 7 with ***.
            if (AppLog.debugEnabled) {
                StringBuffer sb = new StringBuffer();
                sb.append("acmDecode:");

                for (int i = 0; i < params.length; i++) {
                    // 認証トークンはログに出力しない
                    sb.append(i == 7 ? "***" : params[i]).append(",");
                }

                AppLog.debug(sb.toString());
            }
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (params.length != 8)
            return AirSearchAuth.INVALID_URL;

        // 認証情報の取得
        String authToken = params[7];
        if (!expectedAuthToken.equals(authToken))
            return AirSearchAuth.INVALID_AUTH_TOKEN;

        return AirSearchAuth.SUCCESS;
    }
}
