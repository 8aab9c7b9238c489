/*
 * Drives the app's notice, information, notification-settings and push-history screens under
 * Robolectric and checks both what they show and what reached the server. Most tests start with
 * hub(), which signs in and picks the first program, then reach a screen through a tap, a drawer
 * item or a hand-built intent. The intents a screen starts are captured with nextStarted and used
 * to build the next activity. Results are checked in two places: on the views, which are laid out
 * by hand, and in server.data.seed, whose notices, switch settings and read times change as the
 * app sends its requests.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseAnnouncementActivity;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.InformationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MenuItemDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationHomeActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationsActivity;
import com.dorvora.android.acmobileandroidzebra.activity.PushSettingsActivity;
import com.dorvora.android.acmobileandroidzebra.activity.ToolsActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.NoticeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.WebViewProvider;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.RequestCodes;
import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import app.net.SessionPrefs;
import app.state.CourseSession;
import standin.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, information pages, notification settings and the push history. */
public class NoticesTest extends AppTest {

    /** The search keyword is kept in a static field of NoticeFragment, which outlives a test. */
    @Before
    public void clearSearch() {
        // The unfiltered News tab is expected to list all nine notices, so a keyword left from the
        // search test would make the first assertion of a later test fail.
        NoticeFragment.searchKeyword = "";
    }

    /** Signs in on the login screen and opens the hub with the intent the login screen starts. */
    private CourseSelectionActivity hub(String id, String password) {
        // setup() takes the activity through create, start and resume, so its first loads are
        // already under way when the wait below starts.
        CourseSelectionActivity hub = Robolectric.buildActivity(CourseSelectionActivity.class, signIn(id, password)).setup().get();
        // the first time, the hub asks for a program: the first one is picked from its list
        waitFor(() -> {
            // The list of programs must be visible and have at least one entry before the click,
            // because performItemClick at position 0 needs that item to exist.
            ListView programs = hub.findViewById(R.id.sectionsList);
            return programs != null && programs.getVisibility() == View.VISIBLE && programs.getAdapter().getCount() > 0;
        });
        ((ListView) hub.findViewById(R.id.sectionsList)).performItemClick(null, 0, 0);
        // Running the main looper's pending tasks lets the hub handle the program choice before
        // the caller looks at its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    private static NoticeFragment newsTab(CourseSelectionActivity hub) {
        // Finds the notices page by switching the pager to index 1 and searching the fragment
        // manager for the first NoticeFragment; an AssertionError is thrown if none is found.
        ViewPager pager = hub.findViewById(R.id.container);
        // setCurrentItem has no page to move to until the pager has an adapter.
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        // The pager attaches the fragment for the new page only when its posted work runs, so the
        // looper is idled before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeFragment) return (NoticeFragment) f;
        }
        throw new AssertionError("no News tab");
    }

    /** The titles of the shown list once its load has come in. */
    private static List<String> shownTitles(NoticeFragment news) {
        // Pending main-thread work is run before polling, so a reload posted by the caller's last
        // click or search is handled before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> {
            View list = news.getView().findViewById(R.id.notice_list);
            // The list counts as loaded only when the progress view is GONE and the adapter has at
            // least one item, so this wait is never met by an empty result.
            return list != null && news.getView().findViewById(R.id.loading_progress).getVisibility() == View.GONE
                    && ((RecyclerView) list).getAdapter().getItemCount() > 0;
        });
        // Laid out 20000 px tall, every item becomes a child view, so reading children 0..n-1
        // gives all titles in display order rather than just the rows that fit a screen.
        RecyclerView list = laidOut(news.getView().findViewById(R.id.notice_list));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private JSONObject notice(int id) throws Exception {
        // The seed data is the server's live state, so reading it after an action shows what the
        // app's request changed.
        JSONArray all = server.data.seed.getJSONArray("notices");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        // The message of the error is the missing id.
        throw new AssertionError(id);
    }

    @Test
    public void newsTabListsAllUnreadAndImportantNoticesAndSearches() {
        // The nine titles, in the order the tab shows them, are the full list before any filter.
        NoticeFragment news = newsTab(hub("STUDENT1", "pass1234"));
        assertEquals(List.of("Room change for week 3", "Assignment 1 deadline", "Exam schedule",
                "Library closed on the holiday", "Research ethics seminar", "Thesis submission guidelines",
                "Week 3 slides", "Library hours", "Open campus week"), shownTitles(news));

        // With the unread filter on, seven titles remain: "Assignment 1 deadline" and "Thesis
        // submission guidelines" drop out.
        news.getView().findViewById(R.id.unread_btn).performClick();
        assertEquals(List.of("Room change for week 3", "Exam schedule", "Library closed on the holiday",
                "Research ethics seminar", "Week 3 slides", "Library hours", "Open campus week"), shownTitles(news));

        // "Thesis submission guidelines" comes back here although the unread filter hid it, so
        // choosing important replaces the unread filter and does not combine with it.
        news.getView().findViewById(R.id.important_btn).performClick();
        assertEquals(List.of("Room change for week 3", "Exam schedule", "Thesis submission guidelines", "Week 3 slides"),
                shownTitles(news));

        EditText search = news.getView().findViewById(R.id.edSearchNotice);
        search.setText("exam");
        // The search runs on the keyboard's search action, not on each text change, which is why
        // the action is fired by hand after setText.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Of the four important notices only one matches, so the search narrows the important
        // list.
        assertEquals(List.of("Exam schedule"), shownTitles(news));
        news.getView().findViewById(R.id.ivClearText).performClick();
        // Clearing the keyword brings back the four important notices, not all nine: the chosen
        // filter stays in place.
        assertEquals(4, shownTitles(news).size());
    }

    /** A link the page asks to open, as the WebView hands it to its client. */
    private static WebResourceRequest link(String url) {
        // Builds the request form of a link tap: main frame, not a redirect, with a user gesture,
        // GET and no headers, so only the URL differs between calls of shouldOverrideUrlLoading
        // that take a request.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a page that answers with a redirect fails the 200 check
        // instead of being read from its target.
        c.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        assertEquals(200, c.getResponseCode());
        // The whole body is read and decoded as UTF-8 so callers can look for text in it.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The sign-in bridge sets the session cookies and sends the WebView on to start; the page it reaches. */
    private static String throughBridge(String loaded, String start) throws Exception {
        // As used here, bridge returns the address the WebView would be sent on to in its first
        // element and the cookie header value in its second.
        String[] bridged = bridge(loaded);
        assertEquals(start, bridged[0]);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", bridged[1]);
        // Sending the cookies as a Cookie header replays the request the WebView would make after
        // the bridge has set them.
        return fetch(start, headers);
    }

    private NoticeDetailActivity openFirstNotice(NoticeFragment news) {
        // Called for its wait and layout: the list must have its rows laid out before child 0 can
        // be clicked.
        shownTitles(news);
        RecyclerView list = news.getView().findViewById(R.id.notice_list);
        list.getChildAt(0).performClick();
        // Taps are not followed into another activity automatically; the started intent is taken
        // and the target built from it.
        Intent open = nextStarted(news.requireActivity());
        assertEquals(NoticeDetailActivity.class.getName(), open.getComponent().getClassName());
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
        // The detail counts as ready once its progress view is GONE.
        waitFor(() -> detail.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return detail;
    }

    @Test
    public void openingNoticeShowsBodyAndAttachmentMarksItReadAndFollowsLinks() throws Exception {
        NoticeDetailActivity detail = openFirstNotice(newsTab(hub("STUDENT1", "pass1234")));
        // The first row is notice 11, and opening it marks it read at the server, so the test
        // polls until STUDENT1 is in its readBy list.
        waitFor(() -> !unread(11, "STUDENT1"));
        assertEquals("Room change for week 3", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Prof. Kimura", ((TextView) detail.findViewById(R.id.author)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.important_txt).getVisibility());
        WebView page = detail.findViewById(R.id.web_view);
        // The body is loaded as data with a base URL, not as a page address, so its HTML is
        // checked directly.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("room B-204"));

        // the attachment goes to the system download manager, which fetches it from the stand-in
        laidOut(detail.findViewById(R.id.attach_file_list)).getChildAt(0).performClick();
        // Robolectric's download manager only records enqueued requests, so the test fetches the
        // recorded URI itself with the recorded headers to prove the file can be fetched with
        // them.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        Map<String, String> headers = new HashMap<>();
        // Headers come as pairs and are copied into a map for fetch.
        for (Pair<String, String> h : request.getRequestHeaders()) headers.put(h.first, h.second);
        assertEquals("%PDF-1.4 room B-204", fetch(request.getUri().toString(), headers));

        // links in the body: another notice opens its detail, any other page the in-app browser
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link to another notice's detail page on the portal host opens that notice's detail
        // screen rather than a browser.
        client.shouldOverrideUrlLoading(page, link("https://www.portal.example/information/user/detail/12"));
        Intent next = nextStarted(detail);
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        // The notice id goes in the "iid;" extra as a string, here "12" from the end of the link.
        assertEquals("12", next.getStringExtra("iid;"));
        // A page that is not a notice detail goes to the in-app browser.
        client.shouldOverrideUrlLoading(page, link("https://www.campus.example/syllabus/101"));
        next = nextStarted(detail);
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The browser adds the account and the current session token as u and a query parameters
        // to the address it loads.
        assertEquals("https://www.campus.example/syllabus/101?u=STUDENT1&a=" + SessionPrefs.getAuthToken(context),
                shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * Returns true when the account is not in the notice's readBy array; any JSON error or missing
     * notice is turned into an AssertionError so callers, the waitFor conditions among them, need
     * no throws clause.
     */
    private boolean unread(int id, String account) {
        try {
            JSONArray readBy = notice(id).getJSONArray("readBy");
            for (int i = 0; i < readBy.length(); i++) if (account.equals(readBy.getString(i))) return false;
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Picks a drawer entry as if the user had chosen it, after waiting until the menu holds that
     * id; the request codes double as menu item ids here.
     */
    private static void drawerItem(CourseSelectionActivity hub, int id) {
        NavigationView drawer = hub.findViewById(R.id.nav_view);
        waitFor(() -> drawer.getMenu().findItem(id) != null);
        drawer.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The order of these keys fixes the character positions in switches(): push then mail for
     * reply, information, new posts, mentions and reactions.
     */
    private static final String[] SWITCHES = {"reply_push_notify", "reply_mail_delivery", "information_push_notify",
            "information_mail_delivery", "new_push_notify", "new_mail_delivery", "mentions_push_notify",
            "mentions_mail_delivery", "reaction_push_notify", "reaction_mail_delivery"};

    /** Opens the push settings screen with the intent and waits for the switches to come from the server. */
    private PushSettingsActivity.PushSettingsFragment pushSettings(Intent intent) {
        assertEquals(PushSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The count from before the screen opens makes the wait below need a list request made by
        // this screen, not one left from an earlier screen.
        int loads = server.requests(PUSH_SETTINGS + "list").size();
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class, intent).setup().get();
        // The settings fragment is a framework fragment, found through getFragmentManager in the
        // activity's content view.
        PushSettingsActivity.PushSettingsFragment settings = (PushSettingsActivity.PushSettingsFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        // reaction_mail_delivery is off in the seeded settings (the last digit of the expected
        // "1110011000"), so the wait also requires that value to be shown.
        waitFor(() -> server.requests(PUSH_SETTINGS + "list").size() > loads && !switchOf(settings, "reaction_mail_delivery").isChecked());
        return settings;
    }

    /**
     * Both the "list" and the "update" endpoints are under this path.
     */
    private static final String PUSH_SETTINGS = "api.learning.example/notificationSetting/";

    private static SwitchPreference switchOf(PushSettingsActivity.PushSettingsFragment settings, String key) {
        return (SwitchPreference) settings.findPreference(key);
    }

    /**
     * Packs the switches into ten 0/1 characters in SWITCHES order; turning information mail on
     * moves position 4 from 0 to 1, so "1110011000" becomes "1111011000".
     */
    private static String switches(PushSettingsActivity.PushSettingsFragment settings) {
        StringBuilder on = new StringBuilder();
        for (String key : SWITCHES) on.append(switchOf(settings, key).isChecked() ? '1' : '0');
        return on.toString();
    }

    /** push, mail of one type as the stand-in keeps them for STUDENT1. */
    private String stored(int type) throws Exception {
        // The server keeps one entry per type_id for STUDENT1, each with push_enabled and
        // mail_enabled as numbers.
        JSONArray all = server.data.seed.getJSONObject("notificationSettings").getJSONArray("STUDENT1");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            // Returns "push,mail", for example "1,1" when both are on; an AssertionError is thrown
            // when the type has no entry.
            if (t.getInt("type_id") == type) return t.getInt("push_enabled") + "," + t.getInt("mail_enabled");
        }
        throw new AssertionError(type);
    }

    @Test
    public void notificationSettingsShowTheServersSwitchesAndSaveAChange() throws Exception {
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        // This drawer entry starts ToolsActivity, which is built from the captured intent.
        drawerItem(hub, RequestCodes.CODE_NOTICE);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, nextStarted(hub)).setup().get();
        android.preference.Preference item = tools.findPreference("notification_settings");
        // The preference's click listener is called directly to open the push settings screen.
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        PushSettingsActivity.PushSettingsFragment settings = pushSettings(nextStarted(tools));
        // reply push+mail, information push only, new posts mail only, mentions push only, reactions none
        assertEquals("1110011000", switches(settings));

        switchOf(settings, "information_mail_delivery").performClick();
        // Two list requests are the first load plus the reload after the change is saved, so the
        // wait ends once the saved state has been read back.
        waitFor(() -> server.requests(PUSH_SETTINGS + "list").size() == 2);
        // Type 5 is the entry this change touched: push was already on and mail is now on too.
        assertEquals("1,1", stored(5));
        assertEquals("1111011000", switches(settings));
    }

    @Test
    public void mentionsKeepPushOrMailOn() throws Exception {
        // The hub is used only to sign in; the session token stays in SessionPrefs after it
        // finishes and is passed on in the intent.
        hub("STUDENT1", "pass1234").finish();
        PushSettingsActivity.PushSettingsFragment settings = pushSettings(new Intent(context, PushSettingsActivity.class)
                .putExtra("accountId", "STUDENT1").putExtra("authToken", SessionPrefs.getAuthToken(context)));
        // mail is off, so push may not go off: a dialog says so and nothing is sent
        switchOf(settings, "mentions_push_notify").performClick();
        // Idling lets the dialog that refuses the change be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.can_not_turn_off_both_notification),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(switchOf(settings, "mentions_push_notify").isChecked());
        // No update request was sent, so the refusal happens in the app before anything reaches
        // the server.
        assertTrue(server.requests(PUSH_SETTINGS + "update").isEmpty());

        // with mail on first, push may go off
        switchOf(settings, "mentions_mail_delivery").performClick();
        // The second list request is the reload after mentions mail was saved, so push is switched
        // off only once mail is on.
        waitFor(() -> server.requests(PUSH_SETTINGS + "list").size() == 2);
        switchOf(settings, "mentions_push_notify").performClick();
        // the reloads after each change come back in turn; the last one shows what the server kept
        waitFor(() -> server.requests(PUSH_SETTINGS + "list").size() == 3 && !switchOf(settings, "mentions_push_notify").isChecked());
        // Type 8 is the entry changed here: push off, mail on.
        assertEquals("0,1", stored(8));
    }

    /** The rows of a list laid out on a tall screen. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A 20000 px tall layout makes every item a child view; the same list is returned so the
        // call can be chained.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    // NotificationHomeActivity is started by its intent: nothing in the program opens it.
    private NotificationHomeActivity pushHistory() {
        // The hub is used only to sign in, and the session token it leaves is passed in the
        // extras.
        hub("STUDENT1", "pass1234").finish();
        Intent intent = new Intent(context, NotificationHomeActivity.class).putExtra("accountId", "STUDENT1")
                .putExtra("authToken", SessionPrefs.getAuthToken(context));
        NotificationHomeActivity home = Robolectric.buildActivity(NotificationHomeActivity.class, intent).setup().get();
        RecyclerView list = home.findViewById(R.id.notification_list);
        // The screen is returned only after its first load has put at least one item in the list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return home;
    }

    @Test
    public void pushHistoryListsRecentPushesMarksThemReadAndOpensThem() throws Exception {
        // The read time before the screen opens, kept to show that showing the list sends a new
        // one.
        String readBefore = server.data.seed.getJSONObject("pushHistory").getJSONObject("STUDENT1").getString("readTime");
        NotificationHomeActivity home = pushHistory();
        RecyclerView list = laidOut(home.findViewById(R.id.notification_list));
        // the last 90 days, newest first; what came after the last read is marked unread
        assertEquals(3, list.getChildCount());
        assertEquals("Room change for week 3", ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        // The red dot marks the two newest pushes as unread; the third is older than the last read
        // time.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgCircleRed).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgCircleRed).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.imgCircleRed).getVisibility());
        // having been shown, the history counts as read
        waitFor(() -> !server.requests("api.learning.example/notify/read").isEmpty());
        // The stored read time differs once the read request has arrived.
        assertNotEquals(readBefore, server.data.seed.getJSONObject("pushHistory").getJSONObject("STUDENT1").getString("readTime"));

        // a notice push opens the notice and marks it read
        list.getChildAt(0).performClick();
        // A notice push opens the notice detail with its id as the string extra, here "11".
        Intent open = nextStarted(home);
        assertEquals(NoticeDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("11", open.getStringExtra("iid;"));
        // Opening it from the push history marks notice 11 read for STUDENT1, as opening it from
        // the list does.
        waitFor(() -> !unread(11, "STUDENT1"));
        // a reply push hands its forum and message back
        list.getChildAt(1).performClick();
        // A reply push closes the history and returns the forum id (fid 7001) and the message id
        // (id 90012) in the result intent instead of starting a screen.
        assertTrue(home.isFinishing());
        assertEquals(7001, shadowOf(home).getResultIntent().getIntExtra("fid", 0));
        assertEquals(90012, shadowOf(home).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void scrollingPastAShortPushHistoryWidensItToOlderPushes() {
        RecyclerView list = pushHistory().findViewById(R.id.notification_list);
        // The first load shows three pushes.
        assertEquals(3, list.getAdapter().getItemCount());
        // A 150 px tall list cannot show all rows, so scrolling reaches its end and asks for more.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 150);
        list.scrollBy(0, 5000);
        // Widening the window brings in one more, older push.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        List<Request> asked = server.requests("api.school-portal.example/notify/all");
        // The last request asks for 180 days back, twice the 90 days of the first load.
        assertEquals("180", asked.get(asked.size() - 1).param("day_before"));
    }

    @Test
    public void systemInformationFromTheDrawerOpensItsPage() throws Exception {
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        // This drawer entry starts InformationActivity.
        drawerItem(hub, RequestCodes.CODE_SEARCH_RESULT);
        Intent intent = nextStarted(hub);
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        // Idling lets the activity load its page address into the WebView before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = info.findViewById(R.id.web_view);
        // the page can't render here: it is fetched as the WebView would
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl(), new HashMap<>()).contains("Scheduled maintenance"));
    }

    @Test
    public void informationPagesSignInThroughTheBridge() throws Exception {
        hub("STUDENT1", "pass1234").finish();
        String token = SessionPrefs.getAuthToken(context);
        String start = "https://www.campus.example/information/user/";
        // The screen is started with the extras it reads for a web page of the information type,
        // starting at the information page.
        Intent intent = new Intent(context, MenuItemDetailActivity.class).putExtra("AccountID", "STUDENT1")
                .putExtra("authToken", token).putExtra("type", "web").putExtra("webtype", "information")
                .putExtra("url", start).putExtra("title", "Information");
        MenuItemDetailActivity activity = Robolectric.buildActivity(MenuItemDetailActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.information_view);
        String loaded = shadowOf(page).getLastLoadedUrl();
        // The WebView first loads the sign-in bridge, with the start page as the continue
        // parameter and the account and token appended after it.
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=" + start + "&u=STUDENT1&a=" + token, loaded);

        String html = throughBridge(loaded, start);
        // The page reached through the bridge is signed in as STUDENT1 and lists the notices.
        assertTrue(html.contains("Information for Aiko Tanaka") && html.contains("Thesis submission guidelines"));

        // a notice link on the page opens in the in-app browser
        String detail = "https://www.campus.example/information/user/detail/16";
        // This uses the URL-string form of shouldOverrideUrlLoading; a notice detail link from
        // this screen goes to the in-app browser with the address in its url extra, not to
        // NoticeDetailActivity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, detail);
        Intent next = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(detail, next.getStringExtra("url"));
    }

    @Test
    public void portalTabsLoadTheirPagesWithTheSession() throws Exception {
        hub("STUDENT1", "pass1234").finish();
        String token = SessionPrefs.getAuthToken(context);
        // the legacy hub shows its information button once it has course 101's items, its information page among them
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campus.example/where/1/course/101"))
                .setClass(context, NavigationActivity.class);
        // Clearing the shared course items makes the wait below see only items loaded by this
        // activity, not ones left from an earlier screen.
        CourseSession.getInstance().setItems(null);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();
        // More than three items means the course's item list has been loaded, information page
        // included.
        waitFor(() -> CourseSession.getInstance().getItems() != null && CourseSession.getInstance().getItems().size() > 3);
        assertEquals(View.VISIBLE, nav.informationButton.getVisibility());
        nav.informationButton.performClick();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, nextStarted(nav)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first tab's WebView loads the course information page with the account and token as
        // query parameters.
        String url = shadowOf(((WebViewProvider) activity.getSupportFragmentManager().getFragments().get(0)).getWebView()).getLastLoadedUrl();
        assertEquals("https://www.campus.example/course/101/information?u=STUDENT1&a=" + token, url);
        // Fetching the address shows the course's notice on it.
        assertTrue(fetch(url, new HashMap<>()).contains("Room change for week 3"));
        // the program tab opens the program's information page from the Campus menu through the sign-in bridge
        String program = "https://www.campus.example/information/user/";
        // The second tab loads its page through the sign-in bridge, as the information screen
        // does.
        String direct = shadowOf(((WebViewProvider) activity.getSupportFragmentManager().getFragments().get(1)).getWebView()).getLastLoadedUrl();
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=" + program + "&u=STUDENT1&a=" + token, direct);
        assertTrue(throughBridge(direct, program).contains("Thesis submission guidelines"));
    }

    @Test
    public void checkBoxesMarkNoticesReadOrUnreadAtTheServer() {
        NoticeFragment news = newsTab(hub("STUDENT1", "pass1234"));
        // Called for its wait and layout, so the rows can be read by index.
        shownTitles(news);
        RecyclerView list = news.getView().findViewById(R.id.notice_list);
        CheckBox room = list.getChildAt(0).findViewById(R.id.notice_checkbox);
        CheckBox assignment = list.getChildAt(1).findViewById(R.id.notice_checkbox);
        // Row 0 (notice 11) is unread: red dot and an unchecked box; row 1 (notice 12) is read, so
        // its box is checked.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgCircleRed).getVisibility());
        assertFalse(room.isChecked());
        assertTrue(assignment.isChecked());
        room.performClick();
        assignment.performClick();
        // Each click flips the read state at the server: notice 11 becomes read and notice 12
        // unread.
        waitFor(() -> !unread(11, "STUDENT1") && unread(12, "STUDENT1"));
        news.getView().findViewById(R.id.unread_btn).performClick();
        // The unread filter now shows "Assignment 1 deadline" and no longer shows "Room change for
        // week 3", following the two flips.
        assertEquals(List.of("Assignment 1 deadline", "Exam schedule", "Library closed on the holiday",
                "Research ethics seminar", "Week 3 slides", "Library hours", "Open campus week"), shownTitles(news));
    }

    // HomeFragment's announcement button starts the screen with these extras.
    @Test
    public void courseAnnouncementsListOnlyThatCoursesNotices() {
        // STUDENT2 signs in, and its session token is passed in the extras.
        hub("STUDENT2", "word5678").finish();
        Intent intent = new Intent(context, CourseAnnouncementActivity.class).putExtra("accountId", "STUDENT2")
                .putExtra("authToken", SessionPrefs.getAuthToken(context)).putExtra("courseId", 101);
        CourseAnnouncementActivity activity = Robolectric.buildActivity(CourseAnnouncementActivity.class, intent).setup().get();
        NoticeFragment news = (NoticeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flCourseAnnouncement);
        // Only notices of course 101 are listed, in the same order as on the News tab.
        assertEquals(List.of("Room change for week 3", "Assignment 1 deadline", "Week 3 slides"), shownTitles(news));
        RecyclerView list = news.getView().findViewById(R.id.notice_list);
        // The section name is hidden on this screen.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.section_name).getVisibility());
        // read flags are per account: STUDENT1 has read the assignment notice, STUDENT2 hasn't
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.notice_checkbox)).isChecked());
    }

    @Test
    public void nightModeToggleSwitchesTheNoticeBetweenDarkAndLight() {
        // "+night" makes the activity start in night mode, so the notice is first rendered with
        // the dark stylesheet.
        RuntimeEnvironment.setQualifiers("+night");
        NoticeDetailActivity detail = openFirstNotice(newsTab(hub("STUDENT1", "pass1234")));
        WebView page = detail.findViewById(R.id.web_view);
        View content = detail.findViewById(R.id.rlContent);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("style_darkmode.css"));
        // The menu toggle reloads the body with the light stylesheet and sets the light background
        // color.
        shadowOf(detail).clickMenuItem(R.id.menu_icon_change_ui);
        // The quotes make the check match "style.css" as a whole attribute value.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"style.css\""));
        assertEquals(detail.getColor(R.color.background_not_night), ((ColorDrawable) content.getBackground()).getColor());
        // A second toggle goes back to the dark stylesheet and background.
        shadowOf(detail).clickMenuItem(R.id.menu_icon_change_ui);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("style_darkmode.css"));
        assertEquals(detail.getColor(R.color.background_night), ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void noticeTheAccountCannotReadShowsTheServersMessageAndCloses() {
        // STUDENT2's first notice, opened only to have a detail screen whose links can be
        // followed.
        NoticeDetailActivity detail = openFirstNotice(newsTab(hub("STUDENT2", "word5678")));
        // a link to a notice of a course STUDENT2 doesn't take
        WebView page = detail.findViewById(R.id.web_view);
        // Notice 13 belongs to a course STUDENT2 does not take; the link still starts a notice
        // detail screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("https://www.portal.example/information/user/detail/13"));
        NoticeDetailActivity other = Robolectric.buildActivity(NoticeDetailActivity.class, nextStarted(detail)).setup().get();
        // The refusal comes from the server, so the test waits until its message is shown in a
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The notice was not found.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the dialog, and once the looper has run, the detail screen is
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }
}
