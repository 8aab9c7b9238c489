/*
 * Exercises the app's sign-in path under Robolectric: the start screen routes to login or to the
 * hub, the login screen signs in by ID and password or through its web view, and the token manager
 * reuses or renews a stored token. Each test reads the outcome from the intents an activity
 * started, the toasts it showed, SessionPrefs and AccountRepository, and the test server. The
 * server's tokens map ties each issued token to an account ID, and its request records show
 * whether the app contacted it at all. Work that finishes asynchronously is awaited with waitFor
 * before asserting.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SplashActivity;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.auth.AuthTokenManager;
import app.net.SessionPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in with ID and password or the web form, the forgotten-ID page, keeping the session. */
public class SignInTest extends AppTest {

    @Test
    public void startWithoutAccountOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // nextStarted returns the next intent the activity started. A later call returns null once
        // nothing more was started, which the hub test relies on.
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false here, so the test fails if the login screen is opened
        // without the flag set to true.
        assertTrue(next.getBooleanExtra("hideBackButton", false));
    }

    @Test
    public void startWithStoredSessionRestoresItAndOpensHub() {
        // The account is seeded before the start screen is built, so the start screen finds it and
        // restores the session instead of opening login.
        storeAccount("STUDENT1", "", "token-1", "1001");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(CourseSelectionActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // the hub is opened once, and the start screen closes
        assertNull(nextStarted(splash));
        assertTrue(splash.isFinishing());
        assertEquals("STUDENT1", SessionPrefs.getAccountId(context));
        assertEquals("token-1", SessionPrefs.getAuthToken(context));
    }

    @Test
    public void signInWithIdAndPasswordSavesSessionAndOpensHub() {
        LoginActivity activity = login("student1", "pass1234");
        // Sign-in finishes the activity asynchronously, so the started intent is read only after
        // the activity begins finishing.
        waitFor(() -> activity.isFinishing());
        Intent next = nextStarted(activity);
        assertEquals(CourseSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        // the ID was upper-cased, and the token is the one the server issued
        assertEquals("STUDENT1", SessionPrefs.getAccountId(context));
        // The token is looked up on the server side: it must be a key the server issued, and it
        // must map back to the upper-cased ID. For example, input "student1" maps to "STUDENT1".
        assertEquals("STUDENT1", server.data.tokens.get(SessionPrefs.getAuthToken(context)));
        assertEquals(1, AccountRepository.getAllAccounts(context).size());
    }

    @Test
    public void wrongPasswordShowsErrorAndSavesNothing() {
        LoginActivity activity = login("STUDENT1", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The activity stays open and neither the repository nor SessionPrefs gains anything from
        // a rejected password.
        assertEquals(activity.getString(R.string.wrongpass_userid), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(AccountRepository.getAllAccounts(context).isEmpty());
        assertEquals("", SessionPrefs.getAuthToken(context));
    }

    @Test
    public void emptyIdIsRefusedWithoutAsking() {
        // An ID of only spaces counts as empty, so the toast is already showing without any
        // waitFor.
        LoginActivity activity = login("  ", "pass1234");
        assertEquals(activity.getString(R.string.id_enter), ShadowToast.getTextOfLatestToast());
        // offline, the tap says why nothing happens
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.login_Button).performClick();
        waitFor(() -> activity.getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Neither tap may reach the RPC path that standinRpc names.
        assertTrue(server.requests(standinRpc()).isEmpty());
    }

    /**
     * Key under which the server's request records for the JSON RPC endpoint are looked up; the
     * tests count sign-in and renewal calls by it.
     */
    private static String standinRpc() {
        return "www.campus.example/svlAC/rpc/json";
    }

    @Test
    public void webFormSignInChecksCookiesAndOpensHub() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wvLogin);
        // The page can't render here: fetch the sign-in page the view loads, post its form as the
        // view would and hand the resulting URL to the view's client.
        String page = shadowOf(webView).getLastLoadedUrl();
        // Captures the action attribute of the first form in the raw page text.
        Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(new String(new URL(page).openStream().readAllBytes()));
        assertTrue(action.find());
        // Resolving against the page URL lets a relative action work as it would in the view.
        URL form = new URL(new URL(page), action.group(1));
        // A wrong password answers 401, so the following onPageFinished must leave the activity
        // open.
        assertEquals(401, submit(form, "userId=STUDENT2&password=wrong"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form.toString());
        assertFalse(activity.isFinishing());
        assertEquals(200, submit(form, "userId=STUDENT2&password=word5678"));
        // another of the site's cookies, whose text holds "a=", leaves the token alone
        CookieManager.getInstance().setCookie(form.toString(), "media=1");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form.toString());
        waitFor(() -> activity.isFinishing());
        assertEquals(CourseSelectionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("STUDENT2", SessionPrefs.getAccountId(context));
        // 1002 is the uuid the server holds for STUDENT2, so it must have been fetched after the
        // web sign-in.
        assertEquals("1002", SessionPrefs.getUuid(context));
    }

    /** Posts the sign-in form as the web view does, keeping the cookies the answer sets; returns its status. */
    private static int submit(URL form, String fields) throws Exception {
        HttpURLConnection post = (HttpURLConnection) form.openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(fields.getBytes());
        // Reading the headers sends the request. Set-Cookie may be absent and give null, which the
        // loop condition covers.
        List<String> cookies = post.getHeaderFields().get("Set-Cookie");
        for (int i = 0; cookies != null && i < cookies.size(); i++) CookieManager.getInstance().setCookie(form.toString(), cookies.get(i));
        return post.getResponseCode();
    }

    @Test
    public void forgotIdLinkOpensThePage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView link = activity.findViewById(R.id.forget_id_password);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        // Clicking the first span stands in for a tap on the link text.
        spans[0].onClick(link);
        Intent next = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse(CampusUtils.forgetPasswordUrl), next.getData());
    }

    /** Signs STUDENT1 in through the app and backdates the session by the given number of days. */
    private String sessionAged(int days) throws Exception {
        // With encrypted credentials saved, the following getAuthTokenSafe call signs in and
        // obtains a token.
        app.auth.AccountStore.saveCredentials(context,
                com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference.encrypt("STUDENT1"),
                com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference.encrypt("pass1234"), "");
        String token = AuthTokenManager.getAuthTokenSafe(context).getAuthToken();
        Calendar created = Calendar.getInstance();
        // For example, days = 8 puts the creation date eight days back, past one week.
        created.add(Calendar.DAY_OF_MONTH, -days);
        SessionPrefs.setCreatedDate(context, created.getTime());
        // Clearing the record leaves only the requests made after setup for the callers to check.
        server.seen.clear();
        return token;
    }

    @Test
    public void youngTokenIsReusedWithoutAsking() throws Exception {
        String token = sessionAged(1);
        AccountCredentials creds = AuthTokenManager.getAuthTokenSafe(context);
        assertEquals(token, creds.getAuthToken());
        // A one-day-old token comes back unchanged, and the server sees no request.
        assertTrue(server.seen.isEmpty());
    }

    @Test
    public void weekOldTokenIsRenewed() throws Exception {
        String token = sessionAged(8);
        AccountCredentials creds = AuthTokenManager.getAuthTokenSafe(context);
        assertNotEquals(token, creds.getAuthToken());
        assertEquals("STUDENT1", server.data.tokens.get(creds.getAuthToken()));
        assertEquals(creds.getAuthToken(), SessionPrefs.getAuthToken(context));
        // After renewal the new token is both known to the server and saved in SessionPrefs, and
        // two requests are recorded for the RPC path.
        assertEquals(2, server.requests(standinRpc()).size());
    }
}
