package com.dorvora.android.acmobileandroidzebra.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.OrtPdfFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.WebPortalFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.WebViewProvider;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.net.SessionPrefs;

/**
 * The in-app browser: shows the page of the "url" extra under the "title" extra, in a portal web
 * page with the signed-in account's session. Back goes back in the page history first.
 */
public class WebViewActivity extends StatusBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openlinks);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        setToolbarTitle(title != null ? title : "", false);
        if (savedInstanceState == null) {
            String host = url != null ? Uri.parse(url).getHost() : null;
            // The report page goes to OrtPdfFragment, as OrtPdfActivity shows it: through the
            // sign-in bridge with u and a, its PDFs downloaded.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_open_link, url != null && OrtPdfFragment.isOrtPdfUrl(url) ? OrtPdfFragment.newInstance(url)
                            : WebPortalFragment.newInstance(url, host, SessionPrefs.getAccountId(this), SessionPrefs.getAuthToken(this)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_open_link);
        if (fragment instanceof WebViewProvider) {
            WebView webView = ((WebViewProvider) fragment).getWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * True for an http or https URL on the campus site.
     */
    public static boolean isSiteUrl(String url) {
        return hasHostOf(url, CampusUtils.siteUrl) || hasHostOf(url, CampusUtils.secureSiteUrl);
    }

    /**
     * True for an http or https URL on the campus site or the app's API host: the hosts that may
     * be given the account's session.
     */
    public static boolean isAllowedHost(String url) {
        return isSiteUrl(url) || hasHostOf(url, CampusUtils.aircampUrl);
    }

    private static boolean hasHostOf(String url, String base) {
        if (url == null || base == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(base).getHost());
    }
}
