/*
 * Shows a retained WebView that opens a start page built from the "start_url" argument and the
 * stored account, then routes link taps to native screens. onActivityCreated must run after
 * onCreateView, because it looks up the WebView in rootView. It also stores the host activity,
 * which InformationWebViewClient later reads for its progress and user-agent calls. The client
 * shows progress when a page starts and hides it when the page finishes. It replaces failed loads
 * with a bundled HTML error page and sends matching links to DiscussionActivity,
 * CourseSelectionActivity or WebViewActivity, taking their extras from parseQueryParams.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.WebViewUtils;
import app.auth.AccountStore;
import app.auth.AuthTokenManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that contains the WebView for the Information screen.
 */
public class InformationFragment extends Fragment {
  /** エラーページのベースURL。 */
  private static final String ERROR_PAGE_URL = CampusUtils.siteUrl + "/error.html";
  // ---------- Fragment状態管理用 ----------
  /** ルートView。 */
  private View rootView;
  /** FragmentManager。 */
  private FragmentManager fragmentManager = null;
  /** ホストActivity。 */
  private Activity activity;
  /** ProgressDialog。 */
  private AirCampusLoadingDialogFragment progressDialog = null;
  // ---------- UI管理用 ----------
  /** WebView。 */
  private WebView webView;
  /** ログインアカウント。 */
  private NamedLink account;
  /** ポータルドメイン。 */
  private String portalDomain;
  /**
   * Lets the inner client reach the fragment's fields; activity stays null until onActivityCreated
   * assigns it, so client callbacks before then get null.
   */
  private static Activity getHostActivity(InformationFragment fragment) {
    return fragment.activity;
  }
  /**
   * rootView is null after onDestroyView, so onReceivedError needs a live view to open its raw
   * resources.
   */
  private static View getRootView(InformationFragment fragment) {
    return fragment.rootView;
  }

  /**
   * The anonymous subclass overrides nothing, so every chrome callback keeps WebChromeClient's
   * default behaviour.
   */
  private WebChromeClient createChromeClient(Activity activity) {
    return new WebChromeClient() {
    };
  }

  /** Information画面用WebViewClient。 */
  class InformationWebViewClient extends WebViewClient {
    /**  Previous history recursive search method。 */
    private String findPreviousUrl(WebBackForwardList list, String currentUrl, int backIndex) {
      // Walks back from the newest history entry. With 5 entries and backIndex 1, index 3 is read.
      // If that URL equals the failing one, it retries with backIndex one higher. Returns null when
      // the list is null, too short, or the item is null.
      if (list != null && list.getSize() - backIndex > 0) {
        WebHistoryItem previousItem =
            list.getItemAtIndex(list.getSize() - backIndex - 1);
        if (previousItem == null) {
          return null;
        }
        String previousUrl = previousItem.getUrl();
        if (previousUrl != null && previousUrl.equals(currentUrl)) {
          // The recursion ends because backIndex grows until size minus backIndex reaches 0; with
          // 3 entries all equal to the failing URL, indexes 1 and 0 are read, then backIndex 3
          // returns null.
          return findPreviousUrl(list, currentUrl, backIndex + 1);
        } else {
          return previousItem.getUrl();
        }
      } else {
        return null;
      }
    }

    /** ページ表示完了処理。 */
    @Override
    public void onPageFinished(WebView view, String url) {
      // Pairs with the showProgressBar call in onPageStarted; the cast requires the host to be an
      // AppCompatActivity.
      super.onPageFinished(view, url);
      // ProgressDialog非表示。
      CampusUtils.hideLoading((AppCompatActivity) getHostActivity(InformationFragment.this));
    }

    /** ページ表示前処理。 */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // ProgressDialog表示。
      CampusUtils.showProgressBar((AppCompatActivity) getHostActivity(InformationFragment.this));
    }

    /** エラー発生時、エラーページを表示する。 */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Only exact matches select Japanese: ja_JP equals Locale.JAPAN and plain ja equals
      // Locale.JAPANESE, while en_US or ja with another country falls through to loaderror.
      Locale locale = Locale.getDefault();
      InputStream in;
      if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
        // 日本の場合、日本語ファイルを使用。
        in = getRootView(InformationFragment.this).getResources().openRawResource(R.raw.loaderror_ja);
      } else {
        // 他言語は、まとめてloaderrorを使用。
        in = getRootView(InformationFragment.this).getResources().openRawResource(R.raw.loaderror);
      }
      // The reader uses the platform default charset, and readLine strips line terminators, so the
      // template's lines are joined without newlines.
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuilder result = new StringBuilder();
      try {
        String line;
        while ((line = br.readLine()) != null) {
          result.append(line);
        }
      } catch (IOException e) {
        // A read failure is only logged, and the page is built from whatever text was read before
        // it, possibly an empty string.
        AppLog.errorThrowable(e.getMessage(), e);
      } finally {
        try {
          br.close();
        } catch (IOException e) {
          AppLog.errorThrowable(e.getMessage(), e);
        }
      }
      String message = result.toString();
      // String.replace substitutes every literal "${message}" occurrence in the template with the
      // WebView's error description.
      message = message.replace("${message}", description);
      // The first earlier history URL that differs from the failing one becomes the history entry
      // for the error page, so going back skips the failed URL; null when no such entry exists.
      String history = findPreviousUrl(view.copyBackForwardList(), failingUrl, 1);
      // ERROR_PAGE_URL serves as the base for resolving relative links inside the error template.
      view.loadDataWithBaseURL(ERROR_PAGE_URL, message, "text/html", "utf-8", history);
      CampusUtils.showToast(getActivity(), description);
      AppLog.warn("errorCode=" + errorCode + ",history=" + history);
    }

    /** URLリンクのロード時に画面遷移する。その他のリンクは同じWebViewで読み込む。 */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The user agent is adjusted for the target URL before any routing decision, so it applies
      // even to links handed to other screens.
      WebViewUtils.applyUserAgentForUrl(view, getHostActivity(InformationFragment.this));

      String taget = "svlACKtai";
      // Any URL containing "svlACKtai" is handled natively, and the WebView does not load it.
      int logincheck = url.indexOf(taget);
      //url設定
      Map<String, String> map = parseQueryParams(url);
      if (logincheck != -1) {
        if(map == null) {
          return true;
        }
        //メッセージツリーが飛んだとき
        try {
          // Credentials are fetched before the sub-branch is chosen; if fetching fails, the error
          // is logged and the URL is still consumed without loading.
          AccountCredentials auth = AuthTokenManager.getAuthTokenSafe(getContext());
          String accountId = auth.getAccountId();
          String authToken = auth.getAuthToken();
          // "msgtree" is tested before "course", so a URL containing both opens the discussion; a
          // URL containing neither opens nothing and leaves the current page shown.
          if (url.indexOf("msgtree") != -1) {
            FAUtil.logSelectContent(FAUtil.EventCategory.PushList, FAUtil.EventAction.TAP, "pushList_to_discussiondetail");
            Intent intent = new Intent(getContext(), DiscussionActivity.class);
            intent.putExtra("accountId", accountId);
            intent.putExtra("authToken", authToken);
            intent.putExtra("version", 1);
            // A missing or empty parameter maps to null, and Integer.valueOf(null) throws
            // NumberFormatException; for "fid=" the catch below logs it and no screen opens.
            intent.putExtra("fid", Integer.valueOf(map.get("fid")));
            intent.putExtra("messageID", -1);
            intent.putExtra("treeid", Integer.valueOf(map.get("treeid")));
            intent.putExtra("title", getContext().getString(R.string.discussionReply));
            intent.putExtra("courseId", Integer.valueOf(map.get("cid")));
            intent.putExtra("readOnly", false);
            intent.putExtra("directReturn", true);
            startActivity(intent);
          } else if (url.indexOf("course") != -1) {
            Intent intent = new Intent(getContext(), CourseSelectionActivity.class);
            intent.putExtra("type", "courseOpen");
            intent.putExtra("starturl", url);
            intent.putExtra("aid", accountId);
            intent.putExtra("org", Integer.valueOf(map.get("org")));
            // Unlike "org", the course code is passed on as the raw query string without parsing.
            intent.putExtra("courseCode", map.get("cid"));
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing CourseSelectionActivity in the task
            // receives the intent and the activities above it are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pushList");
            startActivity(intent);
          }
        } catch (IOException e) {
          AppLog.error("認証情報の取得に失敗しました。：" + e.getMessage());
        } catch (InvalidAccountException e) {
          AppLog.error("認証情報の取得に失敗しました。：" + e.getMessage());
        } catch (NumberFormatException e) {
          AppLog.warnThrowable(e.getMessage(), e);
        }
      } else if (url.indexOf("information/user") != -1) {
        //お知らせ詳細
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        // Notice detail URLs open unchanged in a separate WebViewActivity titled with the Push
        // string.
        intent.putExtra("url", url);
        intent.putExtra("title", getContext().getString(R.string.Push));
        startActivity(intent);
      } else if (url.indexOf("account/form") != -1) {
        try {
          AccountCredentials auth = AuthTokenManager.getAuthTokenSafe(getContext());
          final String accountId = auth.getAccountId();
          final String authToken = auth.getAuthToken();
          // Uri.encode escapes reserved characters, so the form URL's own "?" (%3F) and "&" (%26)
          // stay inside the single continue parameter.
          String url1 = CampusUtils.secureAuthUrl + "/direct?continue=" + Uri.encode(url)
              + "&u=" + Uri.encode(accountId) + "&a=" + Uri.encode(authToken);
          Intent intent = new Intent(getContext(), WebViewActivity.class);
          intent.putExtra("url", url1);
          intent.putExtra("title", getContext().getString(R.string.Push));
          startActivity(intent);
        } catch (IOException e) {
          AppLog.error("認証情報の取得に失敗しました。：" + e.getMessage());
        } catch (InvalidAccountException e) {
          AppLog.error("認証情報の取得に失敗しました。：" + e.getMessage());
        }
      } else {
        // その他のURLはそのまま読み込み。
        view.loadUrl(url);
      }
      // Every branch returns true, including failed lookups, so links that are not handled above
      // are dropped rather than loaded.
      return true;
    }
  }


  /**
   * Always returns a non-null map, empty for a null URL. getQueryParameter gives the first decoded
   * value for a repeated name, and blank values become null: "?fid=3&cid=&fid=4" yields {fid=3,
   * cid=null}. Parse exceptions are logged and return the entries collected so far.
   */
  public static Map<String, String> parseQueryParams(String fullUrl) {
    Map<String, String> map = new HashMap<>();
    if (fullUrl == null) {
      return map;
    }

    try {
      // URL全体を Uri として解析する。
      Uri uri = Uri.parse(fullUrl);

      for (String name : uri.getQueryParameterNames()) {
        String value = uri.getQueryParameter(name);
        // 空のクエリ値は null にする。
        if (value.isEmpty()) value = null;
        map.put(name, value);
      }
    } catch (Exception e) {
      AppLog.errorThrowable("URL Parse Error:" + fullUrl, e);
    }

    return map;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated without a parent; onActivityCreated depends on this reference to find
    // the WebView.
    rootView = inflater.inflate(R.layout.information, null);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Because of setRetainInstance(true), the fragment instance outlives its view, so clearing the
    // reference releases the old hierarchy.
    rootView = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Requires arguments holding "start_url" and "portaldomain"; without any arguments,
    // getArguments returns null and the next line throws.
    Bundle args = getArguments();
    String startUrl = args.getString("start_url");
    portalDomain = args.getString("portaldomain");
    activity = getActivity();
    // Progress is shown before the account lookup, so each early return below hides it again.
    CampusUtils.showProgressBar((AppCompatActivity)activity);
    fragmentManager = getFragmentManager();
    try {
      // If the lookup fails, the method returns before the WebView is configured: an IOException
      // shows a connection toast, and an InvalidAccountException shows the account error dialog.
      // Either way, no page loads.
      account = AccountStore.getAccount(activity);
    } catch (IOException e) {
      AppLog.debugThrowable(e.getMessage(), e);
      CampusUtils.hideProgressBar(activity);
      Context context = activity;
      CampusUtils.showToast(context, context.getString(R.string.server_connection_failed));
      return;
    } catch (InvalidAccountException e) {
      AppLog.warnThrowable(e.getMessage(), e);
      CampusUtils.hideProgressBar(activity);
      InvalidAccountException.showErrorDialog(activity, e);
      return;
    }
    // The account name and auth token are combined with the start URL by CampusUtils, and the
    // result is logged.
    String start = CampusUtils.buildDirectContinueUrl(startUrl, account.getName(), account.getAuthToken());
    AppLog.info("start_url=" + start);
    // WebView構築。
    webView = (WebView)rootView.findViewById(R.id.information_view);
    webView.requestFocus();
    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUserAgentString(CampusUtils.getUserAgent(activity));
    /* URLでの遷移を禁止し、WebViewClientオーバーライドさせる。 */
    webView.setWebViewClient(new InformationWebViewClient());
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.setWebChromeClient(createChromeClient(activity));
    PreferenceManager.getDefaultSharedPreferences(getActivity());
    // 先頭ページ読み込み。
    webView.loadUrl(start);
    // Keeps this instance, with its activity, account and webView fields, across configuration
    // changes of the host.
    setRetainInstance(true);
  }
}
