/*
 * Covers lecture downloads end to end. A test signs in, opens a course's lecture list, taps
 * download and confirms, and then runs the queued job itself by calling the download service's
 * `onHandleWork` through reflection. It then checks VideoFileDao's status records, the files under
 * the app's files directory, the notifications, and the Downloads list in FileManagerFragment.
 * `device()` runs before each test, resetting the process and fixing the disk space and
 * permissions. `hub` holds the activity whose started intents get read, and both `openCourse` and
 * `downloadsTab` replace it. Material PDFs, the report page's PDF link and mobile-data and
 * low-space handling are covered too.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.fragment.FileManagerFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.SavedItemsFragment;
import com.dorvora.android.acmobileandroidzebra.provider.VideoMaterialProvider;
import com.dorvora.android.acmobileandroidzebra.service.VideoDownloadJobService;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.net.SessionPrefs;
import app.net.VideoSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lecture downloads, the Downloads tab, lecture materials and report PDFs. */
public class DownloadsTest extends AppTest {
    /**
     * The activity whose started intents later assertions read. `openCourse` sets it and
     * `downloadsTab` replaces it, so it always points at the screen opened last.
     */
    private CourseSelectionActivity hub;

    /**
     * The device's free space, 1 GB of 4 GB (the host's disk reports none by itself), and the
     * permissions the player asks for, as the user grants them.
     */
    @Before
    public void device() throws Exception {
        // Starts each test from a reset app process, before the device stats are registered.
        freshProcess();
        // Arguments are total, free and available blocks, and Robolectric's shadow uses 4096-byte
        // blocks. So 2^20 × 4096 gives 4 GiB in total and 2^18 × 4096 gives 1 GiB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        // The same stats go on the app's files directory, so a size check made against either path
        // sees the same free space.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 18, 1 << 18);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Signs in through the app and opens the hub on the program the account chose before. */
    static CourseSelectionActivity openHub(Context context, String id, String password, int org, String program) throws Exception {
        // Credentials are stored encrypted with an empty third value, and a token is fetched
        // before any screen opens.
        AccountStore.saveCredentials(context, AccountEditTextPreference.encrypt(id), AccountEditTextPreference.encrypt(password), "");
        AuthTokenManager.getAuthTokenSafe(context);
        // The preference keys start with the account id, so the hub opens straight on this program
        // and organisation.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(id + "_programName", program).putInt(id + "_org", org).apply();
        return Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
    }

    /** The course list's tap on course 101: its home, once it has loaded. */
    private HomeFragment openCourse() throws Exception {
        return openCourse("Introduction to Programming", "Part 1: Programming basics");
    }

    private HomeFragment openCourse(String course, String group) throws Exception {
        // The hub is rebuilt on every call, so each `openCourse` starts from the course list.
        hub = openHub(context, "STUDENT1", "pass1234", 1, "Faculty of Informatics");
        View[] row = new View[1];
        // The row is kept in an array so the lambda can store the bound row it finds.
        waitFor(() -> (row[0] = boundRow(hub.findViewById(R.id.courseList), course)) != null);
        row[0].performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        HomeFragment home = (HomeFragment) hub.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // The home fragment's view exists before its course outline loads, so the wait also needs
        // the group's row.
        waitFor(() -> home.getView() != null && boundRow(home.requireView().findViewById(R.id.rvCourseList), group) != null);
        return home;
    }

    /** The course home's first lecture group's lectures. */
    private LectureListFragment openLectures() throws Exception {
        return openLectures("Introduction to Programming", "Part 1: Programming basics");
    }

    private LectureListFragment openLectures(String course, String group) throws Exception {
        HomeFragment home = openCourse(course, group);
        // Tapping the group replaces the home with the lecture list fragment, tagged
        // "LectureListFragment".
        boundRow(home.requireView().findViewById(R.id.rvCourseList), group).performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment") != null);
        LectureListFragment lectures = (LectureListFragment) hub.getSupportFragmentManager().findFragmentByTag("LectureListFragment");
        // The list is ready once its progress bar is hidden. Only then is `btAll` tapped and the
        // fragment returned.
        waitFor(() -> lectures.getView() != null && lectures.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        lectures.requireView().findViewById(R.id.btAll).performClick();
        return lectures;
    }

    /** Taps a button of the alert the app shows last (the course home may show its tutorial as well). */
    private static void clickDialog(int which) {
        // All shown dialogs are scanned in order and the last showing AlertDialog is kept, so a
        // tutorial shown earlier does not get the tap.
        AlertDialog[] alert = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) alert[0] = (AlertDialog) d;
            return alert[0] != null;
        });
        alert[0].getButton(which).performClick();
        // Main-looper work posted by the button's handler runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lecture keys with their download status. */
    private Map<String, VideoFileStatus> queued() {
        return VideoFileDao.getEntryStatusMap(context);
    }

    /**
     * Runs the download job the app queued, as the system's job scheduler does (it doesn't run
     * jobs here by itself).
     */
    private void runQueuedDownloads() throws Exception {
        // Runs the job body on the calling thread and returns when it does.
        queuedJob().run();
    }

    /** The queued download job, taken from the job scheduler, to run as the system would. */
    private Runnable queuedJob() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The app schedules its download job with id 1. It is cancelled once seen, so the
        // scheduler keeps no pending copy while the test runs the work itself.
        waitFor(() -> scheduler.getPendingJob(1) != null);
        scheduler.cancel(1);
        VideoDownloadJobService service = Robolectric.buildService(VideoDownloadJobService.class).create().get();
        // `onHandleWork` is looked up with `getDeclaredMethod` and opened with `setAccessible`, so
        // it is reached whatever its access level.
        Method work = VideoDownloadJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        return () -> {
            try {
                // Each run passes a fresh intent aimed at the service. The job takes its work from
                // VideoFileDao's queue, not from the intent.
                work.invoke(service, new Intent(context, VideoDownloadJobService.class));
            } catch (ReflectiveOperationException e) {
                // `invoke` wraps exceptions thrown by the job in InvocationTargetException, a
                // ReflectiveOperationException. A failing job therefore fails the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
        };
    }

    /** Taps a lecture's download button and confirms, as the user does; returns the queued lecture's key. */
    private String queueDownload(LectureListFragment lectures, String lecture) throws Exception {
        // The sleep outlasts the 1.5 s gap the list enforces between taps. Without it, a second
        // download queued soon after would be ignored.
        Thread.sleep(1600); // the list takes one tap per 1.5 s
        // The keys are snapshotted first, so the new one can be found by difference afterwards.
        Map<String, VideoFileStatus> before = queued();
        boundRow(lectures.requireView().findViewById(R.id.rvLectureList), lecture).findViewById(R.id.get_app).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Queueing happens after the confirmation, so the map is polled until it has grown by
        // exactly one.
        waitFor(() -> queued().size() == before.size() + 1);
        for (String key : queued().keySet()) if (!before.containsKey(key)) return key;
        // Reached only if the map grew without gaining a key missing from the snapshot.
        throw new AssertionError();
    }

    /** The hub's Downloads tab and its list, once loaded with the given number of rows. */
    private FileManagerFragment downloadsTab(int rows) throws Exception {
        // A fresh hub is built because the Downloads list loads its rows when the screen is
        // created.
        CourseSelectionActivity tabs = Robolectric.buildActivity(CourseSelectionActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(2);
        FileManagerFragment[] list = new FileManagerFragment[1];
        waitFor(() -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                if (f instanceof SavedItemsFragment) {
                    // The list is a child of SavedItemsFragment, so each such fragment's child
                    // manager is searched.
                    for (Fragment c : f.getChildFragmentManager().getFragments()) if (c instanceof FileManagerFragment) list[0] = (FileManagerFragment) c;
                }
            }
            // Waiting on the exact row count ensures the adapter holds every finished download,
            // not just the first rows to load.
            return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() == rows;
        });
        // Later taps on the list start activities from this new hub, so it replaces the old one
        // here.
        hub = tabs;
        return list[0];
    }

    private static List<String> rowTexts(FileManagerFragment list, int position) {
        // Builds the row's view at that position from the adapter and collects all the texts in
        // it.
        return texts(list.getListAdapter().getView(position, null, list.getListView()));
    }

    @Test
    public void downloadButtonSavesTheLectureWithItsFilesForOfflineViewing() throws Exception {
        String key = queueDownload(openLectures(), "No.1 Variables and Types");
        // Before the job runs, the lecture is recorded as queued (ENTRY), along with its movie URL
        // in `url_token`.
        assertEquals(VideoFileStatus.ENTRY, VideoFileDao.getDownloadStatusByKey(context, key));
        String movie = VideoFileDao.queryVideoValues(context, key).getAsString("url_token");
        assertTrue(movie.startsWith("https://media.campus.example/vod/7001_224k.mp4?tk="));
        runQueuedDownloads();
        // After one job run, the record reads OK at 100 percent.
        assertEquals(VideoFileStatus.OK, VideoFileDao.getDownloadStatusByKey(context, key));
        assertEquals(100, VideoFileDao.getDownloadPercentByKey(context, key));
        File files = context.getFilesDir();
        // The saved movie's length matches the Content-Length the server reports for the same URL,
        // so it was written in full.
        assertEquals(new URL(movie).openConnection().getContentLengthLong(), new File(files, "7001_224k.mp4").length());
        // The lecture's folder under its id also holds its slide images, subtitles and thumbnails.
        assertTrue(new File(files, "7001/doc/Cut00004.jpg").exists() && new File(files, "7001/sdoc/Cut00001.jpg").exists());
        assertTrue(new File(files, "7001/subtitle/en.vtt").exists() && new File(files, "7001/thumb_c/mdoc/Cut00002.jpg").exists());
        // The finished download's notification opens the hub's Downloads tab.
        StatusBarNotification done = null;
        // Every active notification is checked, and the one titled with the completion string is
        // kept.
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (context.getString(R.string.download_completed).equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))) done = n;
        }
        // The app clears the intent of its posted notification object afterwards, which a device
        // doesn't see (it keeps a copy); take the pending intent as the system keeps it.
        Intent tap = shadowOf(PendingIntent.getActivity(context, done.getId(), new Intent(context, CourseSelectionActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).getSavedIntent();
        assertEquals(key, tap.getStringExtra("video_key"));
        CourseSelectionActivity opened = Robolectric.buildActivity(CourseSelectionActivity.class, tap).setup().get();
        // Opening the hub with that intent switches it to page 2, the Downloads tab.
        waitFor(() -> ((ViewPager) opened.findViewById(R.id.container)).getCurrentItem() == 2);
    }

    @Test
    public void downloadsTabListsTheDownloadedLectureAndPlaysItOffline() throws Exception {
        String key = queueDownload(openLectures(), "No.1 Variables and Types");
        runQueuedDownloads();
        FileManagerFragment list = downloadsTab(1);
        // A row shows course and organisation joined by a full-width "＞", then the lecture title
        // and its 5-minute length.
        assertTrue(rowTexts(list, 0).containsAll(List.of("Introduction to Programming＞Faculty of Informatics", "Variables and Types", "05:00")));
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent player = nextStarted(hub);
        // Playback from a download uses the STORAGE protocol and a file-provider URI named after
        // the movie file.
        assertEquals("STORAGE", player.getStringExtra("protocol"));
        assertEquals("content://com.dorvora.fileproviderzebra/7001_224k.mp4", player.getStringExtra("storage_uri"));
        assertEquals(key, player.getStringExtra("video_key"));
        assertEquals(7001, player.getIntExtra("prgId", 0));
    }

    @Test
    public void aLectureOfATxCourseDownloadsAndPlaysOffline() throws Exception {
        // A lecture from another course and group, which downloads to its own movie file.
        String key = queueDownload(openLectures("Data Structures", "Unit 1: Linear structures"), "No.1 Arrays and Lists");
        runQueuedDownloads();
        assertEquals(VideoFileStatus.OK, VideoFileDao.getDownloadStatusByKey(context, key));
        assertTrue(new File(context.getFilesDir(), "7101_224k.mp4").length() > 0);
        FileManagerFragment list = downloadsTab(1);
        assertTrue(rowTexts(list, 0).contains("Arrays and Lists"));
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent player = nextStarted(hub);
        assertEquals("content://com.dorvora.fileproviderzebra/7101_224k.mp4", player.getStringExtra("storage_uri"));
        assertEquals(key, player.getStringExtra("video_key"));
    }

    @Test
    public void courseHomeSavedTabListsTheCoursesDownloads() throws Exception {
        queueDownload(openLectures(), "No.1 Variables and Types");
        runQueuedDownloads();
        // Reopening the course rebuilds the hub, so the home fragment reads the finished download.
        HomeFragment home = openCourse();
        home.requireView().findViewById(R.id.btLecture).performClick();
        // The lecture tab is selected first, then the saved sub-tab, which shows a list of this
        // course's downloads.
        home.requireView().findViewById(R.id.btSaved).performClick();
        FileManagerFragment[] list = new FileManagerFragment[1];
        waitFor(() -> {
            Fragment all = hub.getSupportFragmentManager().findFragmentByTag("AllDownloadFragment");
            // That list is a FileManagerFragment nested in the fragment tagged
            // "AllDownloadFragment".
            list[0] = all == null ? null : (FileManagerFragment) all.getChildFragmentManager().findFragmentByTag("FileManagerFragment");
            return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() == 1;
        });
        assertEquals(List.of("Variables and Types"), titles(list[0]));
    }

    /** The lectures the Downloads list shows, in its order. */
    private static List<String> titles(FileManagerFragment list) {
        // For each row, adds whichever of the two known titles its texts contain, so the result
        // follows the list's order.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            for (String title : List.of("Variables and Types", "Control Flow")) if (rowTexts(list, i).contains(title)) out.add(title);
        }
        return out;
    }

    private void downloadTwoLectures() throws Exception {
        LectureListFragment lectures = openLectures();
        queueDownload(lectures, "No.1 Variables and Types");
        runQueuedDownloads();
        // Download times are stored to the second, so without this gap the two lectures could tie
        // and the sort order would not be fixed.
        Thread.sleep(1000); // download times are kept to the second
        queueDownload(lectures, "No.2 Control Flow");
        runQueuedDownloads();
    }

    @Test
    public void searchSuggestionsAndSortFollowTheKeywordsAndDownloadTimes() throws Exception {
        downloadTwoLectures();
        FileManagerFragment list = downloadsTab(2);
        // By default the list shows the newer download first. `btSort` flips the order, putting
        // the older download first.
        assertEquals(List.of("Control Flow", "Variables and Types"), titles(list));
        list.requireView().findViewById(R.id.btSort).performClick();
        assertEquals(List.of("Variables and Types", "Control Flow"), titles(list));
        // typing searches the lectures' keywords and suggests the matching ones
        SearchView search = list.requireView().findViewById(R.id.search_text);
        search.setQuery("variables", false);
        // Filtering and suggestions update separately, so the wait covers both the one-row list
        // and a non-null suggestion cursor.
        waitFor(() -> list.getListAdapter().getCount() == 1 && search.getSuggestionsAdapter().getCursor() != null);
        assertEquals(List.of("Variables and Types"), titles(list));
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertTrue(suggestions.moveToFirst());
        assertEquals(1, suggestions.getCount());
        // Column 1 of the suggestion cursor holds the text shown for the matching lecture.
        assertTrue(suggestions.getString(1).contains("Variables and Types"));
        search.setQuery("loops", false);
        // A query that matches no keyword empties the list and shows its empty view.
        waitFor(() -> list.requireView().findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void deletingCheckedLecturesRemovesTheirRowsAndMovies() throws Exception {
        downloadTwoLectures();
        FileManagerFragment list = downloadsTab(2);
        // `check_edit` puts the list in multiple-choice mode for deleting.
        list.requireView().findViewById(R.id.check_edit).performClick();
        waitFor(() -> list.getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE && list.getListAdapter().getCount() == 2);
        // The row is found by title, so this does not depend on which sort order is in effect.
        int older = titles(list).indexOf("Variables and Types");
        list.getListView().performItemClick(list.getListAdapter().getView(older, null, list.getListView()), older, older);
        // `fab` deletes the checked rows after a confirmation, then shows a toast.
        list.requireView().findViewById(R.id.fab).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> context.getString(R.string.deleted_attached_files).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals(List.of("Control Flow"), titles(list));
        // Only the checked lecture's movie is removed; the other lecture's movie stays.
        assertFalse(new File(context.getFilesDir(), "7001_224k.mp4").exists());
        assertTrue(new File(context.getFilesDir(), "7002_224k.mp4").exists());
        // A newly opened Downloads tab also lists just one row, so the delete reached the stored
        // records.
        assertEquals(1, downloadsTab(1).getListAdapter().getCount());
    }

    @Test
    public void pausingAQueuedDownloadKeepsItFromRunningAndResumingRunsIt() throws Exception {
        String key = queueDownload(openLectures(), "No.1 Variables and Types");
        FileManagerFragment list = downloadsTab(1);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // A queued lecture that has not started yet shows the "ready" text.
        waitFor(() -> texts(row).contains(context.getString(R.string.ready)));
        tapDownloadAction(list, R.string.pauseDownload);
        // Pausing sets the record to NG. A later job run skips it, so no movie file is written.
        assertEquals(VideoFileStatus.NG, VideoFileDao.getDownloadStatusByKey(context, key));
        runQueuedDownloads();
        assertEquals(VideoFileStatus.NG, VideoFileDao.getDownloadStatusByKey(context, key));
        assertFalse(new File(context.getFilesDir(), "7001_224k.mp4").exists());
        tapDownloadAction(list, R.string.resume);
        // Resuming puts the record back to ENTRY, and the next job run downloads it.
        waitFor(() -> VideoFileDao.getDownloadStatusByKey(context, key) == VideoFileStatus.ENTRY);
        runQueuedDownloads();
        assertEquals(VideoFileStatus.OK, VideoFileDao.getDownloadStatusByKey(context, key));
        assertTrue(new File(context.getFilesDir(), "7001_224k.mp4").length() > 0);
    }

    @Test
    public void aDownloadPausedWhileLoadingResumesWhereItStopped() throws Exception {
        String key = queueDownload(openLectures(), "No.1 Variables and Types");
        String movie = VideoFileDao.queryVideoValues(context, key).getAsString("url_token");
        FileManagerFragment list = downloadsTab(1);
        // the system runs the download job on a thread of its own
        Thread job = new Thread(queuedJob());
        job.start();
        // The pause has to land while the record is LOADING, that is, mid-transfer.
        waitFor(() -> VideoFileDao.getDownloadStatusByKey(context, key) == VideoFileStatus.LOADING);
        tapDownloadAction(list, R.string.pauseDownload);
        while (job.isAlive()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        File file = new File(context.getFilesDir(), "7001_224k.mp4");
        long kept = file.length(), size = new URL(movie).openConnection().getContentLengthLong();
        // A partial file is kept, larger than 0 and smaller than the full size.
        assertTrue(kept > 0 && kept < size);
        assertEquals(VideoFileStatus.NG, VideoFileDao.getDownloadStatusByKey(context, key));
        tapDownloadAction(list, R.string.resume);
        runQueuedDownloads();
        assertEquals(VideoFileStatus.OK, VideoFileDao.getDownloadStatusByKey(context, key));
        assertEquals(size, file.length());
        List<standin.Request> fetched = server.requests("media.campus.example/vod/7001_224k.mp4");
        // The resumed job asks only for the rest of the file. For example, if 40000 bytes were
        // kept, the last request carries "bytes=40000-".
        assertEquals("bytes=" + kept + "-", fetched.get(fetched.size() - 1).headers.get("range"));
    }

    /** Taps the list's only row and the action the download dialog offers. */
    private void tapDownloadAction(FileManagerFragment list, int action) {
        waitFor(() -> list.getListAdapter().getCount() == 1);
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("DownloadActionDialog") != null);
        Dialog dialog = ((DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("DownloadActionDialog")).getDialog();
        TextView offered = dialog.findViewById(R.id.tvDownloadAct);
        // If the offered text is not the expected action, the test fails here, so a wrong download
        // state is caught before anything is tapped.
        assertEquals(context.getString(action), offered.getText().toString());
        offered.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lectureMaterialDownloadsAndOpensThroughTheProviders() throws Exception {
        LectureListFragment lectures = openLectures();
        View row = boundRow(lectures.requireView().findViewById(R.id.rvLectureList), "No.1 Variables and Types");
        assertEquals(View.VISIBLE, row.findViewById(R.id.attach_file).getVisibility());
        row.findViewById(R.id.attach_file).performClick();
        // The tap schedules its work 200 ms later, so the main looper is advanced by that much
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the tap waits 200 ms before it asks
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent viewer = nextStarted(hub);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a PDF through the cached-file provider, and the last path segment names
        // the file stored under `materials`.
        assertEquals("com.dorvora.cached_file", viewer.getData().getAuthority());
        File stored = new File(context.getFilesDir(), "materials/" + viewer.getData().getLastPathSegment());
        // The bytes are decoded as ISO-8859-1, which maps each byte to one character, and then
        // checked for the PDF header.
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        // the material is kept: its row names the file, and the material provider serves it by its URL
        String url = "https://www.campus.example/svlAC/GetMaterial?mid=m7001";
        // The material provider finds the kept file by its source URL and returns its name and
        // stored path.
        try (Cursor c = context.getContentResolver().query(VideoMaterialProvider.contentUri, null, "url = ?", new String[]{url}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("variables-notes.pdf", c.getString(c.getColumnIndex("filename")));
            assertEquals(stored.getPath(), c.getString(c.getColumnIndex("filepath")));
        }
        // The material request carries the account id in `u`, and the PDF itself is fetched only
        // once.
        assertEquals("STUDENT1", server.requests("www.campus.example/svlAC/GetMaterial").get(0).param("u"));
        assertEquals(1, server.requests("www.campus.example/asp/material/m7001/variables-notes.pdf").size());
    }

    @Test
    public void reportPdfPageDownloadsThePdfToTheSavingLocation() throws Exception {
        RecyclerView outline = openCourse().requireView().findViewById(R.id.rvCourseList);
        waitFor(() -> boundRow(outline, "Report form") != null);
        boundRow(outline, "Report form").performClick();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, nextStarted(hub)).setup().get();
        WebView page = screen.findViewById(R.id.ort_pdf_view);
        // The page loads through the secure auth URL's redirect. It passes the target page
        // URL-encoded, the account id and the session's auth token.
        assertEquals(CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode("https://www.portal.example/ort/pdf", "UTF-8")
                + "&u=STUDENT1&a=" + SessionPrefs.getAuthToken(context), shadowOf(page).getLastLoadedUrl());
        // The page can't render here: hand its link to the report to the WebView's client, as a tap does.
        String report = "https://www.portal.example/svlltepdfmaker/PdfView?id=r2024&key=7c1e0b52";
        // A return of true means the client takes the link over instead of letting the WebView
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, report));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent viewer = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The report is saved under `attach_files`, and the viewer intent names that same file.
        File saved = new File(context.getFilesDir(), "attach_files/study_report_2024.pdf");
        assertEquals(saved.getName(), viewer.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains("Study report 2024 of STUDENT1"));
    }

    @Test
    public void onMobileDataTheDownloadAsksFirstAndALectureThatDoesNotFitStops() throws Exception {
        LectureListFragment lectures = openLectures();
        // only mobile data, no Wi-Fi: the app asks before it downloads over it
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        // The shadow reports mobile data as connected and active. With no Wi-Fi set up, this is
        // enough for the app to treat the connection as mobile.
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        phone.setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        boundRow(lectures.requireView().findViewById(R.id.rvLectureList), "No.1 Variables and Types").findViewById(R.id.get_app).performClick();
        // The first confirmation is the download prompt. On mobile data it leads to a second
        // prompt whose positive button carries the `cannot_use_3g_yes` text.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && context.getString(R.string.cannot_use_3g_yes).equals(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        // Nothing is queued until that second prompt is accepted.
        assertTrue(queued().isEmpty());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting saves the mobile-data setting. After that, a repeated download only needs the
        // usual confirmation.
        assertTrue(VideoSettings.getUsing3g(context));
        String key = queueDownload(lectures, "No.1 Variables and Types");
        // 100 KB left on the device: the movie doesn't fit, nothing is written and the user is told
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 25, 25);
        runQueuedDownloads();
        // The job gives up before writing: the record is NG and no movie file exists.
        assertEquals(VideoFileStatus.NG, VideoFileDao.getDownloadStatusByKey(context, key));
        assertFalse(new File(context.getFilesDir(), "7001_224k.mp4").exists());
        boolean told = false;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Each active notification's text is compared, and any one carrying the lack-of-space
            // text is enough.
            told |= context.getString(R.string.lack_of_space).equals(n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(told);
    }
}
