/*
 * Displays the authenticated portal in a WebView and hands downloads to a FileDownloader.
 * newInstance packs the start path, portal domain and credentials into the arguments, and onCreate
 * creates the downloader. onCreateView finds the WebView, and onActivityCreated configures it,
 * installs an AuthWebViewClient and loads a URL chosen from those arguments. Downloads the page
 * requests go to the downloader along with the cookies the WebView holds for that URL, and the
 * downloader's receiver is stopped in onDestroy. getWebView exposes the view through
 * WebViewProvider.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.UrlEntry;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class PortalFragment extends Fragment implements WebViewProvider {

    private WebView webView;

    private LinearLayout noNotificationsLayout;

    private static Handler mainHandler = new Handler();

    private FileDownloader pageController;

    /**
     * The keys written here must match the ones read back in onActivityCreated; urlEntry must be
     * non-null because its url field is read directly.
     */
    public static Fragment newInstance(UrlEntry urlEntry, String portalDomain, String accountId, String authToken) {
        Fragment fragment = new PortalFragment();

        Bundle arguments = new Bundle();
        // portalUrl is always stored as an empty string. Because of this, the buildPortalUrl
        // branch is reached whenever no start URL is given.
        arguments.putString("portalUrl", "");
        arguments.putString("portaldomain", portalDomain);
        arguments.putString("start_url", urlEntry.url);
        arguments.putString("accountId", accountId);
        arguments.putString("authToken", authToken);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, before the view exists, so the download callback
        // installed later can use it; its receiver is stopped in onDestroy.
        pageController = new FileDownloader(requireContext(), getChildFragmentManager());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_portal, container,
                false);
        noNotificationsLayout = view.findViewById(R.id.noNotificationsLinLay);

        webView = view.findViewById(R.id.web_view);

        return view;
    }

    @Override
    public void onDestroy() {
        if (pageController != null) {
            // Stops the downloader's receiver so it does not stay registered after the fragment is
            // destroyed.
            pageController.stopReceiver();
        }
        super.onDestroy();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();


        String portalUrl = getArguments().getString("portalUrl");
        String portaldomain = getArguments().getString("portaldomain");
        String startUrlPath = getArguments().getString("start_url");

        // This fragment only ever hides the empty-state layout; unlike WebPortalFragment, it never
        // shows it.
        noNotificationsLayout.setVisibility(View.GONE);
        CampusUtils.applyStatusBarStyle((AppCompatActivity) activity);

        String accountId = getArguments().getString("accountId");
        String authToken = getArguments().getString("authToken");

        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(CampusUtils.getUserAgent(getActivity()));
        webView.getSettings().setDomStorageEnabled(true);
        WebSettings webViewSettings = webView.getSettings();
        // Pinch zoom is on but the on-screen zoom buttons are hidden; the wide viewport with
        // overview mode starts the page zoomed out to fit the screen width.
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // we setup the webview here.
        webView.setWebViewClient(new WebViewClients.AuthWebViewClient(this, mainHandler, true, accountId, authToken, new WebViewClients.AuthWebViewClient.CookieCallback() {
            @Override
            public void onDownloadRequested(String url) {
                if (pageController != null) {
                    // Reads the WebView's cookies for the download URL so the download request
                    // carries the same session as the page.
                    final String cookie = CookieManager.getInstance().getCookie(url);

                    pageController.startDownload(url, cookie);
                }
            }
        }));
        String url = "";

        // When both credentials are present, a start path wins and goes through
        // buildDirectContinueUrl. Without a start path, a non-empty portalUrl would get auth
        // params appended; otherwise the user information URL for portaldomain is built. If either
        // credential is empty, url stays the empty string and is passed to loadUrl as is.
        if (StringUtil.isNotEmpty(accountId) && StringUtil.isNotEmpty(authToken)) {
            if (startUrlPath == null) {
                if (StringUtil.isNotEmpty(portalUrl)) {
                    url = CampusUtils.appendAuthParams(portalUrl, accountId, authToken);

                } else {
                    url = CampusUtils.buildUserInformationUrl(portaldomain, accountId, authToken);
                }
            } else {
              url =  CampusUtils.buildDirectContinueUrl(startUrlPath, accountId, authToken);
            }
        }

        AppLog.debugTagged(PortalFragment.class, url);

        webView.loadUrl(url);
    }

}
