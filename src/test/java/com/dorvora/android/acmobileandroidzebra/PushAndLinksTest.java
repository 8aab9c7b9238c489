/*
 * Checks push registration, push notifications and app links against the local test server and
 * Robolectric's notification and package shadows. Registration is read from the server's device
 * map and recorded requests and from the app's shared preferences. Pushes are handed to the
 * listener service through push, and the notification it posts is tapped by delivering its saved
 * intent to a running hub through tap. The hub then starts the navigation activity, whose next
 * start shows where the push led. Links go through the manifest's intent filters in openLink, so
 * the filters themselves are under test.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SplashActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchDialogFragment;
import com.dorvora.android.acmobileandroidzebra.service.FcmNotificationListenerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering the device for push, opening a push's target, opening an app link. */
public class PushAndLinksTest extends ForumScreens {
    /**
     * Host and path of the registration endpoint, used to pick its requests out of the server's
     * record.
     */
    private static final String REGISTER = "api.learning.example/notify/device/register";

    private static String firebaseToken() {
        // getResult reads the token task's result and throws if the task has not yet completed.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void signInRegistersDeviceForPush() throws Exception {
        signIn("STUDENT1", "pass1234");
        waitFor(() -> server.data.devices.containsKey("STUDENT1"));
        assertEquals(firebaseToken(), server.data.devices.get("STUDENT1"));
        // The first request recorded for the registration endpoint carries the device's
        // parameters.
        Request post = server.requests(REGISTER).get(0);
        assertEquals("acmobile", post.param("app_id"));
        assertEquals("android", post.param("device_type"));
        assertFalse(post.param("unique_key").isEmpty());
        // the token is kept with the app version it was issued for
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        assertEquals(firebaseToken(), prefs.getString("registration_id_fcm", ""));
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                prefs.getInt("appVersion", -1));
    }

    @Test
    public void storedTokenIsSentAgainUntilTheAppVersionChanges() throws Exception {
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        // A token stored for the current version should be sent as-is, with no new fetch; commit
        // writes it before the splash screen reads it.
        prefs.edit().putString("registration_id_fcm", "kept-token").putInt("appVersion", version).commit();
        // An account already on the device makes the splash screen register without signing in
        // again.
        storeAccount("STUDENT1", "", "token-1", "1001");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> "kept-token".equals(server.data.devices.get("STUDENT1")));
        // after an update the token is fetched again and kept for the new version
        prefs.edit().putInt("appVersion", version - 1).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> firebaseToken().equals(server.data.devices.get("STUDENT1")));
        assertEquals(version, prefs.getInt("appVersion", -1));
    }

    /** Hands a push to the service as the push service would; returns the notification it posts. */
    private Notification push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm");
        // Arguments are read as key, value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        FcmNotificationListenerService service = Robolectric.setupService(FcmNotificationListenerService.class);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The count taken before delivery lets the wait notice one new notification even when
        // earlier ones are still posted.
        int before = shadowOf(manager).size();
        service.onMessageReceived(builder.build());
        waitFor(() -> shadowOf(manager).size() > before);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The last notification in the list is taken as the one just posted.
        return all.get(all.size() - 1);
    }

    @Test
    public void onlyKnownPushTypesPostANotification() {
        Notification n = push("type", "courseRegistration", "message", "Register again for Statistics", "aid", "STUDENT1", "org", "");
        assertEquals("Register again for Statistics", n.extras.getString(Notification.EXTRA_TITLE));
        Intent hubIntent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("pendingIntent", hubIntent.getAction());
        // An empty org in the push comes out as -1 in the hub's intent.
        assertEquals(-1, hubIntent.getIntExtra("org", 0));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Robolectric.setupService(FcmNotificationListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("type", "survey").build());
        // After the unknown type is delivered the looper is idled, and the count staying at 1
        // shows that no second notification was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
    }

    /** Signs in and picks the first program in the hub's program list, as a new user does. */
    private ActivityController<CourseSelectionActivity> hubWithProgram() {
        ActivityController<CourseSelectionActivity> hub =
                Robolectric.buildActivity(CourseSelectionActivity.class, signIn("STUDENT1", "pass1234")).setup();
        ListView[] programs = new ListView[1];
        // The program list fills in after the hub loads; the wait needs the view, its adapter and
        // at least one row.
        waitFor(() -> (programs[0] = hub.get().findViewById(R.id.sectionsList)) != null
                && programs[0].getAdapter() != null && programs[0].getAdapter().getCount() > 0);
        shadowOf(programs[0]).performItemClick(0);
        return hub;
    }

    /** Taps the notification: the running hub (singleTask) gets its intent and hands the push to its router. */
    private NavigationActivity tap(ActivityController<CourseSelectionActivity> hub, Notification notification) {
        Intent hubIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CourseSelectionActivity.class.getName(), hubIntent.getComponent().getClassName());
        // newIntent stands for the system delivering the tapped intent to the hub that is already
        // running.
        hub.newIntent(hubIntent);
        Intent routed = nextStarted(hub.get());
        assertEquals(NavigationActivity.class.getName(), routed.getComponent().getClassName());
        return Robolectric.buildActivity(NavigationActivity.class, routed).setup().get();
    }

    private Intent waitForStart(Activity activity) {
        // A one-slot array lets the lambda return the intent it found.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    @Test
    public void informationPushOpensItsPage() {
        ActivityController<CourseSelectionActivity> hub = hubWithProgram();
        String page = "https://www.campus.example/svlAC/info/7";
        Notification n = push("type", "information", "message", "Campus closed on Friday", "url", page,
                "aid", "STUDENT1", "org", "1");
        assertEquals("push_channel", n.getChannelId());
        NavigationActivity nav = tap(hub, n);
        Intent next = waitForStart(nav);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(page, next.getStringExtra("url"));
        // the notification is taken away once its target is open
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void replyPushOpensTheThreadInItsCourse() {
        ActivityController<CourseSelectionActivity> hub = hubWithProgram();
        // The aid is in lower case here yet is still taken as STUDENT1's push, as the thread start
        // below shows; the tree id comes from the URL's treeid parameter and the message id from
        // messageID.
        Notification n = push("type", "discussionReply", "courseCode", "101", "forumID", "3", "messageID", "41",
                "title", "Re: Week 1", "body", "<p>See the slides</p>", "aid", "student1", "org", "1",
                "url", "https://www.campus.example/svlAC/GetForumContents?cid=101&fid=3&treeid=40");
        NavigationActivity nav = tap(hub, n);
        Intent next = waitForStart(nav);
        assertEquals(DiscussionActivity.class.getName(), next.getComponent().getClassName());
        // The course code alone is enough for the navigation screen to resolve and show the
        // course's title.
        assertEquals("Introduction to Programming", nav.title);
        assertEquals(101, next.getIntExtra("courseId", 0));
        assertEquals(3, next.getIntExtra("fid", 0));
        assertEquals(40, next.getIntExtra("treeid", 0));
        assertEquals(41, next.getIntExtra("mid", 0));
    }

    @Test
    public void courseOpenPushSelectsTheCourse() {
        ActivityController<CourseSelectionActivity> hub = hubWithProgram();
        Notification n = push("type", "courseOpen", "courseCode", "102", "message", "Data Structures has opened",
                "aid", "STUDENT1", "org", "1");
        NavigationActivity nav = tap(hub, n);
        waitFor(() -> nav.courseId == 102);
        assertEquals("Data Structures", nav.title);
        // The chosen course is kept per account in default preferences, under the account name
        // followed by _courseId.
        assertEquals(102, PreferenceManager.getDefaultSharedPreferences(context).getInt("STUDENT1_courseId", 0));
        // Selecting the course makes the app load that course's item list from the server.
        waitFor(() -> !server.requests("www.campus.example/svlAC/TxGetCourseItemList").isEmpty());
    }

    @Test
    public void favoritePushOpensTheDiscussion() {
        ActivityController<CourseSelectionActivity> hub = hubWithProgram();
        // The extra keyed by the account name carries JSON with the course code, from which the
        // course id 101 below is read.
        Notification n = push("type", "discussionFavorite", "fid", "3", "mid", "42", "title", "New message",
                "body", "Hello", "aid", "STUDENT1", "STUDENT1", "{\"course_code\":\"101\"}");
        Intent next = waitForStart(tap(hub, n));
        assertEquals(DiscussionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("courseId", 0));
        assertEquals(3, next.getIntExtra("fid", 0));
        assertEquals(42, next.getIntExtra("mid", 0));
        // a favourite without its tenant's entry is still shown
        assertNotNull(push("type", "discussionFavorite", "fid", "3", "mid", "43", "title", "New message",
                "body", "Hello", "aid", "STUDENT1"));
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no showing dialog or it has no message view, so
        // waits can compare safely.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }

    @Test
    public void pushForAnotherAccountIsRefused() {
        ActivityController<CourseSelectionActivity> hub = hubWithProgram();
        // The refusal names both the signed-in account and the one the push is for.
        String refusal = context.getString(R.string.push_another_account, "STUDENT1", "STUDENT2");
        for (Notification n : new Notification[]{
                push("type", "information", "message", "For Ben", "url", "https://www.campus.example/i/1", "aid", "STUDENT2", "org", "1"),
                push("type", "courseOpen", "courseCode", "101", "message", "Open", "aid", "STUDENT2", "org", "1")}) {
            NavigationActivity nav = tap(hub, n);
            waitFor(() -> refusal.equals(dialogText()));
            assertNull(nextStarted(nav));
            // Dismissing the refusal means the next push's wait only matches a newly shown dialog,
            // because dialogText ignores one that is not showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** Opens an app link as the system does: the activity the manifest's filters pick gets the VIEW intent. */
    private NavigationActivity openLink(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager uses the manifest's filters, so a link the filters
        // don't match fails here, not later.
        ResolveInfo target = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(NavigationActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(NavigationActivity.class, link.setClassName(context, target.activityInfo.name)).setup().get();
    }

    @Test
    public void messageLinkOpensTheThread() {
        signIn("STUDENT1", "pass1234");
        // the link names no course: the thread's course is looked up from its forum
        Intent next = waitForStart(openLink("https://www.campus.example/svlAirCampus/mes/3201/9202"));
        assertEquals(DiscussionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("urlLinkFlag", false));
        DiscussionActivity thread = Robolectric.buildActivity(DiscussionActivity.class, next).setup().get();
        waitFor(() -> List.of("Exercise 3", "Re: Exercise 3").equals(texts(messages(thread), R.id.tvMessage)));
        // shown on screen, the teacher's question is marked read at the server
        waitFor(() -> has(seeded("messages", "mid", 9201).optJSONArray("readBy"), "STUDENT1"));
        // the link the app copies for a message that doesn't exist
        DiscussionActivity missing = Robolectric.buildActivity(DiscussionActivity.class,
                waitForStart(openLink("https://www.learning.example/svlAirCampus/mes/3201/9299"))).setup().get();
        waitFor(() -> detail(missing) != null && detail(missing).getView() != null
                && hasText(detail(missing).getView(), context.getString(R.string.push_wrong_account)));
    }

    @Test
    public void courseLinkSelectsTheAccountsCourseOnly() {
        signIn("STUDENT1", "pass1234");
        NavigationActivity nav = openLink("https://www.campus.example/where/1/course/101");
        waitFor(() -> nav.courseId == 101);
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(context).getInt("STUDENT1_courseId", 0));
        // a course the account doesn't have in that program
        openLink("https://www.campus.example/where/2/course/101");
        waitFor(() -> context.getString(R.string.push_wrong_account).equals(dialogText()));
    }

    @Test
    public void programLinkOpensTheProgramWhenWellFormed() {
        signIn("STUDENT1", "pass1234");
        NavigationActivity nav = openLink("https://www.campus.example/addWithPrgPerId/7001/ja/V7001/1/2/tok3n");
        waitFor(() -> nav.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AirSearchDialogFragment));
        // The program id from the link's path is sent as the prg parameter of the program detail
        // request.
        assertEquals("7001", server.requests("www.campus.example/svlAC/GetPrgDetail").get(0).param("prg"));
        // a link without its token
        openLink("https://www.campus.example/addWithPrgPerId/7001/ja/V7001");
        // A link cut short before its token is refused with a toast, not a dialog.
        waitFor(() -> context.getString(R.string.as_url_invalid).equals(ShadowToast.getTextOfLatestToast()));
    }
}
