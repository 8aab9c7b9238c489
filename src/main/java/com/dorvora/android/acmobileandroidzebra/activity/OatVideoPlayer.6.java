package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.LinearLayoutManagerWithSmoothScroller;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoriteInfoBean;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoriteListBean;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtil;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.dialog.DismissListener;

import app.course.FavoritesViewModel;
import video.player.VideoControllerDialog;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import app.notification.NotificationHelper;
import app.parser.LearningParamsBuilder;
import app.parser.LearningParamsFactory;
import app.net.VideoSettings;
import app.ui.ScreenState;

/**
 * The type Player activity.
 */
@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity
        implements View.OnTouchListener,
        SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener,
        MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener,
        SlideAdapter2.BookmarkListener,
        DismissListener {

    private static final Object LOCK = new Object();

    private TextView statusText;
    private View overlayView;
    private VideoControllerDialog videoController;
    private int layoutMode;
    private Integer savedPosition;
    private String videoKey;
    private Integer currentPosition;
    private String attendanceStatus;
    private FloatingActionButton fab;
    private String authToken;
    private AirSearchType airSearchType;
    private SlideAdapter2 adapter;
    private FavoritesViewModel favoritesViewModel;
    private SlowdownScrollRecyclerView slideList;
    private LinearLayoutManagerWithSmoothScroller slideLayoutManager;
    private int currentSlideIndex;
    int courseType;
    private int currentIndex;
    TxCourseItemLec txCourseItem;
    CourseItemLec courseItem;
    private ImageView memoImage;
    int courseId;
    int bitDataIndex;
    private List<String> androidBitDataStrings;
    private List<String> indexTimes;
    private List<String> fileNameList;
    private List<String> courseTitles;
    private List<String> chapterNames;
    private ArrayList<CourseLearning> courseLearnings;
    private AttendanceThread attendanceThread;
    private DisplaySlideThread progressThread;
    private ScreenState bitDataSource;
    private String courseTitle;
    private String lectureTitle;
    private boolean isFullScreen;
    private float playSpeed;
    FavoriteListBean favorites;
    private ExoVideoView videoView;
    private String udi;
    private ProgressBar loadingBar;
    private String authToken2;
    private TextView loadingMessage;
    private int lastSlideIndex;
    private ImageView thumbnailImage;
    private OatVideoPlayer activity = this;
    private Boolean autoResumeFlag;
    private VideoScreenTab screenTab;
    private TimerTask progressTask;
    private int slidePosition;
    private int playbackIndex;
    private int lectureNumber;
    private boolean slidesHidden;
    private int speedIndex;
    private Handler uiHandler;
    private Handler backgroundHandler;
    private Boolean fullscreenFlag;
    private Boolean autoStartFlag;
    private ArrayList<Integer> indexPositions;
    private ArrayList<VideoIndexRow> indexRows;
    private Boolean favorite;
    private Boolean changedFlag;
    int savedCounter;
    int currentCounter;
    boolean speedChanged;
    private HashMap<String, String> extraParams;

    /**
     * Play time.
     */
    public int playTime;
    /**
     * Pause time.
     */
    public int pauseTime;

    private int retryCount;
    private boolean slideSelected;
    private boolean restoreRequested;
    private String bitDate;
    private boolean fullScreen;
    Boolean isMemoList;
    private boolean expirationDate;
    private boolean isSet;
    private boolean noAttendance;
    public int slideIndex;
    boolean initialized;

    private static class PlayerHandler extends Handler {
        /**
         * A weak reference keeps a pending delayed message from holding the activity. get()
         * returns null once the activity is collected, and that null is passed on as is.
         */
        private WeakReference<OatVideoPlayer> playerRef;

        /**
         * A Handler built without a looper binds to the looper of the thread that constructs it.
         */
        public PlayerHandler(OatVideoPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // message 6 re-applies the layout after a configuration change
            if (6 == message.what) {
                OatVideoPlayer.refreshLayout(this.playerRef.get());
            }
        }
    }

    /**
     * Starts from the rotation chosen in the lecture settings. When the device is turned to the
     * reversed variant of the same axis, the device's value is kept instead. So a portrait setting
     * held in reverse portrait returns reverse portrait, and likewise for landscape. Every other
     * combination returns the setting unchanged.
     */
    private int resolveScreenRotation() {
        int deviceOrientation = DeviceUtils.getScreenOrientation(this.activity);
        int orientationSetting = VideoSettings.getLectureRotate(this.activity).getScreen();
        if (
                (orientationSetting == VideoPlayerRotate.PORTRAIT.getScreen().intValue())
                        && (deviceOrientation == VideoPlayerRotate.REVERSE_PORTRAIT.getScreen().intValue())
        ) {
            orientationSetting = deviceOrientation;
        }
        if (
                (orientationSetting == VideoPlayerRotate.LANDSCAPE.getScreen().intValue())
                        && (deviceOrientation == VideoPlayerRotate.REVERSE_LANDSCAPE.getScreen().intValue())
        ) {
            orientationSetting = deviceOrientation;
        }
        return orientationSetting;
    }

    static View getOverlayView(OatVideoPlayer player) {
        return player.overlayView;
    }

    static void setSpeedIndex(OatVideoPlayer player, int speedIndex) {
        player.speedIndex = speedIndex;
    }

    private void setupSlideList() {
        int maxWidth = measureScreenSize().x;

        // With no index rows, no adapter, divider or listeners are installed, and any earlier
        // adapter stays on the list.
        if (this.indexRows.isEmpty()) {
            return;
        }

        // Adapter 設定
        this.adapter = new SlideAdapter2(
                this.activity,
                this.indexRows,
                this.noAttendance,
                this.videoView,
                this.fullScreen,
                this,
                this
        );
        // getWidth is 0 until the list has been laid out, so the width passed here depends on when
        // this runs.
        this.adapter.setImageWidth(this.slideList.getWidth());
        this.slideList.setAdapter(this.adapter);
        this.slideList.setHasFixedSize(true);

        // divider 線の設定
        DividerItemDecoration divider = new DividerItemDecoration(this, 1);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        this.slideList.h(divider);

        // LayoutManager 設定
        LinearLayoutManagerWithSmoothScroller smoothScroller = this.slideLayoutManager =
                new LinearLayoutManagerWithSmoothScroller(this);
        this.slideList.setLayoutManager(smoothScroller);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.slideList.getLayoutManager();
        this.slideList.setSelected(true);
        layoutManager.A2(this.currentIndex, 0);
        this.adapter.v();
        this.slideList.l(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case 0: // idle
                        // On idle, the slide layout is hidden and slide mode set only when the
                        // player is ready. Otherwise the layout is shown again and slide mode is
                        // cleared.
                        if (isPlayerReady(OatVideoPlayer.this)) {
                            getSlideLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                            setSlideMode(OatVideoPlayer.this, true);
                        } else {
                            getSlideLayout(OatVideoPlayer.this).setVisibility(View.VISIBLE);
                            setSlideMode(OatVideoPlayer.this, false);
                        }

                        int firstVisible = layoutManager.Z1();
                        Log.i("DisplaySlideLog", "onScrollStateChanged selectedSlide = "
                                + getAdapter(OatVideoPlayer.this).getSelectedSlide()
                                + " firstVisible = " + firstVisible);
                        Log.i("DisplaySlideLog", "--------------");

                        break;
                    case 1: // dragging
                        // Hidden for the whole drag; the idle state decides whether it comes back.
                        getSlideLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.i("OnScrollListener", "onScrolled dx = " + dx + " dy = " + dy);
            }
        });

        this.slideList.k(new RecyclerView.r_2() {
            @Override
            public boolean b(RecyclerView recyclerView, MotionEvent motionEvent) {
                // scrolling is disabled while more than one finger is down
                if (motionEvent.getPointerCount() > 1) {
                    getLayoutManager(OatVideoPlayer.this).setScrollEnabled(false);
                } else {
                    getLayoutManager(OatVideoPlayer.this).setScrollEnabled(true);
                }
                return false;
            }

            @Override
            public void a(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void c(boolean disallowIntercept) {

            }
        });

        // Favorite counts are merged only for STORAGE sources. A favorite's index time is in
        // seconds and a row id in milliseconds, hence the * 1000: 75 matches id 75000. Every row
        // is compared with every favorite, and a later match overwrites an earlier count.
        if (videoSourceProtocol == VideoSourceProtocol.STORAGE && this.favorites != null) {
            for (int i = 0; i < this.indexRows.size(); i++) {
                for (FavoriteInfoBean info : this.favorites.getList()) {
                    if (this.indexRows.get(i).getId().intValue() == info.getIndexTime() * 1000) {
                        this.indexRows.get(i).setViewCount(info.getFavoriteNum());
                    }
                }
            }
            this.adapter.v();
        }
    }

    static Handler getUiHandler(OatVideoPlayer player) {
        return player.uiHandler;
    }

    static void setPlaybackIndex(OatVideoPlayer player, int playbackIndex) {
        player.playbackIndex = playbackIndex;
    }

    /**
     * Rebuilds indexRows and indexPositions from parallel lists read at the same i. fileNameList
     * drives the loop, so courseTitles, indexTimes, chapterNames and androidBitDataStrings must be
     * at least as long. Entries marked "1" are skipped entirely, and only "0" entries become rows.
     * Any other value adds no row but still refreshes the current indices.
     */
    private void rebuildVideoIndex() {

        this.indexRows.clear();
        this.indexPositions.clear();

        for (int i = 0; i < this.fileNameList.size(); i++) {
            if (!"1".equals(this.courseTitles.get(i))) {
                if ("0".equals(this.courseTitles.get(i))) {
                    // A non-numeric time string throws NumberFormatException here and aborts the
                    // rebuild partway through.
                    Integer indexTime = Integer.valueOf(this.indexTimes.get(i));
                    this.indexPositions.add(indexTime);

                    VideoIndexRow item = new VideoIndexRow();
                    item.setTitle(this.videoSourceProtocol.getUrl(this.chapterNames.get(i), this.androidBitDataStrings.get(i)));
                    item.setUrl(StringUtil.formatDuration(indexTime));
                    item.setThumbnail(this.fileNameList.get(i));
                    // Row ids are the index time in milliseconds, e.g. 75 seconds gives 75000.
                    // setupSlideList matches favorites against this same unit.
                    item.setId(indexTime.intValue() * 1000);
                    this.indexRows.add(item);
                }
                // Recomputed on every entry not marked "1", so only the values from the last such
                // entry remain.
                this.currentSlideIndex = this.getCurrentTimeIndex();
                this.currentIndex = this.getCurrentPositionIndex();
            }
        }

        // Requested for this lecture only after the rows have been rebuilt.
        this.favoritesViewModel.loadFavorites(
                this.udi,
                this.authToken2,
                this.lectureNumber);
    }

    private void showLoadingScreen() {
        // Marks the player initialized before the loading views are shown.
        this.initialized = true;
        LinearLayout loadingLayout = this.findViewById(R.id.loading_layout);
        loadingLayout.setBackgroundColor(Color.BLACK);
        this.loadingBar.setVisibility(View.VISIBLE);
        this.loadingMessage.setVisibility(View.VISIBLE);
    }

    static Handler getSecondaryHandler(OatVideoPlayer player) {
        return player.backgroundHandler;
    }

    static void setScreenTab(OatVideoPlayer player, VideoScreenTab screenTab) {
        player.screenTab = screenTab;
    }

    /**
     * Returns the index i for which indexTimes[i] <= timeSeconds < indexTimes[i + 1], in whole
     * seconds. A time that matches no range, such as one at or past the last entry or before the
     * first, gives the last index, and an empty list gives 0. For times "0", "30", "90", a time of
     * 45 gives 1 and a time of 120 gives 2. Every entry must parse as an integer, or
     * Integer.valueOf throws.
     */
    private final int findSlideIndexForTime(int timeSeconds) {
        int size = this.indexTimes.size();

        int fallbackIndex = 0;
        for (int index = 0; index < size; index++) {
            if (index < size - 1) {
                int currentSlideTime = Integer.valueOf(this.indexTimes.get(index)).intValue();
                int nextSlideTime = Integer.valueOf(this.indexTimes.get(index + 1)).intValue();
                if (timeSeconds >= currentSlideTime && timeSeconds < nextSlideTime) {
                    return index;
                }
            } else {
                fallbackIndex = index;
            }
        }
        return fallbackIndex;
    }

    static ImageView getThumbnailImage(OatVideoPlayer player) {
        return player.thumbnailImage;
    }

    static void setSlidePosition(OatVideoPlayer player, int slidePosition) {
        player.slidePosition = slidePosition;
    }

    private Runnable createThumbnailLoader() {
        return new Runnable() {
            @Override
            public void run() {
                int maxWidth = getScreenPoint(OatVideoPlayer.this).x;

                // Nothing is drawn until the bit data source reports ready; a run before then does
                // nothing.
                if (!getBitDataSource(OatVideoPlayer.this).isReady()) {
                    return;
                }

                // The merge runs twice, once as a check and once for drawing. If it yields null, a
                // can-not-play toast is shown and the activity finishes.
                if (PrgDetail.mergeBitData(getBitData(OatVideoPlayer.this), getIndexPositions(OatVideoPlayer.this)) != null) {
                    BitmapDrawable graph = ImageUtil.drawChart
                            (OatVideoPlayer.getSelfActivity(OatVideoPlayer.this),
                                    PrgDetail.mergeBitData(
                                            getBitData(OatVideoPlayer.this),
                                            getIndexPositions(OatVideoPlayer.this)),
                                    getOverlayView(OatVideoPlayer.this).getWidth());
                    // The chart width follows the overlay view's width at the time this runs.
                    getCoverImage(OatVideoPlayer.this).setImageDrawable(graph);
                } else {
                    AppLog.error("can not merge bitdata");
                    Context context = OatVideoPlayer.this;
                    CampusUtils.showToast(context,
                            context.getString(R.string.can_not_play));
                    OatVideoPlayer.this.finish();
                }
            }
        };
    }

    @Override
    public void onDraftChanged(String text) {

    }

    @Override
    public void onMemoUpdated(LecCommentItem memo) {
        // Passes the memo's rating as the position with true, exactly as onMemoInserted does, then
        // sets memoUpdated.
        setPlaybackPosition(memo.getRating(), true);
        CampusUtils.showToast(this, getString(R.string.send_memo));
        this.memoUpdated = true;
    }

    /**
     * Replay.
     */
    @Override
    public void replay() {
        if (this.videoView != null) {
            // courseLearnings must be non-null. The flag passed is whether any learning record
            // exists.
            this.videoView.start(this.courseLearnings.size() > 0);
        }

        if (this.videoController != null) {
            this.videoController.updatePauseIcon(false);
        }
    }

    @Override
    public void onWifiEnabled() {

    }

    protected void persistPlaybackState() {
        // videoView must be non-null here, since isPlaying is read unconditionally.
        SoundPlayerActivity.startSoundPlayService(this.activity,
                this.videoSourceProtocol,
                this.videoKey,
                this.currentPosition,
                this.serviceConnection,
                this.courseTitle,
                this.lectureTitle,
                this.videoView.isPlaying());
    }

    /**
     * Gets pause time.
     *
     * @return the pause time
     */
    public int getPauseTime() {
        return this.pauseTime;
    }

    @Override
    protected boolean shouldStopOnScreenOff(boolean startPlayback) {

        // isMemoList is a Boolean, so null throws on unboxing. In this branch, playback is allowed
        // only when attendance is complete or the search type is AIRSEARCH. attendanceStatus must
        // be non-null.
        if (this.isMemoList) {
            boolean allowPlayback;
            if (this.attendanceStatus.equals("complete")) {
                allowPlayback = true;
            } else allowPlayback = this.airSearchType == AirSearchType.AIRSEARCH;

            return allowPlayback;
        } else {
            // This branch recomputes attendanceStatus as a side effect. A stored lecture status of
            // 2, or an authToken of "2" or "100", marks it complete; anything else leaves it
            // empty.
            this.attendanceStatus = "";
            if (VideoFileDao.getLecStatusByKey(this.activity, this.videoKey) == 2) {
                this.attendanceStatus = "complete";
            }

            if ("2".equals(this.authToken) || "100".equals(this.authToken)) {
                this.attendanceStatus = "complete";
            }

            return SoundPlayerActivity.canStartPlayback(this.activity,
                    this.videoSourceProtocol,
                    this.airSearchType,
                    this.attendanceStatus,
                    startPlayback);
        }

    }

    /**
     * Gets current seconds.
     *
     * @return the current seconds
     */
    public int getCurrentSeconds() {
        if (this.videoView != null) {
            // Milliseconds are truncated to whole seconds, e.g. 90500 becomes 90.
            return this.videoView.getCurrentPosition() / 1000;
        }

        return 0;
    }

    /**
     * Pause Video.
     */
    @Override
    protected void onPlaybackInterrupted() {
        if (this.videoView == null) {
            return;
        }

        if (this.videoView.isPlaying()) {
            // The position is captured before pausing, so it holds where playback stopped. The
            // controller is then shown with its pause icon refreshed.
            this.currentPosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
            Dialog dialog = this.videoController;
            if (dialog != null) {
                dialog.show();
                this.videoController.updatePauseIcon(false);
            }
        }
    }

    @Override
    public void onSlideLongPressed(int position) {
        // Long presses are ignored while expirationDate is true.
        if (!this.expirationDate) {
            this.currentSlideIndex = position;
            this.slideSelected = true;

            // position must be a valid index into indexPositions, or the array access throws. The
            // stored seconds become milliseconds, e.g. 75 gives 75000.
            final Integer[] indexArray = this.indexPositions.toArray(new Integer[0]);
            final int seekPosition = indexArray[position].intValue() * 1000;
            // The speed is read before posting so the seek keeps the current playback speed. The
            // seek itself runs on uiHandler.
            float speed = videoView.getCurrentPlaySpeed();
            Runnable seekAndSetSpeedRunnable = () -> seekAndSetSpeed(seekPosition, speed);
            uiHandler.post(seekAndSetSpeedRunnable);
        }
    }

    public LearningParams buildLearningParams(LearningItem learningItem) {
        LearningParams params;
        // Type 2 reads txCourseItem and every other type reads courseItem, so the matching one
        // must be non-null.
        if (this.courseType == 2) {
            String courseLevel = "" + this.txCourseItem.getLevel();
            params = LearningParamsFactory.buildParams(
                    this.courseId,
                    this.bitDataIndex,
                    courseLevel,
                    this.udi,
                    this.authToken2,
                    learningItem);
        } else {
            String courseReference = this.courseItem.getReference();
            String coursePeriod = "" + this.courseItem.getPeriod();
            params = LearningParamsBuilder.buildParams(
                    this.courseId,
                    this.bitDataIndex,
                    courseReference,
                    coursePeriod,
                    this.udi,
                    this.authToken2,
                    learningItem);
        }
        return params;
    }

    @Override
    public void setPlayingState(Boolean isPlaying) {
        // The value stored in favorite decides whether onConfigurationChanged skips its layout
        // switching. A null value throws when it is unboxed there.
        this.favorite = isPlaying;
    }

    public void applySoundChannel(boolean background) {
        if (this.shouldStopOnScreenOff(false)) {
            // Shown only when playback is allowed with the screen off, with !background as the
            // first flag. It uses the same id 9999 and channel as play().
            NotificationHelper.getInstance(this.getApplicationContext()).show(
                    !background,
                    9999,
                    "sound_channel",
                    this.courseTitle,
                    this.lectureTitle,
                    this.videoSourceProtocol);
        }
    }

    public Boolean getLoggedIn() {
        return this.autoResumeFlag;
    }

    public int getPlayTime() {
        return this.playTime;
    }

    /**
     * Play speed for the current speed selection.
     *
     * @param flag the flag
     * @return the speed
     */
    public float getPlaySpeed(boolean flag) {
        return VideoControllerDialog.getSpeed(flag, this.speedIndex);
    }

    /**
     * Gets extra params.
     *
     * @return the extra params
     */
    public HashMap<String, String> getExtraParams() {
        return this.extraParams;
    }

    @Override
    public void onMemoInserted(LecCommentItem memo) {
        setPlaybackPosition(memo.getRating(), true);
        CampusUtils.showToast(this, getString(R.string.send_memo));
        this.memoUpdated = true;
    }

    public VideoScreenTab getScreenTab() {
        return this.screenTab;
    }

    @Override
    public void onDismissed() {
        // The button reappears 800 ms after the dialog closes, while onShown hides it at once. new
        // Handler() uses the calling thread's looper, so this must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFabButton(OatVideoPlayer.this).setVisibility(View.VISIBLE);
            }
        }, 800L);
    }

    @Override
    public void onShown() {
        this.fab.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes the play speed to the selection position - offset.
     *
     * @param position the selected position
     * @param offset   the offset
     */
    public void applySeekDelta(final int position, final int offset) {
        // The selected index is position - offset, e.g. 3 - 1 gives 2. It must be a valid
        // SPEED_LABELS index, or the label lookup throws.
        int delta = this.speedIndex = position - offset;
        this.videoController.setSpeedSelection(delta);
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pauses first, copies currentCounter into savedCounter and flags speedChanged.
                // Only then does it seek to the current position and apply the new speed.
                if (getVideoView(OatVideoPlayer.this).isPlaying()) {
                    getVideoView(OatVideoPlayer.this).pause();
                }

                OatVideoPlayer player = OatVideoPlayer.this;
                player.savedCounter = player.currentCounter;
                player.speedChanged = true;
                getVideoView(player).seekTo(
                        getVideoView(OatVideoPlayer.this).getCurrentPosition());
                getVideoView(OatVideoPlayer.this).setPlaySpeed(
                        VideoControllerDialog.getSpeed(false, position - offset));
                getVideoController(OatVideoPlayer.this).updatePauseIcon(false);

                if (getVideoController(OatVideoPlayer.this).isShowing()) {
                    getVideoController(OatVideoPlayer.this).getSpeedButton().setText(
                            VideoControllerDialog.SPEED_LABELS[position - offset]);
                }
            }
        });
    }

    /**
     * Play.
     */
    @Override
    public void play() {
        if (this.shouldStopOnScreenOff(false)) {
            NotificationHelper.getInstance(this.getApplicationContext()).show(
                    false,
                    9999,
                    "sound_channel",
                    this.courseTitle,
                    this.lectureTitle,
                    this.videoSourceProtocol);
        }

        // Audio focus is requested before the video starts.
        this.requestAudioFocus2();
        if (this.videoView != null) {
            this.videoView.start(false);
        }

        if (this.videoController != null) {
            this.videoController.updatePauseIcon(false);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * On configuration changed.
     *
     * @param newConfig the new config
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // favorite is unboxed here, so null throws. When it is true, only the framework handling
        // runs and the layout is left as is.
        if (this.favorite) {
            super.onConfigurationChanged(newConfig);
            return;
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FAUtil.logSelectContent(
                    FAUtil.EventCategory.VideoPlayer,
                    FAUtil.EventAction.TAP,
                    "videoplayer_fullscreen_rotate");
            this.videoView.setUpSubTitleView(true);
            this.enterFullscreen();
        } else {
            this.leaveFullscreen();
            this.showSystemUi();
            this.videoView.setUpSubTitleView(false);
        }

        // fullscreenFlag is true only while super.onConfigurationChanged runs, while changedFlag
        // stays true afterwards.
        this.changedFlag = this.fullscreenFlag = Boolean.TRUE;
        super.onConfigurationChanged(newConfig);

        this.fullscreenFlag = Boolean.FALSE;
        // In full screen the layout is re-applied through message 6 after 200 ms; otherwise it is
        // applied at once.
        if (isFullScreen) {
            new PlayerHandler(this).sendEmptyMessageDelayed(6, 200L);
        } else {
            applyLayoutForOrientation();
        }
    }
}
