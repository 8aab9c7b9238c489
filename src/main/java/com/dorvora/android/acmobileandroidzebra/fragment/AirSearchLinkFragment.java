/*
 * Shows a search page in a WebView after an account login, and turns "acm:" links on that page
 * into a content dialog. onActivityCreated sets up the WebView and starts AccountLoginTask with
 * this fragment as its listener. onLoginSuccess keeps the returned NamedLink and loads a URL built
 * from serverUrl and searchKey, so setServerInfo has to run before the login finishes.
 * LinkWebViewClient shows and hides the loading overlay, records ordinary link URLs in currentUrl,
 * sends acm: links to handleAcmLink, and replaces a failed load with a localized error page.
 * handleAcmLink puts the link's token on the stored account, and handleAuthResult validates the
 * link; on success it adds an AirSearchDialogFragment as a child fragment.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.async.AccountLoginTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchAuth;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.LearningUrlParser;
import com.dorvora.android.acmobileandroidzebra.view.ACWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * リンク先ページ表示フラグメント
 */
public class AirSearchLinkFragment extends Fragment implements AccountLoginTask.LoginResultListener {
    /**
     * Set in onActivityCreated and passed to AccountLoginTask for its error handling in the login
     * callbacks.
     */
    private Activity activity;
    private ACWebView webView;
    private View loadingView; // ページ読み込み画面
    /**
     * Stays null until onLoginSuccess; while it is null, handleAcmLink returns early, so an acm:
     * link tapped before login does nothing.
     */
    private NamedLink item; // ログイン時に取得されるアカウント情報
    /**
     * Both are overwritten by each successful handleAuthResult and then handed to the content
     * dialog.
     */
    LearningParams params;
    LearningObj learningObject;
    /**
     * Set through setServerInfo; onLoginSuccess reads both to build the first URL, and serverUrl
     * is also passed to the dialog.
     */
    private String serverUrl;
    private String searchKey;
    private String pageTitle = null;
    private String pageHost = null;
    /**
     * Holds the last non-acm URL seen by shouldOverrideUrlLoading and is null until the first such
     * link; it is given to the dialog as its page URL.
     */
    private String currentUrl = null;
    /**
     * Base URL for the generated error page, so relative references inside that page resolve
     * against the mobile API host.
     */
    private static final String errorPageUrl = CampusUtils.mobileApiUrl + "/error.html";
    private FragmentManager fragmentManager = null; // フラグメントマネージャー
    private AirCampusLoadingDialogFragment pendingTask = null;
    /**
     * Kept so that an acm: link tapped while the dialog is still showing does not stack a second
     * dialog.
     */
    private AirSearchDialogFragment contentFragment; // コンテンツ本体のフラグメント
    private View rootView = null;
    private boolean loaded = false;

    public AirSearchLinkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Views are only looked up here; they are configured in onActivityCreated, once the
        // activity is available.
        rootView = inflater.inflate(R.layout.fragment_airsearch_link, container, false);
        loadingView = rootView.findViewById(R.id.loading_progress);
        webView = (ACWebView) rootView.findViewById(R.id.web_view);
        return rootView;
    }

    @Override
    public void onLoginSuccess(NamedLink item) {
        // ログインに成功すると、ここでWebViewにデータをロードする
        this.item = item;

        // Only AirSearchType.AIRSEARCH is used; the page loads after login so the WebView requests
        // it with the account logged in.
        String learningLink = CampusUtils.buildAirSearchUrl(serverUrl, searchKey, AirSearchType.AIRSEARCH);
        webView.loadUrl(learningLink);
    }

    @Override
    public void onLoginFailure(Exception e) {
        AccountLoginTask.handleError(activity, e);
    }

    @Override
    public void onInvalidAccount(NamedLink item, Exception ex) {
        AccountLoginTask.handleError(activity, ex);
        AccountLoginTask.redirectToLogin(getActivity(), item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // screen rotation
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // All settings and both clients are applied before the login task starts, because
        // onLoginSuccess loads the URL as soon as it is called.
        final WebSettings settings = webView.getSettings();
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        settings.setJavaScriptEnabled(true);
        final String userAgent = CampusUtils.buildUserAgent(activity);
        settings.setUserAgentString(userAgent);
        webView.setWebViewClient(new LinkWebViewClient());

        // ミックスコンテンツ対策
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebChromeClient(createChromeClient(activity));

        // WebViewをログイン状態にするため認証を行う
        new AccountLoginTask(activity, this).execute();

    }

    /**
     * ページの読み込み状態とリンクを処理するWebViewClient
     */
    class LinkWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String.matches needs the whole URL to match, so this accepts any URL that starts
            // with "acm:"; returning true keeps the WebView from trying to open the custom scheme.
            if (url.matches("^acm:.*$")) {
                handleAcmLink(url);
                return true;
            } else {
                // Other URLs are remembered and then left to the default handling, which lets the
                // WebView load them.
                currentUrl = url; // リンク先URLを保持
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description, final String failingUrl) {
            // ローケルによって表示を分岐
            Locale locale = Locale.getDefault();
            InputStream is;
            // Only ja_JP (Locale.JAPAN) or plain ja (Locale.JAPANESE) selects the Japanese
            // template; ja with any other region uses the default one.
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                // 日本語
                is = rootView.getResources().openRawResource(R.raw.loaderror_ja);
            } else {
                is = rootView.getResources().openRawResource(R.raw.loaderror);
            }
            // readLine drops line endings, so the template lines are joined without newlines. If a
            // read fails, the error is logged and the page is built from whatever was read up to
            // that point.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder buf = new StringBuilder();
            try {
                String str;
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            // The description is HTML-escaped before it replaces every ${message} placeholder, so
            // characters such as < and & show up as text.
            String errorPage = buf.toString().replace("${message}", TextUtils.htmlEncode(description));

            // 履歴を取得
            WebBackForwardList willBeHistory = view.copyBackForwardList();
            // A start of 1 begins the search at the second-to-last history entry.
            String formerUrl = findPreviousUrl(willBeHistory, failingUrl, 1);

            // formerUrl is used as the history URL, so going back from the error page goes to the
            // entry before the failure. It is null when no earlier entry exists.
            view.loadDataWithBaseURL(errorPageUrl, errorPage, "text/html", "utf-8", formerUrl);
            CampusUtils.showToast(getActivity(), description);
            AppLog.warn("errorCode=" + errorCode + ",history=" + formerUrl);
        }

        /**
         * Walks backward from index size-start-1 and skips entries whose URL equals failingUrl.
         * For example, with 3 entries, start 1 checks index 1; if that entry matches, start 2
         * checks index 0; if that matches too, start 3 gives size-start = 0 and the method returns
         * null.
         */
        private String findPreviousUrl(WebBackForwardList history, String failingUrl, int start) {
            if (history == null || history.getSize() - start <= 0) {
                return null;
            }
            WebHistoryItem item = history.getItemAtIndex(history.getSize() - start - 1);
            if (item == null) {
                return null;
            }
            String url = item.getUrl();
            if (url != null && url.equals(failingUrl)) {
                // 失敗したURLと同じ場合は別の履歴を探す
                return findPreviousUrl(history, failingUrl, start + 1);
            }
            return item.getUrl();
        }
    }

    /**
     * サーバURLと検索キーを設定する
     */
    public void setServerInfo(String serverUrl, String searchKey) {
        this.serverUrl = serverUrl;
        this.searchKey = searchKey;
    }

    private void handleAcmLink(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // The token is taken from the URI path; the scheme and query are not used.
        String authUrl = LearningUrlParser.extractAuthToken(path);
        if (item == null) {
            return;
        }
        // アカウント情報のauthTokenにパラメータをセット
        item.setAuthToken(authUrl);
        AppLog.debug(item.getAuthToken());
        // Validation works on the same path the token came from, checked against the token just
        // stored.
        handleAuthResult(uri.getPath());
    }

    /**
     * 認証結果を処理する。コンテンツを表示 or エラーを通知。
     */
    private void handleAuthResult(String path) {
        // SUCCESS builds fresh params and learningObject; every other result shows one of three
        // toasts and leaves the previous values in place.
        AirSearchAuth authResult = LearningUrlParser.validateAuthUrl(path, item.getAuthToken());
        if (authResult == AirSearchAuth.SUCCESS) {
            params = LearningUrlParser
                    .buildLearningParams(path, item);
            learningObject = LearningUrlParser.parseLearningObject(path);
        } else {
            // 認証エラー
            if (authResult == AirSearchAuth.INVALID_URL) {
                CampusUtils.showToast(getActivity(), getString(R.string.as_url_invalid));
            } else if (authResult == AirSearchAuth.CONNECTION_FAILED) {
                CampusUtils.showToast(getActivity(), getString(R.string.server_connection_failed));
            } else {
                CampusUtils.showToast(getActivity(), getString(R.string.authorization_failed));
            }
        }
        // If the dialog is already showing, the method returns here, so a repeated link only
        // refreshes params and learningObject.
        if (authResult == AirSearchAuth.SUCCESS) {
            // コンテンツを読み込む
            if (contentFragment != null && contentFragment.isDialogShowing()) {
                return;
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            try {
                // If newInstance throws IOException, the error is only logged and no dialog is
                // added.
                contentFragment = AirSearchDialogFragment.newInstance(
                        params, learningObject, AirSearchType.AIRSEARCH, currentUrl, serverUrl, null);
                // ダイアログを閉じさせない
                contentFragment.setCancelable(false);
                // The dialog is added with no container and no tag, so it is reached only through
                // the contentFragment field.
                ft.add(contentFragment, null);
                ft.commit();

            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns a WebChromeClient with no overridden methods, so the WebView keeps the default
     * chrome behavior.
     */
    private WebChromeClient createChromeClient(final Activity activity) {
        return new WebChromeClient() {
        };
    }
}
