/*
 * Hosts a WebView that opens an account's start page with auth parameters appended, and connects
 * the page's file-upload requests to camera, gallery and file-picker activities. onActivityCreated
 * reads the start_url argument, configures the WebView and its two clients, then posts
 * loadAccountPage so the first load runs on a later pass of the main loop. The chrome client
 * stores the WebView's pending upload callback in filePathCallback or fileCallback.
 * launchImageSourceSheet or openFileChooser starts an activity, and onActivityResult answers the
 * pending callback and clears it. The view client replaces failed loads with a bundled error page
 * and marks the activity result when the password-completed page is reached.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.async.AccountLoginTask;
import app.auth.AccountStore;
import app.net.CoursePrefs;
import app.net.SessionPrefs;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.view.ACWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Fragment that displays the account-specific WebView UI.
 * <p>
 * The {@link #onLoginSuccess(NamedLink)} method loads the URL associated with the authenticated
 * account. On login failure, errors are handled by the static
 * {@link AccountLoginTask#handleLoginError(Context, NamedLink, Exception)} method.
 */
public class AccountFormFragment extends Fragment
    implements AccountLoginTask.LoginResultListener {

  /**
   * Request code shared by the file pickers and the camera permission request; onActivityResult
   * treats every code except 10 as a picked-file result.
   */
  private final static int FILECHOOSER_RESULTCODE = 1;

  /**
   * Base URL for the bundled error page, so relative links inside that page resolve against the
   * mobile API host.
   */
  private static final String ERROR_PAGE_URL = CampusUtils.mobileApiUrl + "/error.html";

  /**
   * Assigned in onActivityCreated from the inflated layout; it is null before then.
   */
  private ACWebView webView;
  /**
   * Inflated in onCreateView and set back to null in onDestroy; the error handler reads raw
   * resources through it.
   */
  private View accountFormView;
  /**
   * Read from the start_url argument; both loadAccountPage and onLoginSuccess append auth
   * parameters to it.
   */
  private String startUrl = null;

  /**
   * Created on the first progress event of a load and set back to null at 100, so the next load
   * creates a new dialog.
   */
  private AirCampusLoadingDialogFragment progressDialog = null;
  /**
   * Single-Uri upload callback from the openFileChooser overloads; onActivityResult answers it
   * once and then sets it to null.
   */
  private ValueCallback<Uri> fileCallback;
  /**
   * Multi-Uri upload callback from onShowFileChooser; every branch that answers it with a result
   * also sets it to null, so each request is answered at most once.
   */
  private ValueCallback<Uri[]> filePathCallback;

  /**
   * Removes all cookies from the shared CookieManager without a completion callback, then flushes
   * so the removal reaches persistent storage.
   */
  public static void clearCookies(Context context) {
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
  }

  /**
   * Creates a new WebChromeClient instance that may modify the {@code Activity} title bar when a
   * loading progress event is observed.
   *
   * @param activity an {@code Activity} to modify during progress events
   * @return a handler for {@code WebView} chrome events
   */
  private WebChromeClient createChromeClient(final Activity activity) {
    // Besides progress, the returned client routes the page's upload requests into this fragment's
    // picker flows.
    return new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                       WebChromeClient.FileChooserParams fileChooserParams) {
        // Only one multi-file request is kept. An earlier pending callback is answered with null,
        // which the WebView takes as a cancellation, before the new callback is stored.
        if (AccountFormFragment.this.filePathCallback != null) {
          AccountFormFragment.this.filePathCallback.onReceiveValue(null);
        }
        AccountFormFragment.this.filePathCallback = filePathCallback;
        BitmapCache.clearBitmaps();
        AccountFormFragment.this.launchImageSourceSheet();
        // Returning true tells the WebView that the request is handled and the callback will be
        // invoked later.
        return true;
      }

      // Entry point that takes accept-type and capture hints. The hints are not read, and it
      // always starts an image-only openable content picker under FILECHOOSER_RESULTCODE.
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        BitmapCache.clearBitmaps();
        fileCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "操作の選択"), FILECHOOSER_RESULTCODE);
      }

      // Same flow as the three-argument form, without the capture hint.
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        BitmapCache.clearBitmaps();
        fileCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "操作の選択"), FILECHOOSER_RESULTCODE);
      }

      // Delegates to the three-argument form with empty hints.
      public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        BitmapCache.clearBitmaps();
        openFileChooser(uploadMsg, "", "");
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Do not manipulate title bar if activity is finishing.
        if (CampusUtils.isActivityFinishing(getActivity())) {
          return;
        }

        // Update the Activity's title with loading progress.
        FragmentManager fm = getChildFragmentManager();
        // The transaction begun below is committed only when a new dialog is added to it.
        if ( fm != null ) {
          FragmentTransaction ft = fm.beginTransaction();

          // isAdded guards getString and the fragment transaction, because both need the fragment
          // attached to its activity.
          if ( isAdded() ) {

            if (progressDialog == null) {

              progressDialog = AirCampusLoadingDialogFragment.newInstance();
              ft.add(progressDialog, "WebChromeClient");
              ft.commit();
            }

            activity.setTitle(getString(R.string.loading));

            // Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by 100.
            // For example, 45 becomes 4500.
            activity.setProgress(newProgress * 100);

            // The control flag is true for every event below 100. It is reset to false only at
            // 100, together with restoring the app title and dismissing the dialog.
            FragmentNavigator.setFragmentControlFlag(activity, true);
            if (newProgress == 100) {
              activity.setTitle(R.string.app_name);
              FragmentNavigator.setFragmentControlFlag(activity, false);
              if (progressDialog != null) {
                progressDialog.dismissIfShowing();
                progressDialog = null;
              }
            }
          }
        } else {
          AppLog.debug("onProgressChanged getChildFragmentManager is null!");
        }

      }


    };

  }

  /**
   * Loads the account's configured start page URL.
   */

  private void loadAccountPage() {
    // Tries the current account first and falls back to the saved one. If both lookups fail,
    // account stays null and no page is loaded.
    NamedLink account;
    try {
      account = AccountStore.getAccount(requireContext());
    } catch (Exception e) {
      AppLog.errorThrowable(e.getMessage(), e);
      try {
        account = AccountStore.loadSavedAccount(requireContext());
      } catch (InvalidAccountException e1) {
        AppLog.errorThrowable(e1.getMessage(), e1);
        account = null;
      }
    }
    if ( account != null ) {
      // Stores the session UUID in the account's description before the URL is built.
      account.setDescription(SessionPrefs.getUuid(requireContext()));
    }
    if ( account != null ) {

      SharedPreferences fwPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor fwEditor = fwPrefs.edit();
                /*
                 Save to SharedPreferences integer
                 */
      int backListValue = -1;
      // Resets beforPosition to -1 in the default preferences. apply writes asynchronously, and
      // onLoginSuccess performs the same reset.
      fwEditor.putInt("beforPosition", backListValue);

      fwEditor.apply();


      // Passes the account name here, while onLoginSuccess passes the account id.
      FragmentNavigator.updateFragmentControl(getActivity(), account.getName(), false);

      String url = CampusUtils.appendAuthParams(startUrl, account.getName(), account.getAuthToken());
      AppLog.debug(url);
      // Cache and cookies are cleared first, so the request carries no cookies or cached content
      // from earlier pages.
      webView.clearCache(true);
      clearCookies(requireContext());
      webView.loadUrl(url);

    }
  }

  /**
   * Returns a new bitmap rotated by the given degrees. createBitmap shifts the result so it starts
   * at the origin and filters it, so a 160 by 120 input rotated 90 degrees comes back 120 by 160.
   */
  public static Bitmap rotateBitmap(Bitmap original, float degrees) {

    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);

    Bitmap bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

    return bitmap;
  }

  /**
   * Shows a bottom sheet that asks for the image source. Choice 1 opens the gallery under request
   * code 5, choice 2 takes a photo under code 10, and choice 3 opens any openable file under
   * FILECHOOSER_RESULTCODE. Each started activity reports back to onActivityResult.
   */
  private void launchImageSourceSheet() {
    ImageSourceDialogFragment dialog = new ImageSourceDialogFragment(new ImageSourceDialogFragment.ImageSourceListener() {
      @Override
      public void onImageSourceSelected(int source) {
        switch (source) {
          case 2: {
            try {
              String[] missingPermissions = CampusUtils.getDeniedPermissions(getActivity(), new String[]{
                  Manifest.permission.CAMERA});

              // When camera permission is missing, it is requested and the pending upload is
              // answered with an empty array right away. The user must start the upload again
              // after granting it.
              if (missingPermissions.length > 0) {
                requestPermissions(missingPermissions, FILECHOOSER_RESULTCODE);
                if (filePathCallback != null) {
                  filePathCallback.onReceiveValue(new Uri[]{});
                  filePathCallback = null;
                }
                return;
              }

              Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

              // Must equal REQUEST_TAKE_PHOTO in onActivityResult, the only code that is handled
              // as a camera thumbnail.
              int REQUEST_TAKE_PHOTO = 10;
              startActivityForResult(captureIntent, REQUEST_TAKE_PHOTO);
            } catch (Exception e) {
              AppLog.errorTagged(AccountFormFragment.class, e.getMessage());
              if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{});
                filePathCallback = null;
              }
            }

            break;
          }
          case 1: {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Code 5 is not 10, so onActivityResult treats its result as a picked Uri.
            startActivityForResult(intent, 5);
            break;
          }
          case 3: {
            Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
            pickFile.addCategory(Intent.CATEGORY_OPENABLE);
            pickFile.setType("*/*"); // set MIME type to filter
            startActivityForResult(Intent.createChooser(pickFile, "操作の選択"), FILECHOOSER_RESULTCODE);
            break;
          }
        }
      }

      @Override
      public void onCancelled() {
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(new Uri[]{});
          filePathCallback = null;
        }
      }

    });

    dialog.show(requireActivity().getSupportFragmentManager(), "BottomSheetDialog");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    accountFormView = inflater.inflate(R.layout.account_form, container, false);
    return accountFormView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    accountFormView = null;
  }

  @Override
  public void onLoginSuccess(NamedLink account) {
    SharedPreferences fwPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor fwEditor = fwPrefs.edit();
                /*
                 Save to SharedPreferences integer
                 */
    int backListValue = -1;
    fwEditor.putInt("beforPosition", backListValue);

    fwEditor.apply();


    FragmentNavigator.updateFragmentControl(getActivity(), account.getId(), false);

    String url = CampusUtils.appendAuthParams(startUrl, account.getName(), account.getAuthToken());
    AppLog.debug(url);

    webView.loadUrl(url);
  }

  @Override
  public void onLoginFailure(Exception exception) {
    // Passes no account to the shared error handler, while onInvalidAccount passes the failing
    // account.
    AccountLoginTask.handleLoginError(getActivity(), null, exception);
  }

  /**
   * Scales the photo to exactly 1000 by 1000 without keeping its aspect ratio. It inserts the
   * result into the shared image store under a time-stamped title and returns the content Uri, or
   * null when the insert returns no path.
   */
  public Uri saveAvatarBitmap(Context context, Bitmap photo) {
    int finalWidth = 1000, finalHeight = 1000;
    photo = Bitmap.createScaledBitmap(photo, finalWidth,
        finalHeight, true);

    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), photo, "image_avatar"+ System.currentTimeMillis(), null);
    Uri imageUri = path != null ? Uri.parse(path) : null;

    return imageUri;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = getArguments();
    // Arguments must be set before this point, because a null bundle throws here.
    startUrl = args.getString("start_url");

    // accountFormView comes from onCreateView, which runs before onActivityCreated.
    webView = accountFormView.findViewById(R.id.web_view);

    webView.requestFocus();

    webView.clearCache(true);

    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUserAgentString(CampusUtils.getUserAgent(getActivity()));
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.setWebViewClient(new WebViewClient() {


      // Position counts back from the end. With 5 entries and position 1 it reads index 3. If that
      // URL equals failingUrl, it retries with position 2, index 2. Returns null when history is
      // null or the index falls outside it.
      private String findPreviousUrl(WebBackForwardList history, String failingUrl, int posintion) {
        if ( history != null ) {
          if ( history.getSize()-posintion > 0 ) {
            WebHistoryItem item = history.getItemAtIndex(history.getSize() - posintion - 1);
            if ( item == null ) {
              return null;
            }
            String itemUrl = item.getUrl();
            if ((itemUrl != null) && (itemUrl.equals(failingUrl))) {
              itemUrl = findPreviousUrl(history, failingUrl, posintion + 1);
            } else {
              itemUrl = item.getUrl();
            }
            return itemUrl;
          }
        }
        return null;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


        Locale locale = Locale.getDefault();
        InputStream isSource;

        // Locale.JAPAN is ja_JP and Locale.JAPANESE is ja, so a locale such as ja_US gets the
        // default template.
        if ( locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
          isSource = accountFormView.getResources().openRawResource(R.raw.loaderror_ja);
        } else {
          isSource = accountFormView.getResources().openRawResource(R.raw.loaderror);
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(isSource));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
          // Lines are joined without separators, because readLine drops line endings.
          while ((line = br.readLine()) != null) {
            sb.append(line);
          }
        } catch (IOException e) {
          AppLog.errorThrowable(e.getMessage(), e);
        } finally {
          try {
            br.close();
          } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
          }
        }

        String content = sb.toString();
        // The ${message} placeholder in the template is replaced with the WebView's error
        // description.
        content = content.replace("${message}", description);
        // Becomes the history entry recorded for the error page. It is null when no earlier entry
        // differs from failingUrl.
        String history = findPreviousUrl(view.copyBackForwardList(), failingUrl, 1);

        view.loadDataWithBaseURL(ERROR_PAGE_URL, content, "text/html", "utf-8", history);

        CampusUtils.showToast(getActivity(), description);
        AppLog.warn("errorCode=" + errorCode + ",history=" + history);

      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        AppLog.verboseTagged(AccountFormFragment.class, "url=" + url);
        // Matches either auth host followed by /account/password_completed and anything after. On
        // that page the session prefs and the saved parent URL are cleared, and a live activity
        // gets RESULT_OK with isPasswordChanged set to true.
        if (url.matches("^(" + CampusUtils.authUrl + "|" + CampusUtils.secureAuthUrl + ")/account/password_completed.*$")) {

          SessionPrefs.clearSessionPrefs(getActivity());
          CoursePrefs.saveParentUrl(getActivity(), null);

          Activity activity = getActivity();
          if ( CampusUtils.isActivityAlive(activity) ) {
            Intent intent = new Intent();
            intent.putExtra("isPasswordChanged", true);
            activity.setResult(Activity.RESULT_OK, intent);
          }


        }
        // The URL still loads as usual; the match above only adds side effects.
        return super.shouldOverrideUrlLoading(webView, url);
      }

    });


    webView.setWebChromeClient(createChromeClient(getActivity()));

    // Retains this fragment instance across configuration changes, so its fields, including the
    // callbacks, are kept.
    setRetainInstance(true);

    // Posting defers the first load until after onActivityCreated returns.
    new Handler().post(() -> loadAccountPage());


  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Must match the code used to start the camera in launchImageSourceSheet.
    final int REQUEST_TAKE_PHOTO = 10;

    if (resultCode == Activity.RESULT_OK) {
      // A successful result without an intent answers neither callback, so both stay pending.
      if (intent != null) {

        // Every code except 10 is a picker result. The chosen Uri goes to whichever callback is
        // pending, wrapped in a one-element array for the multi-file callback.
        if (requestCode != REQUEST_TAKE_PHOTO) {
          Uri metaUri = null;
          if (resultCode == Activity.RESULT_OK) {
            metaUri = intent.getData();
          }
          if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{metaUri});
            filePathCallback = null;
          }
          if (fileCallback != null) {
            fileCallback.onReceiveValue(metaUri);
            fileCallback = null;
          }
        } else {
          Uri metaUri = null;
          Bundle extras = intent.getExtras();
          // Without an output Uri, the camera returns only a small thumbnail bitmap in the data
          // extra.
          Bitmap imageBitmap = (Bitmap) extras.get("data");

          // The thumbnail is turned 90 degrees and then saved through saveAvatarBitmap to get a
          // content Uri. A null Uri answers the upload with null.
          imageBitmap = rotateBitmap(imageBitmap, 90);

          metaUri = saveAvatarBitmap(requireContext(), imageBitmap);

          if (filePathCallback != null) {
            filePathCallback.onReceiveValue(metaUri != null ? new Uri[]{metaUri} : null);
            filePathCallback = null;
          }
        }
      }

    } else {
      // Any result that is not OK answers both callbacks: an empty array for the multi-file
      // callback and null for the single one.
      if (filePathCallback != null) {
        filePathCallback.onReceiveValue(new Uri[]{});
        filePathCallback = null;
      }
      if (fileCallback != null) {
        fileCallback.onReceiveValue(null);
        fileCallback = null;
      }
    }


  }

  @Override
  public void onInvalidAccount(NamedLink account, Exception exception) {
    AccountLoginTask.handleLoginError(getActivity(), account, exception);
  }

}
