/*
 * Loads a given start URL in a WebView and hands downloads the page requests to a FileDownloader.
 * Auth query parameters are added only for hosts accepted by WebViewActivity.isAllowedHost.
 * Arguments come from newInstance, and onCreateView finds the views and creates the downloader.
 * onActivityCreated then either shows the empty-state layout when there is no URL, or installs an
 * AuthWebViewClient and loads the page. The downloader's receiver is stopped in onDestroyView.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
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
import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class WebPortalFragment extends Fragment implements WebViewProvider {

    private WebView webView;
    private static Handler mainHandler = new Handler();
    private View rootView;
    private String portalDomain;
    private LinearLayout noNotificationsLayout;
    private FragmentManager fragmentManager = null;
    private Activity activity = null;

    private FileDownloader pageController;

    /**
     * Unlike PortalFragment, the given URL goes into start_url as is and no portalUrl key is
     * written.
     */
    public static Fragment newInstance(String portalUrl, String portalDomain,  String accountId, String authToken) {
        Fragment fragment = new WebPortalFragment();

        Bundle arguments = new Bundle();
        arguments.putString("start_url", portalUrl);
        arguments.putString("portaldomain", portalDomain);
        arguments.putString("accountId", accountId);
        arguments.putString("authToken", authToken);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview_pages, null);
        noNotificationsLayout = rootView
                .findViewById(R.id.noNotificationsLinLay);

        webView = rootView.findViewById(R.id.web_view);
        // A new downloader is made with each view, and its receiver is stopped in onDestroyView,
        // so there is one per view lifetime.
        pageController = new FileDownloader(requireContext(), getChildFragmentManager());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pageController!=null){
            pageController.stopReceiver();
        }


    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        portalDomain = getArguments().getString("portaldomain");

        activity = getActivity();


        String url = getArguments().getString("start_url");


        // With no start URL, the empty-state layout is shown and nothing is loaded or configured,
        // so the WebView keeps its default client and settings.
        if (StringUtil.isEmpty(url)) {

            // show an error if no url is here
            noNotificationsLayout.setVisibility(View.VISIBLE);
            return;
        }
        String accountId = getArguments().getString("accountId");
        String authToken = getArguments().getString("authToken");


        fragmentManager = getParentFragmentManager();

        noNotificationsLayout.setVisibility(View.GONE);

        CampusUtils.applyStatusBarStyle((AppCompatActivity) activity);


        // we setup the webview here.
        webView.setWebViewClient(new WebViewClients.AuthWebViewClient(this, mainHandler, false, accountId, authToken, new WebViewClients.AuthWebViewClient.CookieCallback() {
            @Override
            public void onDownloadRequested(String url) {
                if (pageController != null) {
                    // Passes the cookies the WebView holds for the download URL, so the download
                    // uses the page's session.
                    final String cookie = CookieManager.getInstance().getCookie(url);

                    pageController.startDownload(url, cookie);
                }
            }
        }));

        WebSettings webViewSettings = webView.getSettings();

        // Only DOM storage and JavaScript are enabled here; unlike in PortalFragment, zoom,
        // viewport and user agent stay at their defaults.
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setJavaScriptEnabled(true);

        // Credentials are appended only for allowed hosts; any other URL is loaded unchanged,
        // without accountId or authToken.
        if (WebViewActivity.isAllowedHost(url) ) {
            url = CampusUtils.appendAuthQuery(url, accountId, authToken);
        }

        AppLog.debugTagged(WebPortalFragment.class, url);
        webView.loadUrl(url);
    }
}
