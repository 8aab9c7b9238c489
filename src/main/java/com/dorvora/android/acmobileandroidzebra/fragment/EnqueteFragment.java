/*
 * Shows a survey page in a WebView after signing the user in. onActivityCreated sets up the view
 * and starts AccountLoginTask; only on success does it wrap the survey address in a direct-login
 * URL, install the chrome client and load the page. EnqueteWebViewClient keeps every navigation
 * inside this view, hands document and image links to FileDownloader with the page's cookie, and
 * replaces failed loads with a local error page. The chrome client drives the activity's progress
 * and title, closes the screen on the thanks alert, and opens a file picker whose answer comes
 * back through onActivityResult via the shared filePathCallback field.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.EnqueteActivity;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.WebViewUtils;
import app.async.AccountLoginTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

public class EnqueteFragment extends Fragment implements WebViewProvider {
    /**
     * Base URL given to the error page HTML, so relative links in that page resolve against the
     * mobile API host and not against the failing page.
     */
    private static final String errorPageUrl = CampusUtils.mobileApiUrl + "/error.html";
    /**
     * Called at the end of a load, both when a page finishes and after an error page replaces a
     * failed one, so the spinner is hidden either way.
     */
    interface PageLoadListener {
        void onPageLoaded();
    }
    class EnqueteWebViewClient extends WebViewClient {
        private PageLoadListener listener;

        EnqueteWebViewClient(PageLoadListener listener) {
            this.listener = listener;
        }

        /**
         * Walks back from the entry before the newest one, skipping entries equal to the failing
         * URL, and returns the first other URL, or null when the history runs out or clearHistory
         * is set. Example: with three entries and seek 1 it checks index 1; if that is the failing
         * URL, seek 2 checks index 0; seek 3 gives size minus seek equal to 0 and returns null.
         */
        private String findPreviousUrl(WebBackForwardList list, String url, int seek) {
            if (list == null || list.getSize() - seek <= 0) {
                return null;
            }
            WebHistoryItem item = list.getItemAtIndex(list.getSize() - seek - 1);
            if (item == null) {
                return null;
            }
            // With clearHistory on, no earlier page is offered, so the error page is recorded
            // without a previous page URL.
            if (clearHistory) {
                return null;
            }
            String itemUrl = item.getUrl();
            if (itemUrl != null && itemUrl.equals(url)) {
                return findPreviousUrl(list, url, seek + 1);
            } else {
                return item.getUrl();
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            listener.onPageLoaded();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Locale locale = Locale.getDefault();
            InputStream is;
            // Only a default locale exactly equal to ja_JP or ja picks the Japanese template; any
            // other locale, including other Japanese variants, gets the general one.
            if (!locale.equals(Locale.JAPAN) && !locale.equals(Locale.JAPANESE)) {
                is = view.getResources().openRawResource(R.raw.loaderror);
            } else {
                is = view.getResources().openRawResource(R.raw.loaderror_ja);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Read errors are only logged, so a partly read or empty template still goes on to be
            // shown.
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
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

            String content = sb.toString();
            // The description is HTML-escaped before it fills the ${message} slot, so its text
            // shows literally and is not parsed as markup.
            content = content.replace("${message}", Html.escapeHtml(description));
            // Seek 1 starts at the entry before the newest; the result is passed as the history
            // URL, so the error page is recorded in history under that earlier URL and not under
            // the failing one.
            String prevUrl = findPreviousUrl(view.copyBackForwardList(), failingUrl, 1);
            view.loadDataWithBaseURL(errorPageUrl, content, "text/html", "utf-8", prevUrl);
            CampusUtils.showToast(getActivity(), description);
            AppLog.warn("errorCode=" + errorCode + ",history=" + prevUrl);
            listener.onPageLoaded();
        }

        /**
         * Always returns true, so the WebView never navigates on its own; each URL is either
         * downloaded, treated as the result signal, or loaded again by this view after the user
         * agent is reapplied.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebViewUtils.applyUserAgent(view, activity);
            AppLog.debug(url);
            if (FileUtil.isDownloadableDocumentUrl(url) || WebViewUtils.isImageUrl(url)) {
                // The download is given the WebView's cookie for that URL, so the request carries
                // the same cookies as the page.
                if (cookieHelper != null) {
                    CookieManager cm = CookieManager.getInstance();
                    cookieHelper.startDownload(url, cm.getCookie(url));
                }
            } else if (url.matches("^svlEnquete://result.*$")) {
                showResult();
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }
    /**
     * Request code that ties the chooser started by the chrome client to its result in
     * onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private Activity activity;
    private FragmentManager fragmentManager;
    private NamedLink userInfo;
    private String startUrl;
    private String enqueteUrl;
    private String title;
    /**
     * Set from the clear_history argument; when true, error pages get no previous URL from
     * findPreviousUrl.
     */
    private boolean clearHistory = false;
    private WebView webView;
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending answer for the page's file input. It holds at most one request, is cleared after
     * onActivityResult answers it, and a newer request first cancels the older one with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private int closeButton;
    private int closeMessage;
    private View rootView;
    private FileDownloader cookieHelper;
    private AirCampusLoadingDialogFragment database = null;

    /**
     * Installed only after login succeeds, so userInfo is already set when onProgressChanged reads
     * it for the fallback title.
     */
    private WebChromeClient newChromeClient(final Activity hostActivity) {
        WebChromeClient client = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The thanks page, or an alert with the closing prompt text, ends the survey: the
                // alert is cancelled without being shown and the activity's back action runs
                // instead.
                if (url.contains("svlEnquete/jsp/user/thanks") || message.contains("ブラウザの閉じるボタンを押してください")) {
                    result.cancel();
                    getActivity().onBackPressed();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Skips updates once the host is finishing or this fragment is hidden or detached,
                // because the calls below use the activity.
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }
                if (!isVisible() || !isAdded()) {
                    return;
                }
                // Activity progress runs from 0 to 10000 while the WebView reports 0 to 100, so
                // the value is scaled by 100; 45 percent becomes 4500.
                hostActivity.setProgress(newProgress * 100);
                // At 100 the title comes from the title argument when it is non-empty, otherwise
                // from the program name for the signed-in user's name; both are shown in white,
                // and then the loading indicator is hidden.
                if (newProgress == 100) {
                    if (StringUtil.isNotEmpty(title)) {
                        if (CampusUtils.isActivityAlive(getActivity())
                                && getActivity() instanceof EnqueteActivity) {
                            ((EnqueteActivity)getActivity()).updateTitle(title);
                        }
                        hostActivity.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        if (CampusUtils.isActivityAlive(getActivity())
                                && getActivity() instanceof EnqueteActivity) {
                            ((EnqueteActivity)getActivity()).updateTitle(AccountRepository.getProgramName(getActivity(), userInfo.getName()));
                        }
                        hostActivity.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + AccountRepository.getProgramName(getActivity(), userInfo.getName()) + "</font>", Html.FROM_HTML_MODE_COMPACT));
                    }
                    CampusUtils.hideLoading((AppCompatActivity) getActivity());
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Any earlier request that is still unanswered is answered with null, cancelling
                // it, before the new one replaces it.
                if (EnqueteFragment.this.filePathCallback != null) {
                    EnqueteFragment.this.filePathCallback.onReceiveValue(null);
                }
                EnqueteFragment.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Returning true tells the WebView the chooser is handled here; the answer arrives
                // later through onActivityResult.
                startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
                return true;
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                fileCallback = uploadFile;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
            }
        };
        return client;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before shouldOverrideUrlLoading can hand it a download;
        // its receiver is stopped in onDestroyView.
        cookieHelper = new FileDownloader(requireContext(), getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.enquete, container, false);
        // Arguments must be set before the view is created; close_button and close_message fall
        // back to -1 when absent.
        startUrl = getArguments().getString("start_url");
        enqueteUrl = getArguments().getString("enquete_url");
        title = getArguments().getString("title");
        clearHistory = getArguments().getBoolean("clear_history");
        closeButton = getArguments().getInt("close_button", -1);
        closeMessage = getArguments().getInt("close_message", -1);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cookieHelper != null) {
            cookieHelper.stopReceiver();
        }
        // Cleared so the page load listener stops touching the spinner of a view that is gone.
        rootView = null;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showResult() {
        // Leaves the survey by popping the top back stack entry of the manager that holds this
        // fragment.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        fragmentManager = this.getFragmentManager();
        CampusUtils.showProgressBar((AppCompatActivity) activity);
        // rootView comes from onCreateView, which runs before this callback.
        webView = rootView.findViewById(R.id.enquete_view);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(CampusUtils.getUserAgent(activity));
        webView.setWebViewClient(new EnqueteWebViewClient(new PageLoadListener() {
            @Override
            public void onPageLoaded() {
                if (rootView != null) {
                    rootView.findViewById(R.id.pbLoading).setVisibility(View.GONE);
                }
            }
        }));
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // An HTTPS page here never loads HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CampusUtils.showProgressBar((AppCompatActivity) activity);
        CampusUtils.applyStatusBarStyle((AppCompatActivity) getActivity());
        // Login runs asynchronously, and until it succeeds the WebView has no chrome client and
        // nothing loaded. A failure sends the user to the login screen, passing the account along
        // when it is the one found invalid.
        AccountLoginTask task = new AccountLoginTask(getContext(), new AccountLoginTask.LoginResultListener() {
            @Override
            public void onLoginSuccess(NamedLink info) {
                userInfo = info;
                try {
                    enqueteUrl = CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(enqueteUrl, "UTF-8") + "&u=" + URLEncoder.encode(userInfo.getName(), "UTF-8") + "&a=" + URLEncoder.encode(userInfo.getAuthToken(), "UTF-8");
                } catch (IOException ioe) {
                    AppLog.debugThrowable(ioe.getMessage(), ioe);
                    CampusUtils.hideProgressBar(activity);
                    CampusUtils.showToast(activity, activity.getString(R.string.server_connection_failed));
                    return;
                }
                AppLog.debug("start_url=" + startUrl);
                AppLog.debug("enquete_url=" + enqueteUrl);
                webView.setWebChromeClient(newChromeClient(activity));
                WebViewUtils.applyUserAgent(webView, activity);
                webView.loadUrl(enqueteUrl);
            }

            @Override
            public void onLoginFailure(Exception ex) {
                AccountLoginTask.redirectToLogin(activity, null);
            }

            @Override
            public void onInvalidAccount(NamedLink info, Exception ex) {
                AccountLoginTask.redirectToLogin(activity, info);
            }
        });

        task.execute();
        // Keeps this instance across activity recreation, so fields such as userInfo and the
        // pending file callback survive it.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the chooser request with a pending callback is handled here; any other result goes
        // to the superclass.
        if (requestCode == FILECHOOSER_RESULTCODE && filePathCallback != null) {
            Uri[] uris = null;
            // A cancelled pick, or one with no data string, answers null and so cancels the
            // request; a successful pick yields a one-element array, so only a single file is
            // returned.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    uris = new Uri[] { Uri.parse(dataString) };
                }
            }
            filePathCallback.onReceiveValue(uris);
            // Cleared so a later chooser does not cancel a callback that has already been
            // answered.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
