package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

/**
 * WebView clients shared by the web page screens.
 */
public class WebViewClients {

    /**
     * Keeps the pages of a fragment's WebView signed in: a campus-site link is opened through the
     * direct-auth bridge with the account's session, a file link is handed to the callback for
     * download, and mail, phone and other non-web links go to the apps that handle them.
     */
    public static class AuthWebViewClient extends WebViewClient {

        /** Receives the links that are files to download. */
        public interface CookieCallback {
            void onDownloadRequested(String url);
        }

        private final Fragment fragment;
        private final Handler handler;
        private final boolean showProgress;
        private final String accountId;
        private final String authToken;
        private final CookieCallback callback;

        /**
         * @param showProgress whether the activity's progress bar is shown while a page loads
         */
        public AuthWebViewClient(Fragment fragment, Handler handler, boolean showProgress, String accountId,
                                 String authToken, CookieCallback callback) {
            this.fragment = fragment;
            this.handler = handler;
            this.showProgress = showProgress;
            this.accountId = accountId;
            this.authToken = authToken;
            this.callback = callback;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Activity activity = fragment.getActivity();
            if (showProgress && activity instanceof AppCompatActivity && CampusUtils.isActivityAlive(activity)) {
                CampusUtils.showProgressBar((AppCompatActivity) activity);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Activity activity = fragment.getActivity();
            if (showProgress && CampusUtils.isActivityAlive(activity)) {
                CampusUtils.hideProgressBar(activity);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            if (FileUtil.isDownloadableDocumentUrl(url) || FileUtil.isSharedFileUrl(url)) {
                if (callback != null) {
                    handler.post(() -> callback.onDownloadRequested(url));
                }
                return true;
            }
            String scheme = request.getUrl().getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
                return true;
            }
            if (WebViewActivity.isSiteUrl(url) && !url.contains("/direct?continue=")
                    && accountId != null && authToken != null) {
                view.loadUrl(CampusUtils.buildDirectContinueUrl(url, accountId, authToken));
                return true;
            }
            return false;
        }
    }
}
