/*
 * Exercises the course home screens under Robolectric against a shared `server` object whose seed
 * JSON each test extends before opening a screen, and whose recorded requests the assertions
 * count. `openCourse` signs STUDENT1 in, stores the chosen program, starts the hub and taps a
 * course row. `openLectures` then walks from the home outline into a lecture group. The enquete
 * helpers follow a survey or test intent into its WebView, fetch the same page over HTTP through
 * the sign-in bridge, and hand the page's alert back to the screen's chrome client. `openCourse`
 * sets the `hub` field that later lookups and `nextStarted` calls read, so each test calls it
 * first.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseItemActivity;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.EnqueteActivity;
import com.dorvora.android.acmobileandroidzebra.activity.InformationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LinkActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.OrtPdfActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.fragment.DownloadAllFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureTopFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.ProgramFragment;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.net.SessionPrefs;
import app.state.CourseSession;
import standin.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course home opened from the course list, its lectures, progress and links. */
public class CourseHomeTest extends AppTest {
    /**
     * Set by `openCourse` and read by `openLectures` and by the tests' `nextStarted` and fragment
     * lookups. It is null until `openCourse` has run in the current test.
     */
    private CourseSelectionActivity hub;

    /** Signs STUDENT1 in through the app, opens the hub on the program chosen before and taps the course in its list. */
    private HomeFragment openCourse(String courseName) throws Exception {
        AccountStore.saveCredentials(context, AccountEditTextPreference.encrypt("STUDENT1"), AccountEditTextPreference.encrypt("pass1234"), "");
        // Fetches a token before the hub starts. `direct()` later reads that token back from
        // `SessionPrefs`, so the bridge URLs it builds carry this session.
        AuthTokenManager.getAuthTokenSafe(context);
        // The keys carry the account id as a prefix. With a program name and org already stored,
        // the hub opens on that program instead of asking for one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("STUDENT1_programName", "Faculty of Informatics").putInt("STUDENT1_org", 1).apply();
        hub = Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
        // A one-element array lets the lambda hand back the row it found, since a lambda may only
        // capture effectively final locals.
        View[] row = new View[1];
        // The course list fills asynchronously. `boundRow` yields null until a row showing the
        // name is bound, so the wait ends on the first match.
        waitFor(() -> (row[0] = boundRow(hub.findViewById(R.id.courseList), courseName)) != null);
        row[0].performClick();
        // The tap adds the home fragment under a tag, and its view is created later. That is why
        // the code waits once for the fragment and again for its view.
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        HomeFragment home = (HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        waitFor(() -> home.getView() != null);
        return home;
    }

    private HomeFragment openCourse101() throws Exception {
        return openCourse("Introduction to Programming");
    }

    /** All rows' texts of a list, nested lists included. */
    private static List<String> allTexts(RecyclerView list) {
        // Each row's own texts come first, followed by those of any nested list inside it, so
        // grouped outline entries contribute both the group name and its children.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = bind(list, i);
            out.addAll(texts(view));
            if (nested(view) != null) out.addAll(allTexts(nested(view)));
        }
        return out;
    }

    /** Opens a lecture group from the course home's outline and waits for its lectures. */
    private LectureListFragment openLectures(HomeFragment home, String group) {
        RecyclerView outline = home.requireView().findViewById(R.id.rvCourseList);
        View[] row = new View[1];
        waitFor(() -> (row[0] = boundRow(outline, group)) != null);
        row[0].performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment") != null);
        LectureListFragment lectures = (LectureListFragment) hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment");
        // A fragment found by tag may still be loading. The list counts as ready only once
        // `pbLoading` is GONE.
        waitFor(() -> lectures.getView() != null && lectures.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // Taps `btAll` before returning, so every caller starts from the same filter. One test
        // later switches to `btCompleted`.
        lectures.requireView().findViewById(R.id.btAll).performClick();
        return lectures;
    }

    /**
     * Returns null when no bound row shows the title, which lets callers use it inside `waitFor`
     * conditions.
     */
    private static View lectureRow(LectureListFragment lectures, String title) {
        return boundRow(lectures.requireView().findViewById(R.id.rvLectureList), title);
    }

    /**
     * `which` is a `DialogInterface.BUTTON_*` constant. Idling the main looper runs the work the
     * click posts before the caller asserts anything.
     */
    private static void clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's viewing record of STUDENT1 for a program: watched in part, or to the end. */
    private void viewing(int prgId, boolean attended) throws Exception {
        // Keyed "STUDENT1/" plus the program id, so a second call for the same id overwrites the
        // first. The play id is derived: 7004 gives 106004. The bit data is "1111" for a full
        // viewing and "1100" for a partial one.
        server.data.seed.getJSONObject("viewing").put("STUDENT1/" + prgId, new JSONObject().put("account", "STUDENT1")
                .put("prgId", prgId).put("playId", 99000 + prgId).put("bitData", attended ? "1111" : "1100").put("attended", attended));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fetches a page with the bridge's cookies; a form is posted when given. */
    private static String page(String url, String cookies, String form) throws Exception {
        // Redirects are not followed, so a 302 hands its `Location` back to the caller. The survey
        // test relies on this to fetch the thanks page as a separate step.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setRequestProperty("Cookie", cookies);
        // `setDoOutput` must come before `getOutputStream`. The form is sent as the raw string
        // given, with no encoding applied here.
        if (form != null) {
            page.setRequestMethod("POST");
            page.setDoOutput(true);
            page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A 302 returns the redirect target instead of a body. Any status other than 302 or 200
        // fails the test.
        if (page.getResponseCode() == 302) return page.getHeaderField("Location");
        assertEquals(200, page.getResponseCode());
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The sign-in bridge's URL for a page. */
    private String direct(String url) {
        // The target page is URL-encoded into `continue`, and the token is read at call time. Both
        // the expected load URL and the certificate intent are built this way, so it only matches
        // after sign-in.
        return CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
                + "&u=STUDENT1&a=" + SessionPrefs.getAuthToken(context);
    }

    /** The survey or test screen the intent starts; its page is loaded through the bridge. */
    private EnqueteActivity openEnquete(Intent intent) {
        assertEquals(EnqueteActivity.class.getName(), intent.getComponent().getClassName());
        EnqueteActivity screen = Robolectric.buildActivity(EnqueteActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.enquete_view);
        // The WebView loads after setup rather than during it, so the code waits for a last loaded
        // URL before comparing.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(direct(intent.getStringExtra("enquete_url")), shadowOf(web).getLastLoadedUrl());
        return screen;
    }

    /** What the page's closing alert does, as the WebView reports it to the screen's chrome client. */
    private static void pageAlerts(EnqueteActivity screen, String url, String message) throws Exception {
        WebView web = screen.findViewById(R.id.enquete_view);
        // `JsResult`'s constructor takes the nested `ResultReceiver` interface. A dynamic proxy
        // that returns null for every call stands in for it, so confirming or cancelling the
        // result has no effect.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object ignore = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (p, m, a) -> null);
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver, ignore));
        // Calls the chrome client's `onJsAlert` directly, as the WebView would on a page
        // `alert()`. The screen's reaction to the message is what the tests check.
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, message, result);
    }

    private int progressRequests() {
        // Tests read this count before delivering an activity result, then wait for it to rise to
        // show progress was fetched again.
        return server.requests("api.courses.example/course/progress").size();
    }

    private void completed(int lid) throws Exception {
        // Appends a completion row for course 101 to the seed. It must run before the screen that
        // reads completions opens.
        server.data.seed.getJSONArray("completions").put(new JSONObject().put("account", "STUDENT1").put("courseCode", "101").put("lid", lid));
    }

    @Test
    public void courseHomeOpensWithOutlineTitleTermAndTabs() throws Exception {
        HomeFragment home = openCourse101();
        View view = home.requireView();
        assertEquals("Introduction to Programming", text(view, R.id.courseNameTextView));
        // The term text joins the start and end with " ~ ", so only the separator is checked, not
        // the dates.
        assertTrue(text(view, R.id.date_text).contains(" ~ "));
        // the outline of /v2/course/sidemenu_item: lecture groups, discussions and the link folder
        RecyclerView outline = view.findViewById(R.id.rvCourseList);
        waitFor(() -> outline.getAdapter().getItemCount() > 1);
        List<String> shown = allTexts(outline);
        assertTrue(shown.toString(), shown.containsAll(List.of("Part 1: Programming basics", "Part 2: Practice",
                "Questions and answers", "Links", "Course site")));
        // The outline also shows a "3/3" counter row among its texts.
        assertTrue(shown.contains("3/3"));
        // the course's settings let it have talk rooms: the forum button replaces the archive button
        waitFor(() -> view.findViewById(R.id.flMarkButton).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.flForumButton).getVisibility());
        // the learning tab lists the lecture groups of GetCourseItemList
        view.findViewById(R.id.btLecture).performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("LectureTopFragment") != null);
        LectureTopFragment top = (LectureTopFragment) hub.getSupportFragmentManager().findFragmentByTag("LectureTopFragment");
        // The expandable list fills asynchronously. Two groups are the least the seeded course
        // provides, so the wait requires at least two.
        waitFor(() -> top.getView() != null && ((ExpandableListView) top.getView().findViewById(R.id.lecture_top_list))
                .getExpandableListAdapter().getGroupCount() >= 2);
        ExpandableListView groups = top.requireView().findViewById(R.id.lecture_top_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            names.addAll(texts(groups.getExpandableListAdapter().getGroupView(i, false, null, groups)));
        }
        assertTrue(names.toString(), names.containsAll(List.of("Part 1: Programming basics", "Part 2: Practice")));
        // By the time the learning tab shows its groups, exactly one item-list request has been
        // recorded.
        assertEquals(1, server.requests("www.campus.example/svlAC/GetCourseItemList").size());
    }

    @Test
    public void lectureListShowsSectionsLecturesStatusAndDates() throws Exception {
        // Seeds a partial viewing of program 7004 before the course opens, so the list is built
        // with that record in place.
        viewing(7004, false);
        LectureListFragment lectures = openLectures(openCourse101(), "Part 1: Programming basics");
        RecyclerView list = lectures.requireView().findViewById(R.id.rvLectureList);
        List<String> shown = allTexts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("Week 1: Values", "Week 2: Structure",
                "No.1 Variables and Types", "Prof. Kimura", "05:00")));
        View first = lectureRow(lectures, "No.1 Variables and Types");
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_complete).getVisibility());
        assertTrue(texts(first).toString(), texts(first).contains(context.getString(R.string.lecture_enddate, "2099/03/31")));
    }

    @Test
    public void markingAWatchedLectureCompleteUpdatesItsStatus() throws Exception {
        // the player's record of a full viewing of lecture 4
        viewing(7004, true);
        LectureListFragment lectures = openLectures(openCourse101(), "Part 2: Practice");
        View row = lectureRow(lectures, "No.4 Putting It Together");
        assertEquals(View.GONE, row.findViewById(R.id.img_complete).getVisibility());
        // `check_circle` starts completion, and the positive button in the dialog that follows
        // confirms it.
        row.findViewById(R.id.check_circle).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> context.getString(R.string.success_completing).equals(ShadowToast.getTextOfLatestToast()));
        // The status update carries the section id of lecture 4's row.
        assertEquals("61012", server.requests("www.campus.example/svlAC/UpdateLoStatus").get(0).param("sid"));
        waitFor(() -> lectureRow(lectures, "No.4 Putting It Together").findViewById(R.id.img_complete).getVisibility() == View.VISIBLE);
        // Lecture 4's id, 51014, is now among the server's completions, matching the badge shown.
        assertTrue(server.data.seed.getJSONArray("completions").toString().contains("51014"));
    }

    @Test
    public void statusBadgesFollowTheRecordsAndTxCoursesUseTheTxLists() throws Exception {
        viewing(7101, false);
        HomeFragment home = openCourse("Data Structures");
        // The settings for course 102 are fetched once. For this course the forum button ends
        // GONE.
        waitFor(() -> server.requests("api.service.example/v2/course/102/settings").size() == 1);
        waitFor(() -> home.requireView().findViewById(R.id.flForumButton).getVisibility() == View.GONE);
        LectureListFragment lectures = openLectures(home, "Unit 1: Linear structures");
        // A course on the Tx lists loads its lectures from `TxGetLearningObjList`, here for item
        // 4201, and never from the plain `GetLearningObjList`.
        assertEquals("4201", server.requests("www.campus.example/svlAC/TxGetLearningObjList").get(0).param("itemid"));
        waitFor(() -> server.requests("www.campus.example/svlAC/TxGetCourseItemList").size() == 1);
        assertTrue(server.requests("www.campus.example/svlAC/GetLearningObjList").isEmpty());
        // watched in part: started; never opened: no completion mark
        View started = lectureRow(lectures, "No.1 Arrays and Lists");
        assertEquals(View.VISIBLE, started.findViewById(R.id.img_started).getVisibility());
        assertEquals(View.GONE, started.findViewById(R.id.img_complete).getVisibility());
        // INVISIBLE rather than GONE: the never-opened lecture hides its `check_circle` but keeps
        // the space in the row.
        assertEquals(View.INVISIBLE, lectureRow(lectures, "No.2 Stacks and Queues").findViewById(R.id.check_circle).getVisibility());
        // a lecture not watched to the end can't be completed: the user is asked to finish it
        started.findViewById(R.id.check_circle).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the finish-it dialog sends no status update at all.
        assertTrue(server.requests("www.campus.example/svlAC/TxUpdateLoStatus").isEmpty());
        // nothing completed yet: the completed filter shows no lecture
        lectures.requireView().findViewById(R.id.btCompleted).performClick();
        // With nothing completed, the completed filter shows `tvNoDataClosedCourse` instead of
        // rows.
        assertEquals(View.VISIBLE, lectures.requireView().findViewById(R.id.tvNoDataClosedCourse).getVisibility());
    }

    @Test
    public void testButtonOpensTheTestThroughTheBridgeAndClosingReturnsToTheList() throws Exception {
        LectureListFragment lectures = openLectures(openCourse101(), "Part 1: Programming basics");
        // The test opens from the row's `school` button, not from a tap on the row itself.
        lectureRow(lectures, "No.1 Variables and Types").findViewById(R.id.school).performClick();
        Intent test = nextStarted(hub);
        assertEquals("https://www.campus.example/svlBBL/ExecLo?t=40&lid=51011&pid=5101&sid=61011&cid=101", test.getStringExtra("enquete_url"));
        EnqueteActivity screen = openEnquete(test);
        // The page can't render here: it is fetched and answered as the WebView would
        String[] bridged = bridge(direct(test.getStringExtra("enquete_url")));
        assertTrue(page(bridged[0], bridged[1], null).contains("Which keyword repeats a block?"));
        // Answering q0=1 and q1=0 scores half the questions right, so the page reports 50%.
        assertTrue(page(bridged[0], bridged[1], "t=40&lid=51011&q0=1&q1=0").contains("Your score: 50%"));
        pageAlerts(screen, bridged[0], "ブラウザの閉じるボタンを押してください");
        // The page's alert message alone makes the screen finish.
        assertTrue(screen.isFinishing());
        int before = progressRequests();
        // Delivering a cancelled result for the test intent to the hub triggers a fresh progress
        // fetch, which the count before and after detects.
        shadowOf(hub).receiveResult(test, Activity.RESULT_CANCELED, null);
        waitFor(() -> progressRequests() > before);
        // The posted answers are stored as an attempt, leaving two in the seed's `testAttempts`.
        assertEquals(2, server.data.seed.getJSONArray("testAttempts").length());
    }

    @Test
    public void exerciseAndSurveyItemsOpenTheirPagesAndAnswersAreRecorded() throws Exception {
        LectureListFragment lectures = openLectures(openCourse101(), "Part 1: Programming basics");
        lectureRow(lectures, "Exercise: weeks 1 and 2").performClick();
        Intent exercise = nextStarted(hub);
        assertEquals("https://www.campus.example/svlBBL/ExecLo?t=80&lid=51015&pid=5101&sid=61011&cid=101", exercise.getStringExtra("enquete_url"));
        openEnquete(exercise);
        String[] bridged = bridge(direct(exercise.getStringExtra("enquete_url")));
        // Posting the exercise answers through the bridge is enough to record it: a passed
        // exercise lands in completions without any call from the app.
        page(bridged[0], bridged[1], "t=80&lid=51015&q0=1&q1=0");
        // a passed exercise is completed
        assertTrue(server.data.seed.getJSONArray("completions").toString().contains("51015"));
        // Back returns to the home fragment. It is looked up again by tag because `openLectures`
        // needs the current instance.
        hub.onBackPressed();
        lectures = openLectures((HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment"), "Part 2: Practice");
        lectureRow(lectures, "Survey on part 2").performClick();
        Intent survey = nextStarted(hub);
        assertEquals("https://www.campus-site.example/svlenquete/answer?enquete_id=9102", survey.getStringExtra("enquete_url"));
        EnqueteActivity screen = openEnquete(survey);
        bridged = bridge(direct(survey.getStringExtra("enquete_url")));
        // Posting the survey answers yields a 302, so `page` returns the thanks page's URL, which
        // is then fetched with the same cookies.
        String thanks = page(bridged[0], bridged[1], "rating=4&comment=ok");
        assertTrue(page(thanks, bridged[1], null).contains("<script>alert("));
        // An alert with an empty message also closes the survey screen.
        pageAlerts(screen, thanks, "");
        assertTrue(screen.isFinishing());
        // A second visit shows the answered notice instead of the form.
        assertTrue(page(bridged[0], bridged[1], null).contains("You have answered this survey."));
    }

    @Test
    public void progressShowsAndAFinishedCourseOffersItsSurveyThenFetchesProgressAgain() throws Exception {
        // Completing lecture 51014 raises course 101's recorded progress to 100%, which makes the
        // home offer the course's survey.
        completed(51014);
        HomeFragment home = openCourse101();
        waitFor(() -> "100%".equals(text(home.requireView(), R.id.user_progress)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The certificate stays hidden while the survey is unanswered.
        assertEquals(View.GONE, home.requireView().findViewById(R.id.certificate).getVisibility());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent survey = nextStarted(hub);
        assertEquals("https://www.campus-site.example/svlenquete/answer?enquete_id=9101", survey.getStringExtra("enquete_url"));
        EnqueteActivity screen = openEnquete(survey);
        String[] bridged = bridge(direct(survey.getStringExtra("enquete_url")));
        pageAlerts(screen, page(bridged[0], bridged[1], "rating=5"), "");
        int before = progressRequests();
        shadowOf(hub).receiveResult(survey, Activity.RESULT_CANCELED, null);
        // Advances the main looper by a second so tasks posted with a delay after the result can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> progressRequests() > before);
        // answered: the certificate is offered now
        waitFor(() -> home.requireView().findViewById(R.id.certificate).getVisibility() == View.VISIBLE);
    }

    @Test
    public void certificateOpensThroughTheSignInBridge() throws Exception {
        completed(51014);
        // Seeding an answer to survey 9101 before the course opens lets the certificate show at
        // once, with no survey dialog.
        server.data.seed.getJSONArray("enqueteAnswers").put(new JSONObject().put("account", "STUDENT1").put("enqueteId", 9101)
                .put("answeredAt", "2026-01-10T10:00:00+09:00"));
        HomeFragment home = openCourse101();
        View certificate = home.requireView().findViewById(R.id.certificate);
        waitFor(() -> certificate.getVisibility() == View.VISIBLE);
        certificate.performClick();
        Intent open = nextStarted(hub);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The certificate link is wrapped in the sign-in bridge URL, so the browser opens it
        // already signed in for STUDENT1.
        assertEquals(direct("https://portal.campus.example/certificate/5101"), open.getDataString());
        String[] bridged = bridge(open.getDataString());
        assertTrue(page(bridged[0], bridged[1], null).contains("Aiko Tanaka has completed Introduction to Programming."));
    }

    /** The legacy hub, as the system starts it for a course link; it loads the course's items. */
    private NavigationActivity openLegacyHub() {
        // The intent is explicit: the course URL is its data, but `setClass` aims it at
        // `NavigationActivity`.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campus.example/where/1/course/101"))
                .setClass(context, NavigationActivity.class);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();
        ViewPager pager = nav.findViewById(R.id.container);
        waitFor(() -> pager.getAdapter() != null);
        return nav;
    }

    @Test
    public void legacyHubShowsTheCourseTabs() throws Exception {
        // Opening the course first signs in and stores the program, which the legacy hub then
        // relies on.
        openCourse101();
        ViewPager pager = openLegacyHub().findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        List<Object> tabs = new ArrayList<>();
        // `instantiateItem` only begins fragment transactions. `finishUpdate` commits them, so the
        // tab fragments are attached before they are inspected.
        for (int i = 0; i < 4; i++) tabs.add(pager.getAdapter().instantiateItem(pager, i));
        pager.getAdapter().finishUpdate(pager);
        assertTrue(tabs.get(0) instanceof HomeFragment);
        assertTrue(tabs.get(2) instanceof ProgramFragment);
        assertTrue(tabs.get(3) instanceof DownloadAllFragment);
        LectureTopFragment top = (LectureTopFragment) tabs.get(1);
        waitFor(() -> top.getView() != null && ((ExpandableListView) top.getView().findViewById(R.id.lecture_top_list))
                .getExpandableListAdapter().getGroupCount() >= 2);
    }

    @Test
    public void homeLinksOpenWhereTheirKindGoes() throws Exception {
        RecyclerView outline = openCourse101().requireView().findViewById(R.id.rvCourseList);
        waitFor(() -> boundRow(outline, "Course site") != null);
        // A course-site link opens in the app's WebView screen with the URL as an extra, while a
        // document link goes out as an `ACTION_VIEW` intent.
        boundRow(outline, "Course site").performClick();
        Intent site = nextStarted(hub);
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://www.campus.example/course/101/site", site.getStringExtra("url"));
        boundRow(outline, "Reading list").performClick();
        Intent docs = nextStarted(hub);
        assertEquals(Intent.ACTION_VIEW, docs.getAction());
        assertEquals("https://docs.google.com/document/d/reading-101", docs.getDataString());
        boundRow(outline, "Lecture notes").performClick();
        // A lecture-notes link starts no screen. It enqueues one `DownloadManager` request
        // instead.
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void linkScreenRoutesEachKindOfLinkAndCourseItemsLoad() throws Exception {
        openCourse101();
        openLegacyHub();
        // the hub loads its items more than once and clears the old list: wait until the list stays
        Object[] last = {null};
        // `same` counts consecutive polls that saw the identical list instance with more than
        // three items. Comparing with `==` catches a reload that swaps in a new list even when its
        // contents look alike.
        int[] same = {0};
        waitFor(() -> {
            List<?> items = CourseSession.getInstance().getItems();
            same[0] = items != null && items == last[0] && items.size() > 3 ? same[0] + 1 : 0;
            last[0] = items;
            // More than 25 unchanged polls in a row are taken as the list staying put.
            return same[0] > 25;
        });
        // the link screen and the course item screen have no place in the program: started by their intents
        LinkActivity links = Robolectric.buildActivity(LinkActivity.class).setup().get();
        ListView list = links.findViewById(R.id.linkItemList);
        // Each pair maps a link name to the screen class it starts, or to `ACTION_VIEW` for links
        // handed to another app.
        String[][] routes = {{"Syllabus", Intent.ACTION_VIEW}, {"Reading list", Intent.ACTION_VIEW},
                {"Report form", OrtPdfActivity.class.getName()}, {"Course guide", InformationActivity.class.getName()},
                {"Course site", WebViewActivity.class.getName()}};
        for (String[] route : routes) {
            tapLink(list, route[0]);
            Intent next = nextStarted(links);
            // An explicit intent is compared by its component class and an implicit one by its
            // action. The link name serves as the failure message.
            assertEquals(route[0], route[1], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        tapLink(list, "Lecture notes");
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        Intent items = new Intent(context, CourseItemActivity.class).putExtra("id", "STUDENT1")
                .putExtra("authToken", SessionPrefs.getAuthToken(context)).putExtra("courseId", 101).putExtra("version", 1);
        CourseItemActivity screen = Robolectric.buildActivity(CourseItemActivity.class, items).setup().get();
        waitFor(() -> screen.findViewById(R.id.courseItemRecyclerView).getVisibility() == View.VISIBLE);
        List<Request> loads = server.requests("www.campus.example/svlAC/GetCourseItemList");
        // The newest item-list request, the one from `CourseItemActivity`, carries `lpinfo=1`.
        assertEquals("1", loads.get(loads.size() - 1).param("lpinfo"));
    }

    private static void tapLink(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh through `getView` with no recycled view, and clicks the first
            // whose texts contain the name. If none match, it throws `AssertionError`.
            View view = list.getAdapter().getView(i, null, list);
            if (texts(view).contains(name)) {
                list.performItemClick(view, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no link " + name);
    }
}
