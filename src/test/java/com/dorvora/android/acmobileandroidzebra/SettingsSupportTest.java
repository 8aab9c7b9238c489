/*
 * Tests the settings screen, the account form, the error report, the help links and the first-run
 * tutorial, each reached from a hub signed in as STUDENT1. Settings rows are tapped through the
 * preference list's performItemClick, and list or confirm dialogs are answered through the latest
 * AlertDialog, then the main looper is idled. The account form's pages are walked over HTTP by
 * browse, sharing the CookieManager, because the WebView does not render here. Results are read
 * back from VideoSettings, SessionPrefs, the material provider and files on disk, started intents
 * and results, and the reports added to the server's seed data.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.InformationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.activity.PushSettingsActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SupportActivity;
import com.dorvora.android.acmobileandroidzebra.activity.ToolsActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoQuality;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.TutorialDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.TutorialFourFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.TutorialOneFragment;
import com.dorvora.android.acmobileandroidzebra.provider.VideoMaterialProvider;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.RequestCodes;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.net.SessionPrefs;
import app.net.VideoSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the account form, the error report, help pages and the first-run tutorial. */
public class SettingsSupportTest extends AppTest {

    /** Signs STUDENT1 in on the login screen and opens the hub it starts. */
    private CourseSelectionActivity signedInHub() {
        // The hub is built from the intent that signIn returns after the login screen succeeds.
        CourseSelectionActivity hub = Robolectric.buildActivity(CourseSelectionActivity.class, signIn("STUDENT1", "pass1234")).setup().get();
        // accountId stays empty until the hub has loaded the account, so waiting on it makes sure
        // the session is in place.
        waitFor(() -> !hub.accountId.isEmpty());
        return hub;
    }

    /** Taps an item of the hub's drawer once the drawer, filled from the account's menu, holds it. */
    private static void drawer(CourseSelectionActivity hub, int id) {
        NavigationView drawer = hub.findViewById(R.id.nav_view);
        // The drawer's menu is filled from the account's menu after loading, so the item may
        // appear late.
        waitFor(() -> drawer.getMenu().findItem(id) != null);
        // performIdentifierAction runs the item's handler as a tap on it would; the flags are 0.
        drawer.getMenu().performIdentifierAction(id, 0);
    }

    private static void idle() {
        // Runs everything already due on the main looper, without advancing the clock to delayed
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hub's program list while it shows programs, else null. */
    private static ListView programs(CourseSelectionActivity hub) {
        ListView list = hub.findViewById(R.id.sectionsList);
        // Returns null when the list is missing, hidden, has no adapter or is empty, so the method
        // can serve as a polling condition.
        return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
    }

    /** The hub's course list once it holds courses, else null. */
    private static RecyclerView courses(CourseSelectionActivity hub) {
        RecyclerView list = hub.findViewById(R.id.courseList);
        // Unlike programs, this does not check isShown; it only needs the adapter to hold items.
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
    }

    /** A list's rows, laid out as on a phone screen. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates its row views only during layout. A 1080x4000 px pass is taller
        // than a screen, so more rows are made before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Opens the course home of the first course of the first program (Introduction to
     * Programming), as taps on their rows do; the program list shows first while none was chosen.
     */
    private static HomeFragment openCourseHome(CourseSelectionActivity hub) {
        waitFor(() -> courses(hub) != null || programs(hub) != null);
        ListView programs = programs(hub);
        // The program row is tapped only when the program list shows. A fresh row view from the
        // adapter stands in for the clicked view, with position 0 and id 0.
        if (programs != null) programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        waitFor(() -> courses(hub) != null);
        // The course list is laid out first, because before that it has no child views to click.
        laidOut(courses(hub)).getChildAt(0).performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        // the home looks for the tutorial 200 ms after its views are made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The course home is the fragment tagged HomeFragment that the course row's click added.
        return (HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    // ----- settings -----

    /** Opens the settings from the hub's drawer. */
    private ToolsActivity openSettings() {
        CourseSelectionActivity hub = signedInHub();
        // The drawer item with this id is the one that starts ToolsActivity, as the assert after
        // it checks.
        drawer(hub, RequestCodes.CODE_NOTICE);
        Intent intent = nextStarted(hub);
        assertEquals(ToolsActivity.class.getName(), intent.getComponent().getClassName());
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        // Idling runs what the screen posted during setup, before the tests read summaries.
        idle();
        return tools;
    }

    /** Where a preference's row is in the settings list. */
    private static int position(ToolsActivity tools, String key) {
        // getListView returns the list that shows one row per preference.
        ListView list = tools.getListView();
        Preference preference = tools.getPreferenceScreen().findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so they are compared by
            // identity; rows such as categories also take positions.
            if (list.getAdapter().getItem(i) == preference) return i;
        }
        // Fails the test when the key names no preference, or one that has no row in the list.
        throw new AssertionError(key + " not listed");
    }

    /** Taps a preference's row in the settings list. */
    private static void click(ToolsActivity tools, String key) {
        int position = position(tools, key);
        // The position also serves as the row id; no row view is passed.
        tools.getListView().performItemClick(null, position, position);
    }

    /**
     * Picks an entry in the list dialog a list preference opens. The preference closes the dialog
     * through a post to the dialog's window, which Robolectric leaves queued, so the test closes it.
     */
    private static void choose(ToolsActivity tools, String key, int entry) {
        click(tools, key);
        // The latest alert dialog is the list dialog that this click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(entry);
        // Without this dismiss, the dialog would stay open and the next latest-dialog lookup could
        // find it.
        dialog.dismiss();
        idle();
    }

    /** Presses a button of the dialog shown last; the dialog hands the press on through the main looper. */
    private static void press(int button) {
        // The button of the most recent alert dialog is pressed; idling then lets its handler run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void settingsFromHubSaveWhatVideoSettingsAndPlayersRead() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ToolsActivity tools = openSettings();
        assertEquals(CampusUtils.getAppVersionName(), tools.getPreferenceScreen().findPreference("system_version").getSummary());
        // The internal storage summary must be whole digits followed by " MB".
        assertTrue(tools.getPreferenceScreen().findPreference("internal_available").getSummary().toString().matches("\\d+ MB"));

        // Entry 1 of the quality list saves HIGH, and the row's summary is formatted with "High".
        choose(tools, "video_quality", 1);
        assertEquals(VideoQuality.HIGH.name(), VideoSettings.getVideoQuality(context));
        assertEquals(tools.getString(R.string.video_resolution_summary, "High"),
                tools.getPreferenceScreen().findPreference("video_quality").getSummary());
        // Entry 2 of the rotation list saves landscape orientation.
        choose(tools, "lecture_rotate", 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (int) VideoSettings.getLectureRotate(context).getScreen());
        // Entry 1 of the saving location list saves the SD card, which the mounted state set above
        // allows.
        choose(tools, "saving_location", 1);
        assertEquals(AttachFileLocation.SD_CARD, VideoSettings.getSavingLocation(context));

        // the speed bar runs from x0.5 to x2.0 in steps of 0.1; x1.5 is stored as 5
        ListView list = tools.getListView();
        // getView builds a fresh view for the speed row, whose seek bar listener saves the setting
        // and updates its label.
        View speedRow = list.getAdapter().getView(position(tools, "playback_speed"), null, list);
        ((SeekBar) speedRow.findViewById(R.id.pref_seekbar)).setProgress(10);
        // Progress 10 is 0.5 + 10 × 0.1 = x1.5, which is saved as 5.
        assertEquals(5, (int) VideoSettings.getPlaybackSpeed(context));
        // The label shows the speed with a leading space, as the assert compares it.
        assertEquals(" x1.5", ((TextView) speedRow.findViewById(R.id.seekbar_summary)).getText().toString());
        // without variable speed the players take the plain one and the bar is off
        click(tools, "variable_playback_speed");
        // Turning variable speed off turns off the setting read by isOatPlayerEnabled.
        assertFalse(VideoSettings.isOatPlayerEnabled(context));
        // The row is built again, since the earlier view does not reflect the changed setting.
        speedRow = list.getAdapter().getView(position(tools, "playback_speed"), null, list);
        assertFalse(speedRow.findViewById(R.id.pref_seekbar).isEnabled());

        click(tools, "notification_settings");
        Intent push = nextStarted(tools);
        assertEquals(PushSettingsActivity.class.getName(), push.getComponent().getClassName());
        // The push settings screen receives the account id and the current session token as
        // extras.
        assertEquals("STUDENT1", push.getStringExtra("accountId"));
        assertEquals(SessionPrefs.getAuthToken(context), push.getStringExtra("authToken"));
    }

    @Test
    public void mobileDataStreamingNeedsConfirmationToTurnOn() {
        ToolsActivity tools = openSettings();
        CheckBoxPreference using3g = (CheckBoxPreference) tools.getPreferenceScreen().findPreference("using_3g");
        // Turning mobile data streaming on opens a confirm dialog first.
        click(tools, "using_3g");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves both the checkbox and the saved setting off.
        assertFalse(using3g.isChecked());
        assertFalse(VideoSettings.getUsing3g(context));

        click(tools, "using_3g");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming saves the setting as on.
        assertTrue(VideoSettings.getUsing3g(context));

        // turning it off asks nothing
        click(tools, "using_3g");
        // assertSame proves that no new dialog was shown when the setting was turned off.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(VideoSettings.getUsing3g(context));
    }

    @Test
    public void deletingMaterialsAndAttachmentsRemovesRowsAndFiles() throws Exception {
        ToolsActivity tools = openSettings();
        File material = new File(context.getFilesDir(), "materials/slides.pdf");
        ContentValues row = new ContentValues();
        row.put("video_key", "51011");
        row.put("url", "https://www.campus.example/asp/data/51011/doc/slides.pdf");
        row.put("filename", "slides.pdf");
        row.put("mimetype", "application/pdf");
        row.put("filepath", material.getPath());
        // The row inserted through the provider points at the file written below, so deleting
        // materials must clear both.
        context.getContentResolver().insert(VideoMaterialProvider.contentUri, row);
        // The materials folder may not exist yet, so it is created before the write.
        material.getParentFile().mkdirs();
        Files.write(material.toPath(), new byte[]{1, 2, 3});
        // The attachment sits in internal storage's attachment root, which the materials deletion
        // must leave alone.
        File attachment = new File(AttachFileLocation.INTERNAL_STORAGE.getRootPath(context), "notes.txt");
        Files.write(attachment.toPath(), new byte[]{4, 5});

        click(tools, "delete_materials");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the confirm keeps the file.
        assertTrue(material.exists());
        click(tools, "delete_materials");
        press(DialogInterface.BUTTON_POSITIVE);
        // A query with no projection or filter returns every row the provider holds, so zero means
        // all were removed.
        try (Cursor rows = context.getContentResolver().query(VideoMaterialProvider.contentUri, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(material.exists());
        assertTrue(attachment.exists());

        click(tools, "delete_attachfiles");
        press(DialogInterface.BUTTON_POSITIVE);
        // Attachments are deleted through their own preference and confirm.
        assertFalse(attachment.exists());
    }

    // ----- the account form -----

    /**
     * Loads a page as the WebView would: its cookies from and into the CookieManager, redirects
     * followed, a form posted when given. Returns the URL of the page it ends on.
     */
    private static String browse(String url, String form) throws Exception {
        // The WebView's shared CookieManager is used, so cookies set here are the ones the app's
        // pages would send and read.
        CookieManager cookies = CookieManager.getInstance();
        while (true) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand, so each hop's Set-Cookie headers are stored against
            // the URL that sent them.
            page.setInstanceFollowRedirects(false);
            if (cookies.getCookie(url) != null) page.setRequestProperty("Cookie", cookies.getCookie(url));
            if (form != null) {
                page.setRequestMethod("POST");
                page.setDoOutput(true);
                // Writing the body sends the form as POST in UTF-8 bytes.
                page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = page.getResponseCode();
            List<String> set = page.getHeaderFields().get("Set-Cookie");
            // Each Set-Cookie header is stored for the URL that returned it, before any redirect
            // is followed.
            if (set != null) for (String cookie : set) cookies.setCookie(url, cookie);
            // Only 302 counts as a redirect; any other code must be 200, or the walk fails.
            if (code != 302) {
                assertEquals(200, code);
                return url;
            }
            // Location is resolved against the current URL, so a relative path such as
            // /account/form keeps the current host.
            url = new URL(new URL(url), page.getHeaderField("Location")).toString();
            // After a redirect the form is dropped, so the next hop is a plain GET, as a browser
            // does after a posted form redirects.
            form = null;
        }
    }

    @Test
    public void passwordChangeInAccountFormEndsSessionAndReturnsToLogin() throws Exception {
        CourseSelectionActivity hub = signedInHub();
        String token = SessionPrefs.getAuthToken(context);
        drawer(hub, RequestCodes.CODE_FORUM_POST);
        // The drawer item starts the support screen for a result, with request code 3.
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, started.intent).setup().get();
        WebView web = support.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The form opens through the secure sign-in's direct endpoint, with the account form as
        // its continue target.
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=" + CampusUtils.secureAuthUrl + "/account/form&u=STUDENT1&a="
                + token, shadowOf(web).getLastLoadedUrl());
        // The pages can't render here: open them and post the password form at the stand-in as the
        // WebView would, then hand the page it ends on to the WebView's client.
        assertEquals(CampusUtils.secureAuthUrl + "/account/form", browse(shadowOf(web).getLastLoadedUrl(), null));
        // The password is changed with the current one and a new one, and the method returns the
        // URL the redirects end on.
        String done = browse(CampusUtils.secureAuthUrl + "/account/password", "current=pass1234&password=newpass99");
        // Handing the final page to the client makes the app react to the change; the session
        // token is then cleared to an empty string.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        assertEquals("", SessionPrefs.getAuthToken(context));

        support.findViewById(R.id.btBack).performClick();
        assertTrue(support.isFinishing());
        // The support screen's result code and intent are delivered to the hub by hand, as the
        // system would on return.
        shadowOf(hub).receiveResult(started.intent, shadowOf(support).getResultCode(), shadowOf(support).getResultIntent());
        // Advancing the clock 500 ms lets the hub's delayed reaction to the result run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent login = nextStarted(hub);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told the password changed and gets the user id prefilled, and the
        // hub finishes.
        assertTrue(login.getBooleanExtra("isPasswordChanged", false));
        assertEquals("STUDENT1", login.getStringExtra("userID"));
        assertTrue(hub.isFinishing());
    }

    // ----- the error report -----

    @Test
    public void errorReportFromCourseHomeFillsMailAddressAndSendsReportWithDeviceInfo() throws Exception {
        CourseSelectionActivity hub = signedInHub();
        HomeFragment home = openCourseHome(hub);
        // the dialog a failed playback shows over the course home; its Report button opens the form
        home.showMoveError("Playback", home.getString(R.string.move_error_report_when_streaming_error), null, "");
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler start the support screen.
        idle();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, nextStarted(hub)).setup().get();
        EditText mail = support.findViewById(R.id.error_report_mail_address);
        // The mail address is filled after the account's details load, so the test waits for
        // non-empty text.
        waitFor(() -> mail.getText().length() > 0);
        assertEquals("aiko@campus.example", mail.getText().toString());

        ((EditText) support.findViewById(R.id.error_report_explanation)).setText("The video stops at 3:10.");
        // Send opens a confirm dialog; the report goes out only after its positive button.
        support.findViewById(R.id.ivSend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The lambda holds this one array, so the wait relies on the server appending the report
        // to that same array.
        JSONArray reports = server.data.seed.getJSONArray("errorReports");
        waitFor(() -> reports.length() == 1);
        JSONObject report = reports.getJSONObject(0);
        assertEquals("STUDENT1", report.getString("accountId"));
        assertEquals("aiko@campus.example", report.getString("mailAddress"));
        // The report's subject is the course name passed from the course home.
        assertEquals("Introduction to Programming", report.getString("subject"));
        String body = report.getString("body");
        // The body carries the course id after "Content:" and the typed explanation.
        assertTrue(body, body.contains("Content: 101") && body.contains("Explanation: The video stops at 3:10."));
        assertTrue(body, body.contains("Model: " + Build.MODEL) && body.contains("OS: " + Build.VERSION.RELEASE)
                && body.contains("Account: STUDENT1") && body.contains("App version: " + CampusUtils.getAppVersionName()));
        // The screen finishes after sending and shows the sent toast.
        waitFor(support::isFinishing);
        assertEquals(support.getString(R.string.error_report_err_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorReportWithoutExplanationIsNotSent() {
        // Only a signed-in session is needed; the hub itself is not used.
        signedInHub();
        // the intent HomeFragment.openSupport builds
        Intent intent = new Intent(context, SupportActivity.class).putExtra("SUPPORT_TYPE", "REPORT_ERROR")
                .putExtra("courseName", "Introduction to Programming").putExtra("courseId", "101")
                .putExtra("lectureName", "").putExtra("explanation", "");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        EditText mail = support.findViewById(R.id.error_report_mail_address);
        waitFor(() -> mail.getText().length() > 0);
        ((EditText) support.findViewById(R.id.error_report_explanation)).setText(" \u3000");
        // The explanation holds only an ASCII space and an ideographic space, which the form
        // treats as blank.
        support.findViewById(R.id.ivSend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The form marks the explanation field with an error, stays open, and sends no report.
        assertEquals(support.getString(R.string.error_report_err_explanation),
                ((EditText) support.findViewById(R.id.error_report_explanation)).getError());
        assertFalse(support.isFinishing());
        assertEquals(0, server.data.seed.optJSONArray("errorReports").length());
    }

    // ----- the first-run tutorial -----

    /** The tutorial page the pager has made for a position. */
    private static View page(TutorialDialogFragment tutorial, int position) {
        ViewPager pager = tutorial.requireView().findViewById(R.id.tutorialPager);
        // instantiateItem adds the page's fragment, and finishUpdate commits that transaction, so
        // the page has a view when requireView is called.
        Object item = pager.getAdapter().instantiateItem(pager, position);
        pager.getAdapter().finishUpdate(pager);
        return ((Fragment) item).requireView();
    }

    @Test
    public void tutorialShowsOverCourseHomeAndWalksItsPages() {
        CourseSelectionActivity hub = signedInHub();
        openCourseHome(hub);
        // The course home shows the tutorial as a dialog fragment tagged tut_dialog on first open.
        TutorialDialogFragment tutorial = (TutorialDialogFragment) hub.getSupportFragmentManager().findFragmentByTag("tut_dialog");
        assertTrue(tutorial.getDialog().isShowing());
        ViewPager pager = tutorial.requireView().findViewById(R.id.tutorialPager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // The page count depends on the home's notification buttons, so the last index is read
        // from the adapter.
        int last = pages.getCount() - 1;
        // page one frames the title bar, the last one the tab row; between them one page for each
        // notification button the home shows
        assertTrue(pages.getItem(0) instanceof TutorialOneFragment);
        assertTrue(pages.getItem(last) instanceof TutorialFourFragment);
        // Each page but the last must move the pager exactly one page forward when Next is tapped.
        for (int i = 0; i < last; i++) {
            page(tutorial, i).findViewById(R.id.nextTutButton).performClick();
            assertEquals(i + 1, pager.getCurrentItem());
        }
        page(tutorial, last).findViewById(R.id.quitTutorialButton).performClick();
        idle();
        // Quitting on the last page removes the dialog fragment once the looper is idled.
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("tut_dialog"));
    }

    @Test
    public void tutorialShowsOnlyOnce() {
        CourseSelectionActivity hub = signedInHub();
        openCourseHome(hub);
        assertNotNull(hub.getSupportFragmentManager().findFragmentByTag("tut_dialog"));
        // Finishing the hub ends this run; the next hub is built without an intent and relies on
        // the kept session.
        hub.finish();
        // the next start of the app, with the session kept
        CourseSelectionActivity next = Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
        openCourseHome(next);
        // The tutorial is not added again, because the first showing was remembered beyond the
        // finished hub.
        assertNull(next.getSupportFragmentManager().findFragmentByTag("tut_dialog"));
    }

    // ----- help pages -----

    @Test
    public void drawerHelpItemsOpenTheManualAndSystemInformation() {
        CourseSelectionActivity hub = signedInHub();
        // This drawer item opens the system manual in a browser through ACTION_VIEW.
        drawer(hub, RequestCodes.CODE_SEARCH_FILTER);
        Intent manual = nextStarted(hub);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(Uri.parse("https://support.example/support/system_manuals/2650/"), manual.getData());
        // This drawer item opens InformationActivity with the system info page as its url extra.
        drawer(hub, RequestCodes.CODE_SEARCH_RESULT);
        Intent info = nextStarted(hub);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://service.example/system_info", info.getStringExtra("url"));
    }

    @Test
    public void discussionHelpIconsOpenTheManual() {
        CourseSelectionActivity hub = signedInHub();
        HomeFragment home = openCourseHome(hub);
        home.openDiscussion(0, 3101, "Questions and answers", "0", false, 1, false);
        View[] row = new View[1];
        // threadRow returns null until the forum list shows the thread, and the assignment keeps
        // the row once found.
        waitFor(() -> (row[0] = threadRow(hub, "How do loops end?")) != null);
        row[0].performClick();
        // The thread screen is built from the intent that the row's click started.
        DiscussionActivity discussion = Robolectric.buildActivity(DiscussionActivity.class, nextStarted(hub)).setup().get();
        // The more button opens the manual through ACTION_VIEW.
        discussion.findViewById(R.id.btMore).performClick();
        Intent help = nextStarted(discussion);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://help.example/support/system_manuals/2650/"), help.getData());

        // the thread's help item in the action bar
        // the thread's fragment adds its item once it is attached
        waitFor(() -> shadowOf(discussion).getOptionsMenu() != null && shadowOf(discussion).getOptionsMenu().findItem(R.id.action_help) != null);
        Menu menu = shadowOf(discussion).getOptionsMenu();
        // Running the help item's handler opens the manual page.
        menu.performIdentifierAction(R.id.action_help, 0);
        assertEquals(Uri.parse("https://support.example/support/system_manuals/2650/"), nextStarted(discussion).getData());
        // the quote-reply tip shows half a second after the first thread opens; Show me opens that part of the manual
        waitFor(() -> {
            // Each poll advances the clock 100 ms, so the half-second delay passes after about
            // five polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog;
        });
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the Show me button's handler start the manual at its quote-reply anchor.
        idle();
        assertEquals(Uri.parse("https://support.example/support/system_manuals/2650/#quote_reply"), nextStarted(discussion).getData());
    }

    /** A thread row of the forum list the course home shows, found by its title. */
    private static View threadRow(CourseSelectionActivity hub, String title) {
        // The forum list is the fragment tagged DiscussionListFragment; it and its view may not
        // exist yet, which gives null.
        Fragment forum = hub.getSupportFragmentManager().findFragmentByTag("DiscussionListFragment");
        RecyclerView list = forum != null && forum.getView() != null ? forum.getView().findViewById(R.id.discussions_listview) : null;
        if (list == null || list.getAdapter() == null) return null;
        // Only rows that fit in the 4000 px layout are created, so only those are searched.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.discussionMessage);
            // The title must match the message text exactly; the first matching row wins.
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }
}
