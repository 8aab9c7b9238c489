/*
 * Shows a web page in a WebView, with the URL passed in through the fragment arguments.
 * newInstance puts accountId, authToken and url into a Bundle, and onCreateView inflates the
 * layout and keeps its root view. onActivityCreated then reads back only url, sets up the WebView
 * on that root view and loads the page. Web permission requests are granted only when the
 * requesting origin has the same scheme, host and port as that URL; every other request is denied,
 * and each outcome is logged.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public class BiometricAuthFragment extends Fragment {

	private View rootView = null;
	/**
	 * Stays empty until onActivityCreated reads the argument. Uri.parse("") has no scheme, so any
	 * permission request that arrives before then is denied.
	 */
	private String url = "";
	/**
	 * 引数を設定した本インスタンスを生成する
	 * 
	 * @param accountId
	 * @param authToken
	 * @param url 画面をロードするURL
	 * @return
	 */
	public static BiometricAuthFragment newInstance(String accountId, String authToken, String url) {
		// Of these three keys, this class reads back only "url".
		Bundle args = new Bundle();
		args.putString("accountId", accountId);
		args.putString("authToken", authToken);
		args.putString("url", url);

		BiometricAuthFragment frag = new BiometricAuthFragment();
		frag.setArguments(args);

		return frag;
	}

	/**
	 * 生体認証画面のviewを作成する
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.biometric_authentication, container, false);
		return rootView;
	}

	/**
	 * WebViewを設定してURLをロードする
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on onCreateView having already set rootView, and on the fragment having been
		// built by newInstance so that the arguments exist.
		this.url = getArguments().getString("url");
		WebView webView = (WebView) rootView.findViewById(R.id.biometoric_view);

		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		// 画面ピンチ有効
		webView.getSettings().setBuiltInZoomControls(true);
		// viewportメタタグを有効にする
		webView.getSettings().setUseWideViewPort(true);
		// WebView表示時のズーム自動調整を有効化
		webView.getSettings().setLoadWithOverviewMode(true);
		// コンテンツ間でのデータのやりとり
		webView.getSettings().setAllowContentAccess(true);
		// file://でのURLへのアクセスの許可
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		// 別オリジンのリソースのjavascriptのリソースのロードを許可
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		// データストレージの有効化
		webView.getSettings().setDomStorageEnabled(true);
		// Loading the URL by hand and returning true keeps every link navigation inside this
		// WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				// WebView内で遷移する
				wv.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			// Joins the names with a space after each one. For example, prefix "grant:" with two
			// resources a and b logs "grant:a b ".
			private void logPermissions(String prefix, String[] resources) {
				StringBuffer buf = new StringBuffer();

				for (String res : resources) {
					buf.append(res);
					buf.append(" ");
				}

				String info = buf.toString();
				AppLog.infoTagged(BiometricAuthFragment.class, prefix + info);
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				String[] resources = request.getResources();
				Uri origin = request.getOrigin();
				Uri allowed = Uri.parse(BiometricAuthFragment.this.url);
				if (origin != null && allowed.getScheme() != null && allowed.getHost() != null
						&& allowed.getScheme().equalsIgnoreCase(origin.getScheme())
						&& allowed.getHost().equalsIgnoreCase(origin.getHost())
						&& allowed.getPort() == origin.getPort()) {
					logPermissions("grant:", resources);
					request.grant(resources);
				} else {
					logPermissions("deny:", resources);
					request.deny();
				}
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				logPermissions("cancel:", request.getResources());
			}
		});
		webView.loadUrl(url);

		// Keeps this fragment instance across configuration changes.
		setRetainInstance(true);
	}
}
