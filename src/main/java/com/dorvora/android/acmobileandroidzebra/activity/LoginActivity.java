/*
 * Provides a login screen with two routes into the same saved session. In the first route, a
 * WebView loads the campus auth page. After every page finishes, its "u=" and "a=" cookies are
 * posted to ac.CheckAuth; on success, presence is fetched, the account and session are stored, FCM
 * is registered and CourseSelectionActivity opens. In the second route, the native ID/password
 * form runs LoginAuthTask, which saves the credentials, gets an auth token in the background, then
 * registers FCM and navigates on success, or clears the credentials on failure. The activity-level
 * progress dialog is shown by loadLoginPage and dismissed by the WebView callbacks and onDestroy.
 * Connectivity broadcasts and error-dialog dismissal both call loadLoginPage again.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.receiver.ConnectionReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FcmRegistrar;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.course.api.ItemCallback;
import app.course.api.JsonPoster;
import app.course.api.JsonResultListener;
import app.course.api.PresenceFetcher;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.net.DialogPrefs;
import app.net.SessionPrefs;

import connection.ConnectionStateListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ConnectionReceiver is built with this activity and reports through onNetworkStateChanged; the
 * error dialog reports its dismissal through onDismiss.
 */
public class LoginActivity extends StatusBarBaseActivity implements ConnectionStateListener, DismissListener {

    private final boolean disabled = false;
    private ImageView backButton;
    private ImageView backWebviewButton;
    private EditText userIdInput;
    private EditText passwordInput;
    private FirebaseAnalytics analytics;
    private WebView loginWebView;
    /**
     * Holds this activity itself, assigned in onCreate; the callbacks cast it back to Activity.
     */
    private Context hostContext;
    private ConnectionReceiver connectionReceiver;
    /**
     * Activity-level dialog shared by loadLoginPage, the WebView callbacks, the presence callbacks
     * and onDestroy; LoginAuthTask shows its own separate dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown only on a WebView connect timeout; dismissing it calls onDismiss, which reloads the
     * login page.
     */
    private ErrorDialogFragment errorDialog;
    private TextView networkNotConnectedText;
    private boolean hideBackButton = false;
    private final NamedLink loginFormItem = null;
    private AppCompatButton loginButton;
    private TextView forgetPasswordLink;

    /**
     * Back always closes the screen, even when the WebView has history; WebView history is reached
     * through backWebviewButton instead.
     */
    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // getDisplayLanguage names the language in the default locale, so only an English default
        // locale yields "English"; every other locale gets the Japanese error text.
        String errorAlertMessage = "";
        if (Locale.getDefault().getDisplayLanguage().equals("English"))
            errorAlertMessage = TextUtil.ERROR_ENG.getString();
        else
            errorAlertMessage = TextUtil.ERROR_JAPAN.getString();

        // Registering this activity as dismiss listener is what makes closing the timeout dialog
        // retry the page load.
        errorDialog = ErrorDialogFragment.newInstance(errorAlertMessage, this);
        errorDialog.setDismissListener(this);
        // The receiver is created here but registered in onResume.
        connectionReceiver = new ConnectionReceiver(this);

        // The dialog must exist before loadLoginPage below, which calls isShowing and show on it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");

        analytics = FirebaseAnalytics.getInstance(this);

        loginWebView = (WebView) findViewById(R.id.wvLogin);
        loginWebView.getSettings().setJavaScriptEnabled(true);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backWebviewButton = (ImageView) findViewById(R.id.ivBackWebview);
        networkNotConnectedText = (TextView) findViewById(R.id.tvNetworkNotConnected);

        // The first load passes false, so the WebView's visibility is left as the layout sets it.
        // Reloads after a reconnect or a dismissed error dialog pass true to show it again. The
        // WebView callbacks run only after onCreate has returned, so hostContext, assigned a few
        // lines later, is set by the time they use it.
        loadLoginPage(false);


        hostContext = this;
        userIdInput = (EditText) findViewById(R.id.userId_editText);
        passwordInput = (EditText) findViewById(R.id.password_editText);
        loginButton = (AppCompatButton) findViewById(R.id.login_Button);

        // The password field starts empty and masked; the touch listener below toggles the
        // masking.
        passwordInput.setText("");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final Intent intent = getIntent();

        // Callers can pass hideBackButton=true to remove the close button; it defaults to visible.
        hideBackButton = intent.getBooleanExtra("hideBackButton", false);

        if (hideBackButton) {
            backButton.setVisibility(View.GONE);
        } else
            backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Steps back through the WebView's own history; onPageFinished shows this button only
        // while there is history to go back to.
        backWebviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginWebView.canGoBack()) {
                    loginWebView.goBack();
                }
            }
        });

        // A caller-supplied "userID" extra pre-fills the ID field; without it the field is
        // cleared.
        if (intent.hasExtra("userID")) {
            String userId = intent.getStringExtra("userID");
            userIdInput.setText(userId);
            passwordInput.setSelection(0);
        } else
            userIdInput.setText("");

        passwordInput.setOnTouchListener(new View.OnTouchListener() {

            // Starts false to match the masked input type set in onCreate; each tap on the icon
            // flips it.
            private boolean passwordVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns {left, top, right, bottom}, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as hitting the eye icon when its screen X lies within the
                    // icon's width from the field's right edge. For example, with getRight()=1000
                    // and an icon 60 wide, any rawX of 940 or more toggles visibility.
                    if (event.getRawX() >= ((getPasswordInput()).getRight() - ((getPasswordInput()).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))) {
                        if (passwordVisible) {
                            passwordVisible = false;
                            getPasswordInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            passwordVisible = true;
                            getPasswordInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                        // Consuming the tap keeps it from moving the cursor; touches elsewhere
                        // return false and edit normally.
                        return true;
                    }
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while offline.
                if (NetworkStatus.isOffline(getHostContext(), true)) return;

                // Both values are trimmed, so input made only of spaces counts as empty in the
                // checks below.
                String id = getUserIdInput().getText().toString().trim();
                String password = getPasswordInput().getText().toString().trim();

                // The combined message is tested first, so leaving both fields empty shows one
                // toast rather than the ID-only one.
                if (id.equals("") && password.equals("")) {
                    Toast.makeText(getApplicationContext(), getHostContext().getString(R.string.id_password_enter), Toast.LENGTH_LONG).show();
                } else if (id.equals("")) {
                    Toast.makeText(getApplicationContext(), getHostContext().getString(R.string.id_enter), Toast.LENGTH_LONG).show();
                } else if (password.equals("")) {
                    Toast.makeText(getApplicationContext(), getHostContext().getString(R.string.password_enter), Toast.LENGTH_LONG).show();
                } else {
                    if (id.contains("@"))
                        id = id.toLowerCase(Locale.ENGLISH);
                    else
                        id = id.toUpperCase(Locale.ENGLISH);
                    // The "" argument is ignored by doInBackground; the task disables this button
                    // until it finishes.
                    new LoginAuthTask((Activity) getHostContext(), id, password, getLoginButton()).execute("");
                }
            }
        });

        forgetPasswordLink = (TextView) findViewById(R.id.forget_id_password);
        // The link is built as an HTML anchor, and LinkMovementMethod makes it open when tapped.
        Spanned link = StringUtil.fromHtml("<a href=\"" + CampusUtils.forgetPasswordUrl + "\">"
                + getString(R.string.forget_id_password) + "</a>");
        forgetPasswordLink.setText(link);
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());

        // The viewStatus spacer is sized to the status bar height so the content starts below the
        // bar.
        ViewGroup.LayoutParams params = findViewById(R.id.viewStatus).getLayoutParams();
        if (params != null) {
            params.height = getStatusBarHeight();
            findViewById(R.id.viewStatus).setLayoutParams(params);
            findViewById(R.id.viewStatus).requestLayout();
        }

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity's window is destroyed, then the receiver
        // registered in onResume is removed.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();

        unregisterReceiver(connectionReceiver);
    }

    private EditText getUserIdInput() {
        return this.userIdInput;
    }

    private EditText getPasswordInput() {
        return this.passwordInput;
    }

    private Context getHostContext() {
        return hostContext;
    }

    private TextView getNetworkNotConnectedText() {
        return networkNotConnectedText;
    }

    private WebView getLoginWebView() {
        return loginWebView;
    }

    private AppCompatButton getLoginButton() {
        return this.loginButton;
    }

    private ErrorDialogFragment getErrorDialog() {
        return errorDialog;
    }

    private ImageView getBackWebviewButton() {
        return backWebviewButton;
    }

    /**
     * Clears cookies, installs a fresh WebViewClient that carries showWebView, shows the progress
     * dialog and loads the auth page. The URL is the base URL plus "/direct?continue=", followed
     * by the base URL plus "/account/form", with the continue value not encoded.
     */
    private void loadLoginPage(final boolean showWebView) {
        final String baseUrl = CampusUtils.authUrl;
        final String loginPageUrl = baseUrl + "/direct?continue=" + baseUrl + "/account/form";

        // Clearing every cookie keeps "u="/"a=" values from an earlier session from being picked
        // up by onPageFinished. With a null callback this call does not wait for removal to
        // finish.
        CookieManager.getInstance().removeAllCookies(null);

        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView back button is visible only while the WebView has history to go back
                // to.
                if (view.canGoBack())
                    getBackWebviewButton().setVisibility(View.VISIBLE);
                else
                    getBackWebviewButton().setVisibility(View.GONE);

                // Only reloads requested with true undo the offline state set by
                // onNetworkStateChanged.
                if (showWebView) {
                    getLoginWebView().setVisibility(View.VISIBLE);
                    getNetworkNotConnectedText().setVisibility(View.GONE);
                }
                // A finished page whose URL contains the form path leaves the dialog up; any other
                // finished page dismisses it.
                if (!url.contains("/svlAuth/account/form") && (getProgressDialog() != null && getProgressDialog().isShowing())) {
                    getProgressDialog().dismiss();
                }

                // Cookies are read after every finished page, so each page that has cookies for
                // its URL triggers another ac.CheckAuth post.
                String strCookie = CookieManager.getInstance().getCookie(url);
                if (strCookie != null) {
                    String userId = "";
                    String authToken = "";
                    // Cookies come back as one "name=value; name=value" string. Every entry whose
                    // text starts with "u=" or "a=" overwrites the value, so the last matching entry
                    // wins. For "u=AB12; a=xyz", userId is "AB12" and authToken is "xyz". If
                    // neither appears, both stay empty and are still posted to ac.CheckAuth.
                    String[] arrCookie = strCookie.split("; ");
                    for (int i = 0; i < arrCookie.length; i++) {
                        if (arrCookie[i].startsWith("u=")) {
                            String str = arrCookie[i];
                            userId = str.substring(str.indexOf("=") + 1);
                        }

                        if (arrCookie[i].startsWith("a=")) {
                            String str = arrCookie[i];
                            authToken = str.substring(str.indexOf("=") + 1);
                        }
                    }
                    final String finalUserId = userId;
                    final String finalAuthToken = authToken;
                    // The check sends the cookie user ID and token with an empty JSON body.
                    new JsonPoster().postJson(userId, authToken, "ac.CheckAuth",
                            new JSONObject(), new JsonResultListener() {
                                @Override
                                public void onSuccess(JSONObject json) {

                                    // Only a response with success=true continues; otherwise
                                    // nothing further happens here.
                                    if (json.optBoolean("success")) {
                                        String userNameEn = json.optString("userName_en");
                                        String userNameJa = json.optString("userName_ja");

                                        // The two null arguments are passed through as-is; the
                                        // returned CourseSchedule supplies the session uuid.
                                        new PresenceFetcher().fetchPresence(finalUserId, finalAuthToken, null, null,
                                                new ItemCallback() {
                                                    @Override
                                                    public void onLoaded(CourseSchedule item) {
                                                        Activity activity = new WeakReference<Activity>((Activity) getHostContext()).get();
                                                        Context applicationContext = activity.getApplicationContext();

                                                        // The web route has no password, so an encrypted
                                                        // empty string is stored in its place, next to the
                                                        // encrypted cookie token.
                                                        AccountStore.saveCredentials(applicationContext,
                                                                AccountEditTextPreference.encrypt(finalUserId),
                                                                AccountEditTextPreference.encrypt(""),
                                                                AccountEditTextPreference.encrypt(finalAuthToken));

                                                        // The old session is backed up before it is cleared,
                                                        // and cleared before the new values are written, so
                                                        // no field from a previous account survives.
                                                        SessionPrefs.backupSession(activity);

                                                        SessionPrefs.clearSessionPrefs(activity);

                                                        FragmentNavigator.clearPortalDomain(activity, finalUserId);

                                                        SessionPrefs.setAccountId(activity, finalUserId);
                                                        SessionPrefs.setAuthToken(activity, finalAuthToken);
                                                        // The presence item's uuid becomes the session
                                                        // uuid as a string.
                                                        SessionPrefs.setUuid(activity, item.getUuid() + "");
                                                        SessionPrefs.setCreatedDate(activity, new Date());
                                                        SessionPrefs.setUserNameEn(activity, userNameEn);
                                                        SessionPrefs.setUserNameJa(activity, userNameJa);

                                                        AccountStore.setActiveAccount(finalUserId, activity);

                                                        // Fields are reused for account data: url holds the
                                                        // encrypted (empty) password, thumbnailUrl holds the
                                                        // encrypted token and name holds the session uuid
                                                        // just written.
                                                        LocalizedItem account = new LocalizedItem();
                                                        account.setId(AccountEditTextPreference.encrypt(finalUserId));
                                                        account.setUrl(AccountEditTextPreference.encrypt(""));
                                                        account.setThumbnailUrl(AccountEditTextPreference.encrypt(finalAuthToken));
                                                        account.setName(SessionPrefs.getUuid(activity));
                                                        account.setNameEn(SessionPrefs.getUserNameEn(activity));
                                                        account.setNameJa(SessionPrefs.getUserNameJa(activity));
                                                        account.setEnabled(true);

                                                        AccountRepository.saveAccount(activity, account);


                                                        // If FCM registration throws, an error is shown and
                                                        // the method returns before navigating, although the
                                                        // session and account above are already saved.
                                                        try {
                                                            FcmRegistrar fcm = new FcmRegistrar();
                                                            fcm.registerFcm(activity);
                                                        } catch (Exception e) {
                                                            AppLog.errorThrowable(
                                                                    e.getMessage(),
                                                                    e);
                                                            CampusUtils.showRegistrationError(activity);
                                                            return;
                                                        }

                                                        // Hides the soft keyboard if any view still has
                                                        // focus before leaving the screen.
                                                        View view = activity.getCurrentFocus();
                                                        if (view != null) {
                                                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                        }

                                                        if (getProgressDialog().isShowing())
                                                            getProgressDialog().dismiss();

                                                        Toast.makeText(activity, activity.getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();

                                                        // "fromLogin" tells the next screen where it was
                                                        // opened from; finish removes the login screen from
                                                        // the back stack.
                                                        Intent intent = new Intent(activity.getApplicationContext(), CourseSelectionActivity.class);
                                                        intent.putExtra("fromLogin", true);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        AppLog.errorTagged(LoginActivity.class, e.getMessage());
                                                        if (getProgressDialog() != null && getProgressDialog().isShowing())
                                                            getProgressDialog().dismiss();
                                                        Toast.makeText(getApplicationContext(), getHostContext().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                        );
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    AppLog.errorTagged(LoginActivity.class, e.getMessage());
                                }
                            });
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only a connect error described as "net::ERR_TIMED_OUT" opens the dialog, and
                // only when DialogPrefs reports no dialog already showing.
                if (error.getErrorCode() == ERROR_CONNECT && error.getDescription().equals("net::ERR_TIMED_OUT")) {
                    if (getErrorDialog() != null) {
                        if (!DialogPrefs.isShowingDialog(LoginActivity.this))
                            getErrorDialog().show(getSupportFragmentManager(), "");
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation attempt raises the progress dialog.
                if (!getProgressDialog().isShowing())
                    getProgressDialog().show();
                // Returning true stops the WebView from loading URLs that contain the form path;
                // all other URLs load normally.
                return url.contains("/svlAuth/account/form");
            }
        });

        // The dialog stays up until onPageFinished dismisses it for a page outside the form path.
        if (!progressDialog.isShowing())
            progressDialog.show();
        loginWebView.loadUrl(loginPageUrl);

    }

    @Override
    public void onDismiss() {
        // Reloads with showWebView true so a retry after a timeout also shows the WebView again.
        loadLoginPage(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen view on each resume, then listens for connectivity changes while the
        // screen is active.
        FAUtil.logScreenView(this, FAUtil.ScreenName.Login);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Going offline hides the WebView and shows the notice. On reconnect the page reloads only
        // if the WebView is GONE, so repeated "connected" broadcasts do not reload a page that is
        // already visible.
        if (isConnected) {
            if (getLoginWebView().getVisibility() == View.GONE)
                loadLoginPage(true);
        } else {
            getNetworkNotConnectedText().setVisibility(View.VISIBLE);
            getLoginWebView().setVisibility(View.GONE);
        }
    }

    /**
     * Runs the native form login. onPreExecute runs on the UI thread, doInBackground on a worker
     * thread, then onPostExecute on the UI thread. Weak references keep the task from holding the
     * activity or button alive.
     */
    private static class LoginAuthTask extends AsyncTask<String, Integer, Integer> {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<AppCompatButton> buttonRef;
        private final String userId;
        private final String password;
        /**
         * An IOException sets 1 and an InvalidAccountException sets 2; an unavailable activity
         * returns 1 directly without touching stored data.
         */
        Integer resultCode = 0;// 0=success, 1=login failed, 2=invalid account
        IOException ioException;
        InvalidAccountException accountException;
        /**
         * Created in onPreExecute only when the activity is available, so it may stay null.
         */
        private ProgressDialog progressDialog;

        private LoginAuthTask(Activity activity,
                              String userId,
                              String password,
                              AppCompatButton loginButton) {
            this.activityRef = new WeakReference<>(activity);
            this.userId = userId;
            this.password = password;
            this.buttonRef = new WeakReference<>(loginButton);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Activity activity = activityRef.get();
            // With the activity gone, nothing is saved and onPostExecute exits early too.
            if (CampusUtils.isActivityUnavailable(activity)) return 1;

            Context applicationContext = activity.getApplicationContext();

            // The auth token stays empty until authentication succeeds
            AccountStore.saveCredentials(applicationContext,
                    AccountEditTextPreference.encrypt(userId),
                    AccountEditTextPreference.encrypt(password),
                    "");

            // The steps run in a fixed order: credentials first, then a session backup, a session
            // clear and a portal-domain clear, all before the token request.
            SessionPrefs.backupSession(activity);

            SessionPrefs.clearSessionPrefs(activity);

            FragmentNavigator.clearPortalDomain(activity, userId);

            try {
                // The returned token is not used here; success is simply that no exception was
                // thrown.
                AuthTokenManager.getAuthTokenSafe(activity);

                AccountStore.setActiveAccount(userId, activity);

                // Here url holds the encrypted password, and name and the localized names are read
                // from session prefs after the token request.
                LocalizedItem account = new LocalizedItem();
                account.setId(AccountEditTextPreference.encrypt(userId));
                account.setUrl(AccountEditTextPreference.encrypt(password));
                account.setName(SessionPrefs.getUuid(activity));
                account.setNameEn(SessionPrefs.getUserNameEn(activity));
                account.setNameJa(SessionPrefs.getUserNameJa(activity));
                account.setEnabled(true);
                AccountRepository.saveAccount(activity, account);
            } catch (IOException e) {
                // Only the IOException path restores the backed-up session; the
                // InvalidAccountException path leaves prefs cleared.
                SessionPrefs.restoreSession(activity);

                AppLog.errorThrowable(
                        e.getMessage(),
                        e);
                ioException = e;
                resultCode = 1;
            } catch (InvalidAccountException e) {
                AppLog.errorThrowable(
                        "code=" + e.errorCode + ":" + e.getMessage(),
                        e);
                accountException = e;
                resultCode = 2;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The button is re-enabled even when the activity is gone, before any other result
            // handling.
            AppCompatButton button = buttonRef.get();
            if (button != null) button.setEnabled(true);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Activity activity = activityRef.get();
            if (CampusUtils.isActivityUnavailable(activity)) return;
            // The success path matches the end of the WebView flow: FCM registration, hiding the
            // keyboard, a toast, then moving to CourseSelectionActivity.
            if (result == 0) {
                try {
                    FcmRegistrar fcm = new FcmRegistrar();
                    fcm.registerFcm(activity);
                } catch (Exception e) {
                    AppLog.errorThrowable(
                            e.getMessage(),
                            e);
                    CampusUtils.showRegistrationError(activity);
                    return;
                }

                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                Toast.makeText(activity,
                        activity.getResources().getString(R.string.login_success),
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(activity.getApplicationContext(), CourseSelectionActivity.class);
                intent.putExtra("fromLogin", true);
                activity.startActivity(intent);
                activity.finish();
            } else if (result == 1) {
                // Both failure codes overwrite the stored credentials with empty strings; they
                // differ only in the message shown.
                AccountStore.saveCredentials(activity, "", "", "");
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.login_failed),
                        Toast.LENGTH_LONG).show();
            } else if (result == 2) {
                AccountStore.saveCredentials(activity, "", "", "");
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.wrongpass_userid),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            AppCompatButton button = buttonRef.get();
            // Disabling the button blocks a second tap from starting another task until
            // onPostExecute re-enables it.
            if (button != null) button.setEnabled(false);

            Activity activity = activityRef.get();
            if (CampusUtils.isActivityAvailable(activity)) {
                // Display modal progress dialog when authenticating
                progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Authenticating...");
                progressDialog.show();
            }
        }
    }

    /**
     * Gives the anonymous WebView and callback classes access to the activity-level dialog.
     */
    private ProgressDialog getProgressDialog() {
        return progressDialog;
    }
}
