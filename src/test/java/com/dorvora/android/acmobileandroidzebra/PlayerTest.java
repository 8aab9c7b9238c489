/*
 * Robolectric tests that drive lecture playback end to end: sign-in, the course hub, the lecture
 * list, then OatVideoPlayer or VideoPlayerActivity, checking stream URLs, slides, index,
 * subtitles, viewing records, identity checks, notification controls, memos, favourite counts and
 * downloads. openLectures must run before play, because play reads the intent that the hub
 * activity it stores in `hub` starts next. Every activity made through start is collected in
 * `started`, and closeScreens tears those down after each test. Playback only advances when the
 * main looper's clock is moved: playFor moves it in fixed steps, while playInRealTime also lets
 * wall-clock time pass for timers that count real seconds.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.activity.VideoPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseSelectDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.NextLectureSheet;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.service.ISoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.service.SoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.service.VideoDownloadJobService;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoriteItem;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.google.gson.Gson;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.enumtype.ExecLoActionConstants;
import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.Sha1Util;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import app.auth.AccountStore;
import app.api.NetworkModule;
import app.auth.AuthTokenManager;
import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.ui.AuthDialog;
import app.net.SessionPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing lectures. No codec decodes the stand-in's MP3 stream here, so
 * ExoPlayer plays it on its own clock with no renderer; the tests move that clock (the device's
 * uptime) forward to make playback progress.
 */
public class PlayerTest extends AppTest {
    /**
     * The hub activity opened by the latest openLectures call. play and several tests read the
     * next activity it starts, so it is null until openLectures has run.
     */
    private CourseSelectionActivity hub;
    /**
     * Every controller made through start, so closeScreens can shut each one down. A test that
     * destroys a controller itself also removes it here, so it is not destroyed a second time.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The user has let the app draw over others and set exact alarms, which playback asks for.
     * The app's shared API client is made when the application starts, which here is before the
     * stand-in's certificate is trusted; a device trusts its server from the start, so it is made
     * again now.
     */
    @Before
    public void grantPlaybackPermissions() throws Exception {
        freshProcess();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Two separate NetworkModule instances are used, one to build the Retrofit and one to wrap
        // it into the service. The result goes into a static field, so it outlives the test, and
        // each test's setup assigns it again.
        CampusUtils.apiService = new NetworkModule().provideApiService(new NetworkModule().buildDefaultRetrofit());
    }

    /**
     * Closes the players (which stops their worker threads) and lets the work still under way
     * finish here rather than in the next test.
     */
    @After
    public void closeScreens() {
        // Each controller goes pause, stop, destroy, the lifecycle order of an activity leaving
        // the screen.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // About two seconds of wall time, with the main looper advanced every 50 ms, so callbacks
        // posted while the players close still run before the next test starts.
        playInRealTime(2);
    }

    private LectureListFragment openLectures(String course, String group) throws Exception {
        // Organisation 1 and the informatics program are the defaults. Only the biometrics test
        // passes another organisation, 2, with its own program.
        return openLectures(1, "Faculty of Informatics", course, group);
    }

    /** Signs STUDENT1 in, opens the hub on the program, taps the course and then the lecture group in its outline. */
    private LectureListFragment openLectures(int org, String program, String course, String group) throws Exception {
        // The name and password are stored through the same encrypt routine that the account
        // preference uses, with an empty third value.
        AccountStore.saveCredentials(context, AccountEditTextPreference.encrypt("STUDENT1"),
                AccountEditTextPreference.encrypt("pass1234"), "");
        // The token is fetched before the hub starts. The first test later reads
        // SessionPrefs.getAuthToken to build the stream URL it expects.
        AuthTokenManager.getAuthTokenSafe(context);
        // Both keys carry the account name as a prefix ("STUDENT1_programName", "STUDENT1_org"),
        // so they only apply to STUDENT1.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("STUDENT1_programName", program).putInt("STUDENT1_org", org).apply();
        // setup() takes the hub through create, start and resume. Going through start also
        // registers it for teardown.
        hub = start(CourseSelectionActivity.class, new Intent(context, CourseSelectionActivity.class)).get();
        // The course row only exists once the hub has loaded its course list, so tap looks for it
        // again until boundRow finds it.
        tap(() -> boundRow(hub.findViewById(R.id.courseList), course));
        // HomeFragment is added after the course tap, not at once, so the code waits for the tag
        // before casting.
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        HomeFragment home = (HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // requireView would throw before the fragment's view exists, hence the wait before reading
        // the outline list.
        waitFor(() -> home.getView() != null);
        tap(() -> boundRow(home.requireView().findViewById(R.id.rvCourseList), group));
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment") != null);
        LectureListFragment lectures = (LectureListFragment) hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment");
        // The list counts as loaded once its progress bar pbLoading is GONE. Before that, rows for
        // lecture titles may not be bound yet.
        waitFor(() -> lectures.getView() != null && lectures.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // btAll is clicked on every call, so each test starts from the list in the state that
        // button sets.
        lectures.requireView().findViewById(R.id.btAll).performClick();
        return lectures;
    }

    /** Taps the lecture's row and returns the player intent the app starts. */
    private Intent play(LectureListFragment lectures, String title) {
        // The lecture row is found by its title, then clicked once bound.
        tap(() -> boundRow(lectures.requireView().findViewById(R.id.rvLectureList), title));
        // A one-slot array, because the lambda can only capture effectively final locals. It keeps
        // the intent seen by the last successful look.
        Intent[] next = new Intent[1];
        // nextStarted yields null until the hub starts something. The first non-null intent is
        // returned, whatever its kind: for the biometrics lecture it is an ACTION_VIEW intent, not
        // a player.
        waitFor(() -> (next[0] = nextStarted(hub)) != null);
        return next[0];
    }

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs the activity up to resumed, so its views and fragments exist when the test
        // gets it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Waits until the player plays. Its playback thread works on the device's clock, so the clock
     * moves a little at each look.
     */
    private static void untilPlaying(ExoVideoView video) {
        waitFor(() -> {
            // Each look moves the main looper's clock by 10 ms. The player's thread reads that
            // clock, so without the step isPlaying would never turn true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return video.isPlaying();
        });
    }

    /** Plays on at the wall clock's pace, for the players' timers that count real time. */
    private static void playInRealTime(int seconds) {
        // The bound is wall time. Each pass moves the device clock 50 ms and sleeps 50 ms, so both
        // clocks advance together. For seconds = 2 there are at most about 40 passes, fewer as the
        // work per pass adds up.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** The system delivers the viewing-record alarm when its time comes. */
    private void fireSyncAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Each scheduled alarm is checked by the action saved in its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms whose action is AUTHSYNC_NOTIFICATION are fired; any others stay
            // scheduled untouched.
            if ("AUTHSYNC_NOTIFICATION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.fireAlarm(alarm);
        }
    }

    /** Taps a button of the player's notification: the system sends the broadcast the app gave it. */
    private void press(String action) throws Exception {
        // FLAG_NO_CREATE only returns a broadcast PendingIntent the app already made with request
        // code 0 and this action. If none exists, getBroadcast gives null and the send fails the
        // test.
        PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        // The broadcast reaches the app's receiver on the main looper, so idling here delivers it
        // before the test checks the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findView(android.app.Activity activity, int id) {
        View[] view = new View[1];
        // Same one-slot pattern as play: the view found by the successful look is the one
        // returned.
        waitFor(() -> (view[0] = activity.findViewById(id)) != null);
        return view[0];
    }

    /** The fragment of the type the activity shows, once it does. */
    private static Fragment shown(FragmentActivity activity, Class<?> type) {
        Fragment[] found = new Fragment[1];
        // Of the fragments currently added, the first that is an instance of the type is taken, so
        // a second fragment of that type is not seen.
        waitFor(() -> (found[0] = activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static void clickDialog(int which) {
        // The newest dialog must be an appcompat AlertDialog and showing before its button is
        // taken. Otherwise getButton would reach a dialog not yet ready or of another kind.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs whatever the button's click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's viewing record of an account and program ("STUDENT1/7001"), empty before any. */
    private JSONObject viewing(String key) {
        // Records sit under seed.viewing keyed by account and program id. A missing key gives an
        // empty object, so callers' optString returns "" and their waitFor keeps looking instead
        // of throwing.
        JSONObject view = server.data.seed.optJSONObject("viewing").optJSONObject(key);
        return view != null ? view : new JSONObject();
    }

    /** Plays on for the given time: the player's clock moves, the screen's work runs. */
    private static void playFor(int seconds) {
        // seconds × 4 steps of 250 ms move the device clock by exactly the given seconds:
        // playFor(65) makes 260 steps, 65 000 ms, which the first test then checks as a position
        // of at least 65000.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // A 5 ms sleep per step gives background threads (playback, network) time to act, so
            // 65 device seconds take only about 1.3 seconds of wall time plus work.
            sleep(5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test as an AssertionError instead of being passed on as a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Lets tap take a lambda that looks the view up anew each time. It may return null until the
     * view exists.
     */
    private interface Find {
        View find();
    }

    private static void tap(Find target) {
        View[] view = new View[1];
        // target.find() runs again on each look, so rows bound after the first look are still
        // found.
        waitFor(() -> (view[0] = target.find()) != null);
        view[0].performClick();
    }

    @Test
    public void playingALectureStreamsItWithSlidesInSyncIndexAndSubtitles() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        // With the default settings the list opens OatVideoPlayer. The network-setting test turns
        // variable_playback_speed off and gets VideoPlayerActivity instead.
        assertEquals(OatVideoPlayer.class.getName(), intent.getComponent().getClassName());
        String token = SessionPrefs.getAuthToken(context);
        // ext is the SHA-1 of the account name followed by the installation id, so it changes with
        // either.
        String ext = Sha1Util.sha1Hash("STUDENT1" + CampusUtils.getInstallationId(context));
        // Program 7001 in the default quality is the _224k file. With video_quality HIGH the
        // network-setting test gets _480p.
        assertEquals("https://media.campus.example/vod/7001_224k.mp4?tk=" + token + "&ext=" + ext, intent.getStringExtra("streaming_url"));

        OatVideoPlayer player = start(OatVideoPlayer.class, intent).get();
        ExoVideoView video = player.findViewById(R.id.exo_video);
        untilPlaying(video);
        // Exactly one request for the stream file: playing up to here fetched it once.
        assertEquals(1, server.requests("media.campus.example/vod/7001_224k.mp4").size());
        playFor(65);
        assertTrue(video.getCurrentPosition() >= 65000);
        // the slides of the detail, the one on screen follows the position
        RecyclerView slides = player.findViewById(R.id.slide_list);
        // The detail has four slides. After 65 s the marker is on the second one (position 1) and
        // not on the first.
        assertEquals(4, slides.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bind(slides, 1).findViewById(R.id.slide_selected).getVisibility());
        assertNotEquals(View.VISIBLE, bind(slides, 0).findViewById(R.id.slide_selected).getVisibility());
        // the time table lists the index titles
        player.findViewById(R.id.IndexButton).performClick();
        ListView index = player.findViewById(R.id.index_list);
        List<String> titles = new ArrayList<>();
        // Each row is created through the adapter with no view to reuse, so every index entry's
        // texts are collected even if the list is not laid out.
        for (int i = 0; i < index.getAdapter().getCount(); i++) titles.addAll(texts(index.getAdapter().getView(i, null, index)));
        assertTrue(titles.toString(), titles.containsAll(List.of("Welcome", "Variables", "Types", "Summary")));
        // the subtitle chooser of the controls offers the shown captions; English loads its track
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Dialog controls = ShadowDialog.getLatestDialog();
        controls.findViewById(R.id.imgChooseSubtitles).performClick();
        RecyclerView captions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rcvSubtitle);
        // The popup's list is measured at 400 × 600 and laid out by hand so the RecyclerView
        // creates its row views. Only then does getChildCount count the caption rows.
        captions.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        captions.layout(0, 0, 400, 600);
        // Two caption rows, the second of which reads "en". Clicking that row makes the player
        // fetch en.vtt for program 7001.
        assertEquals(2, captions.getChildCount());
        assertEquals("en", texts(captions.getChildAt(1)).get(0));
        captions.getChildAt(1).performClick();
        waitFor(() -> !server.requests("www.campus.example/asp/data/7001/caption/en.vtt").isEmpty());
        // a tapped row below the top shows as chosen when the list draws again from the top
        index.performItemClick(index.getAdapter().getView(2, null, index), 2, 2);
        // Rows 0 and 1 are made again with no view to reuse, as a list redrawn from the top. Row 2
        // must still show the activated colour after that.
        for (int i = 0; i < 2; i++) index.getAdapter().getView(i, null, index);
        TextView chosen = index.getAdapter().getView(2, null, index).findViewById(R.id.title_index);
        assertEquals(context.getColor(R.color.option_button_activated), chosen.getCurrentTextColor());
        // One real second lets timers started by these taps run before teardown.
        playInRealTime(1);
    }

    @Test
    public void viewingIsRecordedInTenSecondSlotsAndSentWhenThePlayerPauses() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, intent);
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        // the counter looks at the position every ten seconds: it finds slot 1 and fills slot 0
        playFor(5);
        playInRealTime(12);
        // Pausing is what stores the bit data row, with status SHOULD_BE_IMPORTED, under the
        // intent's video_key.
        player.pause();
        String key = intent.getStringExtra("video_key");
        ContentValues row = BitDataSync.queryBitDataRow(context, key);
        assertEquals(String.valueOf(TcBitCommit.SHOULD_BE_IMPORTED.getStatus()), row.getAsString("commit_status"));
        // The first two digits must be "1": slot 0 filled and slot 1 seen, as the counter comment
        // above describes.
        assertTrue(row.getAsString("android_bit_data"), row.getAsString("android_bit_data").startsWith("11"));
        // The row only goes to the server when the AUTHSYNC_NOTIFICATION alarm fires, and its
        // status turns IMPORT_OK once the server accepts it.
        fireSyncAlarm();
        waitFor(() -> String.valueOf(TcBitCommit.IMPORT_OK.getStatus()).equals(BitDataSync.queryBitDataRow(context, key).getAsString("commit_status")));
        JSONObject view = viewing("STUDENT1/7001");
        assertTrue(view.toString(), view.getString("bitData").startsWith("11") && view.getInt("progress") > 0);
        // The position is counted in seconds: at least 10 means the record reflects playback past
        // the first slot.
        assertTrue(view.toString(), view.getInt("position") >= 10);
    }

    @Test
    public void identityCheckAsksDuringTheLectureAndIsRecordedOncePassed() throws Exception {
        // No.2 Control Flow is program 7002, whose detail holds an identity check.
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.2 Control Flow");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, intent);
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        // the detail asks for a check at 1:00; the prompt comes within 30 seconds of it
        playFor(35);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog check = ShadowDialog.getLatestDialog();
        // A single touch on the check dialog answers it: it closes and shows the auth_ok toast.
        check.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(check.isShowing());
        assertEquals(context.getString(R.string.auth_ok), ShadowToast.getTextOfLatestToast());
        playFor(10);
        // 35 + 10 seconds of device time, so a position of at least 45 000 ms shows playback went
        // on after the check.
        assertTrue(video.isPlaying() && video.getCurrentPosition() >= 45000);
        player.pause();
        fireSyncAlarm();
        // The sync request goes to the xmlrpc endpoint only after the alarm fires.
        waitFor(() -> server.requests("www.campus.example/svlAC/xmlrpc/json").size() > 0);
        // The stored viewing data must carry the passed check by name with its 60-second time.
        waitFor(() -> viewing("STUDENT1/7002").optString("data").contains("I,Check 1,60;"));
    }

    @Test
    public void aCompletedLectureGoesOnPlayingInTheBackgroundWithNotificationControls() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, intent);
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        // the user leaves the app: the sound goes on, with the player's notification
        player.userLeaving().pause().stop();
        playFor(5);
        assertTrue(video.isPlaying());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is posted with id 9999, and possibly not at once, so the code
        // waits for it.
        waitFor(() -> shadowOf(notifications).getNotification(9999) != null);
        Notification shown = shadowOf(notifications).getNotification(9999);
        // The custom RemoteViews are inflated into a throwaway FrameLayout so the title text can
        // be read. It is the lecture name without its "No.1 " prefix.
        View controls = shown.contentView.apply(context, new FrameLayout(context));
        assertEquals("Variables and Types", ((TextView) controls.findViewById(R.id.tvVideoName)).getText().toString());
        // its buttons pause and play the lecture (the system sends the button's intent)
        press("PAUSE");
        waitFor(() -> !video.isPlaying());
        press("PLAY");
        untilPlaying(video);
        // its body opens the player again
        shown.contentIntent.send();
        assertEquals(OatVideoPlayer.class.getName(), nextStarted(player.get()).getComponent().getClassName());
    }

    /** The stand-in's memos of an account: text -> second. */
    private Map<String, Integer> memos(String account) {
        // Built from the server's seed list, filtered to one account. If two memos share a text,
        // the later one's second wins.
        Map<String, Integer> out = new HashMap<>();
        JSONArray all = server.data.seed.optJSONArray("lectureMemos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject memo = all.optJSONObject(i);
            if (memo.optString("account").equals(account)) out.put(memo.optString("text"), memo.optInt("second"));
        }
        return out;
    }

    @Test
    public void memosAreWrittenAtVideoTimesListedOpenedAtTheirTimeAndDeleted() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, intent);
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        // 40 device seconds, so a memo written now is stamped at 40 s or a little later.
        playFor(40);
        // the memo tab shows the account's memos from the server
        player.get().findViewById(R.id.MemoButton).performClick();
        ListView memoList = player.get().findViewById(R.id.memo_list);
        // Before any new memo the account has one at the server, "Ask about integer overflow".
        waitFor(() -> memoList.getAdapter() != null && memoList.getAdapter().getCount() == 1);
        // a new memo at the current time
        player.get().findViewById(R.id.making_memo).performClick();
        // Idling commits the dialog fragment so it can be found by its "memo" tag.
        shadowOf(Looper.getMainLooper()).idle();
        MemoDialogFragment dialog = (MemoDialogFragment) player.get().getSupportFragmentManager().findFragmentByTag("memo");
        ((EditText) dialog.requireView().findViewById(R.id.memo_editText)).setText("Check the slide on types");
        dialog.requireView().findViewById(R.id.saveButton).performClick();
        waitFor(() -> memos("STUDENT1").containsKey("Check the slide on types"));
        int second = memos("STUDENT1").get("Check the slide on types");
        // The 40–44 range allows for the few hundred milliseconds that playback moves on while the
        // dialog is open.
        assertTrue(second >= 40 && second < 45);
        // listed in video time order
        waitFor(() -> memoList.getAdapter().getCount() == 2);
        // The new memo at about 40 s comes first, so the existing memo lies later in the video.
        assertEquals("Check the slide on types", ((LecCommentItem) memoList.getAdapter().getItem(0)).getText());
        assertEquals("Ask about integer overflow", ((LecCommentItem) memoList.getAdapter().getItem(1)).getText());
        // offline, a new memo is kept on the device and listed with the stored ones
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be put back. Setting it to null makes the device
        // look offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        player.get().findViewById(R.id.making_memo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (MemoDialogFragment) player.get().getSupportFragmentManager().findFragmentByTag("memo");
        ((EditText) dialog.requireView().findViewById(R.id.memo_editText)).setText("Read chapter 2 again");
        dialog.requireView().findViewById(R.id.saveButton).performClick();
        // The list grows to three, yet the server keeps two, as the later equality check on
        // memos("STUDENT1") shows for what remains.
        waitFor(() -> memoList.getAdapter().getCount() == 3);
        shadowOf(network).setActiveNetworkInfo(online);
        player.pause().stop().destroy();
        // Destroyed here so the hub is on top, and removed from started so teardown does not
        // destroy it again.
        started.remove(player);
        // the saved items of the hub list them, newest first
        ((TabLayout) hub.findViewById(R.id.tabs)).getTabAt(2).select();
        tap(() -> hub.findViewById(R.id.btn_memo));
        RecyclerView saved = (RecyclerView) findView(hub, R.id.memo_list);
        // Two items: the account's two memos at the server. The memo written offline is not among
        // them.
        waitFor(() -> saved.getAdapter().getItemCount() == 2);
        assertTrue(texts(bind(saved, 0)).toString(), texts(bind(saved, 0)).contains("Check the slide on types"));
        // tapping one plays the lecture from its time
        bind(saved, 0).findViewById(R.id.root_view).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(hub)) != null);
        assertEquals(OatVideoPlayer.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("is_memo_list", false));
        // The memo's second is passed on in milliseconds as a string: a memo at 42 s gives
        // "42000".
        assertEquals(String.valueOf(second * 1000), next[0].getStringExtra("current_position"));
        // deleting one removes it here and at the server
        bind(saved, 1).findViewById(R.id.btn_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> saved.getAdapter().getItemCount() == 1);
        // Map.of equality: the server now holds exactly one memo for STUDENT1, at the same second.
        assertEquals(Map.of("Check the slide on types", second), memos("STUDENT1"));
        // turned, the screen asks for the same account's memos again
        ActivityController<CourseSelectionActivity> turned = start(CourseSelectionActivity.class, new Intent(context, CourseSelectionActivity.class));
        ((TabLayout) turned.get().findViewById(R.id.tabs)).getTabAt(2).select();
        tap(() -> turned.get().findViewById(R.id.btn_memo));
        // recreate rebuilds the activity as a rotation would. The new instance's list must load
        // its single memo again.
        turned.recreate();
        RecyclerView again = (RecyclerView) findView(turned.get(), R.id.memo_list);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 1);
    }

    private static List<String> favouriteCounts(RecyclerView slides) {
        // Each slide position is bound in turn and its count label read as shown, e.g. ["0", "1",
        // "1", "0"].
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < slides.getAdapter().getItemCount(); i++) {
            counts.add(((TextView) bind(slides, i).findViewById(R.id.tvFavoriteCount)).getText().toString());
        }
        return counts;
    }

    @Test
    public void slidesShowHowManyViewersMarkedThemFavouriteAndMarkingOneCounts() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        OatVideoPlayer player = start(OatVideoPlayer.class, intent).get();
        RecyclerView slides = player.findViewById(R.id.slide_list);
        // STUDENT2 marked the slides at 1:00 and 2:30
        waitFor(() -> favouriteCounts(slides).equals(List.of("0", "1", "1", "0")));
        // Favouriting the first slide saves a memo named after its index title, "Welcome", at
        // second 0, and its count goes from 0 to 1.
        bind(slides, 0).findViewById(R.id.ibFavorite).performClick();
        waitFor(() -> memos("STUDENT1").containsKey("Welcome"));
        assertEquals(0, (int) memos("STUDENT1").get("Welcome"));
        waitFor(() -> favouriteCounts(slides).equals(List.of("1", "1", "1", "0")));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.favorite_memo)));
    }

    @Test
    public void bitDataKeepsItsSlotsThroughStorageAndMerging() throws Exception {
        // stored masked and URL-encoded, read back unchanged
        String bits = "0123456789012";
        // The key is the byte 'd'. The stored text must differ from the input yet decrypt back to
        // it exactly, and null stores as "".
        String stored = BitDataSync.encryptField((byte) 'd', bits);
        assertNotEquals(bits, stored);
        assertEquals(bits, BitDataSync.decryptField((byte) 'd', stored));
        assertEquals("", BitDataSync.encryptField((byte) 'd', null));
        // one digit a slot; the server's and the device's counts add up to at most 9
        assertEquals(List.of(1, 0, 4), PrgDetail.parseBitData("1x4"));
        // Slot by slot 1+0 = 1, 1+4 = 5 and 8+7 = 15, capped at 9, giving "159".
        assertEquals("159", PrgDetail.joinBitData(PrgDetail.mergeBitData(PrgDetail.parseBitData("118"),
                PrgDetail.parseBitData("047"))));
        // counts of another length are left out
        assertEquals("11", PrgDetail.joinBitData(PrgDetail.mergeBitData(PrgDetail.parseBitData("11"), PrgDetail.parseBitData("111"))));
    }

    @Test
    public void aViewingRecordTheServerRefusesIsRetried() throws Exception {
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, intent);
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        playFor(3);
        String key = intent.getStringExtra("video_key");
        // Three device seconds of play are enough for the row to reach SHOULD_BE_IMPORTED before
        // the pause.
        waitFor(() -> String.valueOf(TcBitCommit.SHOULD_BE_IMPORTED.getStatus()).equals(BitDataSync.queryBitDataRow(context, key).getAsString("commit_status")));
        player.pause();
        // the server has lost the record: the first pass fails, the second one a second later goes through
        JSONObject record = (JSONObject) server.data.seed.getJSONObject("viewing").remove("STUDENT1/7001");
        fireSyncAlarm();
        waitFor(() -> String.valueOf(TcBitCommit.IMPORT_RETRY.getStatus()).equals(BitDataSync.queryBitDataRow(context, key).getAsString("commit_status")));
        server.data.seed.getJSONObject("viewing").put("STUDENT1/7001", record);
        waitFor(() -> String.valueOf(TcBitCommit.IMPORT_OK.getStatus()).equals(BitDataSync.queryBitDataRow(context, key).getAsString("commit_status")));
        assertEquals(1, viewing("STUDENT1/7001").getInt("syncs"));
        assertEquals(2, server.requests("www.campus.example/svlAC/xmlrpc/json").size());
    }

    @Test
    public void playbackChecksTheNetworkSettingPermissionsAndQualityBeforeItStarts() throws Exception {
        LectureListFragment lectures = openLectures("Introduction to Programming", "Part 1: Programming basics");
        // on mobile data, with streaming over it not allowed, the app asks first and plays nothing
        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(phone).setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        tap(() -> boundRow(lectures.requireView().findViewById(R.id.rvLectureList), "No.1 Variables and Types"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView asked = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message is compared with the string resource rendered from HTML, since the dialog
        // shows that rendered text.
        assertEquals(Html.fromHtml(context.getString(R.string.cannot_use_3g), 0).toString(), asked.getText().toString());
        // No GetPrgDetail request: the network setting is checked before the lecture's detail is
        // fetched.
        assertTrue(server.requests("www.campus.example/svlAC/GetPrgDetail").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        // allowed in the settings: it plays, in the chosen quality, on the player the settings choose
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("using_3g", true)
                .putString("video_quality", "HIGH").putBoolean("variable_playback_speed", false).apply();
        Intent intent = play(lectures, "No.1 Variables and Types");
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("streaming_url").startsWith("https://media.campus.example/vod/7001_480p.mp4?"));
        // without leave to show over other apps the app asks for it and plays nothing
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays refused the detail is still fetched (the second GetPrgDetail), but only
        // the background-play dialog follows.
        tap(() -> boundRow(lectures.requireView().findViewById(R.id.rvLectureList), "No.2 Control Flow"));
        waitFor(() -> server.requests("www.campus.example/svlAC/GetPrgDetail").size() == 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.can_not_play_in_background).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No activity has been started from the hub after the refusal.
        assertEquals(null, nextStarted(hub));
    }

    @Test
    public void theEndOfALectureOffersTheNextAndTheCourseBarReopensItForACourse() throws Exception {
        LectureListFragment lectures = openLectures("Introduction to Programming", "Part 1: Programming basics");
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class, play(lectures, "No.1 Variables and Types"));
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        // the course bar lists the courses that teach the lecture; choosing one loads it for that course
        player.get().findViewById(R.id.btSelectCourse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The course dialog is a DialogFragment, so its list is inside requireDialog(), not the
        // fragment's view.
        RecyclerView courses = ((DialogFragment) shown(player.get(), CourseSelectDialogFragment.class)).requireDialog().findViewById(R.id.rvSelectCourse);
        View course = bind(courses, 0);
        assertEquals("Introduction to Programming", ((TextView) course.findViewById(R.id.tvSelectCourse)).getText().toString());
        course.findViewById(R.id.tvSelectCourse).performClick();
        waitFor(() -> server.requests("www.campus.example/svlAC/GetPrgDetail").size() == 2);
        // The second detail request carries the signed-in account in its u parameter.
        assertEquals("STUDENT1", server.requests("www.campus.example/svlAC/GetPrgDetail").get(1).param("u"));
        Intent[] reopened = new Intent[1];
        waitFor(() -> (reopened[0] = nextStarted(player.get())) != null);
        // The course chosen reopens the same program, 7001, now for that course.
        assertEquals("7001", String.valueOf(reopened[0].getIntExtra("prgId", 0)));
        // at the end, the sheet offers the next lecture of the list
        while (video.isPlaying()) playFor(1);
        View sheet = shown(player.get(), NextLectureSheet.class).requireView();
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Control Flow"));
        sheet.findViewById(R.id.btnPlayNext).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(player.get())) != null);
        // The next lecture in the list is No.2 Control Flow, program 7002.
        assertEquals(7002, next[0].getIntExtra("prgId", 0));
    }

    @Test
    public void anUnansweredCheckClosesAndComesBackAndAShakePassesIt() throws Exception {
        // An accelerometer is registered so the app has a sensor to listen to for shakes during
        // the check.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<OatVideoPlayer> player = start(OatVideoPlayer.class,
                play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.2 Control Flow"));
        ExoVideoView video = player.get().findViewById(R.id.exo_video);
        untilPlaying(video);
        playFor(35);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog first = ShadowDialog.getLatestDialog();
        // unanswered for four seconds it closes; within the check's minute it asks again
        playInRealTime(5);
        assertFalse(first.isShowing());
        // A new dialog, not the first one, must appear while the position is still before the
        // check's minute.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        // shaking the device passes it
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertEquals(context.getString(R.string.auth_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isPlaying());
    }

    @Test
    public void theBiometricsLectureOpensItsCheckPage() throws Exception {
        // Organisation 2 with its graduate program and course hold the biometrics lecture.
        LectureListFragment lectures = openLectures(2, "Graduate School of Design", "Research Methods", "Designing a study");
        Intent page = play(lectures, "Identity check");
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getData().toString();
        assertTrue(url, url.startsWith(CampusUtils.secureAuthUrl + "/direct?continue="));
        // The nested continue URL names the button type and the lecture ids lid, pid, sid and cid.
        // The outer URL adds the account as u.
        assertEquals(CampusUtils.bblExecLoUrl + "?t=" + ExecLoActionConstants.BUTTON_TYPE_BIOMETRICS.getConstantAsString()
                + "&lid=52012&pid=5201&sid=62011&cid=201", page.getData().getQueryParameter("continue"));
        assertEquals("STUDENT1", page.getData().getQueryParameter("u"));
    }

    @Test
    public void theVideoViewPlayerPlaysTheStreamAndHandsItsSoundToTheBackgroundService() throws Exception {
        // Turning variable_playback_speed off makes the list open VideoPlayerActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("variable_playback_speed", false).apply();
        Intent intent = play(openLectures("Introduction to Programming", "Part 1: Programming basics"), "No.1 Variables and Types");
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = start(VideoPlayerActivity.class, intent);
        VideoView video = player.get().findViewById(R.id.video_view);
        // The VideoView is ready once its URI equals the stream URL from the intent.
        waitFor(() -> intent.getStringExtra("streaming_url").equals(shadowOf(video).getVideoURIString()));
        // no codec decodes it here: the view's listener gets the media player as the decoder leaves it
        String url = intent.getStringExtra("streaming_url");
        // The media info gives the source a duration of 300 000 ms with no preparation delay, so
        // prepare() below succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(300000, 0));
        // The subclass reports a 1280 × 720 size so the prepared listener sees a video with
        // dimensions.
        MediaPlayer decoded = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 1280;
            }

            @Override
            public int getVideoHeight() {
                return 720;
            }
        };
        decoded.setDataSource(url);
        decoded.prepare();
        // The activity's own listener is called with this player, as the framework would after
        // decoding starts.
        shadowOf(video).getOnPreparedListener().onPrepared(decoded);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener itself started playback.
        assertTrue(decoded.isPlaying());
        // the lecture is complete: leaving hands its sound to the background service, which plays on from there
        // (the system runs the service the player starts, and binds it)
        SoundPlayerService service = Robolectric.buildService(SoundPlayerService.class).create().get();
        // The service's binder is registered for its component, so the app's bindService call
        // receives this instance.
        IBinder binding = service.onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SoundPlayerService.class), binding);
        // Leaving the screen hands the sound over: the next started service must be
        // SoundPlayerService with the stream URL and position.
        player.userLeaving();
        Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundPlayerService.class.getName(), handed.getComponent().getClassName());
        assertEquals(url, handed.getStringExtra("videoUri"));
        // Start id 1, as the system would give the first start of the service.
        service.onStartCommand(handed, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ISoundPlayerService binder = ISoundPlayerService.SoundPlayerServiceStub.asInterface(binding);
        waitFor(() -> binder.isPlaying());
        // The service plays on from the handed position. -1 as the default makes a missing extra
        // fail the assertion.
        assertEquals(handed.getIntExtra("position", -1), binder.getCurrentPosition());
    }

    /**
     * Downloads a lecture as the lecture list's download button does; the system's job scheduler
     * (which runs no jobs here by itself) runs the queued download. The device has 1 GB free.
     */
    private void download(LectureListFragment lectures, String lecture) throws Exception {
        // 2^20 blocks with 2^18 free and available; at Robolectric's 4096-byte block size, 2^18 ×
        // 4096 is 1 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 18, 1 << 18);
        Thread.sleep(1600); // the list takes one tap per 1.5 s
        // The entry count before the tap, so the wait below sees exactly one new queued download.
        int queued = VideoFileDao.getEntryStatusMap(context).size();
        boundRow(lectures.requireView().findViewById(R.id.rvLectureList), lecture).findViewById(R.id.get_app).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> VideoFileDao.getEntryStatusMap(context).size() == queued + 1);
        // Job 1 is cancelled so the scheduler holds no pending copy. The download then runs once,
        // on this thread, through onHandleWork, reached by reflection with setAccessible.
        context.getSystemService(JobScheduler.class).cancel(1);
        Method work = VideoDownloadJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(VideoDownloadJobService.class).create().get(), new Intent(context, VideoDownloadJobService.class));
    }

    @Test
    public void aDownloadedLectureKeepsItsFavouriteCountsForThePlayer() throws Exception {
        LectureListFragment lectures = openLectures("Introduction to Programming", "Part 1: Programming basics");
        download(lectures, "No.1 Variables and Types");
        // played from storage, the lecture's counts are fetched once and kept in favorite_count
        Intent intent = play(lectures, "No.1 Variables and Types");
        // STORAGE means the player reads the downloaded file. NO_FAVORITE_COUNT false says counts
        // are available for it.
        assertEquals("STORAGE", intent.getStringExtra("protocol"));
        assertFalse(intent.getBooleanExtra("NO_FAVORITE_COUNT", true));
        String kept = new FavoriteCountDao(new AppDatabaseHelper(context)).getResponse(intent.getStringExtra("video_key"));
        // The stored response has favourites at 60 s and 150 s, the same marks the streamed
        // lecture shows.
        assertEquals(List.of(60, 150), favouriteTimes(kept));
        // the player shows them from there
        OatVideoPlayer player = start(OatVideoPlayer.class, intent).get();
        RecyclerView slides = player.findViewById(R.id.slide_list);
        // The slides show the same counts as when streamed, read from the stored response.
        waitFor(() -> favouriteCounts(slides).equals(List.of("0", "1", "1", "0")));
    }

    private static List<Integer> favouriteTimes(String kept) {
        List<Integer> times = new ArrayList<>();
        // The stored JSON is parsed with Gson. Only items with at least one favourite add their
        // index time, e.g. [60, 150].
        for (FavoriteItem item : new Gson().fromJson(kept, FavoritesResponse.class).getItems()) {
            if (item.getFavoriteNum() > 0) times.add(item.getIndexTime());
        }
        return times;
    }
}
