/*
 * Static helpers shared by the app's screens: liveness checks for activities and contexts, toasts
 * and dialogs, an action-bar spinner, permission checks, fixed endpoint strings with builders that
 * append the u and a values, user-agent strings, sign-out, and video playback. In the playback
 * flow, the startPlayback overloads for STORAGE sources without a cached favorite count fetch the
 * favorite slides on a background thread with RxJava and cache them as JSON through
 * FavoriteCountDao. Each path then calls one of three launch methods, which validate the program,
 * fill a long intent, send a local course-selection broadcast and start one of two player
 * activities. The private static completeStatus is written just before each launch in that flow,
 * and all three launch methods read it, so a direct launch carries whatever value the last
 * startPlayback left there. The static apiService and disposables fields are shared by every
 * favorite request.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import app.api.ApiService;
import app.api.NetworkModule;
import app.auth.AccountStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.locale.LocaleStrings;
import app.net.SessionPrefs;
import app.net.VideoSettings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.activity.VideoPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoQuality;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.PostMessageReceiver;
import com.dorvora.android.acmobileandroidzebra.service.MessageAllPostService;
import com.dorvora.android.acmobileandroidzebra.service.MessagePostService;
import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CampusUtils {
    /**
     * Value sent to the player as the complete_status extra. Each startPlayback overload that
     * takes a completeStatus stores it here just before launching, because the launch methods read
     * this field rather than taking a parameter. It starts as the empty string until the first
     * such call.
     */
    private static String completeStatus = "";

    /**
     * Fixed version name. It appears in both buildUserAgent and buildSystemUserAgent.
     */
    public static String getAppVersionName() {
        return "2.0.129";
    }

    /**
     * Fixed version code, appended right after the version name in buildUserAgent.
     */
    public static Integer getAppVersionCode() {
        return 338;
    }

    /**
     * Inverse of isActivityDestroyed: true only for a non-null activity that is neither destroyed
     * nor finishing.
     */
    public static boolean isActivityAlive(Activity activity) {
        return !isActivityDestroyed(activity);
    }

    /**
     * Alias of isActivityAlive, as are isActive, isActivityActive and isActivityValid below.
     */
    public static boolean isActivityAvailable(Activity activity) {
        return isActivityAlive(activity);
    }

    /**
     * Alias of isActivityDestroyed, as are isActivityFinished, isActivityFinishing,
     * isActivityInvalid and isUnavailable below, so a finishing activity counts as unavailable
     * too.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return isActivityDestroyed(activity);
    }

    /**
     * Device registration for push failed after sign-in: tells the user, who stays on the screen.
     */
    public static void showRegistrationError(Activity activity) {
        // A dialog needs a live activity window, so a null, destroyed or finishing activity gets
        // no dialog.
        if (isActivityDestroyed(activity)) return;
        // This is the default dialog, so its OK button also sets RESULT_OK on the activity (see
        // buildAlertDialog).
        buildDefaultAlertDialog(activity, activity.getString(R.string.Push_Error_Title),
                activity.getString(R.string.Push_Error_Message)).show();
    }

    /** Forgets the session (account id, auth token, uuid, creation date and names). */
    public static void clearSessionState(Context context) {
        SessionPrefs.clearSessionPrefs(context);
    }

    /**
     * Both showMessage overloads show a long toast; the int one first resolves the text through
     * LocaleStrings.
     */
    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showMessage(Context context, int message) {
        showToast(context, message);
    }

    /** The name of the mobile network operator, or "" without one. */
    public static String getNetworkOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getNetworkOperatorName() == null ? "" : manager.getNetworkOperatorName();
    }

    public static boolean isActive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityActive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityFinished(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isUnavailable(Activity activity) {
        return isActivityDestroyed(activity);
    }

    /**
     * isAttached, isAvailable and isContextValid are aliases of isContextAlive.
     */
    public static boolean isAttached(Context context) {
        return isContextAlive(context);
    }

    public static boolean isAvailable(Context context) {
        return isContextAlive(context);
    }

    public static boolean isContextValid(Context context) {
        return isContextAlive(context);
    }

    /**
     * showToastResource and showTextMessage are aliases of the two showToast overloads.
     */
    public static void showToastResource(Context context, int message) {
        showToast(context, message);
    }

    public static void showTextMessage(Context context, String message) {
        showToast(context, message);
    }

    /** Same as clearSessionState; called when the account can't be used for a request. */
    public static void handleAccessError(Context context) {
        clearSessionState(context);
    }

    /**
     * Signs the active account out on this device: blanks the stored sign-in id, password and
     * auth token, removes the active account's row from the account provider, forgets which
     * account is active and clears the session.
     */
    public static void clearLoginState(Context context) {
        // The id is read before setActiveAccount blanks it below. An empty id skips the provider
        // delete, and the rest of the sign-out still runs.
        String activeUserId = AccountStore.loadActiveAccountId(context);
        if (StringUtil.isNotEmpty(activeUserId)) {
            AccountRepository.deleteAccount(context, AccountEditTextPreference.encrypt(activeUserId));
        }
        // The blank values go through the same encrypt call as real ones, so the stored fields
        // hold the encrypted form of an empty string, not a raw empty value.
        AccountStore.saveCredentials(context, AccountEditTextPreference.encrypt(""),
                AccountEditTextPreference.encrypt(""), AccountEditTextPreference.encrypt(""));
        // The active account is forgotten and the session cleared only after the credentials are
        // blanked.
        AccountStore.setActiveAccount("", context);
        SessionPrefs.clearSessionPrefs(context);
    }

    /** True while the device has a network connection; a null context counts as offline. */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkStatus.isOnline(context, false);
    }

    /**
     * Alias of isNetworkAvailable.
     */
    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Looks up this app's own ApplicationInfo. If the lookup fails, the error is logged and the
     * app counts as not debuggable.
     */
    public static boolean isDebuggable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorThrowable(e.toString(), e);
            return false;
        }
        // Bit test on the manifest's debuggable flag; any other flags set in info.flags are
        // ignored.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }


    /**
     * Null counts as dead; an Activity is alive unless destroyed or finishing; any other context,
     * such as the application context, always counts as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            return !isActivityDestroyed((Activity) context);
        }
        return true;
    }

    /**
     * Both arguments must be non-empty and the url must pass WebViewActivity.isSiteUrl, or the
     * result is false. After that, one of three matches is enough. Example: a url whose path is
     * /svlBOS/user/AirSearch lower-cases to contain the searched fragment, so it returns true
     * whatever the title says.
     */
    public static boolean isAirSearchUrl(String url, String title) {
        if (StringUtil.isEmpty(url))
            return false;
        if (StringUtil.isEmpty(title)) {
            return false;
        }
        if (!WebViewActivity.isSiteUrl(url))
            return false;
        boolean ret = false;
        String urlLc = url.toLowerCase();
        String titleLc = title.toLowerCase();
        // The first two tests compare lower-cased text. The third compares the fixed non-Latin
        // title text against the title as given.
        if (urlLc.contains("/svlbos/user/airsearch") || titleLc.contains("airsearch") || title.contains("エアサーチ"))
            ret = true;

        return ret;
    }

    /**
     * Static fields initialise in text order. Each URL below must therefore come after the fields
     * it concatenates; a qualified reference to a later field would read null and produce text
     * such as "null/svlAC".
     */
    public static final String siteUrl = CampusUtils.defaultSiteUrl();
    /**
     * Upper-case alias holding the same value.
     */
    public static final String SITE_URL = siteUrl;

    public static String defaultSiteUrl() {
        return "https://www.campus.example";
    }

    /**
     * replaceFirst rewrites the first plain-scheme occurrence. The default already uses https, so
     * this value currently equals siteUrl, and each secure and plain endpoint pair below is the
     * same string.
     */
    public static final String secureSiteUrl = defaultSiteUrl().replaceFirst("http://", "https://");
    /**
     * Service roots. Each endpoint below is one of these plus a path segment; for example,
     * acApiUrl is siteUrl followed by /svlAC.
     */
    public static final String mobileApiUrl = siteUrl + "/svlACKtai/android";
    public static final String acApiUrl = siteUrl + "/svlAC";
    public static final String secureAcApiUrl = secureSiteUrl + "/svlAC";
    public static final String authUrl = siteUrl + "/svlAuth";
    public static final String secureAuthUrl = secureSiteUrl + "/svlAuth";
    public static final String bosUrl = siteUrl + "/svlBOS";
    /**
     * Root of the second host that courseUrl builds on. deviceRegisterUrl is a separate full
     * string that comes from its own method.
     */
    public static final String aircampUrl = defaultApiUrl();

    public static String defaultApiUrl() {
        return "https://api.learning.example";
    }

    private static String defaultDeviceRegisterUrl() {
        return "https://api.learning.example/notify/device/register";
    }

    /**
     * Same scheme rewrite as secureSiteUrl, applied to the second host.
     */
    public static final String secureAircampUrl = aircampUrl.replaceFirst("http://", "https://");
    public static final String courseUrl = aircampUrl + "/course";
    public static final String deviceRegisterUrl = defaultDeviceRegisterUrl();
    /**
     * Built on the secure site root, unlike bosUrl.
     */
    public static final String bblExecLoUrl = CampusUtils.secureSiteUrl + "/svlBBL/ExecLo";
    /**
     * Alias holding the same value.
     */
    public static final String bblExecLoUrlAlias = CampusUtils.bblExecLoUrl;

    /**
     * Endpoints under mobileApiUrl; pingLogout requests logoutUrl.
     */
    public static final String logoutUrl = mobileApiUrl + "/logout";
    public static final String loginUrl = mobileApiUrl + "/login";
    public static final String noticeListUrl = mobileApiUrl + "/noticelist";
    /**
     * Endpoints under the secure AC root. Several further down use the plain acApiUrl, which with
     * the current https default is the same string.
     */
    public static final String courseItemListUrl = CampusUtils.secureAcApiUrl + "/GetCourseItemList";
    public static final String txCourseItemListUrl = CampusUtils.secureAcApiUrl + "/TxGetCourseItemList";
    public static final String learningObjListUrl = CampusUtils.secureAcApiUrl + "/GetLearningObjList";
    public static final String txLearningObjListUrl = CampusUtils.secureAcApiUrl + "/TxGetLearningObjList";

    public static final String prgDetailUrl = CampusUtils.secureAcApiUrl + "/GetPrgDetail";
    /**
     * Endpoints under the plain AC root.
     */
    public static final String activeCourseListUrl = CampusUtils.acApiUrl + "/GetCourseListActive3";
    public static final String loStatusUpdateUrl = CampusUtils.acApiUrl + "/UpdateLoStatus";
    public static final String txLoStatusUpdateUrl = CampusUtils.acApiUrl + "/TxUpdateLoStatus";
    public static final String messageBodyUrl = CampusUtils.secureAcApiUrl + "/GetMessageBody3";
    public static final String personalMessageListUrl = CampusUtils.secureAcApiUrl + "/GetPersonalMessageList";
    public static final String courseByForumIdUrl = CampusUtils.secureAcApiUrl + "/GetCourseByForumId";
    public static final String postFileUrl = CampusUtils.secureAcApiUrl + "/PostFile3";
    public static final String postDraftFileUrl = CampusUtils.secureAcApiUrl + "/PostDraftFile3";
    public static final String forumThreadsUrl = CampusUtils.secureAcApiUrl + "/GetForumThreads";
    public static final String userImageUrl = CampusUtils.acApiUrl + "/GetUserImage";
    public static final String presenceImageUrl = CampusUtils.acApiUrl + "/PostPresenceImage3";
    public static final String courseListUrl = CampusUtils.secureAcApiUrl + "/GetCourseList";
    public static final String taggedResourceListUrl = CampusUtils.acApiUrl + "/GetTaggedResourceList";
    public static final String lecCommentsUrl = CampusUtils.secureAcApiUrl + "/GetLecComments";
    public static final String createLecCommentUrl = CampusUtils.secureAcApiUrl + "/CreateLecComment";
    public static final String updateLecCommentUrl = CampusUtils.secureAcApiUrl + "/UpdateLecComment";
    public static final String deleteLecCommentUrl = CampusUtils.secureAcApiUrl + "/DeleteLecComment";
    public static final String registerFavoriteForumUrl = CampusUtils.secureAcApiUrl + "/RegisterFavoriteForum";
    public static final String deleteFavoriteForumUrl = CampusUtils.secureAcApiUrl + "/DeleteFavoriteForum";


    /**
     * RPC endpoints. Of these three, only rpcJsonUrl is built on the secure root.
     */
    public static final String xmlRpcUrl = CampusUtils.acApiUrl + "/xmlrpc3i";
    public static final String xmlRpcJsonUrl = CampusUtils.acApiUrl + "/xmlrpc/json";

    public static final String rpcJsonUrl = secureAcApiUrl + "/rpc/json";
    public static final String androidMovieUrl = acApiUrl + "/AndroidMovie";
    /**
     * Password-recovery page under the secure auth root.
     */
    public static final String forgetPasswordUrl = secureAuthUrl + "/jsp/account/forget/forget_id_password.jsp";

    /**
     * Builds a direct sign-in link whose continue target is the search page. The target is
     * form-encoded in UTF-8, so "/?key=airsearch" becomes "%2F%3Fkey%3Dairsearch". The u and a
     * values are URI-encoded.
     */
    public static String buildAirSearchUrl(String u, String a, AirSearchType airsearch) {
        StringBuffer buf = new StringBuffer(secureAuthUrl);
        buf.append("/direct?continue=");
        String url = bosUrl + "/?key=airsearch";
        // Only for that one plain-scheme site value is the continue target left empty. With the
        // https default this branch does not run.
        if ("http://www.campus.example".equals(siteUrl))
            url = "";
        try {
            // If encoding failed, the error would be logged and the continue parameter left empty,
            // because "/direct?continue=" is already in the buffer.
            buf.append(URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // Uri.encode escapes characters such as & and =, so u and a cannot add extra query
        // parameters.
        buf.append("&u=").append(Uri.encode(u));
        buf.append("&a=").append(Uri.encode(a));
        return buf.toString();
    }

    // / <summary>Logout</summary>
    public static void pingLogout(Context context) {
        // Fire-and-forget GET to logoutUrl with this app's user agent; every failure is logged,
        // not thrown. Android refuses network I/O on the main thread, and this catch would only
        // log that, so the method needs a background thread to reach the server.
        try {
            HttpURLConnection mURLConnection =
                    (HttpURLConnection) new URL(logoutUrl).openConnection();
            String ua = buildUserAgent(context);
            mURLConnection.setRequestProperty("USER-AGENT", ua);
            mURLConnection.setRequestMethod("GET");
            mURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            mURLConnection.setUseCaches(false);
            mURLConnection.setDoInput(true);
            mURLConnection.setDoOutput(true);
            mURLConnection.connect();
            // Reading the status code makes the request complete before disconnect; the code
            // itself is discarded.
            mURLConnection.getResponseCode();
            mURLConnection.disconnect();
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    public static void startMessagePost(Activity activity,
                                        PostMessageReceiver receiver, String u, String a) {
        // MessageAllPostService starts only when the activity is alive, the device is online, u
        // and a are both non-blank, and neither post service is running. Each failed check returns
        // silently, so a second call while a post is under way does nothing.
        if (isActivityAlive(activity)) {
            if (NetworkStatus.isOffline(activity.getApplicationContext(), false)) {
                return;
            }
            if (StringUtil.isBlank(u) || StringUtil.isBlank(a)) {
                return;
            }
            if (MessagePostService.isRunning()) {
                return;
            }
            if (MessageAllPostService.isRunning()) {
                return;
            }
            {
                Intent intent = new Intent();
                // Explicit component in this app's package, so the intent can only reach this
                // service class.
                ComponentName compName =
                        new ComponentName(activity.getApplicationContext().getPackageName(),
                                MessageAllPostService.class.getName());
                intent.setClassName(compName.getPackageName(), compName.getClassName());
                intent.putExtra("u", u);
                intent.putExtra("a", a);
                // The receiver passed here is what the service can use to report results back to
                // the caller.
                intent.putExtra("receiver", receiver);
                // The service is started from the application context rather than from the
                // activity itself.
                activity.getApplicationContext().startService(intent);
            }

        }
    }

    /**
     * The continue target is URL-encoded, then u and a are URL-encoded and appended.
     */
    public static String buildDirectUrl(String url, String u, String a) throws UnsupportedEncodingException {
        url = URLEncoder.encode(url, "UTF-8");
        StringBuffer buf = new StringBuffer(CampusUtils.authUrl);
        buf.append("/direct?continue=").append(url);
        buf.append("&u=").append(Uri.encode(u));
        buf.append("&a=").append(Uri.encode(a));
        return buf.toString();
    }

    /**
     * Appends u and a directly onto url, so the caller supplies the separator. For "x?" the result
     * is "x?u=<u>&a=<a>".
     */
    public static String appendAuthParams(String url, String u, String a) {
        return new StringBuffer(url).append("u=").append(Uri.encode(u)).append("&a=").append(Uri.encode(a)).toString();
    }

    /**
     * The continue target is baseUrl plus /information/user/, appended as it is, without the
     * encoding that buildDirectUrl applies.
     */
    public static String buildUserInformationUrl(String baseUrl, String u, String a) {
        return new StringBuffer(authUrl).append("/direct?continue=").append(baseUrl + "/information/user/")
                .append("&u=").append(Uri.encode(u)).append("&a=").append(Uri.encode(a)).toString();
    }

    /**
     * Picks the separator from the last character. "x" becomes "x?u=…&a=…", while "x?" and
     * "x?p=1&" only get "u=…&a=…" appended.
     */
    public static String appendAuthQuery(String url, String u, String a) {
        StringBuffer buf = new StringBuffer(url);
        if (!url.endsWith("?") && !url.endsWith("&")) {
            buf.append("?u=");
        } else {
            buf.append("u=");
        }
        return buf.append(Uri.encode(u)).append("&a=").append(Uri.encode(a)).toString();
    }

    public static String buildDirectContinueUrl(String url, String u, String a) {
        StringBuffer buf = new StringBuffer();
        if (url.matches("^https://.*")) {
            buf.append(secureAuthUrl);
        } else {
            buf.append(authUrl);
        }
        return buf.append("/direct?continue=").append(url).append("&u=").append(Uri.encode(u)).append("&a=").append(Uri.encode(a)).toString();
    }

    /**
     * Appends device_type and the raw, unencoded u and a. A non-empty params must already end in a
     * separator, such as &.
     */
    public static String buildDeviceRegisterParams(String params, String u, String a) {
        return new StringBuffer(params).append("device_type=android").append("&u=").append(u).append("&a=").append(a)
                .toString();
    }

    /**
     * Built once when the class loads, then shared by every favorite-slide request in both
     * playback paths.
     */
    public static ApiService apiService = new NetworkModule().provideApiService(new NetworkModule().buildDefaultRetrofit());
    /**
     * Holds every favorite-slide subscription that the startPlayback paths create.
     */
    public static CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sets a white, indeterminate spinner as the action bar's custom view at its right edge.
     * hideProgressBar later finds it by checking whether the custom view is a ProgressBar, so any
     * earlier custom view is replaced.
     */
    public static void showProgressBar(AppCompatActivity activity) {
        if (activity == null) return;
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        );

        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        // The spinner stays hidden while it is set up and is shown only once it is attached.
        progressBar.setVisibility(View.GONE);
        // SRC_IN tints only the drawable's opaque pixels, so the spinner keeps its shape and turns
        // white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);
        ActionBar actionBar = activity.getSupportActionBar();
        // Without a support action bar the new spinner is dropped and nothing on screen changes.
        if (actionBar == null) return;
        actionBar.setCustomView(progressBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner that showProgressBar put in the action bar. Without a support action bar
     * or a spinner there, nothing happens.
     */
    public static void hideProgressBar(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) return;
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() instanceof ProgressBar) {
            actionBar.getCustomView().setVisibility(View.GONE);
        }
    }

    /**
     * hideLoading and hideProgress are aliases of hideProgressBar.
     */
    public static void hideLoading(AppCompatActivity activity) {
        hideProgressBar(activity);
    }

    public static void hideProgress(AppCompatActivity activity) {
        hideProgressBar(activity);
    }

    /** Light status bar icons, as the base activity sets them for the app's dark bars. */
    public static void applyStatusBarStyle(AppCompatActivity activity) {
        if (activity == null) return;
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
    }

    public static AlertDialog.Builder buildDefaultAlertDialog(
            final Activity activity, String title, String message) {
        // Same as buildAlertDialog with an "OK" label; the caller still has to show the builder.
        return buildAlertDialog(activity, title, message, "OK");
    }

    public static AlertDialog.Builder buildAlertDialog(final Activity activity,
                                                       String title, String message, String posButtonLabel) {
        // The activity is captured by the button listener, so the same activity receives the
        // result when OK is pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Set up the positive button event listener
        builder.setPositiveButton(posButtonLabel, new DialogInterface.OnClickListener() {
            // Apart from closing the dialog, OK sets RESULT_OK on the activity, which reaches a
            // caller only if this activity was started for a result.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                {
                    // User clicked OK button
                    activity.setResult(Activity.RESULT_OK);
                }
            }
        });
        // No negative button is set; the builder is returned unshown.
        return builder;
    }

    public static void showAlert(Activity activity, String title, String message) {
        // Skips a null or finishing activity. Unlike isActivityDestroyed, this check does not look
        // at isDestroyed.
        if (activity == null || activity.isFinishing())
            return;
        final AlertDialog.Builder builder = buildDefaultAlertDialog(activity, title, message);
        builder.create();
        builder.show();
    }

    public static void showToast(Context context, int message) {
        if (context == null) {
            return;
        }
        // The text comes from LocaleStrings.getLocalizedString rather than straight from the
        // context's resources. A null context returns before this lookup.
        String str = LocaleStrings.getLocalizedString(context, message);
        final Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showToast(Context context, String message) {
        if (context == null) {
            return;
        }
        // Both showToast overloads use LENGTH_LONG and skip a null context.
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showConfirmDialog(final Context context,
                                         String title, String message,
                                         DialogInterface.OnClickListener clickOkListener,
                                         DialogInterface.OnClickListener clickCancelListener) {
        // The context must be an Activity: any other non-null context makes this cast throw
        // ClassCastException before the null check runs.
        Activity activity = (Activity) context;
        if (activity == null || activity.isFinishing())
            return;
        AlertDialog alert = buildYesNoDialog(activity, title, message, clickOkListener, clickCancelListener);
        // Button colours are set in the show listener because AlertDialog.getButton only returns
        // the buttons once the dialog has been shown.
        alert.setOnShowListener(dialog -> tintDialogButtons(alert, context, dialog));
        alert.show();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // For a null or dead context the loop is skipped and the result is true, the same as when
        // all permissions are granted. An empty array also gives true.
        if (isContextAlive(context)) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Returns the denied subset in input order. For example, {CAMERA, RECORD_AUDIO} with only
        // CAMERA granted gives {RECORD_AUDIO}. For a dead context the result is empty.
        ArrayList<String> denied = new ArrayList<>();
        if (isContextAlive(context)) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * An interrupt ends the sleep early and is logged, not rethrown.
     */
    public static void sleepQuietly(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Alias of sleepQuietly.
     */
    public static void sleep(int msec) {
        sleepQuietly(msec);
    }

    /**
     * True when the system advises explaining any of the permissions before asking for it again.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Stops at the first such permission; an empty array gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the created but unshown dialog with fixed "Yes" and "No" labels, so that
     * showConfirmDialog can attach its show listener before showing it.
     */
    public static AlertDialog buildYesNoDialog(Context context, String title,
                                               String message,
                                               DialogInterface.OnClickListener clickOkListener,
                                               DialogInterface.OnClickListener clickCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Yes", clickOkListener);
        builder.setNegativeButton("No", clickCancelListener);
        return builder.create();
    }

    /**
     * One buffer shared by buildUserAgentPrefix and buildUserAgent. Each builder clears it first
     * and returns toString, a new String that later resets do not alter.
     */
    private static StringBuffer userAgentBuffer = new StringBuffer();

    /**
     * The context is not consulted; the result is always the fixed prefix.
     */
    public static String buildUserAgentPrefix(Context context) {
        userAgentBuffer.setLength(0);
        userAgentBuffer.append("ACMobile for Android ");
        return userAgentBuffer.toString();
    }

    /**
     * Reads the platform's navigation_bar_height dimension in pixels. The result is 0 when the
     * activity is null or finishing, or when getIdentifier returns 0 because the resource is
     * missing.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        if (activity != null && !activity.isFinishing()) {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Delegates to InstallationId. The same id leads the comma list in buildUserAgent.
     */
    public static String getInstallationId(Context context) {
        return InstallationId.getInstallationId(context);
    }

    /**
     * Same lookup as getNavigationBarHeight, for the status_bar_height dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        if (activity != null && !activity.isFinishing()) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /*
     * Returns the display height minus the content view height, or 0 when the content view has no height.
     */
    public static int getKeyboardHeight(Window window, Activity activity) {
        int contentTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int contentTopY = contentTop != 0 ? contentTop : 0;

        int contentBottom = window.findViewById(Window.ID_ANDROID_CONTENT).getBottom();
        // Despite its name, this holds the content view's height; a top of 0 and a bottom of 1600
        // give 1600.
        int titleBarHeight = contentBottom - contentTopY;

        final Display mDisplay = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Full display height from the default display. Example: a height of 2400 with content
        // 1600 returns 800.
        int keyboardHeight = mDisplay.getHeight();
        return titleBarHeight != 0 ? keyboardHeight - titleBarHeight : 0;
    }

    /**
     * Alias of getKeyboardHeight.
     */
    public static int getWindowInset(Window window, Activity activity) {
        return getKeyboardHeight(window, activity);
    }

    /**
     * After a fixed product prefix, the string holds comma-separated values: installation id,
     * screen width and height in pixels, SDK level, version name, version code, then
     * DeviceUtils.getDeviceInfo. For example, "<prefix> <id>,1080,2400,33,2.0.129,338,<device
     * info>". pingLogout sends it as USER-AGENT.
     */
    public static String buildUserAgent(Context context) {
        String nv = getInstallationId(context);
        // Clears whatever the last build left in the shared buffer.
        userAgentBuffer.setLength(0);
        userAgentBuffer.append("AirCampus")
                .append(" for Android ")
				.append(nv).append(",")
				.append(context.getResources().getDisplayMetrics().widthPixels).append(",")
				.append(context.getResources().getDisplayMetrics().heightPixels).append(",")
				.append(Build.VERSION.SDK_INT).append(",")
				.append(getAppVersionName()).append(",")
				.append(getAppVersionCode()).append(",")
				.append(DeviceUtils.getDeviceInfo(context));

		return userAgentBuffer.toString();
	}

	/**
	 * Alias of buildUserAgent.
	 */
	public static String getUserAgent(Context context) {
		return buildUserAgent(context);
	}

	/**
	 * Debug log line tagged with the class of the given context.
	 */
	public static void debugLog(Context context, String message) {
		// A null context logs with a null tag class.
		AppLog.debugTagged(context == null ? null : context.getClass(), message);
	}

	public static String buildSystemUserAgent(Context context) {
		// Joins the VM name and version, OS name, app name with the Android release directly after
		// it (no separator), device, build id and version name. The string is logged at info level
		// before it is returned.
		String ua = new StringBuffer().append(System.getProperty("java.vm.name")).append("/")
				.append(System.getProperty("java.vm.version")).append(" (").append(System.getProperty("os.name"))
				.append("; U; ").append(context.getString(R.string.app_name))
				.append(Build.VERSION.RELEASE).append("; ").append(Build.DEVICE).append(" Build/").append(Build.ID)
				.append("; acmobile ").append(getAppVersionName()).append(")").toString();
		AppLog.info("UA=" + ua);
		return ua;
	}

	public static boolean isCourseInformationUrl(String url, String title) {
		// An off-site url returns false even when the title matches.
		if (!WebViewActivity.isSiteUrl(url))
			return false;
		boolean ret = false;
		if (StringUtil.isNotEmpty(url)) {
			try {
				URL u = new URL(url);
				String lcPath = u.getPath().toLowerCase();
				// matches needs the whole path to fit: /Course/12/Information/list lower-cases and
				// matches, /course/ab/information does not. A malformed url is logged, and the
				// decision then rests on the title alone.
				ret = lcPath.matches("^/course/\\d+/information.*");
			} catch (MalformedURLException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		}
		// The title must equal the fixed course-notice text exactly; a partial match is not
		// enough.
		if ("コースのお知らせ".equals(title) || ret)
			return true;
		return false;
	}

	public static boolean isUserInformationUrl(String url, String title) {
		// Same structure as isCourseInformationUrl: the site check first, then a case-insensitive
		// path starting with /information/user, or an exact match on the fixed notice title.
		if (!WebViewActivity.isSiteUrl(url))
			return false;
		boolean ret = false;
		if (StringUtil.isNotEmpty(url)) {
			try {
				URL u = new URL(url);
				String lcPath = u.getPath().toLowerCase();
				// /information/userlist also matches, because the pattern only needs the path to
				// start with /information/user.
				ret = lcPath.matches("^/information/user.*");
			} catch (MalformedURLException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		}
		if ("お知らせ".equals(title) || ret)
			return true;
		return false;
	}


	public static boolean isInformationUrl(String url) {
		// A title-free union of the two checks above: the user path is tried first, and the course
		// path only when that fails.
		if (!WebViewActivity.isSiteUrl(url))
			return false;
		boolean ret = false;
		if (StringUtil.isNotEmpty(url)) {
			try {
				URL u = new URL(url);
				String lcPath = u.getPath().toLowerCase();
				ret = lcPath.matches("^/information/user.*");
			} catch (MalformedURLException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		}
		// The url is parsed a second time; this runs only when the user-path test was false or the
		// url was malformed.
		if (!ret) {
			if (StringUtil.isNotEmpty(url)) {
				try {
					URL u = new URL(url);
					String lcPath = u.getPath().toLowerCase();
					ret = lcPath.matches("^/course/\\d+/information.*");
				} catch (MalformedURLException e) {
					AppLog.errorThrowable(e.getMessage(), e);
				}
			}
		}
		return ret;
	}


	public static boolean isActivityDestroyed(Activity activity) {
		// The core test behind all the alias methods. An activity that has called finish() counts
		// as gone even while it is still on screen.
		return activity == null
				|| activity.isDestroyed()
				|| activity.isFinishing();
	}

	private static boolean hasPlayableId(PrgDetail prgDetail) {
		if (prgDetail == null) return false;
		// The id must be numeric because the launch paths parse it with Integer.parseInt and
		// Integer.valueOf. A null prgDetail fails as well.
		if (!StringUtil.isNumeric(prgDetail.getPrgId())) return false;
		return true;
	}

	private static void tintDialogButtons(AlertDialog dialog,
										  Context context,
										  DialogInterface alert) {
		// Both buttons get the option_button_activated colour from the context's resources.
		Button noBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		noBtn.setTextColor(context.getColor(R.color.option_button_activated));
		Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		yesBtn.setTextColor(context.getColor(R.color.option_button_activated));
	}

	private static void handleFavoriteResponse(
			FavoriteCountDao favoriteCountDao,
			String videoKey,
			String completeStatus,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			AirSearchType airSearchType,
			String accountID,
			String authToken,
			boolean isAllDownload,
			Response<FavoritesResponse> response) {

		// Only a result of 200 stores the count. Any other value launches the player with the
		// no-favorite-count flag set.
		if (response.code() == 200) {
			// The body is stored as Gson JSON under videoKey. An insert result of -1 is taken as a
			// failed insert, and the same JSON is then written with update.
			FavoritesResponse successData = response.body();
			long insResult = favoriteCountDao.insert(videoKey, new Gson().toJson(successData));
			if (insResult == -1) {
				favoriteCountDao.update(videoKey, new Gson().toJson(successData));
			}
			// Stored before launching because launchVideoPlayer reads the static field, not a
			// parameter.
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
			// A count is cached at this point, so the flag passed to the player is false.
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false);
		} else {
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, true);
		}
	}

	private static void logFavoriteError(Throwable throwable) {
		// Logs under DownloadManager2 as the tag class.
		AppLog.debugTagged(DownloadManager2.class, throwable.getMessage());
	}

	public static void startPlayback(
			String videoKey,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			AirSearchType airSearchType,
			String completeStatus,
			String accountID,
			String authToken,
			boolean isAllDownload,
			boolean isDownloadCrashed
	) {
		if (protocol == VideoSourceProtocol.STORAGE) {
			// A new helper and DAO for each call; the response handler later uses the captured DAO
			// on the main thread.
			AppDatabaseHelper databaseHelper = new AppDatabaseHelper(context);
			FavoriteCountDao favoriteCountDao = new FavoriteCountDao(databaseHelper);

			// check if record with key exists or not
			boolean isExisting = favoriteCountDao.isFavorite(videoKey);
			if (!isExisting) {
				com.dorvora.android.acmobileandroidzebra.util.NetworkStatus networkStatus = new com.dorvora.android.acmobileandroidzebra.util.NetworkStatus(context);
				// Any connection type counts here.
				if (networkStatus.hasAnyConnection()) {

					// Checked before the request because building it calls Integer.parseInt on the
					// id, which throws for a non-numeric id.
					if (!hasPlayableId(prgDetail)) {
						// Here the context must be an Activity for the cast. The launch methods
						// report the same failure with a toast instead.
						showAlert((Activity) context, "", context.getString(R.string.can_not_play));
						return;
					}

					// The request runs on a background scheduler, and the result is handled on the
					// main thread. An error is logged, and the player then opens with the
					// no-favorite-count flag set.
					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.disposables.add(
							apiService
									.getFavoriteSlides(
											accountID,
											SessionPrefs.getAuthToken(context),
											Integer.parseInt(prgDetail.getPrgId())
									)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(
											response -> handleFavoriteResponse(
													favoriteCountDao,
													videoKey,
													completeStatus,
													prgId,
													prgDetail,
													protocol,
													context,
													statusBar,
													airSearchType,
													accountID,
													authToken,
													isAllDownload,
													response),
											throwable -> {
												logFavoriteError(throwable);
												com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
												com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, true);
											}
									)
					);
				} else {
					// Offline with no cached count: play at once and tell the player the count is
					// missing.
					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, true);
				}
			} else {
				// Already cached: no request is made, and the flag is false.
				com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
				com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false);
			}
		} else {
			// Non-STORAGE sources skip the favorite-count step and launch with the flag false.
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false);
		}
	}

	/**
	 * Starts the player directly, without the favorite-count step, with the completeStatus left by
	 * the last playback.
	 */
	public static void startPlayback(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed) throws UnsupportedEncodingException {
		launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, isDownloadCrashed);
	}

	/**
	 * Delegates to startPlaybackWithItems, which passes the next learning items and course fields
	 * on to the player.
	 */
	public static void startPlayback(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String completeStatus, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed, ArrayList<LearningItem> nextLearningItems, int mVersion, TxCourseItemLec mTxCourseItemLec, CourseItemLec mCourseItemLec, int mCid, int mCmplId) throws UnsupportedEncodingException {
		startPlaybackWithItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, completeStatus, accountID, authToken, isAllDownload, isDownloadCrashed, nextLearningItems, mVersion, mTxCourseItemLec, mCourseItemLec, mCid, mCmplId);
	}

	/**
	 * Direct launch with whatever completeStatus the last startPlayback stored; there is no
	 * favorite-count step.
	 */
	public static void playVideo(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed) throws UnsupportedEncodingException {
		launchVideoPlayer(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, isDownloadCrashed);
	}

	/**
	 * Delegates to the favorite-count startPlayback overload.
	 */
	public static void playVideo(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String completeStatus, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed) throws UnsupportedEncodingException {
		startPlayback(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, completeStatus, accountID, authToken, isAllDownload, isDownloadCrashed);
	}

	/**
	 * Goes straight to launchVideoPlayerWithFileItems; there is no favorite-count step.
	 */
	public static void playVideo(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed, ArrayList<FileManagerRow> nextFileManagerItems) throws UnsupportedEncodingException {
		launchVideoPlayerWithFileItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, isDownloadCrashed, nextFileManagerItems);
	}

	public static void launchVideoPlayer(String videoKey, String prgId, PrgDetail prgDetail, VideoSourceProtocol protocol, Context context, int statusBar, AirSearchType airSearchType, String accountID, String authToken, boolean isAllDownload, boolean isDownloadCrashed) {
		// Each check returns early on failure, in this order: numeric program id; network for HTTP
		// when called from LectureDownloadActivity; PlaybackHelper.checkDebugDisabled; then the
		// background-play and alarm-permission checks for LectureDownloadActivity. Only then is
		// the intent built.
		if (!hasPlayableId(prgDetail)) {
			showToast(context, R.string.download_prgdetail_error_cannot_play);
			return;
		}

		if (VideoSourceProtocol.HTTP == protocol && context instanceof LectureDownloadActivity) {
			if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) context)) {
				return;
			}
		}
		if (!PlaybackHelper.checkDebugDisabled(context)) {
			return;
		}
		if (context instanceof LectureDownloadActivity) {
			LectureDownloadActivity activity = (LectureDownloadActivity) context;
			if (!PlaybackHelper.checkBackgroundPlayable(activity)) {
				return;
			}
			if (!PlaybackHelper.checkAlarmPermission(activity)) {
				return;
			}
		}
		Intent intent = new Intent();
		// protocol_status is false only for HTTP; STORAGE and every other protocol give true.
		if (VideoSourceProtocol.HTTP == protocol) {
			intent.putExtra("protocol_status", false);
		} else {
			intent.putExtra("protocol_status", true);
		}
		intent.putExtra("protocol", protocol.name());
		intent.putExtra("video_key", videoKey);
		// The prgId parameter travels as storage_uri. The prgId extra below is the numeric id
		// taken from prgDetail.
		intent.putExtra("storage_uri", prgId);
		intent.putExtra("prg_duration", prgDetail.getPrgDuration());
		intent.putExtra("attendance_status", prgDetail.getAttendanceStatus());
		intent.putExtra("complete_status", com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus);
		intent.putExtra("VIDEOPLAYER_INTENT_FROM_ALL_DOWNLOAD", isAllDownload);
		intent.putExtra("NO_FAVORITE_COUNT", isDownloadCrashed);
		intent.putExtra("Thumbnail", prgDetail.getUnit());
		String prgTitle = null;
		// A title prefix, when present, is combined through LectureListAdapter2.formatDescription.
		// The same title goes into the broadcast below.
		if (prgDetail.getTitlePrefix() == null) {
			prgTitle = prgDetail.getPrgTitle();
		} else {
			prgTitle = LectureListAdapter2.formatDescription(prgDetail.getTitlePrefix(), prgDetail.getPrgTitle());
		}
		intent.putExtra("prg_title", prgTitle);
		// Integer.valueOf relies on the numeric check at the top of the method.
		intent.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
		intent.putStringArrayListExtra("doc", prgDetail.getDocs());
		intent.putStringArrayListExtra("index_time", prgDetail.getIndexTimes());
		intent.putStringArrayListExtra("index_title", prgDetail.getIndexTitles());
		intent.putStringArrayListExtra("index_type", prgDetail.getIndexTypes());
		intent.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
		intent.putStringArrayListExtra("parent", prgDetail.getParents());
		// disp_str and disp_time are converted to string lists through PrgDetail.toStringList
		// before being added.
		intent.putStringArrayListExtra("disp_str", PrgDetail.toStringList(prgDetail.getDispStr()));
		intent.putStringArrayListExtra("disp_time", PrgDetail.toStringList(prgDetail.getDispTime()));

		// An empty string means not expired. Otherwise EXPIRATION_DATE is true once the current
		// time passes the parsed instant. A value that fails to parse leaves the expiry at 0, the
		// epoch, so it counts as expired.
		String expirationDate = prgDetail.getExpirationDate();
		if (!expirationDate.equals("")) {
			// The pattern is parsed in the device's default time zone and locale.
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			Date lectureExpirationDate = null;
			try {
				lectureExpirationDate = format.parse(expirationDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			long lectureExpDateM = 0l;
			if (lectureExpirationDate != null) {
				lectureExpDateM = lectureExpirationDate.getTime();
			}

			if (System.currentTimeMillis() > lectureExpDateM) {
				intent.putExtra("EXPIRATION_DATE", true);
			} else {
				intent.putExtra("EXPIRATION_DATE", false);
			}
		} else {
			intent.putExtra("EXPIRATION_DATE", false);
		}

		// A failure while adding course_learnings is logged at debug level, and the launch
		// continues without that extra.
		try {
			intent.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
		} catch (Exception e) {
			AppLog.debugTagged(CampusUtils.class, e.getMessage());
		}
		intent.putExtra("bit_date", prgDetail.getBitDate());
		intent.putExtra("lo_id", prgDetail.getLoId());
		intent.putExtra("play_id", prgDetail.getPlayId());
		intent.putExtra("data", prgDetail.getData());

		{
			// A local, in-process broadcast repeating part of the player extras. It is sent before
			// the stream URL is checked, so it goes out even when a blank URL then stops the
			// launch.
			Intent intent2 = new Intent("INTENT_FILTER_SELECT_COURSE");
			try {
				intent2.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
			} catch (Exception e) {
				AppLog.debugTagged(CampusUtils.class, e.getMessage());
			}
			intent2.putExtra("bit_date", prgDetail.getBitDate());
			intent2.putExtra("lo_id", prgDetail.getLoId());
			intent2.putExtra("play_id", prgDetail.getPlayId());
			intent2.putExtra("data", prgDetail.getData());
			intent2.putExtra("prg_title", prgTitle);
			intent2.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
			intent2.putStringArrayListExtra("doc", prgDetail.getDocs());
			intent2.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
			intent2.putExtra("video_key", videoKey);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
		}

		{
			// Extras are matched by exact key strings, so status_bar_hight must keep this spelling
			// wherever it is read.
			intent.putExtra("status_bar_hight", statusBar);
			intent.putExtra("lec_image", prgDetail.getLecImage());
			intent.putExtra("is_memo_list", prgDetail.isMemoList());
			intent.putExtra("current_position", prgDetail.getCurrentPosition());
			// Each caption map entry becomes a SubtitleObject of key and value; a null map gives
			// an empty list.
			ArrayList<SubtitleObject> capturings = new ArrayList<SubtitleObject>();
			if (prgDetail.getCaptions() != null) {
				for (Map.Entry<String, String> set : prgDetail.getCaptions().entrySet()) {
					capturings.add(new SubtitleObject(set.getKey(), set.getValue()));
				}
			}
			intent.putExtra("captioning", capturings);
			intent.putExtra("accountId", accountID);
			intent.putExtra("authToken", authToken);
		}
		/* 再生用ＵＲＬ生成処理 */
		String streamUrl = null;
		// The stream URL comes from the saved quality name. VideoQuality.valueOf throws
		// IllegalArgumentException if the stored name is not one of its constants.
		streamUrl = VideoQuality.getUri(VideoQuality.valueOf(VideoSettings.getVideoQuality(context)), prgDetail, false, PlaybackHelper.buildRequestToken(context));
		// A blank URL stops the launch with a toast and a warning log after the broadcast has
		// already been sent.
		if (StringUtil.isBlank(streamUrl)) {
			AppLog.warn("wrong streaming_url=" + streamUrl);
			String message = context.getString(R.string.play_wrong_url);
			showToast(context, message);
			return;
		}
		intent.putExtra("streaming_url", streamUrl);
		intent.putExtra("airsearch", airSearchType.name());
		// The setting chooses between the two player activities in this package.
		if (VideoSettings.isOatPlayerEnabled(context)) {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							OatVideoPlayer.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		} else {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							VideoPlayerActivity.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		}
		// No FLAG_ACTIVITY_NEW_TASK is added, so the context is expected to be an Activity.
		context.startActivity(intent);
	}

	private static void handleFavoriteListResponse(
			FavoriteCountDao favoriteCountDao,
			String videoKey,
			String completeStatus,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType airSearchType,
			String accountID,
			String authToken,
			boolean isAllDownload,
			ArrayList<com.dorvora.android.acmobileandroidzebra.item.LearningItem> nextLearningItems,
			int mVersion,
			TxCourseItemLec mTxCourseItemLec,
			CourseItemLec mCourseItemLec,
			int mCid,
			int mCmplId,
			Response<FavoritesResponse> response) {

		// Counterpart of handleFavoriteResponse for the item-list launch. On a 200 the JSON is
		// stored (insert, then update on -1) and launchVideoPlayerWithItems runs with the flag
		// false.
		if (response.code() == 200) {
			FavoritesResponse successData = response.body();
			long insResult = favoriteCountDao.insert(videoKey, new Gson().toJson(successData));
			if (insResult == -1) {
				favoriteCountDao.update(videoKey, new Gson().toJson(successData));
			}
			// Set before the launch because launchVideoPlayerWithItems reads the static field.
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayerWithItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false, nextLearningItems, mVersion, mTxCourseItemLec, mCourseItemLec, mCid, mCmplId);
		}
	}

	private static void logFavoriteListError(Throwable throwable) {
		// Logs under DownloadManager2 as the tag class.
		AppLog.debugTagged(DownloadManager2.class, throwable.getMessage());
	}

	public static void startPlaybackWithItems(
			String videoKey,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			AirSearchType airSearchType,
			String completeStatus,
			String accountID,
			String authToken,
			boolean isAllDownload,
			boolean isDownloadCrashed,
			ArrayList<LearningItem> nextLearningItems,
			int mVersion,
			TxCourseItemLec mTxCourseItemLec,
			CourseItemLec mCourseItemLec,
			int mCid,
			int mCmplId
	) {
		// Same decision tree as the favorite-count startPlayback, but it ends in
		// launchVideoPlayerWithItems, with the next learning items and course fields passed
		// through unchanged. On a request error the throwable goes to logFavoriteListError.
		if (protocol == VideoSourceProtocol.STORAGE) {
			AppDatabaseHelper databaseHelper = new AppDatabaseHelper(context);
			FavoriteCountDao favoriteCountDao = new FavoriteCountDao(databaseHelper);

			// check if record with key exists or not
			boolean isExisting = favoriteCountDao.isFavorite(videoKey);
			if (!isExisting) {
				com.dorvora.android.acmobileandroidzebra.util.NetworkStatus networkStatus = new com.dorvora.android.acmobileandroidzebra.util.NetworkStatus(context);
				if (networkStatus.hasAnyConnection()) {

					// Same numeric-id precondition and Activity cast as in startPlayback.
					if (!hasPlayableId(prgDetail)) {
						showAlert((Activity) context, "", context.getString(R.string.can_not_play));
						return;
					}

					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.disposables.add(
							com.dorvora.android.acmobileandroidzebra.util.CampusUtils.apiService
									.getFavoriteSlides(
											accountID,
											SessionPrefs.getAuthToken(context),
											Integer.parseInt(prgDetail.getPrgId())
									)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(
											response -> handleFavoriteListResponse(
													favoriteCountDao,
													videoKey,
													completeStatus,
													prgId,
													prgDetail,
													protocol,
													context,
													statusBar,
													airSearchType,
													accountID,
													authToken,
													isAllDownload,
													nextLearningItems,
													mVersion,
													mTxCourseItemLec,
													mCourseItemLec,
													mCid,
													mCmplId,
													response),
											throwable -> logFavoriteListError(throwable)
									)
					);
				} else {
					// Offline without a cached count: launch with the flag true.
					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
					com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayerWithItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, true, nextLearningItems, mVersion, mTxCourseItemLec, mCourseItemLec, mCid, mCmplId);
				}
			} else {
				// Already cached: launch with the flag false.
				com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
				com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayerWithItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false, nextLearningItems, mVersion, mTxCourseItemLec, mCourseItemLec, mCid, mCmplId);
			}
		} else {
			// Non-STORAGE sources launch at once with the flag false.
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus = completeStatus;
			com.dorvora.android.acmobileandroidzebra.util.CampusUtils.launchVideoPlayerWithItems(videoKey, prgId, prgDetail, protocol, context, statusBar, airSearchType, accountID, authToken, isAllDownload, false, nextLearningItems, mVersion, mTxCourseItemLec, mCourseItemLec, mCid, mCmplId);
		}
	}

	public static void launchVideoPlayerWithItems(
			String videoKey,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType airSearchType,
			String accountID,
			String authToken,
			boolean isAllDownload,
			boolean isDownloadCrashed,
			ArrayList<com.dorvora.android.acmobileandroidzebra.item.LearningItem> nextLearningItems,
			int mVersion,
			TxCourseItemLec mTxCourseItemLec,
			CourseItemLec mCourseItemLec,
			int mCid,
			int mCmplId
	) {
		// Same early-return checks, in the same order, as launchVideoPlayer.
		if (!hasPlayableId(prgDetail)) {
			showToast(context, R.string.download_prgdetail_error_cannot_play);
			return;
		}

		if (VideoSourceProtocol.HTTP == protocol && context instanceof LectureDownloadActivity) {
			if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) context)) {
				return;
			}
		}
		if (!PlaybackHelper.checkDebugDisabled(context)) {
			return;
		}
		if (context instanceof LectureDownloadActivity) {
			LectureDownloadActivity activity = (LectureDownloadActivity) context;
			if (!PlaybackHelper.checkBackgroundPlayable(activity)) {
				return;
			}
			if (!PlaybackHelper.checkAlarmPermission(activity)) {
				return;
			}
		}
		Intent intent = new Intent();
		// From here the intent is filled as in launchVideoPlayer, plus the next-item and course
		// extras below.
		if (VideoSourceProtocol.HTTP == protocol) {
			intent.putExtra("protocol_status", false);
		} else {
			intent.putExtra("protocol_status", true);
		}
		intent.putExtra("protocol", protocol.name());
		intent.putExtra("video_key", videoKey);
		intent.putExtra("storage_uri", prgId);
		intent.putExtra("prg_duration", prgDetail.getPrgDuration());
		intent.putExtra("attendance_status", prgDetail.getAttendanceStatus());
		intent.putExtra("complete_status", com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus);
		intent.putExtra("VIDEOPLAYER_INTENT_FROM_ALL_DOWNLOAD", isAllDownload);
		intent.putExtra("NO_FAVORITE_COUNT", isDownloadCrashed);
		intent.putExtra("Thumbnail", prgDetail.getUnit());
		String prgTitle = null;
		if (prgDetail.getTitlePrefix() == null) {
			prgTitle = prgDetail.getPrgTitle();
		} else {
			prgTitle = LectureListAdapter2.formatDescription(prgDetail.getTitlePrefix(), prgDetail.getPrgTitle());
		}
		intent.putExtra("prg_title", prgTitle);
		intent.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
		intent.putStringArrayListExtra("doc", prgDetail.getDocs());
		intent.putStringArrayListExtra("index_time", prgDetail.getIndexTimes());
		intent.putStringArrayListExtra("index_title", prgDetail.getIndexTitles());
		intent.putStringArrayListExtra("index_type", prgDetail.getIndexTypes());
		intent.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
		intent.putStringArrayListExtra("parent", prgDetail.getParents());
		intent.putStringArrayListExtra("disp_str", PrgDetail.toStringList(prgDetail.getDispStr()));
		intent.putStringArrayListExtra("disp_time", PrgDetail.toStringList(prgDetail.getDispTime()));
		// Only the player intent carries these next-item and course extras; the broadcast below
		// does not.
		intent.putExtra("NEXT_LEARNING_ITEMS", nextLearningItems);
		intent.putExtra("VERSION", mVersion);
		intent.putExtra("mTxCourseItemLec", mTxCourseItemLec);
		intent.putExtra("mCourseItemLec", mCourseItemLec);
		intent.putExtra("mCid", mCid);
		intent.putExtra("mCmplId", mCmplId);

		// Same expiry rule as in launchVideoPlayer: empty means false, and an unparsable value
		// counts as expired.
		String expirationDate = prgDetail.getExpirationDate();
		if (!expirationDate.equals("")) {
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			Date lectureExpirationDate = null;
			try {
				lectureExpirationDate = format.parse(expirationDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			long lectureExpDateM = 0l;
			if (lectureExpirationDate != null) {
				lectureExpDateM = lectureExpirationDate.getTime();
			}

			if (System.currentTimeMillis() > lectureExpDateM) {
				intent.putExtra("EXPIRATION_DATE", true);
			} else {
				intent.putExtra("EXPIRATION_DATE", false);
			}
		} else {
			intent.putExtra("EXPIRATION_DATE", false);
		}

		try {
			intent.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
		} catch (Exception e) {
			AppLog.debugTagged(CampusUtils.class, e.getMessage());
		}
		intent.putExtra("bit_date", prgDetail.getBitDate());
		intent.putExtra("lo_id", prgDetail.getLoId());
		intent.putExtra("play_id", prgDetail.getPlayId());
		intent.putExtra("data", prgDetail.getData());

		{
			// Same local broadcast as in launchVideoPlayer, sent before the stream URL check.
			Intent intent2 = new Intent("INTENT_FILTER_SELECT_COURSE");
			try {
				intent2.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
			} catch (Exception e) {
				AppLog.debugTagged(CampusUtils.class, e.getMessage());
			}
			intent2.putExtra("bit_date", prgDetail.getBitDate());
			intent2.putExtra("lo_id", prgDetail.getLoId());
			intent2.putExtra("play_id", prgDetail.getPlayId());
			intent2.putExtra("data", prgDetail.getData());
			intent2.putExtra("prg_title", prgTitle);
			intent2.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
			intent2.putStringArrayListExtra("doc", prgDetail.getDocs());
			intent2.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
			intent2.putExtra("video_key", videoKey);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
		}

		{
			intent.putExtra("status_bar_hight", statusBar);
			intent.putExtra("lec_image", prgDetail.getLecImage());
			intent.putExtra("is_memo_list", prgDetail.isMemoList());
			intent.putExtra("current_position", prgDetail.getCurrentPosition());
			ArrayList<SubtitleObject> capturings = new ArrayList<SubtitleObject>();
			if (prgDetail.getCaptions() != null) {
				for (Map.Entry<String, String> set : prgDetail.getCaptions().entrySet()) {
					capturings.add(new SubtitleObject(set.getKey(), set.getValue()));
				}
			}
			intent.putExtra("captioning", capturings);
			intent.putExtra("accountId", accountID);
			intent.putExtra("authToken", authToken);
		}
		/* 再生用ＵＲＬ生成処理 */
		String streamUrl = null;
		// Same quality lookup and blank-URL stop as in launchVideoPlayer.
		streamUrl = VideoQuality.getUri(VideoQuality.valueOf(VideoSettings.getVideoQuality(context)), prgDetail, false, PlaybackHelper.buildRequestToken(context));
		if (StringUtil.isBlank(streamUrl)) {
			AppLog.warn("wrong streaming_url=" + streamUrl);
			String message = context.getString(R.string.play_wrong_url);
			showToast(context, message);
			return;
		}
		intent.putExtra("streaming_url", streamUrl);
		intent.putExtra("airsearch", airSearchType.name());
		if (VideoSettings.isOatPlayerEnabled(context)) {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							OatVideoPlayer.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		} else {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							VideoPlayerActivity.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		}
		// Same player choice as launchVideoPlayer; the context is expected to be an Activity.
		context.startActivity(intent);

	}

	public static void initLanguage(Activity activity) {
		// The first call stores the device language under LANGUAGE. A later call where the device
		// language differs finishes the activity without updating the stored value. Example: with
		// "ja" stored and the device set to "en", every call finishes the activity.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor ed = sp.edit();

		//端末の言語設定を読み込む
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();

		//SharedPreferencesから取得
		String setting = sp.getString("LANGUAGE", "");
		if (setting.equals("")) {
			// apply writes asynchronously, so the stored value is visible to the next read at once
			// but may reach disk later.
			ed.putString("LANGUAGE", language).apply();
		} else if (!language.equals(setting)) {
			activity.finish();
		}
	}

	public static void launchVideoPlayerWithFileItems(
			String videoKey,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			AirSearchType airSearchType,
			String accountID,
			String authToken,
			boolean isAllDownload,
			boolean isDownloadCrashed,
			ArrayList<FileManagerRow> nextFileManagerItems
	) {
		// Third launch variant: the same checks, extras, broadcast and player choice as
		// launchVideoPlayer, plus the file manager rows.
		if (!hasPlayableId(prgDetail)) {
			showToast(context, R.string.download_prgdetail_error_cannot_play);
			return;
		}

		if (VideoSourceProtocol.HTTP == protocol && context instanceof LectureDownloadActivity) {
			if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) context)) {
				return;
			}
		}
		if (!PlaybackHelper.checkDebugDisabled(context)) {
			return;
		}
		if (context instanceof LectureDownloadActivity) {
			LectureDownloadActivity activity = (LectureDownloadActivity) context;
			if (!PlaybackHelper.checkBackgroundPlayable(activity)) {
				return;
			}
			if (!PlaybackHelper.checkAlarmPermission(activity)) {
				return;
			}
		}
		Intent intent = new Intent();
		if (VideoSourceProtocol.HTTP == protocol) {
			intent.putExtra("protocol_status", false);
		} else {
			intent.putExtra("protocol_status", true);
		}
		intent.putExtra("protocol", protocol.name());
		intent.putExtra("video_key", videoKey);
		intent.putExtra("storage_uri", prgId);
		intent.putExtra("prg_duration", prgDetail.getPrgDuration());
		intent.putExtra("attendance_status", prgDetail.getAttendanceStatus());
		intent.putExtra("complete_status", com.dorvora.android.acmobileandroidzebra.util.CampusUtils.completeStatus);
		intent.putExtra("VIDEOPLAYER_INTENT_FROM_ALL_DOWNLOAD", isAllDownload);
		intent.putExtra("NO_FAVORITE_COUNT", isDownloadCrashed);
		intent.putExtra("Thumbnail", prgDetail.getUnit());
		String prgTitle = null;
		if (prgDetail.getTitlePrefix() == null) {
			prgTitle = prgDetail.getPrgTitle();
		} else {
			prgTitle = LectureListAdapter2.formatDescription(prgDetail.getTitlePrefix(), prgDetail.getPrgTitle());
		}
		intent.putExtra("prg_title", prgTitle);
		intent.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
		intent.putStringArrayListExtra("doc", prgDetail.getDocs());
		intent.putStringArrayListExtra("index_time", prgDetail.getIndexTimes());
		intent.putStringArrayListExtra("index_title", prgDetail.getIndexTitles());
		intent.putStringArrayListExtra("index_type", prgDetail.getIndexTypes());
		intent.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
		intent.putStringArrayListExtra("parent", prgDetail.getParents());
		intent.putStringArrayListExtra("disp_str", PrgDetail.toStringList(prgDetail.getDispStr()));
		intent.putStringArrayListExtra("disp_time", PrgDetail.toStringList(prgDetail.getDispTime()));

		// Same expiry rule as in launchVideoPlayer.
		String expirationDate = prgDetail.getExpirationDate();
		if (!expirationDate.equals("")) {
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			Date lectureExpirationDate = null;
			try {
				lectureExpirationDate = format.parse(expirationDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			long lectureExpDateM = 0l;
			if (lectureExpirationDate != null) {
				lectureExpDateM = lectureExpirationDate.getTime();
			}

			if (System.currentTimeMillis() > lectureExpDateM) {
				intent.putExtra("EXPIRATION_DATE", true);
			} else {
				intent.putExtra("EXPIRATION_DATE", false);
			}
		} else {
			intent.putExtra("EXPIRATION_DATE", false);
		}

		try {
			intent.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
		} catch (Exception e) {
			AppLog.debugTagged(CampusUtils.class, e.getMessage());
		}
		intent.putExtra("bit_date", prgDetail.getBitDate());
		intent.putExtra("lo_id", prgDetail.getLoId());
		intent.putExtra("play_id", prgDetail.getPlayId());
		intent.putExtra("data", prgDetail.getData());

		{
			// Same local broadcast as in launchVideoPlayer; it does not include the file manager
			// rows.
			Intent intent2 = new Intent("INTENT_FILTER_SELECT_COURSE");
			try {
				intent2.putParcelableArrayListExtra("course_learnings", prgDetail.getCourseLearnings());
			} catch (Exception e) {
				AppLog.debugTagged(CampusUtils.class, e.getMessage());
			}
			intent2.putExtra("bit_date", prgDetail.getBitDate());
			intent2.putExtra("lo_id", prgDetail.getLoId());
			intent2.putExtra("play_id", prgDetail.getPlayId());
			intent2.putExtra("data", prgDetail.getData());
			intent2.putExtra("prg_title", prgTitle);
			intent2.putStringArrayListExtra("prg_per_ids", prgDetail.getPrgPerIds());
			intent2.putStringArrayListExtra("doc", prgDetail.getDocs());
			intent2.putExtra("prgId", Integer.valueOf(prgDetail.getPrgId()).intValue());
			intent2.putExtra("video_key", videoKey);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
		}

		{
			intent.putExtra("status_bar_hight", statusBar);
			intent.putExtra("lec_image", prgDetail.getLecImage());
			intent.putExtra("is_memo_list", prgDetail.isMemoList());
			intent.putExtra("current_position", prgDetail.getCurrentPosition());
			// Only this variant sets NEXT_FILE_MANAGER_ITEMS.
			intent.putExtra("NEXT_FILE_MANAGER_ITEMS", nextFileManagerItems);
			ArrayList<SubtitleObject> capturings = new ArrayList<SubtitleObject>();
			if (prgDetail.getCaptions() != null) {
				for (Map.Entry<String, String> set : prgDetail.getCaptions().entrySet()) {
					capturings.add(new SubtitleObject(set.getKey(), set.getValue()));
				}
			}
			intent.putExtra("captioning", capturings);
			intent.putExtra("accountId", accountID);
			intent.putExtra("authToken", authToken);
		}
		/* 再生用ＵＲＬ生成処理 */
		String streamUrl = null;
		// Same quality lookup and blank-URL stop as in launchVideoPlayer.
		streamUrl = VideoQuality.getUri(VideoQuality.valueOf(VideoSettings.getVideoQuality(context)), prgDetail, false, PlaybackHelper.buildRequestToken(context));
		if (StringUtil.isBlank(streamUrl)) {
			AppLog.warn("wrong streaming_url=" + streamUrl);
			String message = context.getString(R.string.play_wrong_url);
			showToast(context, message);
			return;
		}
		intent.putExtra("streaming_url", streamUrl);
		intent.putExtra("airsearch", airSearchType.name());
		if (VideoSettings.isOatPlayerEnabled(context)) {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							OatVideoPlayer.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		} else {
			ComponentName compName =
					new ComponentName(context.getPackageName(),
							VideoPlayerActivity.class.getName());
			intent.setClassName(compName.getPackageName(), compName.getClassName());
		}
		context.startActivity(intent);
	}


	/**
	 * Public entry to the private handleFavoriteListResponse, forwarding the same arguments in the
	 * same order.
	 */
	public static void onFavoriteListResponse(
			FavoriteCountDao favoriteCountDao,
			String videoKey,
			String completeStatus,
			String prgId,
			PrgDetail prgDetail,
			VideoSourceProtocol protocol,
			Context context,
			int statusBar,
			AirSearchType airSearchType,
			String accountID,
			String authToken,
			boolean isAllDownload,
			ArrayList<LearningItem> nextLearningItems,
			int mVersion,
			TxCourseItemLec mTxCourseItemLec,
			CourseItemLec mCourseItemLec,
			int mCid,
			int mCmplId,
			Response<FavoritesResponse> response) {
		CampusUtils.handleFavoriteListResponse(
				favoriteCountDao,
				videoKey,
				completeStatus,
				prgId,
				prgDetail,
				protocol,
				context,
				statusBar,
				airSearchType,
				accountID,
				authToken,
				isAllDownload,
				nextLearningItems,
				mVersion,
				mTxCourseItemLec,
				mCourseItemLec,
				mCid,
				mCmplId,
				response);
	}

	/**
	 * onActivityResume, onActivityPaused and onActivityStopped have empty bodies, so calling them
	 * has no effect.
	 */
	public static void onActivityResume(AppCompatActivity appCompatActivity) {
	}

	public static void onActivityPaused(AppCompatActivity appCompatActivity) {
	}

	public static void onActivityStopped(AppCompatActivity appCompatActivity) {
	}

}
