/*
 * Plays a lecture video next to its slide documents, keeps a per-10-second record of the parts
 * watched and prompts for shake-based attendance checks at set times. onCreate reads the lecture
 * lists from the Intent and the stored start position, and startPlayer prepares the VideoView.
 * onPostResume restarts playback and three background loops: SlideSyncThread swaps slides,
 * BitDataThread counts watched slots and redraws the chart, and AttendanceThread posts
 * ShakeAuthRunnable prompts that share positions, keys and statusMap with the prompt classes.
 * onPause stops the loops, saves the position and stops playback. Playback errors or a lost
 * connection show a tap-to-retry message.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.VideoIndexAdapter;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoQuality;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.receiver.AuthSyncReceiver;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.view.ACVideoView;
import com.dorvora.android.acmobileandroidzebra.view.ZoomableImageView;
import com.dorvora.android.acmobileandroidzebra.widget.ACMediaController;

import app.async.VideoThumbnailTask;
import app.auth.AuthTokenManager;
import app.auth.LearningParamsKeyParser;
import app.auth.PrgDetailFetcher;
import app.locale.LocaleStrings;
import app.net.VideoPlaybackPrefs;
import app.net.VideoSettings;
import sensor.PlayerLayoutHelper;
import app.ui.AuthDialog;
import app.ui.ScreenState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

@SuppressWarnings("deprecation")
public class VideoPlayerActivity extends SoundPlayerActivity implements
        WifiStateChangeReceiver.WifiDisabledListener {
    /**
     * Watch counts parsed from the stored bit_data column, one entry per 10-second slot;
     * mergeBitData combines them with androidBitData for the chart.
     */
    private List<Integer> bitData;
    /**
     * Watch counts for this device, indexed by position in ms / 10000. BitDataThread raises an
     * entry by one per pass while that slot plays, up to 9, and onCompletion sets the final slot
     * to 1 if it is still 0.
     */
    private List<Integer> androidBitData;
    /**
     * dispStrings and dispTimes are parallel: dispTimes holds attendance check times in seconds,
     * and dispStrings holds the matching text that goes into the prompt's code string.
     */
    private List<String> dispStrings;
    private List<String> dispTimes;
    /**
     * indexTitles, indexTimes, indexTypes, parents, docs and prgPerIds are read with the same
     * index. findIndexForTime picks an index from indexTimes, and that index then selects the
     * slide through prgPerIds and docs.
     */
    private List<String> indexTitles;
    private List<String> indexTimes;
    private List<String> indexTypes;
    private List<String> parents;
    private List<String> docs;
    private List<String> prgPerIds;
    private List<CourseLearning> courseLearnings;
    /**
     * Key for this lecture in the stored bit data rows and in VideoPlaybackPrefs (saved URL and
     * playback position).
     */
    private String videoKey;
    /**
     * Set when the options menu closes; the next slide update asks the slide view for focus and
     * clears it.
     */
    private Boolean needsFocus;
    private WifiStateChangeReceiver wifiReceiver;
    /**
     * True only while restartPlayback starts the three loops. During that window shakes, new
     * prompts and configuration changes are ignored.
     */
    private Boolean resumed;
    /**
     * Written by setAuthDialogShowing; while true, onConfigurationChanged schedules no layout
     * update.
     */
    private Boolean suspended;
    private String attendanceStatus;
    private String completeStatus;
    /**
     * Program length in seconds from the prg_duration extra, or 0 when the extra is missing or not
     * all digits; here it only feeds a log line.
     */
    private Integer prgDuration;
    private PlayerLayoutHelper sensorHelper;
    /**
     * Subtracted from the screen height and added to the slide offset in refreshVideoSize whenever
     * the window is not full screen.
     */
    private int statusBarHeight;
    /**
     * self and activityContext both refer to this instance and are set in the constructor; the
     * prompt classes reach them through getSelf and getActivityContext.
     */
    private VideoPlayerActivity self;
    private VideoPlayerActivity activityContext;
    private ZoomableImageView portraitSlideView;
    private ImageView landscapeSlideView;
    private TextView noSlideView;
    private TextView noSlideLandView;
    private ImageView bitDataView;
    private ACVideoView videoView;
    private ACMediaController mediaController;
    /**
     * Rows of the time table dialog, rebuilt by buildTimeTableDialog each time a video is
     * prepared.
     */
    private ArrayList<VideoIndexRow> indexRows = new ArrayList<>();
    private SlideSyncThread slideSyncThread;
    private BitDataThread bitDataThread;
    private AttendanceThread attendanceThread;
    /**
     * Stays null until a prepared video has at least one index entry of type "0"; both time table
     * paths check it before building a dialog.
     */
    private AlertDialog.Builder timeTableBuilder;
    /**
     * Pixel size of the slide area that computeViewSize sets. showSlide does nothing while either
     * value is 0.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Video size from the MediaPlayer, 0 until known; the ratio getters and isWidescreenVideo test
     * for 0 before dividing.
     */
    private int videoWidth;
    private int videoHeight;
    private AirSearchType airSearchType;
    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * chart tasks posted from BitDataThread touch views there.
     */
    private Handler bitDataHandler = new Handler();
    /**
     * ShakeAuthRunnable instances are posted here from AttendanceThread, so prompts open on the
     * main thread.
     */
    private Handler attendanceHandler = new Handler();
    /**
     * Weak references let slide bitmaps be collected under memory pressure; getCachedBitmap
     * returns null for a collected entry, and the synchronized wrapper guards access from several
     * threads.
     */
    private Map<String, WeakReference<Bitmap>> bitmapCache = Collections
            .synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
    private ScreenState playerControl;
    /**
     * True from onConfigurationChanged until handleConfigChange finishes. Prompts and shakes are
     * ignored while it is set.
     */
    private Boolean configChanging;
    /**
     * 1 after onPause and 0 once onPostResume passes its playback check; handleConfigChange
     * refreshes the slide only at 0.
     */
    private int pauseState;
    /**
     * Playback position in milliseconds. onCreate finishes the activity when the stored row has
     * none, and both the retry path and onPause save from here.
     */
    private Integer currentPosition;
    private ProgressBar loadingProgress;
    private TextView loadingMessage;
    private ProgressBar pauseProgress;
    private TextView videoErrorView;
    private TextView loadingErrorView;
    /**
     * True from startPlayer until onPrepared starts playback. In that time the player's own
     * position does not replace currentPosition.
     */
    private boolean preparing;
    /**
     * True while the retry message is shown, so onPause keeps the saved position instead of
     * reading it from the stopped player.
     */
    private boolean showingError;
    private ImageButton optionButton;
    private ImageButton closeButton;
    private RelativeLayout optionLayout;

    /**
     * Builds a fresh dialog from the stored builder on each call. In full-screen mode the dialog
     * drops its title and sets the full-screen window flag, and requestWindowFeature must run
     * before the dialog is shown.
     */
    private AlertDialog createStyledDialog(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> tintDialogButtons(dialog, di));
        if (playerControl.isFullScreen()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    private void tintDialogButtons(AlertDialog dialog, DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(R.color.option_button_activated,
                        null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(R.color.option_button_activated,
                        null));
    }

    /**
     * Rebuilds indexRows from the index lists. It keeps only entries of type "0"; type "1" and any
     * other type are skipped. Each entry's seconds become an mm:ss label and a start in ms, so
     * "125" gives "02:05" and 125000. times stays in step with indexRows, so a clicked row
     * position maps straight to its seek target.
     */
    private void buildTimeTableDialog() {

        indexRows.clear();
        List<Integer> times = new ArrayList<Integer>();
        // The loop runs over indexTitles.size(), so indexTypes, indexTimes, prgPerIds and parents
        // must be at least that long.
        for (int c = 0; c < indexTitles.size(); c++) {
            if (!"1".equals(indexTypes.get(c))) {
                if ("0".equals(indexTypes.get(c))) {
                    Integer time = Integer.valueOf(indexTimes.get(c));
                    Integer min = time / 60;
                    Integer sec = time % 60;
                    VideoIndexRow row = new VideoIndexRow();
                    row.setThumbnail(videoSourceProtocol.getUrl(prgPerIds.get(c),
                            parents.get(c)));
                    row.setTimeLabel(ImageUtil.padTwoDigits(min) + ":"
                            + ImageUtil.padTwoDigits(sec));
                    row.setTitle(indexTitles.get(c));
                    row.setStartMillis(time * 1000);
                    times.add(time);
                    indexRows.add(row);
                }
            }
        }

        // With no rows, timeTableBuilder keeps its earlier value (null on a first build) and the
        // menu paths show the "no time table" toast.
        if (indexRows.isEmpty()) {
            return;
        }

        VideoIndexAdapter adapter = new VideoIndexAdapter(self,
                R.layout.video_index_row, indexRows, videoSourceProtocol,
                videoView);

        timeTableBuilder = new AlertDialog.Builder(self);

        // Holds the row seconds for the click listener, one entry per adapter position.
        final Integer[] t = times.toArray(new Integer[] {});
        timeTableBuilder.setCancelable(true);
        timeTableBuilder.setTitle(R.string.title_time_table);
        timeTableBuilder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // go to the time table
                        int curPosition = t[item] * 1000; // In millisecond

                        // Pausing before the seek and starting after it resumes playback at the
                        // chosen section even if the video was paused.
                        videoView.pause();
                        videoView.seekTo(curPosition);
                        videoView.start();
                    }
                });
    }

    /**
     * Shows the play-error text over the loading area if loading is still on, otherwise over the
     * pause area, which turns black, and makes the text tappable. A tap clears the message, shows
     * the pause spinner and decides on a new thread whether a restart can work. No usable
     * connection means no; an unreachable saved URL leads to a fresh stream detail fetch whose URL
     * goes into the Intent's streaming_url extra; a reachable URL means yes. RestartHandler then
     * gets message 2 (restart at positon) or 1 (show the error again).
     */
    private void showPlayError(final int positon) {
        showingError = true;
        TextView view = null;

        if (isLoading()) {
            loadingProgress.setVisibility(View.GONE);
            loadingMessage.setVisibility(View.GONE);
            loadingErrorView.setVisibility(View.VISIBLE);
            view = loadingErrorView;
        } else {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.video_pause_layout);
            linearLayout.setBackgroundColor(Color.BLACK);
            videoErrorView.setVisibility(View.VISIBLE);
            view = videoErrorView;
        }

        view.setText(StringUtil.fromHtml(self
                .getString(R.string.play_error)));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLoadingOrPauseStatus();
                showPauseProgress();
                new Thread() {
                    @Override
                    public void run() {
                        boolean restartable;
                        NetworkStatus nu = new NetworkStatus(self);
                        // check connection
                        if (nu.hasUsableConnection()) {
                            // The URL saved under videoKey in onCreate.
                            String videoFilePath = VideoPlaybackPrefs.getVideoUrl(self, videoKey);
                            if (!ImageUtil.isUrlReachable(videoFilePath)) {
                                try {
                                    // An exception while getting the token, the stream detail or
                                    // the URI makes the restart unavailable.
                                    AccountCredentials account = AuthTokenManager.getAuthTokenSafe(self);
                                    PrgDetail detail = PrgDetailFetcher
                                            .fetchStreamDetail(LearningParamsKeyParser
                                                    .parse(videoKey,
                                                            account.getAccountId()),
                                                    self);

                                    String url = VideoQuality.getUri(
                                            self,
                                            detail, false,
                                            PlaybackHelper.buildRequestToken(self));

                                    self.getIntent().putExtra(
                                            "streaming_url",
                                            url);
                                    restartable = true;

                                } catch (Exception e) {
                                    AppLog.errorThrowable(e.getMessage(),
                                            e);
                                    restartable = false;
                                }
                            } else {
                                restartable = true;
                            }
                        } else {
                            restartable = false;
                        }

                        // The worker thread cannot touch views. RestartHandler runs on the main
                        // looper and holds the activity only weakly, so a finished activity is
                        // skipped.
                        Handler handler = new RestartHandler(VideoPlayerActivity.this);
                        if (restartable) {
                            // arg1 carries the restart position in ms, and arg2 is unused.
                            handler.sendMessage(handler.obtainMessage(2, positon, 0));
                        } else {
                            handler.sendMessage(handler.obtainMessage(1, positon, 0));
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Undoes showPlayError. While loading, the spinner and message come back; otherwise the pause
     * area turns transparent. In both cases the error view is hidden and loses its click listener.
     */
    private void hideLoadingOrPauseStatus() {
        TextView view;
        if (isLoading()) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.VISIBLE);
            view = loadingErrorView;
        } else {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.video_pause_layout);
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
            view = videoErrorView;
            videoErrorView.setOnClickListener(null);
        }
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        showingError = false;
    }


    /**
     * Portrait: the slide area takes the full width at 4:3 (height = width × 0.75) and shrinks to
     * fit the height left after viewHeightOffset. For example, width 1080 gives 810; with
     * heightPixels 1920 and offset 1300, 810 + 1300 > 1920, so height becomes 620 and width
     * round(620 × 4/3) = 827. Landscape uses a fixed 416 × 320 dp.
     */
    private void computeViewSize(int viewHeightOffset) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = self.getResources().getDisplayMetrics();
            viewWidth = metrics.widthPixels;
            viewHeight = Math.round(viewWidth * 0.75f);

            if (viewHeight + viewHeightOffset > metrics.heightPixels) {
                viewHeight = metrics.heightPixels - viewHeightOffset;
                viewWidth = Math.round(viewHeight * (4 / 3.0f));
            }
        } else {
            viewWidth = ImageUtils.dpToPx(self, 416.0f);
            viewHeight = ImageUtils.dpToPx(self, 320.0f);
        }
    }

    /**
     * The returned task runs on bitDataHandler. It redraws the watched-slot chart only while
     * playerControl.isCompactDisplay() is true. If the two bit lists cannot be merged, the
     * activity cannot play and closes.
     */
    private Runnable buildBitDataTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (!playerControl.isCompactDisplay()) return;

                List<Integer> bitDataList = PrgDetail.mergeBitData(
                        bitData, androidBitData);
                if (bitDataList != null) {
                    BitmapDrawable bmp = ImageUtil.drawChart(self, bitDataList,
                            videoWidth);
                    bitDataView.setImageDrawable(bmp);
                } else {
                    AppLog.error("can not merge bitdata");
                    CampusUtils.showToast(VideoPlayerActivity.this, getString(
                            R.string.can_not_play));
                    finish();
                }
            }
        };
    }

    /**
     * Video width / height, or 1 while either size is unknown. A 1280 × 720 video gives 1.78.
     */
    private float getPortraitRatio() {
        return videoWidth == 0 || videoHeight == 0 ? 1 : (float) videoWidth
                / (float) videoHeight;
    }

    /**
     * Inverse ratio, height / width, or 1 while unknown. A 1280 × 720 video gives 0.5625, so a
     * 1080-pixel-wide portrait view gets a height of 608.
     */
    private float getLandscapeRatio() {
        return videoWidth == 0 || videoHeight == 0 ? 1 : (float) videoHeight
                / (float) videoWidth;
    }

    /**
     * Returns the first i with indexTimes[i] ≤ lecturePosition < indexTimes[i+1]. If none matches,
     * the last assignment leaves the last index. For times 0, 60, 120: 30 → 0, 90 → 1, 500 → 2,
     * and a negative position also gives 2. An empty list returns 0. Entries must be numeric
     * strings, or Integer.valueOf throws NumberFormatException.
     */
    private final int findIndexForTime(final int lecturePosition) {
        int index = 0;
        for (int i = 0; i < indexTimes.size(); i++) {
            if (i < indexTimes.size() - 1
                    && lecturePosition >= Integer.valueOf(indexTimes.get(i))
                    && lecturePosition < Integer
                    .valueOf(indexTimes.get(i + 1))) {
                index = i;
                break;
            }
            index = i;
        }

        return index;
    }

    /**
     * Returns null when the URL was never cached or its bitmap has already been collected.
     */
    private final Bitmap getCachedBitmap(final String slideUrl) {
        Bitmap bmp = null;

        WeakReference<Bitmap> ref = bitmapCache.get(slideUrl);
        if (ref != null) {
            bmp = ref.get();
        }

        return bmp;
    }

    private boolean isLoading() {
        return loading;
    }

    /**
     * The sensor helper also expands and collapses the toolbar above the video.
     */
    private PlayerLayoutHelper getLayoutHelper() {
        return sensorHelper;
    }

    /**
     * Playback goes on only while debugging is off (or allowed) and audio focus is granted.
     */
    private boolean isPlaybackResumable() {
        return PlaybackHelper.checkDebugDisabled(self) && requestAudioFocus();
    }

    /**
     * Stores the position the background service starts from.
     */
    private void beforeBackgroundPlay() {
        VideoPlaybackPrefs.savePlaybackPosition(self, videoKey, currentPosition);
    }

    /**
     * True between showLoadingLayout and hideLoadingLayout; showPlayError and
     * hideLoadingOrPauseStatus use it to pick the error view.
     */
    boolean loading = false;

    private void showLoadingLayout() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading_layout);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(Color.BLACK);
        }

        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessage.setVisibility(View.VISIBLE);
        loading = true;
    }

    private void hideLoadingLayout() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading_layout);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        loadingProgress.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.GONE);
        loading = false;
    }



    /**
     * Sets the pause area back to transparent, in case showPlayError left it black, before showing
     * the spinner.
     */
    private void showPauseProgress() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.video_pause_layout);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        pauseProgress.setVisibility(View.VISIBLE);
    }

    private void hidePauseProgress() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.video_pause_layout);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        pauseProgress.setVisibility(View.GONE);
    }

    /**
     * Loads slideUrl into the slide view for the current orientation, sized to viewWidth ×
     * viewHeight. With animation the load goes through VideoThumbnailTask, and a rejected
     * execution only logs, leaving the old slide. Without animation a plain thread loads the
     * bitmap and posts it through mainHandler, keeping the old image if the load returns null.
     * Callers run it on the main thread; SlideSyncThread posts it through mainHandler.
     */
    private void showSlide(final String slideUrl,
                           final boolean changeAnimationEnabled) {
        // The area is not known until refreshVideoSize has run computeViewSize.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        final Bitmap bmp = getCachedBitmap(slideUrl);
        final Boolean isChange = Boolean.valueOf(bmp != null);
        final ImageView imageView;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageView = portraitSlideView;
        } else {
            imageView = landscapeSlideView;
        }

        if (changeAnimationEnabled) {
            try {
                new VideoThumbnailTask(getApplicationContext(), imageView,
                        videoSourceProtocol, viewWidth,
                        viewHeight, 1).execute(slideUrl);
            } catch (RejectedExecutionException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } else {
            new Thread() {
                @Override
                public void run() {
                    final Bitmap loaded = ImageUtil.loadBitmap(slideUrl,
                            getApplicationContext(), videoSourceProtocol,
                            viewWidth, viewHeight, 1);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loaded != null) {
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            }.start();
        }

        // A bitmap found in the weak cache for this URL is dropped after the load has started.
        if (isChange) {
            bitmapCache.remove(slideUrl);
        }

        // Consumes the focus request made when the options menu closed.
        if (needsFocus) {
            imageView.requestFocus();
            needsFocus = Boolean.FALSE;
        }
    }

    /**
     * Carries slide loads and focus requests from background threads; stopSlideThread clears every
     * message pending on it.
     */
    private Handler mainHandler = new Handler();

    /**
     * Cancelling only clears the old loop's flag, so that loop ends after its current sleep while
     * the new one starts.
     */
    private void startSlideThread() {
        if (slideSyncThread != null) {
            slideSyncThread.cancel();
        }
        slideSyncThread = new SlideSyncThread();
        slideSyncThread.start();
    }

    /**
     * Also drops slide updates already posted, so a late load cannot land after onPause.
     */
    private void stopSlideThread() {
        if (slideSyncThread != null) {
            slideSyncThread.cancel();
            mainHandler.removeCallbacksAndMessages(null);
            slideSyncThread = null;
        }
    }

    /**
     * Same replace pattern as startSlideThread. onPause and onDestroy cancel the loop without
     * restarting it.
     */
    private void startBitDataThread() {
        if (bitDataThread != null) {
            bitDataThread.cancel();
        }
        bitDataThread = new BitDataThread();
        bitDataThread.start();
    }



    /**
     * The new Handler binds to the calling thread's looper. ShakeAuthRunnable calls this from the
     * attendance handler on the main thread, so AuthTimeoutRunnable runs there too.
     */
    private Thread createAuthThread(int minSec, int maxSec, Integer time,
                                    int orientation, AuthDialog dialog) {
        Handler handler = new Handler();

        Thread t = new AuthTimeoutThread(this, time, handler, dialog, minSec,
                maxSec, orientation);
        return t;
    }

    private Runnable createAuthRunnable(int minSec, int maxSec, Integer time,
                                        String codeStr) {
        return new ShakeAuthRunnable(this, time, codeStr, minSec, maxSec);
    }

    /**
     * Cancels any earlier loop first; the old one ends after its current one-second wait.
     */
    private void startAttendanceThread() {
        if (attendanceThread != null) {
            attendanceThread.cancel();
        }
        attendanceThread = new AttendanceThread();
        attendanceThread.start();
    }

    /**
     * Stores the player position in currentPosition and shows the slide of the index section that
     * contains it: 95400 ms → 95 s → the index whose time range holds 95. It does nothing when
     * playerControl.hasEntries() is false.
     */
    private void refreshSlide(boolean changeAnimation) {

        if ( !playerControl.hasEntries() ) {
            return;
        }

        currentPosition = videoView.getCurrentPosition();
        int videoPosition = currentPosition / 1000;

        int index = findIndexForTime(videoPosition);

        final String slideUrl = videoSourceProtocol.getUrl(prgPerIds.get(index),
                docs.get(index));

        showSlide(slideUrl, changeAnimation);
    }

    /**
     * Sizes the video to the screen while keeping its aspect ratio, then lays out the slide area
     * and the chart. Portrait fills the width; landscape fills the available height and drops to
     * the full width if that overflows. For example, a landscape 1920 × 1080 screen outside full
     * screen with a 63 px status bar and a 4:3 video gives height 1017 and width round(1017 ×
     * 1.333) = 1356.
     */
    private void refreshVideoSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int newWidth = metrics.widthPixels;
        int newHeight = metrics.heightPixels;
        if ( !this.playerControl.isFullScreen() ) {
            newHeight -= statusBarHeight;
        }

        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

            // In portrait an expanded toolbar is collapsed before the video takes the full width.
            if (getLayoutHelper().isExpanded() ) {
                getLayoutHelper().toggle();
            }

            newHeight = Math.round(newWidth * getLandscapeRatio());
        } else {
            newWidth = Math.round(newHeight * getPortraitRatio());


            // A wider video overflows: 21:9 at height 1017 needs 2373 px, so width becomes 1920
            // and height round(1920 × 0.4286) = 823.
            if (newWidth > metrics.widthPixels) {
                newWidth = metrics.widthPixels;
                newHeight = Math.round(newWidth * getLandscapeRatio());
            }
        }

        videoView.setVideoDimensions(newWidth, newHeight);
        videoView.getHolder().setFixedSize(newWidth, newHeight);

        // The view stays hidden until the video height is known.
        if (videoHeight != 0) {
            videoView.setVisibility(VideoView.VISIBLE);
        }

        if (mediaController != null) {
            mediaController.hide();
        }

        // The slide's height budget subtracts the video, the chart in compact display, the status
        // bar outside full screen, and in portrait the navigation bar.
        int viewHeightOffset = newHeight;
        if ( playerControl.isCompactDisplay() ) {
            viewHeightOffset += bitDataView.getHeight();
        }

        if ( !this.playerControl.isFullScreen() ) {
            viewHeightOffset += statusBarHeight;
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewHeightOffset += navBarHeight;
            }
        }

        computeViewSize(viewHeightOffset);

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitSlideView.setVisibility(ImageView.VISIBLE);
            portraitSlideView.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) viewWidth, (int) viewHeight));
            landscapeSlideView.setVisibility(View.GONE);

            if ( !playerControl.hasEntries() ) {
                noSlideView.setVisibility(TextView.VISIBLE);
            }
            else {
                noSlideView.setVisibility(TextView.GONE);
            }
            noSlideView.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) viewWidth, (int) viewHeight));
            noSlideView.setGravity(Gravity.CENTER);
            noSlideLandView.setVisibility(TextView.GONE);
            bitDataView.setVisibility(ImageView.VISIBLE);
        } else {
            portraitSlideView.setVisibility(ImageView.GONE);
            noSlideView.setVisibility(TextView.GONE);
            bitDataView.setVisibility(ImageView.GONE);

            // Full-slide mode with no slides is switched off at once and explained with a toast,
            // so the landscape view never shows an empty slide area.
            if ( playerControl.isFullSlide() ) {
                if ( playerControl.hasEntries() ) {
                    landscapeSlideView
                            .setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                    landscapeSlideView.setVisibility(ImageView.VISIBLE);
                    noSlideLandView.setVisibility(TextView.GONE);
                }
                else {
                    playerControl.disableFullSlide();
                    landscapeSlideView.setVisibility(ImageView.GONE);
                    CampusUtils.showToast(self,
                            LocaleStrings.getLocalizedString(self, R.string.no_slide));
                }
            } else {
                landscapeSlideView.setVisibility(ImageView.GONE);
                noSlideLandView.setVisibility(TextView.GONE);
            }
        }

        TableRow row = findViewById(R.id.video_table_row);

        row.setGravity(Gravity.CENTER);
    }

    /**
     * Added to the slide offset only in portrait outside full screen.
     */
    private int navBarHeight;

    /**
     * Sets state flags before any lifecycle call. self and activityContext point to this instance
     * so that inner classes and the prompt classes can reach it.
     */
    public VideoPlayerActivity() {
        menuReady = false;
        needsFocus = false;
        firstStart = true;
        configChanging = false;
        resumed = false;
        suspended = false;
        preparing = false;
        showingError = false;
        self = this;
        activityContext = this;
        viewWidth = 0f;
        viewHeight = 0f;
        pauseState = 0;
        loading = false;
    }

    /**
     * In portrait, a roughly 16:9 video (ratio 1.6–1.8, or height still unknown) collapses the
     * toolbar and hides the option buttons; other portrait videos and all landscape layouts keep
     * them visible. Compact display also closes the options menu.
     */
    private void updateOptionLayout() {

        if ( playerControl.isCompactDisplay() ) {
            closeOptionsMenu();
        }

        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isWidescreenVideo()) {
                getLayoutHelper().collapse();
                optionLayout.setVisibility(View.GONE);
            }
            else {
                getLayoutHelper().expand();
                optionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            getLayoutHelper().expand();
            optionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only portrait changes window flags: 320 × 480 at density 1.0, 240 × 320 at density 0.75 and
     * tablet layouts get the normal window, and other portrait devices go full screen. In
     * landscape the flags stay as they were.
     */
    private void updateScreenStyle() {
        Configuration config = getResources().getConfiguration();

        DisplayMetrics metrics = self.getResources().getDisplayMetrics();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (getResources().getDisplayMetrics().density == 1.0
                    && metrics.widthPixels == 320 && metrics.heightPixels == 480){
                playerControl.applyNormalScreenFlags(getWindow());
            }
            else if (getResources().getDisplayMetrics().density == 0.75
                    && metrics.widthPixels == 240 && metrics.heightPixels == 320){
                playerControl.applyNormalScreenFlags(getWindow());
            }
            else if (DeviceUtils.isTabletLayout(self)) {
                playerControl.applyNormalScreenFlags(getWindow());
            } else {
                playerControl.applyFullScreenFlags(getWindow());
            }
        }
    }

    private Boolean menuReady;

    /**
     * The screen-mode items resize through refreshVideoSize before the item title changes to the
     * new label. Locking the orientation pins the current screen orientation, and unlocking
     * requests VideoPlayerRotate.UNSPECIFIED. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.v_full_screen:

                playerControl.applyScreenMode(getWindow());
                refreshVideoSize();
                item.setTitle(playerControl.getFullScreenLabel());
                break;

            case R.id.v_full_slide:
                playerControl.toggleFullSlide();
                refreshVideoSize();
                item.setTitle(playerControl.getFullSlideLabel());
                break;
            case R.id.v_time_table:
                if ( playerControl.hasEntries() && timeTableBuilder != null ) {
                    AlertDialog timeTableDialog = createStyledDialog(timeTableBuilder);
                    timeTableDialog.show();
                } else {
                    CampusUtils.showToast(self,
                            self.getString(R.string.no_title_time_table));
                }

                break;
            case R.id.v_lock_orientation:
                playerControl.toggleOrientationLockable();
                Integer screenOrientation = VideoPlayerRotate.UNSPECIFIED
                        .getScreen();

                if ( playerControl.isOrientationLockable() ) {
                    screenOrientation = DeviceUtils
                            .getScreenOrientation(self);
                }

                setRequestedOrientation(screenOrientation);
                item.setTitle(playerControl.getOrientationLabel());
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Portrait and landscape inflate different menus. The full-screen item, and in landscape the
     * full-slide item, are enabled here only while menuReady is true, which handleConfigChange
     * sets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.menu.videoplayer_menu, menu);
        } else {
            inflater.inflate(R.menu.videoplayer_menu_land, menu);

            if (menuReady) {
                menu.findItem(R.id.v_full_slide).setEnabled(true);
            }
        }

        menu.findItem(R.id.v_full_screen).setTitle(playerControl.getFullScreenLabel());
        if (menuReady) {
            menu.findItem(R.id.v_full_screen).setEnabled(true);
        }

        MenuItem fullAction = menu.findItem(R.id.v_full_slide);
        if (fullAction != null) {
            fullAction.setTitle(playerControl.getFullSlideLabel());
        }
        MenuItem lockRotateAction = menu.findItem(R.id.v_lock_orientation);
        lockRotateAction.setTitle(playerControl.getOrientationLabel());
        lockRotateAction.setEnabled(playerControl.isOrientationUnlocked());

        return true;
    }

    /**
     * Rebuilds the whole menu on every opening so titles follow the current state. menuReady is
     * consumed here, so the extra enabling applies only to the first menu after a configuration
     * change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
        onCreateOptionsMenu(menu);

        if (menuReady) {
            menuReady = false;
        }

        return true;
    }

    /**
     * Hands playback to the background service from currentPosition; the two string arguments are
     * passed empty.
     */
    protected void startStreamingService() {

        String rt = "";
        String uid = "";
        startSoundPlayService(self, videoSourceProtocol, videoKey,
                currentPosition, serviceConnection, rt, uid, true);
    }

    /**
     * Attaches a new media controller and sets the URI only when the path is not empty; otherwise
     * the view keeps its current URI. preparing stays set and the pause spinner shows until
     * onPrepared, which records the video size, seeks to position, wires the controller, sizes the
     * views, shows the slide, starts playback and builds the time table. Errors pause or show the
     * retry message, and completion marks the last slot and releases resources.
     */
    public void startPlayer(final Integer position,final String videoFilePath) {
        mediaController = new ACMediaController(self);
        mediaController.hide();

        this.videoView.setMediaController(mediaController);
        if ( StringUtil.isNotEmpty(videoFilePath) ) {
            videoView.setVideoURI(Uri.parse(videoFilePath));
        }

        videoView.requestFocus();
        preparing = true;
        showPauseProgress();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Some sources report size 0 at prepare time; the listener records the real size
                // once both sides are nonzero and resizes again.
                if (mp.getVideoWidth() == 0 || mp.getVideoHeight() == 0 ) {
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                            if (width != 0 && height != 0) {
                                videoWidth = width;
                                videoHeight = height;
                                refreshVideoSize();
                            }
                        }
                    });
                }
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();

                // A portrait non-widescreen video gets the toolbar and option buttons; widescreen
                // keeps the state updateOptionLayout set.
                if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if ( !isWidescreenVideo() ) {
                        getLayoutHelper().expand();
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                }

                mediaController.reset();

                AppLog.debug("onPrepared Height:" + videoHeight
                        + " Width:" + videoWidth + " pos:"
                        + position);
                mediaController.hide();
                mediaController.setOnDragPauseListener(dragPauseListener);
                // position is in ms, as read from the store or passed by RestartHandler.
                mp.seekTo(position);
                mediaController.bindButtons();
                mediaController.setOptionButton(optionButton);
                mediaController.setCloseButton(closeButton);

                // Sizes are recalculated with the video dimensions just read, before the slide
                // area is filled.
                refreshVideoSize();
                refreshSlide(false);
                hideLoadingLayout();
                // Cleared before start so that an error from here on uses the player's own
                // position.
                preparing = false;
                mp.start();
                hidePauseProgress();
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer kpi, int i) {
                        // Playback progress as a percentage: 30000 of 120000 ms gives 25.0. It is
                        // only logged.
                        float progress = (float)kpi.getCurrentPosition()/(float)kpi.getDuration()*100f;
                        AppLog.debug("onBufferingUpdate["+i+"]" + " + Pos[" + progress + "][" + (int)Math.floor(progress) + "]");
                    }
                });


                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        String info = ""+what;
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                                info = "MEDIA_INFO_BAD_INTERLEAVING";
                                break;
                            // Buffering start and end show and hide the pause spinner; other info
                            // codes are only logged.
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                hidePauseProgress();
                                info = "MEDIA_INFO_BUFFERING_END";
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                showPauseProgress();
                                info = "MEDIA_INFO_BUFFERING_START";
                                break;
                            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                                info = "MEDIA_INFO_METADATA_UPDATE";
                                break;
                            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                                info = "MEDIA_INFO_NOT_SEEKABLE";
                                break;
                            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                                info = "MEDIA_INFO_UNKNOWN";
                                break;
                            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                                info = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                                break;
                            default:
                                break;
                        }

                        AppLog.debug("onInfo["+info+"]["+extra+"]");
                        // Returning true marks every info event as handled.
                        return true;
                    }
                });

                buildTimeTableDialog();
            }

        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int arg2) {
                // The three named error kinds only pause. Any other code, unless the source is
                // local storage, stops playback and shows the retry message at the last good
                // position.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        String err = "MEDIA_ERROR_SERVER_DIED";
                        AppLog.error(err);
                        mp.pause();
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        String err1 = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                        AppLog.error(err1);
                        mp.pause();
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        String err2 = "MEDIA_ERROR_UNKNOWN";
                        AppLog.error(err2);
                        mp.pause();
                        break;
                    default:
                        String err3 = "MEDIA_ERROR[" + what + "]";
                        AppLog.error(err3);
                        if (VideoSourceProtocol.STORAGE == videoSourceProtocol) {
                            mp.pause();
                            break;
                        }

                        // While preparing, or if the player reports a negative position, the saved
                        // currentPosition is kept.
                        int pos = currentPosition;
                        if ( !preparing && mp.getCurrentPosition() >= 0 ) {
                            pos = mp.getCurrentPosition();
                            currentPosition = pos;
                        }

                        videoView.stopPlayback();
                        hidePauseProgress();
                        showPlayError(pos);

                        break;
                }
                // Returning true marks the error handled, so the MediaPlayer does not go on to
                // call the completion listener.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                //Update BitData when video view has completed
                new Thread() {

                    @Override
                    public void run() {

                        // dataPosition is one below the value roundUpToTenThousands returns; a
                        // value outside androidBitData ends the thread without any change.
                        int currentTime = ImageUtil.roundUpToTenThousands(videoView.getCurrentPosition());

                        int dataPosition = currentTime-1;

                        if (androidBitData == null || dataPosition < 0 || dataPosition >= androidBitData.size()
                                || androidBitData.get(dataPosition) == null) {

                            return;
                        }

                        Integer curValue = androidBitData.get(dataPosition);
                        // Only a slot still at 0 becomes 1; counted slots stay as they are.
                        if (curValue.intValue() == 0) {
                            androidBitData.set(dataPosition, curValue.intValue() + 1);
                        }

                        // The chart redraw is posted to the main-thread handler because this runs
                        // on a worker thread.
                        bitDataHandler.post(buildBitDataTask());
                    }
                }.start();

                releaseResources();

                CampusUtils.showToast(self,
                        self.getString(R.string.play_completed));

                // Makes the next onPause save position 0, so a finished video restarts from the
                // beginning.
                autoPlay = Boolean.TRUE;
            }

        });
    }

    /**
     * An unknown height counts as widescreen. 1280 × 720 gives 1.78 (true); 640 × 480 gives 1.33
     * (false).
     */
    public boolean isWidescreenVideo() {
        if (videoHeight == 0) {
            return true;
        }

        float ratio =  (float) videoWidth / (float) videoHeight;
        AppLog.verbose("Video ratio="+ ratio);
        return ratio >= 1.6 && ratio <= 1.8;
    }

    /**
     * Dialog form of the options menu. The index, full-screen, document and rotate buttons act
     * like the matching menu items and then close the dialog.
     */
    public void showOptionMenu() {
        final Dialog dialog = new Dialog(self);
        dialog.setContentView(R.layout.video_option_menu);
        dialog.setTitle(self.getString(R.string.option));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.show();

        Button index = (Button) dialog.findViewById(R.id.index);
        index.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( playerControl.hasEntries() && timeTableBuilder != null ) {
                    AlertDialog timeTableDialog = createStyledDialog(timeTableBuilder);
                    timeTableDialog.show();
                } else {
                    CampusUtils.showToast(self,
                            self.getString(R.string.no_title_time_table));
                }
                dialog.dismiss();
            }
        });

        Button fullScreen = (Button) dialog.findViewById(R.id.full_screen);
        fullScreen.setText(playerControl.getFullScreenLabel());
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playerControl.applyScreenMode(getWindow());
                refreshVideoSize();
                dialog.dismiss();
            }
        });

        Button fullDocument = (Button) dialog.findViewById(R.id.document);
        fullDocument.setText(playerControl.getFullSlideLabel());
        fullDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playerControl.toggleFullSlide();
                refreshVideoSize();
                dialog.dismiss();
            }
        });

        Button rotate = (Button) dialog.findViewById(R.id.rotate);
        rotate.setText(playerControl.getOrientationLabel());
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                playerControl.toggleOrientationLockable();
                Integer screenOrientation = VideoPlayerRotate.UNSPECIFIED
                        .getScreen();

                if ( playerControl.isOrientationLockable() ) {
                    screenOrientation = DeviceUtils
                            .getScreenOrientation(self);
                }

                setRequestedOrientation(screenOrientation);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before the base class sets up the window content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clear the flag set by the no-arg constructor on every create.
        super.onCreate(savedInstanceState);

        firstStart = true;
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        videoKey = getIntent().getStringExtra("video_key");
        attendanceStatus = getIntent().getStringExtra("attendance_status");
        completeStatus = getIntent().getStringExtra("complete_status");
        docs = getIntent().getStringArrayListExtra("doc");
        prgPerIds = getIntent().getStringArrayListExtra("prg_per_ids");
        indexTimes = getIntent().getStringArrayListExtra("index_time");
        indexTitles = getIntent().getStringArrayListExtra(
                "index_title");
        indexTypes = getIntent().getStringArrayListExtra("index_type");
        dispStrings = getIntent().getStringArrayListExtra("disp_str");
        dispTimes = getIntent().getStringArrayListExtra("disp_time");
        parents = getIntent().getStringArrayListExtra("parent");
        courseLearnings = getIntent().getParcelableArrayListExtra("course_learnings");
        String duration = getIntent().getStringExtra("prg_duration");
        // The returned value is ignored.
        getIntent().getStringExtra("streaming_url");

        // "3600" gives 3600, while "", "12a" or null give 0.
        prgDuration = duration != null && duration.matches("^\\d+$") ? Integer
                .valueOf(duration) : Integer.valueOf(0);

        statusBarHeight = CampusUtils.getStatusBarHeight(self);
        navBarHeight = CampusUtils.getNavigationBarHeight(self);

        // The extra must name an AirSearchType constant; Enum.valueOf throws for null or an
        // unknown name.
        airSearchType = AirSearchType.valueOf(getIntent().getStringExtra(
                "airsearch"));

        this.playerControl = new ScreenState(this,this.docs);
        updateScreenStyle();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int defaultSreenOrientation = DeviceUtils
                .getScreenOrientation(self);

        int requestedOrientation = VideoSettings.getLectureRotate(self).getScreen();
        // A saved portrait or landscape setting takes the reverse form when the device currently
        // holds that orientation upside down, so the screen does not flip.
        if (requestedOrientation == VideoPlayerRotate.PORTRAIT.getScreen() && defaultSreenOrientation == VideoPlayerRotate.REVERSE_PORTRAIT.getScreen()) {

            requestedOrientation = defaultSreenOrientation;
        }

        else if ( requestedOrientation == VideoPlayerRotate.LANDSCAPE.getScreen() && defaultSreenOrientation == VideoPlayerRotate.REVERSE_LANDSCAPE.getScreen() ) {

            requestedOrientation = defaultSreenOrientation;
        }

        setRequestedOrientation(requestedOrientation);
        setContentView(R.layout.activity_videoplayer);
        // The sensor helper must exist before startPlayer, because onPrepared uses it through
        // getLayoutHelper.
        sensorHelper = new PlayerLayoutHelper(self);
        sensorHelper.reset();

        optionLayout = (RelativeLayout) findViewById(R.id.option_layout);

        optionButton = (ImageButton) findViewById(R.id.option);
        optionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showOptionMenu();
            }
        });

        closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loadingMessage = (TextView) findViewById(R.id.loading_message);
        loadingErrorView = (TextView) findViewById(R.id.loading_error_message);
        pauseProgress = (ProgressBar) findViewById(R.id.video_pause_progress);
        videoErrorView = (TextView) findViewById(R.id.video_error_message);

        noSlideView = (TextView) findViewById(R.id.no_slide);
        noSlideView.setText(LocaleStrings.getLocalizedString(getApplicationContext(),
                R.string.no_slide));
        noSlideView.setGravity(Gravity.CENTER);
        noSlideLandView = (TextView) findViewById(R.id.no_slide_land);
        portraitSlideView = (ZoomableImageView) findViewById(R.id.slide);
        landscapeSlideView = (ImageView) findViewById(R.id.slide_land);
        bitDataView = (ImageView) findViewById(R.id.bit_data);

        setToolbarTitle(getIntent().getStringExtra("prg_title"),true);

        // The tx row is preferred, and the main bit data row is read only when the tx row is
        // empty.
        ContentValues values = BitDataSync.queryTxBitDataRow(self,
                videoKey);
        if (values.size() == 0) {
            values = BitDataSync.queryBitDataRow(self,
                    videoKey);
        }
        // Marks the row as playing with a fresh timestamp; a failed update is only logged and does
        // not stop playback.
        values.put("commit_status",
                TcBitCommit.PLAYING_VIDEO.getStatus());
        values.put("updated", StringUtil.nowTimestamp());
        try {
            BitDataSync.updateBitData(self, values, videoKey);
        } catch (RuntimeException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // A missing current_position means the row cannot be played, so the activity closes before
        // a player starts.
        currentPosition = values
                .getAsInteger("current_position");
        AppLog.debug("start_position=" + currentPosition);
        videoView = (ACVideoView) findViewById(R.id.video_view);

        if (currentPosition == null) {
            CampusUtils.showToast(this,
                    getString(R.string.can_not_play));
            finish();
            return;
        }

        // The URL is saved first because both branches below read it back from VideoPlaybackPrefs.
        VideoPlaybackPrefs.saveVideoUrl(self,videoKey,videoSourceProtocol.getVideoUri(self));
        // Both branches start the player and leave firstStart false: a positive position starts
        // there, and anything else starts at 0.
        if (currentPosition > 0) {
            firstStart = false;
            String videoFilePath = VideoPlaybackPrefs.getVideoUrl(self,videoKey);
            startPlayer(currentPosition,videoFilePath);
        } else {
            String videoFilePath = VideoPlaybackPrefs.getVideoUrl(self,videoKey);
            startPlayer(0,videoFilePath);
            firstStart = false;
        }

        // Only streaming playback listens for Wi-Fi changes; onDestroy unregisters the receiver
        // when it was created.
        if ( VideoSourceProtocol.isStreamingPlay(videoSourceProtocol)) {
            wifiReceiver = new WifiStateChangeReceiver();
            wifiReceiver.setListener(this);
            IntentFilter intentFilter = new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, intentFilter);
        }

        // Runs after startPlayer, when the video size is still unknown; onPrepared sizes again and
        // hides the loading layout this turns on.
        refreshVideoSize();
        updateOptionLayout();
        showLoadingLayout();
    }

    public void showConfigChangedLayout() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.configuration_changed_layout);
        if ( linearLayout != null ) {
            linearLayout.setBackgroundColor(Color.BLACK);
            linearLayout.setWillNotDraw(false);
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideConfigChangedLayout() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.configuration_changed_layout);
        if ( linearLayout != null ) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Debounces configuration changes. Each change posts message 1 with a 50 ms delay, and the
     * handler acts only when no newer message is queued, so a burst is handled once after the last
     * one. The weak reference and the isFinishing check skip an activity that is gone or closing.
     */
    static class ConfigChangeHandler extends Handler {
        private final WeakReference<VideoPlayerActivity> activityRef;
        private static final int CONFIGURATION_CHANGE = 1;

        public ConfigChangeHandler(VideoPlayerActivity activity) {
            this.activityRef = new WeakReference<VideoPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == CONFIGURATION_CHANGE && !hasMessages(CONFIGURATION_CHANGE) ) {
                VideoPlayerActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.showConfigChangedLayout();
                    activity.onPlaybackInterrupted();
                    // The order matters: the cover layout goes up, playback pauses, and
                    // handleConfigChange then resizes, removes the cover and restarts playback.
                    activity.handleConfigChange(activity.getResources().getConfiguration());
                }
            }
        }
    }

    private final ConfigChangeHandler configChangeHandler = new ConfigChangeHandler(this);

    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Changes that arrive inside restartPlayback or while suspended is set get no relayout.
        if (!resumed && !suspended) {
            configChanging = true;
            AppLog.verbose("onConfiguration start");

            configChangeHandler.sendEmptyMessageDelayed(ConfigChangeHandler.CONFIGURATION_CHANGE, 50);
        }
    }

    /**
     * Full-slide mode is switched off on every handled change. The slide refresh runs only when
     * the requested orientation is unspecified and the activity has not been paused since its last
     * resume. configChanging is cleared last, so prompts stay blocked until the relayout is done.
     */
    private void handleConfigChange(Configuration newConfig) {

        playerControl.disableFullSlide();
        updateScreenStyle();
        refreshVideoSize();
        menuReady = true;

        if ((getRequestedOrientation() == VideoPlayerRotate.UNSPECIFIED
                .getScreen()) && pauseState == 0) {
            refreshSlide(false);
        }

        closeOptionsMenu();

        hideConfigChangedLayout();
        resumePlayback();

        configChanging = false;
        AppLog.verbose("onConfiguration end");
    }

    /**
     * Starts the view, hides the spinner and resets the toolbar for the current orientation.
     */
    private void resumePlayback() {

        videoView.start();
        hidePauseProgress();
        updateOptionLayout();
    }

    /**
     * resumed is true only while the three loops are started, and it is cleared right after the
     * start calls return.
     */
    private void restartPlayback() {

        resumed = true;
        startSlideThread();
        startBitDataThread();
        startAttendanceThread();
        resumed = false;
    }

    /**
     * The player stops, the Wi-Fi receiver is unregistered, caches are cleared and the bit data
     * loop is cancelled; the stored video state is removed on a worker thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        BitmapCache.clearBitmaps();
        bitmapCache.clear();
        timeTableBuilder = null;
        if (bitDataThread != null) {
            bitDataThread.cancel();
            bitDataThread = null;
        }

        new Thread(){
            @Override
            public void run() {
               VideoPlaybackPrefs.clearVideoState(self,videoKey);
            }
        }.start();
    }

    /**
     * Back always finishes the activity; Home is consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * True until onCreate starts the player; onPause and onPostResume save or restart only once it
     * is false.
     */
    private Boolean firstStart;

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The sensor is enabled only while the options menu is open.
        playerControl.enableSensor();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        playerControl.disableSensor();
        // Asks the next slide update to give focus back to the slide view.
        needsFocus = true;
    }

    @Override
    public void reloadMemos(int position, boolean autoPlay) {
    }

    @Override
    public void setAuthDialogShowing(Boolean state) {
        // suspended blocks configuration change handling while the dialog is showing.
        suspended = state;
    }

    /**
     * Returns early while a usable connection exists. Only a lost connection stops playback and
     * offers a retry at the last position.
     */
    @Override
    public void onWifiDisabled() {
        AppLog.debug("onStateDisable() start");
        NetworkStatus nu = new NetworkStatus(self);
        if (nu.hasUsableConnection()) {
            AppLog.debug("onStateDisable() nu.isConnectOK()->true");
            return;
        }

        // Same position rule as in onError: a position read during preparing, or a negative one,
        // is not used.
        int pos = currentPosition;
        if ( !preparing && videoView.getCurrentPosition() >= 0 ) {
            pos = videoView.getCurrentPosition();
            currentPosition = pos;
        }

        videoView.stopPlayback();

        // The view is given the stopped position so the retry message can restart from it.
        videoView.setCurrentPositionOnError(pos);
        hidePauseProgress();

        showPlayError(pos);


        AppLog.debug("onStateDisable() end");
    }

    /**
     * attendanceStatus becomes "complete" when the stored lecture status is 2 or completeStatus is
     * "2" or "100", and empty otherwise; the base class then decides with defaultResult.
     */
    @Override
    protected boolean canPlayInBackground(boolean defaultResult) {
        attendanceStatus = "";
        int status = VideoFileDao.getLecStatusByKey(self,
                videoKey);
        if (status != -1 && status == 2) {
            attendanceStatus = "complete";
        }

        if ("2".equals(completeStatus) || "100".equals(completeStatus)) {
            attendanceStatus = "complete";
        }

        return SoundPlayerActivity.canStartPlayback(self, videoSourceProtocol, airSearchType,attendanceStatus, defaultResult);
    }

    /**
     * Acts only while playing: stores the position, shows the controls and pauses.
     * dragPauseListener and ConfigChangeHandler call it.
     */
    @Override
    protected void onPlaybackInterrupted() {
        if ( videoView == null ) {
            return;
        }

        if ( videoView.isPlaying() ) {

            currentPosition = videoView.getCurrentPosition();
            mediaController.show();
            videoView.pause();
        }
    }

    @Override
    protected void onPause() {
        // Blocks the slide refresh in handleConfigChange until onPostResume passes its playback
        // check.
        pauseState = 1;
        AppLog.verboseTagged(VideoPlayerActivity.class,"onPause start");
        super.onPause();
        this.sensorHelper.reset();
        this.stopSlideThread();

        if ( this.videoView != null ) {
            if ( this.videoView.isPlaying() ) {
                this.videoView.pause();
            }

            // The position is saved only after a real start that is not still preparing; while the
            // error message shows, the position kept from the error is saved instead of the
            // stopped player's.
            if ( !this.firstStart && !preparing ) {
                if ( !showingError ) {
                    this.currentPosition = this.videoView.getCurrentPosition();
                }

                if ( this.autoPlay ) {
                    this.currentPosition = 0;
                    this.autoPlay = Boolean.FALSE;
                }

                // Saved on a worker thread; onPostResume reads it back through VideoPlaybackPrefs
                // when background playback took over.
                new Thread(){
                    @Override
                    public void run() {
                        VideoPlaybackPrefs.savePlaybackPosition(self,videoKey,currentPosition);
                    }
                }.start();
            }
        }

        if ( this.portraitSlideView != null ) {
            this.portraitSlideView.clearFocus();
        }

        // The bit data and attendance loops are cancelled only when bit data was loaded; otherwise
        // they keep their references here.
        if (this.bitDataThread != null ) {
            if ( this.androidBitData != null ) {
                this.bitDataThread.cancel();
                this.bitDataHandler.removeCallbacksAndMessages(null);
                this.bitDataThread = null;

                if ( this.attendanceThread != null ) {
                    this.attendanceThread.cancel();
                }

                this.attendanceThread = null;

                // An alarm is scheduled only after real playback past 0 and only when
                // airSearchType is NONE.
                if ( !firstStart && currentPosition > 0 ) {
                    if ( airSearchType == AirSearchType.NONE ) {
                        AuthSyncReceiver.scheduleAlarm(self, "");
                    }
                }
            }
        }
        // Playback always stops here; onPostResume builds it again with startPlayer.
        if ( this.videoView != null ) {
            AppLog.verboseTagged(VideoPlayerActivity.class,"stopPlayback");
            this.videoView.stopPlayback();
        }

        AppLog.verboseTagged(VideoPlayerActivity.class,"onPause end");
    }

    /**
     * When background playback is allowed and the service is bound, the position the service saved
     * replaces currentPosition and its resources are released. If the playback check fails,
     * nothing restarts. Otherwise the player restarts at currentPosition and the three loops start
     * again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        String resumedStart = String.valueOf(resumed);
        AppLog.verboseTagged(VideoPlayerActivity.class, "onPostResume start:" + resumedStart);
        if (canPlayInBackground(false) && playerService != null) {
            currentPosition = VideoPlaybackPrefs.getPlaybackPosition(self, videoKey);
            releaseResources();
        }

        if (!isPlaybackResumable()) {
            return;
        }

        pauseState = 0;
        if (!firstStart) {
            String videoFilePath = VideoPlaybackPrefs.getVideoUrl(self, videoKey);
            startPlayer(currentPosition, videoFilePath);
        }

        restartPlayback();
        String resumedEnd = String.valueOf(resumed);
        AppLog.verboseTagged(VideoPlayerActivity.class, "onPostResume end:" + resumedEnd);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onResume() {
        super.onResume();
        String resumedStart = String.valueOf(resumed);
        AppLog.verboseTagged(VideoPlayerActivity.class, "onResume start:" + resumedStart);
        // The screen view is logged off the main thread.
        new Thread() {
            @Override
            public void run() {
                FAUtil.logScreenView(VideoPlayerActivity.this, FAUtil.ScreenName.VideoPlayer);
            }
        }.start();
        String resumedEnd = String.valueOf(resumed);
        AppLog.verboseTagged(VideoPlayerActivity.class, "onResume end:" + resumedEnd);
    }

    /**
     * When background play is allowed, the video pauses, the position is kept (unless still
     * starting, preparing or showing an error), saved, and the streaming service takes over from
     * it.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!canPlayInBackground(true)) {
            return;
        }

        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }

            if (!firstStart && !preparing && !showingError) {
                currentPosition = videoView.getCurrentPosition();
            }
        }

        beforeBackgroundPlay();
        startStreamingService();
    }

    /**
     * Polls the position every getInterval() ms and posts showSlide only when the section's slide
     * URL changes; with an unchanged URL it only serves a pending focus request. cancel() clears
     * running, and the loop ends after its current sleep.
     */
    class SlideSyncThread extends Thread {
        private boolean running = true;

        public SlideSyncThread() {
        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {

            // With no slides there is nothing to follow, and the thread ends at once.
            if ( !playerControl.hasEntries() ) {
                return;
            }

            // Starts empty so the first pass always posts a slide.
            String prevUrl = "";

            while (running) {
                if (videoView == null) {
                    AppLog.warn("VideoView is null");
                    break;
                }

                int videoPosition = videoView.getCurrentPosition() / 1000;

                int index = findIndexForTime(videoPosition);

                final String slideUrl = videoSourceProtocol.getUrl(prgPerIds.get(index),
                        docs.get(index));

                if ( slideUrl.equals(prevUrl) ) {

                    if ( needsFocus ) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                portraitSlideView.requestFocus();
                                needsFocus = Boolean.FALSE;
                            }
                        });
                    }

                    CampusUtils.sleep(videoSourceProtocol.getInterval());
                    continue;
                }

                AppLog.debug("url=" + slideUrl);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSlide(slideUrl, true);
                    }
                });

                CampusUtils.sleep(videoSourceProtocol.getInterval());
                prevUrl = slideUrl;
            }
        }
    }

    /**
     * Loads both bit strings from the tx row or the main row, then every 10 s (200 × 50 ms, cut
     * short by cancel) counts the current 10-second slot once, up to 9, if playback moved since
     * the last pass. It fills one-slot gaps: counting slot 1 sets slot 0 to 1 if it is 0, and for
     * slot ≥ 2 a 0 between two counted slots becomes 1. For example, [3,0,2] at index 2 becomes
     * [3,1,3].
     */
    class BitDataThread extends Thread {
        private boolean running = true;

        public BitDataThread() {
        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {

            ContentValues values = BitDataSync.queryTxBitDataRow(
                    self, videoKey);
            if (values.size() == 0) {
                values = BitDataSync.queryBitDataRow(self,
                        videoKey);
            }
            String bitDataStr = values
                    .getAsString("bit_data");
            String androidBitDataStr = values
                    .getAsString("android_bit_data");
            AppLog.info("bit_length="
                    + ImageUtil.roundUpToTens(prgDuration));

            bitData = PrgDetail.parseBitData(bitDataStr);
            androidBitData = PrgDetail.parseBitData(androidBitDataStr);

            // Without this device's bit data no slot is counted and no chart is drawn.
            if (androidBitData.isEmpty()) {
                AppLog.info("bit data is empty. bitDataCount() exit");
                return;
            }

            int oldPosition = 0;
            while (running) {
                int position;
                int index;
                // When not playing, index -1 skips counting and the old position is kept, so the
                // next pass does not treat it as movement.
                if (videoView != null && videoView.isPlaying()) {
                    position = videoView.getCurrentPosition();
                    index = position / 10000;
                } else {
                    index = -1;
                    position = oldPosition;
                }

                AppLog.debug("index="
                        + index
                        + ",mAndroidBitData.size()="
                        + androidBitData.size()
                        + ",mBitData.size()=" + bitData.size());

                if (androidBitData != null && index >= 0
                        && index < androidBitData.size()
                        && androidBitData.get(index) != null) {

                    Integer curValue = androidBitData.get(index);
                    if (videoView.isPlaying()) {

                        if (curValue.intValue() < 9) {
                            // A stalled player at the same position does not raise the count.
                            if (position != oldPosition) {
                                androidBitData.set(index,
                                        curValue.intValue() + 1);
                                if (index == 1) {
                                    if (androidBitData.get(0).intValue() == 0) {
                                        androidBitData.set(0, 1);
                                    }

                                } else if (index >= 2) {
                                    if (androidBitData
                                            .get(index - 1).intValue() == 0
                                            && androidBitData
                                            .get(index - 2)
                                            .intValue() > 0
                                            && androidBitData
                                            .get(index)
                                            .intValue() > 0) {
                                        androidBitData.set(index - 1,
                                                1);
                                    }
                                }
                            }
                        }
                    }

                    AppLog.debug("android:"
                            + PrgDetail.joinBitData(androidBitData));
                    AppLog.debug("total:"
                            + PrgDetail.joinBitData(PrgDetail
                            .mergeBitData(bitData,
                                    androidBitData)));
                }

                // The chart is redrawn on every pass, even when nothing was counted.
                bitDataHandler.post(buildBitDataTask());

                // 200 × 50 ms equals one 10-second slot, and checking running after each sleep
                // lets cancel end the loop within 50 ms.
                for (int i = 0; i < 200; i++) {
                    CampusUtils.sleep(50);
                    if (!running) {
                        break;
                    }
                }
                oldPosition = position;

            }
        }
    }

    /**
     * Reads the attendance already recorded in the data column. Each ';'-separated piece goes into
     * keys with its ';' restored, parseCourseId gives curMaxTime, which is subtracted from the
     * playback second, and parseIdList gives the times already done. About once a second while
     * playing, each dispTimes entry t whose window [t-60, t+60) contains the position, and which
     * is not done, not confirmed in positions and has no open prompt, gets a ShakeAuthRunnable
     * posted on attendanceHandler.
     */
    class AttendanceThread extends Thread {

        private boolean running = true;


        public AttendanceThread() {

        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {

            // No check times means no prompts; the thread ends before reading the store.
            if (dispTimes.isEmpty()) {
                AppLog.info("disp_time is empty. attendanceCount() exit");
                return;
            }

            ContentValues values = BitDataSync.queryTxBitDataRow(
                    self, videoKey);
            if (values.size() == 0) {
                values = BitDataSync.queryBitDataRow(self,
                        videoKey);
            }

            String[] bitDataSt = values
                    .getAsString("data").split(
                            ";");


            for (String slideId : bitDataSt) {
                if (slideId != null && !"".equals(slideId)) {
                    // Restores the ';' that split removed, so keys holds entries shaped like the
                    // prompt codes.
                    keys.add(slideId + ";");
                }
            }

            Integer curMaxTime = PrgDetail.parseCourseId(values.getAsString("data"));
            List<Integer> attendanceList = PrgDetail.parseIdList(values.getAsString("data"));

            // Without that value there is no base to compare positions with, so no prompts are
            // made.
            if (curMaxTime == null) {
                AppLog.info("start_time is null. attendanceCount() exit");
                return;
            }

            // judge loop
            while (running) {
                // Waits one second in 100 ms steps while paused, so cancel ends the loop quickly.
                if ( !videoView.isPlaying() ) {
                    for (int i = 0; i < 10; i++) {
                        CampusUtils.sleep(100);
                        if (!running) {
                            break;
                        }
                    }
                    continue;
                }

                // 725 s played with curMaxTime 100 gives 625.
                int position = (videoView
                        .getCurrentPosition() / 1000)
                        - curMaxTime.intValue();

                if ((position % 10) == 0) {
                    AppLog.debug("position="
                            + Integer.toString(position));
                }

                for (int c = 0; c < dispTimes.size(); c++) {
                    Integer i = Integer.valueOf(dispTimes.get(c));
                    // t = 600 gives the window [540, 660), so the prompt can appear from 540 s up
                    // to 659 s.
                    int minSec = i - 60;
                    int maxSec = i + 60;
                    if (minSec <= position && position < maxSec) {
                        if ( !attendanceList.contains(i) ) {
                            if ( !positions.contains(i) ) {
                                // An entry set to false by a timeout lets the prompt come back
                                // while the position stays in the window; a shake also adds the
                                // time to positions, which stops further prompts for it.
                                if ( !statusMap.containsKey(i) || !statusMap.get(i).booleanValue() ) {
                                    // The code has the form "I,<dispStrings[c]>,<t>;", for example
                                    // "I,A,600;" for text "A" at 600 s; ShakeAuthCallback adds it
                                    // to keys on a shake.
                                    StringBuffer posSb = new StringBuffer();
                                    posSb.append("I,");
                                    posSb.append(dispStrings.get(c) + ",");
                                    posSb.append(i + ";");

                                    String codeStr = posSb.toString();
                                    attendanceHandler.post(createAuthRunnable(minSec,maxSec,i,codeStr));
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < 10; i++) {
                    CampusUtils.sleep(100);
                    if (!running) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the result of the retry check on the main looper. Message 1 hides the spinner and shows
     * the error again at arg1; message 2 restarts the player at arg1 with the saved URL. A
     * collected activity is skipped.
     */
    static class RestartHandler extends Handler {

        private final WeakReference<VideoPlayerActivity> activityRef;
        public RestartHandler(VideoPlayerActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<VideoPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLog.debug("restart from : " + msg.arg1);
            VideoPlayerActivity activity = activityRef.get();

            switch (msg.what) {
                case 1:
                    if (activity != null) {
                        VideoPlayerActivity.hidePauseOverlay(activity);
                        VideoPlayerActivity.showPlayErrorFor(activity,msg.arg1);
                    }
                    break;
                case 2:
                    if (activity != null) {
                        String videoFilePath = VideoPlaybackPrefs.getVideoUrl(activity,VideoPlayerActivity.getVideoKey(activity));
                        activity.startPlayer(msg.arg1,videoFilePath);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * From here, static accessors let other classes in this package reach private state; each one
     * reads or writes a single field or forwards to a single private method.
     */
    static Boolean isConfigChanging(VideoPlayerActivity activity) {
        return activity.configChanging;
    }

    static Boolean isResumed(VideoPlayerActivity activity) {
        return activity.resumed;
    }

    static Handler getAttendanceHandler(VideoPlayerActivity activity) {
        return activity.attendanceHandler;
    }

    static boolean isPreparing(VideoPlayerActivity activity) {
        return activity.preparing;
    }

    static AlertDialog.Builder getTimeTableBuilder(VideoPlayerActivity activity) {
        return activity.timeTableBuilder;
    }

    static ACMediaController getMediaController(VideoPlayerActivity activity) {
        return activity.mediaController;
    }

    static int getVideoWidth(VideoPlayerActivity activity) {
        return activity.videoWidth;
    }

    static int getVideoHeight(VideoPlayerActivity activity) {
        return activity.videoHeight;
    }

    static Handler getMainHandler(VideoPlayerActivity activity) {
        return activity.mainHandler;
    }

    static Handler getBitDataHandler(VideoPlayerActivity activity) {
        return activity.bitDataHandler;
    }

    static Integer getCurrentPosition(VideoPlayerActivity activity) {
        return activity.currentPosition;
    }

    static Integer getPrgDuration(VideoPlayerActivity activity) {
        return activity.prgDuration;
    }

    static List getBitData(VideoPlayerActivity activity) {

        return activity.bitData;
    }

    static void setBitData(VideoPlayerActivity activity,List list) {

        activity.bitData = list;
    }

    static void setAndroidBitData(VideoPlayerActivity activity,List list) {

        activity.androidBitData = list;
    }

    static RelativeLayout getOptionLayout(VideoPlayerActivity activity) {
        return activity.optionLayout;
    }

    static PlayerLayoutHelper getSensorHelper(VideoPlayerActivity activity) {

        return activity.sensorHelper;
    }

    static void setVideoWidth(VideoPlayerActivity activity,int x) {

        activity.videoWidth = x;
    }

    static void setVideoHeight(VideoPlayerActivity activity,int x) {

        activity.videoHeight = x;
    }

    static void setNeedsFocus(VideoPlayerActivity activity,Boolean a) {

        activity.needsFocus = a;
    }

    static VideoPlayerActivity getSelf(VideoPlayerActivity activity) {
        return activity.self;
    }

    static ZoomableImageView getPortraitSlideView(VideoPlayerActivity activity) {
        return activity.portraitSlideView;
    }

    static void showSlideFor(VideoPlayerActivity activity, String str, boolean b) {
        activity.showSlide(str,b);
    }

    static float getViewWidth(VideoPlayerActivity activity) {
        return activity.viewWidth;
    }

    static float getViewHeight(VideoPlayerActivity activity) {
        return activity.viewHeight;
    }

    static VideoPlayerActivity getActivityContext(VideoPlayerActivity activity) {
        return activity.activityContext;
    }

    static void resumeVideo(VideoPlayerActivity activity) {

        activity.resumePlayback();
    }

    static List getDispStrings(VideoPlayerActivity activity) {
        return activity.dispStrings;
    }

    static ImageButton getOptionButton(VideoPlayerActivity activity) {
        return activity.optionButton;
    }

    static ImageButton getCloseButton(VideoPlayerActivity activity) {
        return activity.closeButton;
    }

    static Boolean getNeedsFocus(VideoPlayerActivity activity) {
        return activity.needsFocus;
    }

    static void createTimeTableFor(VideoPlayerActivity activity) {

        activity.buildTimeTableDialog();
    }

    static void refreshVideoSize(VideoPlayerActivity activity) {

        activity.refreshVideoSize();
    }

    static void refreshSlideFor(VideoPlayerActivity activity,boolean b) {

        activity.refreshSlide(b);
    }

    static void hideLoadingView(VideoPlayerActivity activity) {
        activity.hideLoadingLayout();
    }

    static ScreenState getPlayerControl(VideoPlayerActivity activity) {
        return activity.playerControl;
    }

    static void handleConfigChangeFor(VideoPlayerActivity activity, Configuration config) {
        activity.handleConfigChange(config);
    }

    static ImageView getBitDataView(VideoPlayerActivity activity) {
        return activity.bitDataView;
    }

    static Runnable getBitDataRunnable(VideoPlayerActivity activity) {
        return activity.buildBitDataTask();
    }

    static void showPlayErrorFor(VideoPlayerActivity activity, int msg) {

        activity.showPlayError(msg);
    }

    static void hidePauseOverlay(VideoPlayerActivity activity) {

        activity.hidePauseProgress();
    }

    static void showPauseProgressFor(VideoPlayerActivity activity) {

        activity.showPauseProgress();
    }

    static Thread createAuthThread(VideoPlayerActivity activity, int minSec, int maxSec, Integer time, int orientation, AuthDialog dialog) {

        return activity.createAuthThread(minSec,maxSec,time,orientation,dialog);
    }

    static void hideStatusViews(VideoPlayerActivity activity) {

        activity.hideLoadingOrPauseStatus();
    }

    static Runnable createAuthRunnableFor(VideoPlayerActivity activity, int minSec, int maxSec, Integer time, String codeStr) {

        return activity.createAuthRunnable(minSec,maxSec,time,codeStr);
    }

    static String getVideoKey(VideoPlayerActivity activity) {
        return activity.videoKey;
    }

    static void setPreparing(VideoPlayerActivity activity,boolean b) {

        activity.preparing = b;
    }

    static void setCurrentPosition(VideoPlayerActivity activity,Integer i) {

        activity.currentPosition = i;
    }

    static List getDocs(VideoPlayerActivity activity) {

        return activity.docs;
    }

    static List getDispTimes(VideoPlayerActivity activity) {

        return activity.dispTimes;
    }

    static List getPrgPerIds(VideoPlayerActivity activity) {
        return activity.prgPerIds;
    }

    static int lookupIndexForTime(VideoPlayerActivity activity, int tsec) {
        return activity.findIndexForTime(tsec);
    }

    static ACVideoView getVideoView(VideoPlayerActivity activity) {
        return activity.videoView;
    }

    static List getAndroidBitData(VideoPlayerActivity activity) {
        return activity.androidBitData;
    }

    /**
     * Pauses playback while the seek bar is dragged and resumes it afterwards, unless the video
     * was already paused when the drag began. skipResume marks a drag that began paused, and
     * pausedByDrag stops a repeated onDragStart in the same drag from setting skipResume. Both
     * flags are cleared by the end of onDragEnd.
     */
    ACMediaController.DragPauseListener dragPauseListener = new ACMediaController.DragPauseListener() {
        private boolean skipResume = false;
        private boolean pausedByDrag = false;

        @Override
        public void onDragStart() {
            if (getVideoView(VideoPlayerActivity.this).isPlaying()) {
                onPlaybackInterrupted();
                pausedByDrag = true;
            } else if (!pausedByDrag) {
                skipResume = true;
            }
        }

        @Override
        public void onDragEnd() {
            if (!skipResume) {
                resumeVideo(VideoPlayerActivity.this);
            } else {
                skipResume = false;
            }
            pausedByDrag = false;
        }
    };

    @Override
    public void onMemoDeleted(LecCommentItem lecCommentItem) {

    }
}
