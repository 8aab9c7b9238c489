/*
 * Tests the lecture search page that the hub's Search tab and a menu link show in a WebView. The
 * WebView does not render here, so pageLink fetches the page over HTTP after the sign-in bridge
 * and picks a link by its text. The test then hands that link to the WebView's client, as a tap on
 * it would. The client's answers are then checked through what follows: the lecture dialog
 * fragment and its static dialog, the intents started for the player or a viewer, the requests the
 * server recorded, the material file written, and the download queued in VideoFileDao.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MenuItemDetailActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchFragment;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.net.SessionPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab's lecture search. */
public class SearchTest extends AppTest {

    /** A fresh process (see DownloadsTest), and the permissions the player asks for, as the user grants them. */
    @Before
    public void grantPlaybackPermissions() throws Exception {
        // The overlay and exact-alarm permissions are set through Robolectric's shadows after the
        // fresh process, so the player finds them granted.
        freshProcess();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static <T extends Fragment> T fragment(Iterable<Fragment> fragments, Class<T> type) {
        // Returns the first fragment in iteration order that is an instance of the type,
        // subclasses included, or null when none is.
        for (Fragment f : fragments) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The Search tab once its page was asked for. */
    private AirSearchFragment searchTab(CourseSelectionActivity hub) {
        ((ViewPager) hub.findViewById(R.id.container)).setCurrentItem(3);
        // Selecting the pager's fourth page does not create its fragment at once, so the method
        // waits until the fragment manager holds an AirSearchFragment.
        waitFor(() -> fragment(hub.getSupportFragmentManager().getFragments(), AirSearchFragment.class) != null);
        AirSearchFragment tab = fragment(hub.getSupportFragmentManager().getFragments(), AirSearchFragment.class);
        // Waiting for the WebView's first load makes the bridge URL available through
        // getLastLoadedUrl to the callers.
        waitFor(() -> shadowOf((WebView) tab.getView().findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        return tab;
    }

    /** A link of the page as the WebView shows it after the sign-in bridge (with the cookies it sets). */
    private static String pageLink(String bridgeUrl, String text) throws Exception {
        // As used here, bridged[0] is the URL the sign-in bridge ends on, and bridged[1] is the
        // Cookie header value it set.
        String[] bridged = bridge(bridgeUrl);
        HttpURLConnection page = (HttpURLConnection) new URL(bridged[0]).openConnection();
        page.setRequestProperty("Cookie", bridged[1]);
        // With the \A delimiter, the Scanner returns the whole response body as one token.
        String html = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The text goes into the pattern unquoted, so any regex metacharacter in it acts as one.
        // The anchor must have href as its only attribute and exactly this text as its content.
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(html);
        // On failure, the message is the whole page, which shows which links it did offer.
        assertTrue(html, m.find());
        // In HTML attributes, & is written as &amp;; undoing that gives the URL a tap would
        // follow. Other entities are left as they are.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void searchTabOpensTheChosenLectureAndPlaysIt() throws Exception {
        CourseSelectionActivity hub = DownloadsTest.openHub(context, "STUDENT1", "pass1234", 1, "Faculty of Informatics");
        AirSearchFragment tab = searchTab(hub);
        WebView web = tab.getView().findViewById(R.id.web_view);
        String bridge = shadowOf(web).getLastLoadedUrl();
        // The first load goes through the secure sign-in's direct endpoint, carrying the search
        // page as its continue target, the user, the current session token and the device type.
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=https://www.lecture-service.example/svlAirSearch/&u=STUDENT1&a="
                + SessionPrefs.getAuthToken(context) + "&device_type=android", bridge);
        // The page can't render here: hand its link to the WebView's client, as a tap on it would.
        String link = pageLink(bridge, "Variables and Types");
        // true means the client handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The dialog is read from a static field of AirSearchDialogFragment, so the test waits for
        // both the child fragment and that dialog to be showing.
        waitFor(() -> fragment(tab.getChildFragmentManager().getFragments(), AirSearchDialogFragment.class) != null
                && AirSearchDialogFragment.dialog != null && AirSearchDialogFragment.dialog.isShowing());
        // The lecture's details are fetched with the program id that the chosen link carried.
        assertEquals("7001", server.requests("www.campus.example/svlAC/GetPrgDetail").get(0).param("prg"));
        AirSearchDialogFragment.dialog.findViewById(R.id.play).performClick();
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent player = nextStarted(hub);
        assertEquals(7001, player.getIntExtra("prgId", 0));
        assertEquals("Variables and Types", player.getStringExtra("prg_title"));
        assertEquals("AIRSEARCH", player.getStringExtra("airsearch"));
        // Only the start of the streaming URL is compared, since its token query differs from run
        // to run.
        assertTrue(player.getStringExtra("streaming_url").startsWith("https://media.campus.example/vod/7001_224k.mp4?tk="));
    }

    @Test
    public void pageLinksOpenLecturesAndMaterialsAndLeaveTheRestToThePage() throws Exception {
        CourseSelectionActivity hub = DownloadsTest.openHub(context, "STUDENT1", "pass1234", 1, "Faculty of Informatics");
        AirSearchFragment tab = searchTab(hub);
        WebView web = tab.getView().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A member link is a lecture material: fetched with the session and handed to a viewer.
        String material = pageLink(shadowOf(web).getLastLoadedUrl(), "Lecture notes");
        // The client takes a member material link itself instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(web, material));
        // the tap's handler waits 200 ms before it asks for the file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the delayed handler runs, the file is fetched, and the viewer's intent is the next
        // one the hub starts.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent viewer = nextStarted(hub);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The material request carried the signed-in user as its u parameter.
        assertEquals("STUDENT1", server.requests("www.lecture-service.example/member/OBU/material").get(0).param("u"));
        // The file is stored under the app's materials folder, named by the last path segment of
        // the URI given to the viewer.
        File stored = new File(context.getFilesDir(), "materials/" + viewer.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one character, so the PDF header compares byte for byte.
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        // Other links, a new search among them, stay in the page and open no lecture.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.lecture-service.example/svlAirSearch/?q=loops"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.lecture-service.example/svlAirSearch/contents/help"));
        // No lecture detail request for 7001 was made in this test, so none of the links above
        // opened a lecture.
        assertTrue(server.requests("www.campus.example/svlAC/GetPrgDetail").stream().noneMatch(r -> "7001".equals(r.param("prg"))));
        assertNull(fragment(tab.getChildFragmentManager().getFragments(), AirSearchDialogFragment.class));
    }

    @Test
    public void menuLinkOpensTheSameSearchWhoseAppLinksOpenTheLectureToDownload() throws Exception {
        DownloadsTest.openHub(context, "STUDENT1", "pass1234", 1, "Faculty of Informatics");
        // homeMenu is a static field that fills after the hub loads, so the test waits for it
        // before building the intent from it.
        waitFor(() -> ACMobileApplication.homeMenu != null);
        MenuObject menu = ACMobileApplication.homeMenu;
        String token = SessionPrefs.getAuthToken(context);
        // a lecture's or the course's link to the search starts the screen with this intent
        Intent open = new Intent(context, MenuItemDetailActivity.class).putExtra("AccountID", "STUDENT1").putExtra("authToken", token)
                .putExtra("url", menu.getUrl()).putExtra("type", menu.getType()).putExtra("webtype", menu.getWebtype()).putExtra("title", "Search");
        // The screen is built directly from the intent, as a link would start it, rather than
        // through a tap in the hub.
        MenuItemDetailActivity screen = Robolectric.buildActivity(MenuItemDetailActivity.class, open).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Unlike the Search tab's bridge, this continue target is URL-encoded, and no device type
        // is appended.
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(CampusUtils.bosUrl + "/?key=airsearch", "UTF-8")
                + "&u=STUDENT1&a=" + token, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a link of the wrong shape is refused
        assertTrue(client.shouldOverrideUrlLoading(web, "acm://lecture/STUDENT1/7001/" + token));
        // The refusal shows a toast with the invalid-link text.
        assertEquals(context.getString(R.string.as_url_invalid), ShadowToast.getTextOfLatestToast());
        // the page's app link opens the lecture's dialog
        assertTrue(client.shouldOverrideUrlLoading(web, pageLink(shadowOf(web).getLastLoadedUrl(), "Control Flow")));
        // The lecture dialog fragment is added as a child of the screen's detail fragment, not of
        // the activity.
        Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_home_item_detail);
        waitFor(() -> fragment(page.getChildFragmentManager().getFragments(), AirSearchDialogFragment.class) != null
                && AirSearchDialogFragment.dialog.isShowing());
        // its download button queues the lecture's download
        AirSearchDialogFragment.dialog.findViewById(R.id.download).performClick();
        // Exactly one entry appears in the download status map once the download is queued.
        waitFor(() -> VideoFileDao.getEntryStatusMap(context).size() == 1);
        String key = VideoFileDao.getEntryStatusMap(context).keySet().iterator().next();
        // The entry's key ends with the id of the lecture the Control Flow link named.
        assertTrue(key.endsWith("-7002"));
        // The stored url_token is checked by its start only, since the query that follows varies.
        assertTrue(VideoFileDao.queryVideoValues(context, key).getAsString("url_token").startsWith("https://media.campus.example/vod/7002_240p.mp4?"));
    }
}
