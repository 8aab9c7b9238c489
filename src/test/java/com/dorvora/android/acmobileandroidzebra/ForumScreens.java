package com.dorvora.android.acmobileandroidzebra;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionDetailFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;

import static org.robolectric.Shadows.shadowOf;

/** Steps through the discussion screens as a signed-in student takes them, for the discussion and posting tests. */
public abstract class ForumScreens extends AppTest {
    CourseSelectionActivity hub;

    /** Signs in through the app, opens the hub on the account's program and taps the course in its list. */
    HomeFragment openCourse(String id, String password, String courseName) throws Exception {
        return openCourse(id, password, 1, "Faculty of Informatics", courseName);
    }

    HomeFragment openCourse(String id, String password, int org, String program, String courseName) throws Exception {
        // a fresh start: no course list kept in memory from an earlier test
        com.dorvora.android.acmobileandroidzebra.fragment.CourseListFragment.clearCourseCache();
        AccountStore.saveCredentials(context, AccountEditTextPreference.encrypt(id), AccountEditTextPreference.encrypt(password), "");
        AuthTokenManager.getAuthTokenSafe(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(id + "_programName", program).putInt(id + "_org", org).apply();
        hub = Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(hub.findViewById(R.id.courseList), courseName)) != null);
        row[0].performClick();
        // the list's answer stores the account's role in the course, which the forums read
        waitFor(() -> home() != null && home().getView() != null
                && PreferenceManager.getDefaultSharedPreferences(context).contains(id + "_roleType"));
        return home();
    }

    HomeFragment home() {
        return (HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    /** Taps a forum in the course home's outline, and waits for its threads and its settings. */
    DiscussionListFragment openForum(HomeFragment home, String title) {
        RecyclerView outline = home.getView().findViewById(R.id.rvCourseList);
        waitFor(() -> row(outline, title) != null);
        row(outline, title).performClick();
        waitFor(() -> threads() != null && threads().getAdapter().getItemCount() > 0
                && !server.requests("www.campus.example/svlAC/GetForumSetting").isEmpty());
        settle();
        return list();
    }

    /** Lets answers already sent by the stand-in reach the screen. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    DiscussionListFragment list() {
        return (DiscussionListFragment) hub.getSupportFragmentManager().findFragmentByTag("DiscussionListFragment");
    }

    RecyclerView threads() {
        return list() != null && list().getView() != null ? list().getView().findViewById(R.id.discussions_listview) : null;
    }

    /** Taps a thread of the list and opens the discussion screen from the intent the home starts. */
    DiscussionActivity openThread(String title) {
        row(threads(), title).performClick();
        Intent next = nextStarted(hub);
        DiscussionActivity activity = Robolectric.buildActivity(DiscussionActivity.class, next).setup().get();
        waitFor(() -> messages(activity) != null && !rows(messages(activity)).isEmpty());
        return activity;
    }

    static DiscussionDetailFragment detail(DiscussionActivity activity) {
        return (DiscussionDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DiscussionDetailFragment");
    }

    static RecyclerView messages(DiscussionActivity activity) {
        DiscussionDetailFragment detail = detail(activity);
        return detail != null && detail.getView() != null ? detail.getView().findViewById(R.id.detailList) : null;
    }

    /** The rows a list shows, laid out as on a phone screen. */
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        if (list == null || list.getAdapter() == null) return rows;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static View row(RecyclerView list, String text) {
        for (View row : rows(list)) if (hasText(row, text)) return row;
        return null;
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** An item of the stand-in's state (forums, messages, talkRooms ...) by its id. */
    JSONObject seeded(String list, String key, int id) {
        JSONArray items = server.data.seed.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optInt(key) == id) return items.optJSONObject(i);
        }
        return null;
    }

    static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /** The popup menu of the thread list (its more button). */
    View listMenu() {
        list().getView().findViewById(R.id.btMore).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }
}
