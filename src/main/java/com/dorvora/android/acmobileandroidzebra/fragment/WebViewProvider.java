/*
 * Declares one method that returns a WebView; implementers choose which one to return.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.webkit.WebView;

public interface WebViewProvider {
    WebView getWebView();
}
