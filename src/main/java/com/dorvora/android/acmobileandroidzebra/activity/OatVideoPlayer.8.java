package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.receiver.AuthSyncReceiver;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.service.SoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import app.course.FavoritesViewModel;
import app.dialog.DismissListener;
import layout.PlayerLayoutHelper;
import app.net.VideoPlaybackPrefs;
import app.net.VideoSettings;
import app.ui.ScreenState;

import java.util.ArrayList;
import java.util.List;

/**
 * Video player screen. Besides playback it handles slide swipes, slide long-presses and bookmarks,
 * Wi-Fi state, memos, notification playback controls, audio focus and dialog dismissal through the
 * listener interfaces below.
 */
@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener, SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener, MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener, SlideAdapter2.BookmarkListener, DismissListener {

    private ImageView bitDataImage;
    private View slideFrame;
    private View bottomBar;
    private View buttonBar;
    private PlayerLayoutHelper layoutHelper;
    private Integer itemId;
    private String videoKey;
    private Integer currentPosition;
    private View changeRatioView;
    SharedPreferences.Editor prefsEditor;
    private AirSearchType airSearchType;
    private List<Integer> androidBitData;
    private FavoritesViewModel favoritesViewModel;
    private ArrayList<FileManagerRow> fileRows;
    private NotificationReceiver notificationReceiver;
    int bitDataIndex;
    int playlistPosition;
    private androidx.appcompat.app.e_2 alertDialog;
    private androidx.appcompat.app.e_2 progressDialog;
    private BitDataSyncThread progressThread;
    private AttendanceThread attendanceThread;
    private androidx.appcompat.app.b_2.a_2 timeTableBuilder;
    private DisplaySlideThread displaySlideThread;
    private ScreenState screenState;
    private boolean isFullScreen;
    private float slideRatio;
    private ExoVideoView videoView;
    private String accountId;
    private String authToken2;
    private int subtitleIndex = 0; // Saved under KEY_SUBTITLE_CURRENT in onSaveInstanceState
    private OatVideoPlayer activity = this;
    private Boolean autoResumeFlag;
    private final ContentObserver settingsObserver;
    private Boolean autoPlayEnabled;
    private int currentSegment;
    private boolean slideVisible;
    private float slideScale;
    private Handler uiHandler;
    private Handler backgroundHandler;
    private Boolean landscapeMode;
    private Boolean autoStartFlag;
    private Boolean configChanged;
    private boolean seeking;
    public int playTime;
    public int pauseTime;
    private int retryCount2;
    private String bitDate;
    private String cachedName;
    private String lastLessonCode;
    private String cachedUrl;
    Boolean isMemoList;
    private boolean hasNext;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        /*
         * Inflates the menu items specific to landscape and portrait.
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.menu.videoplayer_menu, menu);
            menu.findItem(R.id.v_time_table).setVisible(false);
        } else {
            inflater.inflate(R.menu.videoplayer_menu_land, menu);

            // configChanged is reset to false in onPrepareOptionsMenu right after this rebuild, so
            // these items are re-enabled only on the first menu build after a configuration
            // change. It is a Boolean and must be set before the menu is built, since unboxing
            // null throws.
            if (configChanged)
                menu.findItem(R.id.v_full_slide).setEnabled(true);
        }

        // The "full screen" item is hidden; after a configuration change it is enabled again.
        menu.findItem(R.id.v_full_screen).setVisible(false);

        if (configChanged)
            menu.findItem(R.id.v_full_screen).setEnabled(true);

        // findItem returns null when the inflated menu has no such item, so the title is set only
        // when the item exists.
        MenuItem item0 = menu.findItem(R.id.v_full_slide);
        if (item0 != null) {
            item0.setTitle(screenState.getFullSlideLabel());
        }

        MenuItem item = menu.findItem(R.id.v_lock_orientation);
        item.setTitle(screenState.getOrientationLabel());
        item.setEnabled(screenState.isOrientationUnlocked());

        return true;
    }

    @Override
    protected void onDestroy() {
        // Worker threads are stopped and pending background callbacks dropped before the player is
        // released, so no queued work reaches a released player.
        if (progressThread != null) {
            progressThread.stopThread();
        }
        progressThread = null;
        if (attendanceThread != null) {
            attendanceThread.stopPolling();
        }
        attendanceThread = null;
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        AppLog.debugTagged(OatVideoPlayer.class, "onDestroy - begin");
        releasePlayer();
        dismissDialog();
        VideoPlaybackPrefs.clearPlayingState(activity);
        // The speed and video state are written on a separate thread so onDestroy does not wait on
        // storage.
        new Thread() {
            @Override
            public void run() {
                VideoSettings.setPlaybackSpeed(getSelfActivity(OatVideoPlayer.this), getSelectedPosition(OatVideoPlayer.this));
                VideoPlaybackPrefs.clearVideoState(getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this));
            }
        }.start();

        if (notificationReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, so the field is nulled
            // to keep a later call from unregistering twice.
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }

        AppLog.debugTagged(OatVideoPlayer.class, "onDestroy - end");

        // Broadcasts a memo-update intent only when memos changed during this session.
        if (memoUpdated) {
            Intent intent = new Intent("INTENT_FILTER_MEMO_UPDATE");
            k0.a_2.b(this).d(intent);
        }

        super.onDestroy();
        // The sound service is stopped after super.onDestroy, so it outlives the player only until
        // destruction completes.
        stopService(new Intent(this, SoundPlayerService.class));
    }

    @Override
    public void onDismiss() {
        favoritesViewModel.loadFavorites(accountId, authToken2, currentSegment);
    }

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

    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        // The rotation sensor stays on only while the options menu is open; onOptionsMenuClosed
        // turns it off.
        screenState.enableSensor();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents typed "OpenFromNotification" keep this instance. Any other intent,
        // including one with no type, closes the player and starts again with the memo-list flags
        // set. The null check must come first.
        if (intent.getType() == null || !intent.getType().equals("OpenFromNotification")) {
            finish();
            intent.putExtra("is_memo_list", true);
            intent.putExtra("is_selected_course", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.v_full_screen:
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer,
                        FAUtil.EventAction.TAP,
                        "videoplayer_toggle_fullscreen");
                screenState.applyScreenMode(getWindow());
                applyLayoutForOrientation();
                item.setTitle(screenState.getFullScreenLabel());
                break;

            case R.id.v_full_slide:
                screenState.toggleFullSlide();
                applyLayoutForOrientation();
                item.setTitle(screenState.getFullSlideLabel());
                break;

            case R.id.v_lock_orientation:
                screenState.toggleOrientationLockable();
                Integer screen = VideoPlayerRotate.UNSPECIFIED.getScreen();
                // When locked, the current screen orientation is requested. Otherwise UNSPECIFIED
                // lets the system choose.
                setRequestedOrientation(screenState.isOrientationLockable() ? DeviceUtils.getScreenOrientation(activity) : screen);
                item.setTitle(screenState.getOrientationLabel());
                break;

            case R.id.v_time_table:
                if (screenState.hasEntries()) {
                    createDialog(timeTableBuilder).show();
                } else {
                    CampusUtils.showMessage(activity, activity.getString(R.string.no_title_time_table));
                }
                break;

            // The "Home" button closes the player.
            case android.R.id.home:
                finish();
                break;
        }

        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        screenState.disableSensor();
        autoPlayEnabled = true;
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume; the observer is only active between resume and
        // pause.
        getContentResolver().unregisterContentObserver(settingsObserver);

        // Open dialogs are dismissed and dropped so none stays attached to a window that is going
        // to the background.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        layoutHelper.completeStatus();

        if (videoView != null) {
            if (videoView.isPlaying() && !shouldStopOnScreenOff(false))
                videoView.pause();

            Log.e("Dorian", "onPause:" + videoView.isPlaying());
            VideoPlaybackPrefs.setPlayingState(activity, videoView.isPlaying());

            // Order matters: the play time is stored first, then autoPlay overrides it with 0, and
            // only then is the position saved.
            if (!autoStartFlag) {
                new Thread() {
                    @Override
                    public void run() {
                        if (!isOverlayShown(OatVideoPlayer.this)) {
                            setItemId(OatVideoPlayer.this, getPlayTime());
                        }
                        if (autoPlay) {
                            setItemId(OatVideoPlayer.this, 0);
                            autoPlay = false;
                        }
                        VideoPlaybackPrefs.savePlaybackPosition(getSelfActivity(OatVideoPlayer.this),
                                getLectureId(OatVideoPlayer.this), getItemId(OatVideoPlayer.this));
                        Log.e("Dorian", "onPause: " + getSelectedPosition(OatVideoPlayer.this));
                        VideoSettings.setPlaybackSpeed(getSelfActivity(OatVideoPlayer.this), getSelectedPosition(OatVideoPlayer.this));
                    }
                }.start();
            }
        }

        stopDisplaySlide();
        stopPlayer();

        if (progressThread != null && androidBitData != null) {
            // The alarm payload joins fields with "---", for example
            // "name---code---url---date---12345", where the last field is the position in
            // milliseconds.
            if (isMemoList || airSearchType.name().equals("AIRSEARCH")) {
                String data = "";
                // A payload is built unless the name, lesson code and date are all empty; the URL
                // is not checked. In that case an empty string is scheduled.
                if (!(cachedName.equals("") && lastLessonCode.equals("") && bitDate.equals(""))) {
                    currentPosition = videoView.getCurrentPosition();
                    data = cachedName + "---" + lastLessonCode + "---" + cachedUrl + "---" + bitDate + "---" + currentPosition;
                }
                AuthSyncReceiver.scheduleAlarm(activity, data);
            } else
                AuthSyncReceiver.scheduleAlarm(activity, "");
        }

        hidePauseOverlay();
        super.onPause();
        // Set the key of the latest played video
        prefsEditor.putString("LATEST_VIDEO_KEY", videoKey);
        prefsEditor.apply();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and rebuilt every time it is prepared, so the portrait or landscape
        // item set always matches the current orientation.
        menu.clear();
        onCreateOptionsMenu(menu);
        if (configChanged) {
            configChanged = false;
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        hasNext = true;
    }

    @Override
    protected void onResume() {
        AppLog.infoTagged(OatVideoPlayer.class, "OatVideoPlayer_onResume- begin");
        super.onResume();

        // true also observes descendant URIs, so any system setting change triggers
        // settingsObserver.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        isFullScreen = false;

        FAUtil.logScreenView(this, FAUtil.ScreenName.OatVideoPlayer);

        // The position is read on a worker thread. Resuming the player is then posted through the
        // UI handler rather than called from that thread.
        if (!autoStartFlag) {
            new Thread() {
                @Override
                public void run() {
                    boolean resumed = shouldStopOnScreenOff(false);
                    if (getVideoView(OatVideoPlayer.this) != null && resumed)
                        setItemId(OatVideoPlayer.this, getPlayTime());
                    else
                        setItemId(OatVideoPlayer.this, VideoPlaybackPrefs.getPlaybackPosition(
                                getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this)));
                    getUiHandler2(OatVideoPlayer.this).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed && mediaPlayer != null)
                                resumePlayback();
                        }
                    });
                }
            }.start();
        }

        /*
         * When the check fails, goes back to NavigationActivity.
         */
        if (!PlaybackHelper.checkDebugDisabled(this)) {
            // On a failed check the player leaves for NavigationActivity. REORDER_TO_FRONT reuses
            // an existing instance, and the audio focus and slide thread steps below are skipped.
            Intent intent = new Intent();
            intent.setClassName(activity.getPackageName(),
                    NavigationActivity.class.getName());
            intent.putExtra("searchType", airSearchType.name());
            intent.putExtra("fragment", FragmentRouter.getKeyCodeBackFragment(airSearchType));
            // If the previous activity exists, do not create a new activity, bring the
            // previous one to the front
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            super.onResume();
            AppLog.info("onResume - end");
            return;
        }

        // Without audio focus, the layout is not applied and the slide thread is not started.
        if (!requestAudioFocus2()) {
            return;
        }

        if (!autoStartFlag)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeekOffset(OatVideoPlayer.this, VideoSettings.getPlaybackSpeed(getSelfActivity(OatVideoPlayer.this)));
                }
            });
        applyLayoutForOrientation();
        // The slide thread starts only when retryCount2 is not 1 and no thread exists. At 1 the
        // start is skipped once, the counter moves to 2, and later resumes start it again.
        if (retryCount2 != 1 && displaySlideThread == null)
            startSlideThread();
        else
            retryCount2++;

        AppLog.infoTagged(OatVideoPlayer.class, " onResume - end");

        AppLog.infoTagged(SoundPlayerService.class, "OatVideoPlayer_onResume - end");

        FAUtil.logSelectContent(FAUtil.EventCategory.VideoKey,
                FAUtil.EventAction.GET,
                videoKey);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the key named in the field comment, so it must match whatever reads it
        // back.
        savedInstanceState.putInt("KEY_SUBTITLE_CURRENT", subtitleIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFullScreen is set true on stop and reset to false on resume.
        isFullScreen = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent arg1) {
        // The cast requires the touched view to sit inside a RelativeLayout.
        int X = (int) arg1.getRawX();
        Point size = measureScreenSize();
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Stores the finger X minus the current margin, so X - playlistPosition below is
                // the drag distance plus the margin at touch-down.
                playlistPosition = X - lParams.rightMargin;
                break;

            case MotionEvent.ACTION_UP:
                // The snap threshold is a quarter of the screen width, using integer division. On
                // a 1080 px screen it is 270 px. The view then snaps by (1080 - ratio view width)
                // / 2, e.g. 300 px for a 480 px ratio view.
                if (X - playlistPosition >= size.x / 4) {
                    lParams.rightMargin = (size.x - changeRatioView.getWidth()) / 2;
                    // leftMargin always mirrors rightMargin, so the view shifts sideways without
                    // changing its width.
                    lParams.leftMargin = -lParams.rightMargin;
                    view.setLayoutParams(lParams);
                    view.animate().translationX((size.x - changeRatioView.getWidth()) / 2).setDuration(0);
                } else if (X - playlistPosition <= -size.x / 4) {
                    lParams.rightMargin = (-size.x + changeRatioView.getWidth()) / 2;
                    lParams.leftMargin = -lParams.rightMargin;
                    view.setLayoutParams(lParams);
                    view.animate().translationX(-(size.x - changeRatioView.getWidth()) / 2).setDuration(0);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Past the right threshold the button bar and slide frame are hidden. Past the
                // left threshold the bottom bar and bit-data image are hidden. Between the
                // thresholds everything is shown again and the view follows the finger.
                if (X - playlistPosition >= size.x / 4) {
                    buttonBar.setVisibility(View.GONE);
                    slideFrame.setVisibility(View.GONE);
                    lParams.rightMargin = size.x / 2;
                } else if (X - playlistPosition <= -size.x / 4) {
                    bottomBar.setVisibility(View.GONE);
                    bitDataImage.setVisibility(View.GONE);
                    lParams.rightMargin = -size.x / 2;
                } else if (X - playlistPosition < size.x / 4 && X - playlistPosition > -size.x / 4) {
                    bottomBar.setVisibility(View.VISIBLE);
                    buttonBar.setVisibility(View.VISIBLE);
                    bitDataImage.setVisibility(View.VISIBLE);
                    slideFrame.setVisibility(View.VISIBLE);
                    lParams.rightMargin = X - playlistPosition;
                }
                lParams.leftMargin = -lParams.rightMargin;
                view.setLayoutParams(lParams);
                view.animate().translationX(X - playlistPosition).setDuration(0);
                break;
        }

        findViewById(R.id.main_layout).invalidate();
        // Consumes every event, so the touched view receives no click handling of its own.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        AppLog.infoTagged(OatVideoPlayer.class, "onUserLeaveHint - start");
        super.onUserLeaveHint();
        // The early return only skips the closing log line.
        if (!shouldStopOnScreenOff(true)) return;
        AppLog.infoTagged(OatVideoPlayer.class, "onUserLeaveHint - end");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Subtitle placement and layout are reapplied on every focus change, so videoView must
        // already exist when the window first gains focus.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer,
                    FAUtil.EventAction.TAP,
                    "videoplayer_fullscreen_rotate");
            videoView.setUpSubTitleView(true);
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
            resetPortraitLayout();
            videoView.setUpSubTitleView(false);
        }
    }

    public void setPlaybackState(Boolean autoResume, int playTime, int pauseTime) {
        this.autoResumeFlag = autoResume;
        this.playTime = playTime;
        this.pauseTime = pauseTime;
    }
}
