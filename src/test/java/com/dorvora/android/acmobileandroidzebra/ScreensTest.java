/*
 * Walks the app from the splash screen through sign-in into the course hub, then around its lists,
 * tabs, search fields and drawer, using real touch events sent to the window's decor view. Before
 * each tap, the whole window is laid out at the configured phone size and a frame is drawn. The
 * test then asserts that the target is shown, has room, and has its middle inside the window, and
 * only then sends a down and up pair at that point. List rows are found by the text they show,
 * climbing to the list's direct child, and rows below the screen are brought up by finger swipes.
 * Each screen is built from the intent the previous one started, so the walk follows the app's own
 * navigation.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way in from the launcher on a phone of 360x740dp, by touches at the middle of each control:
 * a control with no room, off the screen or under another view fails the walk.
 */
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTest {

    /** Lays the window out at the phone's size and draws a frame, after animations had time to run. */
    private static View layOut(Activity activity) {
        // Advancing the main looper's clock by 500 ms lets posted work and animations run, so the
        // layout below measures the settled screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs at the display's pixel size force the decor view to fill the screen that
        // the class's qualifiers configure, whatever its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Drawing into a throwaway bitmap of the window's size runs each view's draw pass, as a
        // frame on a device would; the bitmap itself is not kept.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** The middle of the view in the window; fails when the view has no room or is off the screen. */
    private static float[] middle(Activity activity, View view, String what) {
        // The layout runs first so the location read next reflects the current positions, not
        // those of an earlier pass.
        View root = layOut(activity);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // isShown needs the view and every ancestor to be visible and attached; a zero width or
        // height means the control got no room in the layout.
        assertTrue(what + " is " + view.getWidth() + "x" + view.getHeight(), view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // For example, a view at window position (40, 100) sized 200x48 gives the middle (140,
        // 124).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // The bounds are strict on the right and bottom, so a middle exactly on the window's far
        // edge counts as off the screen.
        assertTrue(what + " is off the screen at " + x + "," + y, x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
        return new float[]{x, y};
    }

    /**
     * Sends one single-pointer event at window coordinates; the shared down time ties the events
     * of one gesture together, and the event is returned to its pool after dispatch.
     */
    private static void touch(Activity activity, int action, long down, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at the middle of the view, as a finger gives it. */
    private static void tap(Activity activity, View view, String what) {
        float[] at = middle(activity, view, what);
        // Down and up share one down time and follow each other with no idling, so the pair reads
        // as a quick tap rather than a long press.
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_UP, down, at[0], at[1]);
        // Idling runs the click handlers and fragment work that the tap posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn up the screen from the point, as a user scrolls. */
    private static void swipeUp(Activity activity, float x, float y) {
        // Ten moves, each 30 px higher and 10 ms apart, carry the finger 300 px. For example, from
        // y=600 the last move is at 300, where the up event lands too.
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(activity, MotionEvent.ACTION_MOVE, down, x, y - i * 30);
        }
        touch(activity, MotionEvent.ACTION_UP, down, x, y - 300);
        // Laying out afterwards settles any scroll or fling that the swipe started before the
        // caller reads positions.
        layOut(activity);
    }

    /** The row of the list, once the user has drawn the list up until the row is on the screen. */
    private static View scrolledTo(Activity activity, int listId, String text) {
        View row = row(activity, listId, text);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The loop swipes while the row's middle is at or below the window's bottom, at most five
        // times (about 1500 px). After that the row is returned as it is, and the caller's tap
        // fails on its position.
        for (int i = 0; i < 5 && at[1] + row.getHeight() / 2 >= layOut(activity).getHeight(); i++) {
            Rect shown = new Rect();
            // getGlobalVisibleRect is false when no part of the list shows. Starting the swipe at
            // the middle of the visible part keeps the finger inside the list.
            assertTrue("the list is off the screen", activity.findViewById(listId).getGlobalVisibleRect(shown));
            swipeUp(activity, shown.centerX(), shown.centerY());
            // The row is looked up again after each swipe, since a recycling list may now use the
            // old view for another item.
            row = row(activity, listId, text);
            row.getLocationInWindow(at);
        }
        return row;
    }

    /** The laid-out view under the parent that shows the text, or null. */
    private static View shown(View parent, String text) {
        // The search is depth first, checking the parent before its children, and the first match
        // in child order wins. Matching is exact on the whole text, and hidden text views are
        // skipped.
        if (parent instanceof TextView && parent.isShown() && text.equals(((TextView) parent).getText().toString())) return parent;
        for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
            View found = shown(((ViewGroup) parent).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row that shows the text in the list (or in a list nested in its rows), once laid out. */
    private static View row(Activity activity, int listId, String text) {
        // A one-element array lets the lambda hand its result out.
        View[] found = new View[1];
        waitFor(() -> {
            // Each attempt lays the window out again, so rows that adapters add after data arrives
            // get created and positioned.
            layOut(activity);
            View list = activity.findViewById(listId);
            View view = list == null ? null : shown(list, text);
            // Climbing stops at the first view whose parent is an AdapterView or RecyclerView,
            // which is the row. For a text inside a nested list, that is the inner list's row.
            while (view != null && !(view.getParent() instanceof AdapterView || view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            found[0] = view;
            // The condition holds only once a row was found; found[0] keeps the last attempt's
            // result.
            return view != null;
        });
        return found[0];
    }

    /**
     * The field is tapped like a finger would, and the assert checks that the tap gave it focus.
     * The text is then set directly, not typed key by key; the resource entry name labels any
     * failure.
     */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        tap(activity, field, activity.getResources().getResourceEntryName(id));
        assertTrue(field.hasFocus());
        field.setText(text);
    }

    @Test
    public void theWayInFromTheLauncherTakesTouchesOnAPhone() throws Exception {
        // Starts from a fresh process before the first screen is built.
        freshProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login screen is built from the intent the splash started, so it receives whatever
        // extras the splash passes on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash)).setup().get();
        type(login, R.id.userId_editText, "STUDENT1");
        type(login, R.id.password_editText, "pass1234");
        tap(login, login.findViewById(R.id.login_Button), "the login button");
        // The login screen finishes after a successful sign-in, and the hub is built from the
        // intent it started.
        waitFor(login::isFinishing);
        CourseSelectionActivity hub = Robolectric.buildActivity(CourseSelectionActivity.class, nextStarted(login)).setup().get();

        // The hub's program chooser shows only after its data arrives, so the first tap waits for
        // it.
        waitFor(() -> hub.findViewById(R.id.program_selection_layout).getVisibility() == View.VISIBLE);
        tap(hub, row(hub, R.id.sectionsList, "Faculty of Informatics"), "the program's row");
        tap(hub, row(hub, R.id.courseList, "Introduction to Programming"), "the course's row");
        // The swipe starts on the course home's app bar, so the header scrolls up and leaves room
        // for the lecture group list below.
        float[] header = middle(hub, hub.findViewById(R.id.appBarHome), "the course home's header");
        swipeUp(hub, header[0], header[1]);
        tap(hub, scrolledTo(hub, R.id.rvCourseList, "Part 1: Programming basics"), "the lecture group's row");
        // The lecture list is a fragment found by its tag; its buttons are looked up in its own
        // view, not the whole window.
        View lectureList = hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment").requireView();
        tap(hub, lectureList.findViewById(R.id.btAll), "the lecture list's All filter");
        // Only reaching the lecture's row on screen is checked here; it is not tapped.
        middle(hub, scrolledTo(hub, R.id.rvLectureList, "No.1 Variables and Types"), "the lecture's row");
        tap(hub, lectureList.findViewById(R.id.btBack), "the lecture list's back button");
        // The back button removes the lecture list fragment, and the walk waits until its tag is
        // gone.
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment") == null);
        View allLectures = hub.findViewById(R.id.clAllCourse);
        tap(hub, allLectures, "the course home's All tab");
        // The All tab shows its choice through the activated state.
        assertTrue(allLectures.isActivated());
        tap(hub, hub.getSupportFragmentManager().findFragmentByTag("HomeFragment").requireView().findViewById(R.id.btBack), "the course home's back button");
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") == null);

        TabLayout tabs = hub.findViewById(R.id.tabs);
        // The TabLayout's first child is the strip holding one view per tab, so the strip's child
        // index equals the tab position.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        // Tapping from the last tab down to the first means each tap must change the selection,
        // and the assert ties each tap to its tab position.
        for (int i = strip.getChildCount() - 1; i >= 0; i--) {
            tap(hub, strip.getChildAt(i), "tab " + i);
            assertEquals(i, tabs.getSelectedTabPosition());
        }
        tap(hub, strip.getChildAt(1), "the News tab");
        type(hub, R.id.edSearchNotice, "exam");
        tap(hub, strip.getChildAt(0), "the Courses tab");
        tap(hub, hub.findViewById(R.id.search_image), "the course search button");
        type(hub, R.id.search_edt, "intro");

        Toolbar toolbar = hub.findViewById(R.id.toolbar);
        View menuButton = null;
        // The drawer button is the toolbar's ImageButton child; if there were several, the last
        // one would be kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) menuButton = toolbar.getChildAt(i);
        }
        assertNotNull(menuButton);
        tap(hub, menuButton, "the drawer button");
        DrawerLayout drawer = hub.findViewById(R.id.drawer_layout);
        // The drawer slides open over time, so each check lays the window out again before asking
        // whether the navigation view is open.
        waitFor(() -> {
            layOut(hub);
            return drawer.isDrawerOpen(hub.findViewById(R.id.nav_view));
        });
        View[] settings = new View[1];
        // The Settings item is found by its shown text anywhere in the window; the assignment
        // inside the condition keeps the view for the check after it.
        waitFor(() -> (settings[0] = shown(layOut(hub), "Settings")) != null);
        middle(hub, settings[0], "the drawer's Settings item");
    }
}
