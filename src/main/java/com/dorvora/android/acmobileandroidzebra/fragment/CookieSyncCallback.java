/*
 * Forwards download requests raised by AuthWebViewClient to the fragment's FileDownloader,
 * attaching the CookieManager cookies for that URL so the download carries the WebView's session;
 * nothing happens when no downloader exists.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.webkit.CookieManager;

import com.dorvora.android.acmobileandroidzebra.fragment.WebViewClients.AuthWebViewClient;

class CookieSyncCallback implements AuthWebViewClient.CookieCallback {

    private final DetailWebViewClient client;

    CookieSyncCallback(final DetailWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onDownloadRequested(final String url) {
        if (client.observer.fragment.getWebCallback() != null) {
            client.observer.fragment.getWebCallback().startDownload(url, CookieManager.getInstance().getCookie(url));
        }
    }
}
