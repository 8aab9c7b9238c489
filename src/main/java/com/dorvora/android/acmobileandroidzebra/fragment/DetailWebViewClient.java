/*
 * Decides where links tapped inside the rendered notice body go, and reveals the attachment list
 * once a page finishes loading. Each URL is tested against the fragment's patterns in a fixed
 * order. Notice and user-detail links open a new NoticeDetailActivity, short links are reloaded in
 * place under AuthWebViewClient, and air-search links open externally through a sign-in redirect.
 * Other non-document links open WebViewActivity, and document links are downloaded. Account id,
 * token and patterns are read from the fragment through the observer that created this client.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import com.dorvora.android.acmobileandroidzebra.fragment.WebViewClients.AuthWebViewClient;

import java.util.regex.Pattern;

class DetailWebViewClient extends WebViewClient {

    final DetailLoadObserver observer;

    DetailWebViewClient(final DetailLoadObserver detailLoadObserver) {
        observer = detailLoadObserver;
    }

    /**
     * Replaces this client with AuthWebViewClient, so this class gets no further callbacks for
     * that WebView; JavaScript is enabled and caching disabled before the URL is loaded in the
     * same view.
     */
    private void loadPageWithJs(final String url) {
        observer.fragment.getWebView().setWebViewClient(
                new AuthWebViewClient(
                        observer.fragment,
                        NoticeDetailFragment.getMainHandler(),
                        false,
                        observer.fragment.getAccountId(),
                        observer.fragment.getAuthToken(),
                        new CookieSyncCallback(this)
                )
        );
        observer.fragment.getWebView().getSettings().setJavaScriptEnabled(true);
        observer.fragment.getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        observer.fragment.getWebView().loadUrl(url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // onCreateView hides the attachment list; it is shown only after the body page finishes,
        // so files appear together with the content.
        observer.fragment.getAttachList().setVisibility(View.VISIBLE);

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri url = request.getUrl();
        final String urlString = url.toString();

        // Patterns are compiled on each call and tested in this order; the first match wins, so a
        // URL fitting several takes only the earliest route.
        if (Pattern.compile(observer.fragment.getCourseInfoUrlPattern()).matcher(urlString).find()
                || Pattern.compile(observer.fragment.getUserDetailUrlPattern()).matcher(urlString).find()) {
            // The last path segment becomes the fragment's iid, which getDetailIntent puts into
            // the new activity's extras; for a path ending /course/12/information/345 that is
            // "345".
            observer.fragment.setIid(url.getLastPathSegment());
            final Intent intent = observer.fragment.getDetailIntent();
            observer.fragment.startActivity(intent);
        } else if (Pattern.compile(observer.fragment.getBitlyUrlPattern()).matcher(urlString).find()) {
            // Posted to the WebView's queue so the client swap and reload run after this callback
            // has returned.
            observer.fragment.getWebView().post(() -> loadPageWithJs(urlString));
        } else if (Pattern.compile(observer.fragment.getAirSearchUrlPattern()).matcher(urlString).find()) {
            // The tapped URL, account id and token are each URL-encoded into the continue, u and a
            // query parameters of the secure auth endpoint, and the result goes to whatever app
            // handles ACTION_VIEW.
            final String directUrl =
                    CampusUtils.secureAuthUrl
                            + "/direct?continue="
                            + Uri.encode(urlString)
                            + "&u="
                            + Uri.encode(observer.fragment.getAccountId())
                            + "&a="
                            + Uri.encode(observer.fragment.getAuthToken());
            Intent airSearchIntent;

            airSearchIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl));
            observer.fragment.startActivity(airSearchIntent);

        } else if (!FileUtil.isDownloadableDocumentUrl(urlString)) {
            // Any URL that FileUtil does not class as a downloadable document opens in
            // WebViewActivity with the credentials and the localized news title.
            final Intent newsDetailIntent = new Intent(observer.fragment.getContext(), WebViewActivity.class);
            newsDetailIntent.putExtra("url", urlString);
            newsDetailIntent.putExtra("accountId", observer.fragment.getAccountId());
            newsDetailIntent.putExtra("authToken", observer.fragment.getAuthToken());
            newsDetailIntent.putExtra("title", observer.fragment.getContext().getResources().getString(R.string.news));
            observer.fragment.startActivity(newsDetailIntent);
        } else if (observer.fragment.getWebCallback() != null) {
            // Documents are downloaded with the WebView's cookies for that URL; with no downloader
            // the tap is dropped.
            observer.fragment.getWebCallback().startDownload(urlString, CookieManager.getInstance().getCookie(urlString));
        }
        // Returning true for every URL keeps the WebView itself from navigating away from the
        // notice body.
        return true;
    }
}
