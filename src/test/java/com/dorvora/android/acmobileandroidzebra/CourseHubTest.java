/*
 * Exercises the course hub after sign-in under Robolectric: program selection, the course list
 * with progress and unread dots, filters and search, the drawer menu, logout, and switching
 * between stored accounts. Each test builds the hub from the intent `signIn` returns, then uses
 * `pickProgram` to reach a filled course list. Views are measured at a fixed 1080×1920 so
 * `RecyclerView` children exist to inspect. Server seed data (completions, forums, messages,
 * notices) is changed before or during a test, and requests the app sent are counted to check
 * which endpoints were used.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dorvora.android.acmobileandroidzebra.activity.AccountChangeActivity;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.InformationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SplashActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SupportActivity;
import com.dorvora.android.acmobileandroidzebra.activity.ToolsActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.RequestCodes;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.auth.AccountStore;
import app.net.SessionPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The course hub after sign-in: course list, drawer menu, account switch, logout. */
public class CourseHubTest extends AppTest {

    /** Signs in on the login screen and opens the hub from the intent the login starts. */
    private CourseSelectionActivity hub(String id, String password) {
        return Robolectric.buildActivity(CourseSelectionActivity.class, signIn(id, password)).setup().get();
    }

    /**
     * Picks a program in the program list the hub shows first, as a tap on its row does; the hub
     * picks the only program of an account by itself.
     */
    private RecyclerView pickProgram(CourseSelectionActivity hub, int position) {
        // The program list comes from the network, so the code waits until `sectionsList` exists
        // and has an adapter before reading it.
        waitFor(() -> hub.findViewById(R.id.sectionsList) != null
                && ((ListView) hub.findViewById(R.id.sectionsList)).getAdapter() != null);
        ListView programs = hub.findViewById(R.id.sectionsList);
        // The program list is only tapped when the selection layout is visible. An account with a
        // single program skips it, and `position` is then ignored.
        if (hub.findViewById(R.id.program_selection_layout).getVisibility() == View.VISIBLE) {
            programs.performItemClick(programs.getAdapter().getView(position, null, programs), position, position);
        }
        RecyclerView list = hub.findViewById(R.id.courseList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The rows the course list shows, laid out as on a phone screen. */
    private static List<View> rows(RecyclerView list) {
        // A `RecyclerView` lays out no children until measured. The fixed exact size makes
        // `getChildCount` reflect the rows that fit, which are the rows read here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads `courseNameTextView` from each laid-out row, so only rows that fit the 1920-pixel
        // height are returned.
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.courseNameTextView)).getText().toString());
        return names;
    }

    /** Waits until the app has sent no request for half a second, and its replies are shown. */
    private void settle() {
        // `last[0]` holds the number of requests seen at the last change and `last[1]` when that
        // count changed. Starting at -1 forces the first poll to record the current time.
        long[] last = {-1, 0};
        waitFor(() -> {
            if (server.seen.size() != last[0]) {
                last[0] = server.seen.size();
                last[1] = System.currentTimeMillis();
            }
            // The wait ends once the request count has stayed unchanged for more than 500 ms.
            return System.currentTimeMillis() - last[1] > 500;
        });
    }

    /** Marks every forum message and notice of the stand-in read by the account. */
    private void readEverything(String account) throws Exception {
        for (String key : new String[]{"messages", "notices"}) {
            JSONArray items = server.data.seed.optJSONArray(key);
            // A missing key leaves its array null and is skipped. Every existing item gets the
            // account added to its `readBy` array.
            for (int i = 0; items != null && i < items.length(); i++) items.getJSONObject(i).getJSONArray("readBy").put(account);
        }
    }

    /** A new forum of the course at the stand-in, with one message nobody has read. */
    private void newMessage(String courseCode) throws Exception {
        // Creates empty forum and message arrays when the seed lacks them, so the appends below
        // cannot fail.
        for (String key : new String[]{"forums", "messages"}) if (!server.data.seed.has(key)) server.data.seed.put(key, new JSONArray());
        server.data.seed.getJSONArray("forums").put(new JSONObject().put("fid", 3999).put("courseCode", courseCode));
        // The empty `readBy` array is what makes the message unread for every account.
        server.data.seed.getJSONArray("messages").put(new JSONObject().put("mid", 99901).put("fid", 3999)
                .put("author", "STUDENT2").put("readBy", new JSONArray()));
    }

    private CourseListFragment courseList(CourseSelectionActivity hub) {
        // The hub's fragment manager holds the course list fragment without a tag, so it is found
        // by type.
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) if (f instanceof CourseListFragment) return (CourseListFragment) f;
        throw new AssertionError("no course list");
    }

    /** The drawer's menu once the hub has loaded it from the stand-in. */
    private Menu drawer(CourseSelectionActivity hub) {
        Menu menu = ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu();
        // `CODE_REPORT`'s item is used as the sign that the downloaded menu is in place.
        waitFor(() -> menu.findItem(RequestCodes.CODE_REPORT) != null);
        return menu;
    }

    private Intent select(CourseSelectionActivity hub, Menu menu, int id) {
        // Runs the item's action as a drawer tap would, then returns the intent it started, or
        // null if none was started.
        menu.performIdentifierAction(id, 0);
        return nextStarted(hub);
    }

    @Test
    public void courseListShowsTheAccountsCoursesWithProgressAndOpensOne() throws Exception {
        readEverything("STUDENT1");
        newMessage("101");
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        RecyclerView list = pickProgram(hub, 0);
        // Only course titles are compared, in the order the list shows them.
        assertEquals(List.of("Introduction to Programming", "Data Structures"), names(list));
        View intro = rows(list).get(0);
        // 3 of the 4 lectures of course 101 are recorded complete
        assertEquals(75, ((ProgressBar) intro.findViewById(R.id.progress_lecture)).getProgress());
        // course 101 has an unread message, course 102 nothing unread
        assertEquals(View.VISIBLE, intro.findViewById(R.id.viewDotUnread).getVisibility());
        assertEquals(View.GONE, rows(list).get(1).findViewById(R.id.viewDotUnread).getVisibility());
        // the banner shows the program's two notices with pictures
        ViewPager2 banner = hub.findViewById(R.id.vpAttach);
        waitFor(() -> banner.getAdapter() != null);
        assertEquals(2, banner.getAdapter().getItemCount());

        rows(list).get(1).performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        assertTrue(hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") instanceof HomeFragment);
        // Opening a course stores its id under the account-prefixed key, with 102 for the second
        // row.
        assertEquals(102, PreferenceManager.getDefaultSharedPreferences(context).getInt("STUDENT1_courseId", 0));
        // Opening course 102 requests its entry information once from the learning portal host.
        waitFor(() -> server.requests("www.learning-portal.example/svlAC/GetCourseEntryInfo").size() == 1);
    }

    @Test
    public void filterYearsSearchAndRefreshChangeTheList() throws Exception {
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        RecyclerView list = pickProgram(hub, 0);
        // the closed filter offers the start years of the finished courses, newest first, and
        // lists the newest year's courses
        hub.findViewById(R.id.close_course).performClick();
        waitFor(() -> names(list).equals(List.of("Linear Algebra")));
        RecyclerView years = hub.findViewById(R.id.rvStartYears);
        assertEquals(View.VISIBLE, years.getVisibility());
        // Row 1 of the years list is checked. Tapping it switches the closed list to that year's
        // courses.
        assertEquals("2022", ((TextView) rows(years).get(1).findViewById(R.id.tvYear)).getText().toString());
        rows(years).get(1).performClick();
        // The list updates after replies arrive, so `settle` waits for the requests to stop before
        // names are compared.
        settle();
        assertEquals(List.of("Statistics Basics"), names(list));
        hub.findViewById(R.id.open_course).performClick();
        settle();
        assertEquals(2, names(list).size());
        // the search narrows the list by title, in any case, and an empty search restores it
        EditText search = hub.findViewById(R.id.search_edt);
        search.setText("DATA");
        waitFor(() -> names(list).equals(List.of("Data Structures")));
        search.setText("");
        waitFor(() -> names(list).size() == 2);
        // pull-to-refresh (the layout's listener is the list) fetches again: a lecture recorded
        // meanwhile shows in the progress
        server.data.seed.getJSONArray("completions").put(new JSONObject().put("account", "STUDENT1")
                .put("courseCode", "101").put("lid", 51014));
        // Calls `onRefresh` directly, as pull-to-refresh would. The newly seeded completion of
        // lecture 51014 then shows as 100% on course 101's row.
        courseList(hub).onRefresh();
        waitFor(() -> names(list).size() == 2
                && ((ProgressBar) rows(list).get(0).findViewById(R.id.progress_lecture)).getProgress() == 100);
    }

    @Test
    public void closedFilterWithoutFinishedCoursesSaysSo() {
        CourseSelectionActivity hub = hub("STUDENT2", "word5678");
        RecyclerView list = pickProgram(hub, 0);
        hub.findViewById(R.id.close_course).performClick();
        waitFor(() -> hub.findViewById(R.id.tvNoDataClosedCourse).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // STUDENT2 has no finished courses, and that is known from the single summary request: no
        // full-list request with filter value "3" is sent.
        assertEquals(1, server.requests("api.service.example/course/progress/summary").size());
        assertTrue(server.requests("api.service.example/course/progress/all").stream().noneMatch(r -> "3".equals(r.param("flt"))));
    }

    @Test
    public void drawerShowsTheAccountsMenuAndItsItemsDoWhatTheySay() throws Exception {
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        pickProgram(hub, 0);
        Menu menu = drawer(hub);
        // kept for offline starts
        File cache = new File(context.getFilesDir(), "menu-STUDENT1.txt");
        // The menu is also written to a per-account file in the app's files directory. The test
        // waits for it because the write may finish after the menu is shown.
        waitFor(cache::exists);
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("Student lounge"));
        assertEquals("Student lounge", menu.findItem(RequestCodes.CODE_UPLOAD).getTitle().toString());

        // The item after `CODE_UPLOAD` opens the community page in the in-app WebView.
        Intent community = select(hub, menu, RequestCodes.CODE_UPLOAD + 1);
        assertEquals(WebViewActivity.class.getName(), community.getComponent().getClassName());
        assertEquals("https://www.campus.example/community/alumni", community.getStringExtra("url"));
        assertEquals(ToolsActivity.class.getName(), select(hub, menu, RequestCodes.CODE_NOTICE).getComponent().getClassName());
        Intent form = select(hub, menu, RequestCodes.CODE_FORUM_POST);
        assertEquals(SupportActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("ACCOUNT_SETTINGS", form.getStringExtra("SUPPORT_TYPE"));
        Intent info = select(hub, menu, RequestCodes.CODE_SEARCH_RESULT);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://service.example/system_info", info.getStringExtra("url"));
        Intent mail = select(hub, menu, RequestCodes.CODE_VIDEO_PAUSE);
        // The mail item's intent carries the program's support address as a `mailto` URI.
        assertEquals(Uri.parse("mailto:support@campus.example"), mail.getData());
        // the support site has no case in the handler: its own intent opens it
        Intent site = select(hub, menu, RequestCodes.CODE_SEARCH_FILTER);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://support.example/support/system_manuals/2650/"), site.getData());

        // another program brings its own menu: the design school has no community pages
        hub.findViewById(R.id.img_more_selection).performClick();
        pickProgram(hub, 1);
        // The menu object stays the same while its items are replaced, so the wait watches
        // `CODE_UPLOAD` disappear from it.
        waitFor(() -> menu.findItem(RequestCodes.CODE_UPLOAD) == null);
        assertEquals(Uri.parse("mailto:design@campus.example"), select(hub, menu, RequestCodes.CODE_VIDEO_PAUSE).getData());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        CourseSelectionActivity hub = hub("STUDENT1", "pass1234");
        pickProgram(hub, 0);
        Intent next = select(hub, drawer(hub), RequestCodes.CODE_REPORT);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout starts the login screen and also finishes the hub.
        assertTrue(hub.isFinishing());
        assertEquals("", SessionPrefs.getAuthToken(context));
        assertEquals("", SessionPrefs.getAccountId(context));
        assertEquals("", AccountStore.loadActiveAccountId(context));
        // Logout empties the token, the account id, the active account and the stored account
        // list.
        assertTrue(AccountRepository.getAllAccounts(context).isEmpty());
        // the next start asks for a sign-in again
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no account left, the splash screen goes straight to login.
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    /**
     * AccountChangeActivity has no place in this version's hub (its drawer has no account entry),
     * so it is started by its intent.
     */
    @Test
    public void accountListSwitchesTheActiveAccountAndAddsThroughLogin() {
        // STUDENT2 is stored with its password but no token, so switching to it has to sign in
        // again.
        storeAccount("STUDENT2", "word5678", "", "1002");
        hub("STUDENT1", "pass1234");
        AccountChangeActivity accounts = Robolectric.buildActivity(AccountChangeActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.accountsList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so STUDENT2's row index is looked up by its id.
        int student2 = ((LocalizedItem) list.getAdapter().getItem(0)).getId().equals("STUDENT2") ? 0 : 1;
        // STUDENT2 kept only its password: it signs in again at the stand-in
        list.performItemClick(list.getAdapter().getView(student2, null, list), student2, student2);
        Intent[] started = new Intent[1];
        // The switch signs in over the network before starting the hub, so the code waits for a
        // started intent.
        waitFor(() -> (started[0] = nextStarted(accounts)) != null);
        Intent next = started[0];
        assertEquals(CourseSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        assertEquals("STUDENT2", SessionPrefs.getAccountId(context));
        // The server maps the token now held in `SessionPrefs` back to STUDENT2, which shows it
        // was issued by that fresh sign-in.
        assertEquals("STUDENT2", server.data.tokens.get(SessionPrefs.getAuthToken(context)));
        assertEquals("STUDENT2", AccountStore.loadActiveAccountId(context));
        CourseSelectionActivity hub = Robolectric.buildActivity(CourseSelectionActivity.class, next).setup().get();
        // The hub loads its account id after start, so the test waits for the new hub to report
        // STUDENT2.
        waitFor(() -> "STUDENT2".equals(hub.accountId));

        // adding an account goes through the login screen
        accounts.findViewById(R.id.new_account_button).performClick();
        // Adding an account starts `LoginActivity` rather than signing in from this screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(accounts).getComponent().getClassName());
    }

    @Test
    public void accountWithAStoredTokenSwitchesWithoutSigningIn() {
        // a web-form sign-in kept STUDENT2's token in its row
        String token = server.data.issueToken("STUDENT2");
        // Stored with a token and no password, as a web-form sign-in leaves it.
        storeAccount("STUDENT2", "", token, "1002");
        hub("STUDENT1", "pass1234");
        // Clears the recorded requests after the first hub's start, so the check below only covers
        // the switch.
        server.seen.clear();
        AccountChangeActivity accounts = Robolectric.buildActivity(AccountChangeActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.accountsList);
        waitFor(() -> list.getAdapter() != null);
        int student2 = ((LocalizedItem) list.getAdapter().getItem(0)).getId().equals("STUDENT2") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(student2, null, list), student2, student2);
        // The hub starts with no wait here: with a stored token, the switch needs no network
        // sign-in.
        assertEquals(CourseSelectionActivity.class.getName(), nextStarted(accounts).getComponent().getClassName());
        assertEquals("STUDENT2", SessionPrefs.getAccountId(context));
        assertEquals(token, SessionPrefs.getAuthToken(context));
        assertEquals("STUDENT2", AccountStore.loadActiveAccountId(context));
        // No request to the RPC endpoint carries `ac.StartAuth`, confirming the switch sent no
        // sign-in.
        assertTrue(server.requests("www.campus.example/svlAC/rpc/json").stream().noneMatch(r -> r.body.contains("ac.StartAuth")));
    }
}
