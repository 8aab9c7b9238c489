/*
 * Runs a lecture video screen. onCreate reads the lecture's lists and start position from the
 * intent, then posts one task that wires the ExoVideoView, builds the index rows, the slide list
 * and the time-table dialog, and seeks to the start position. Several loops share the playback
 * state that PositionUpdater writes every 50 ms through setPlaybackState. BitDataSyncThread counts
 * viewing per 10-second block into androidBitData, AttendanceThread posts prompts as play time
 * nears listed display times, and DisplaySlideThread keeps the slide and index lists on the
 * current position. Package-level static accessors let the anonymous and inner classes reach
 * private members. onPause saves the position and speed, onResume restores them and resumes, and
 * onDestroy stops the threads, the timer and the position updater before releasing the player.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CommentListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.LinearLayoutManagerWithSmoothScroller;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.VideoIndexAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.BaseLearningFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseSelectDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.NextLectureSheet;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoriteItem;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.AuthSyncReceiver;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.service.SoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FeatureFlags;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.UncheckedCast;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import api.model2.LabelFlag;
import app.async.PrgDetailLoader;
import app.course.FavoritesViewModel;
import app.course.api.CommentSyncManager;
import app.course.api.IdListCallback;
import app.course.api.LecCommentCallback;
import app.course.api.SimpleActionCallback;
import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.net.DialogPrefs;
import app.net.VideoPlaybackPrefs;
import app.net.VideoSettings;
import app.notification.NotificationHelper;
import app.parser.LearningParamsBuilder;
import app.parser.LearningParamsFactory;
import app.ui.AuthDialog;
import app.ui.ScreenState;
import sensor.PlayerLayoutHelper;
import video.player.VideoControllerDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Video player screen that keeps the slide, index and memo lists in step with the playback
 * position. Times in selectedMemoIds and in favorite items are whole seconds, while play time is
 * in milliseconds, so each comparison multiplies by 1000.
 * <p>
 * Video player screen. Besides playback it handles slide swipes, slide long-presses and bookmarks,
 * Wi-Fi state, memos, notification playback controls, audio focus and dialog dismissal through the
 * listener interfaces below.
 */
@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener,
        SlideAdapter2.SlideLongPressListener, WifiStateChangeReceiver.WifiDisabledListener,
        MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener, SlideAdapter2.BookmarkListener, DismissListener {

    /**
     * Callback that loadMemos runs as soon as the comment fetch returns, before it rebuilds any
     * list. reloadMemos uses it to start a course-wide memo sync after the local fetch.
     */
    public interface ActionCallback {
        void onFinish();
    }

    public static final Integer DEFAULT_VIDEO_TYPE = 6;
    /**
     * Shared monitor. The initial load task posted from onCreate holds it while it wires the
     * video, builds the slides and index, and seeks, so other code that takes the same lock cannot
     * run in the middle of that setup.
     */
    private static final Object LOCK = new Object();
    private TextView titleText;
    private ImageView thumbnailView;
    private View contentView;
    private View shadeView;
    private View overlayView;
    private int resumePosition;
    private AppCompatButton performanceButton;
    private int lastPlaybackState;
    private AppCompatButton memoButton;
    private AppCompatButton indexButton;
    private LinearLayout tabLayout;
    private String lectureCode;
    private ImageView favoriteButton;
    private Integer chapterNumber;
    private View tabIndicator;
    private String lastLessonCode;
    SharedPreferences prefs;
    private FloatingActionButton floatingButton;
    private String lectureName;
    SharedPreferences.Editor prefsEditor;
    private AirSearchType airSearchType;
    private MesuredListView indexList;
    private List<Integer> bitData;
    private MesuredListView memoList;
    private List<Integer> androidBitData;
    private CommentListAdapter memoAdapter;
    private SlideAdapter2 slideAdapter;
    private LinearLayout memoLayout;
    private VideoIndexAdapter videoIndexAdapter;
    private ScreenState screenState;
    private SlowdownScrollRecyclerView slideRecyclerView;
    private LinearLayoutManagerWithSmoothScroller slideLayoutManager;
    /**
     * Next lectures passed as NEXT_LEARNING_ITEMS. When playback completes, the first one is
     * offered in a sheet, and playing it passes on the rest, so each lecture offers the one after
     * it.
     */
    private ArrayList<LearningItem> learningItems;
    private LinearLayout bottomLayout;
    /**
     * Next file-manager rows passed as NEXT_FILE_MANAGER_ITEMS. When this is non-empty at
     * completion, the first row is offered the same way as learningItems and played as a stored
     * file.
     */
    private ArrayList<FileManagerRow> fileRows;
    private Button prevButton;
    private int slideCount;
    int playlistPosition;
    private Button nextButton;
    private int slidePosition;
    TxCourseItemLec txCourseItem;
    private FrameLayout lectureEndedFrame;
    private List<String> courseKeys;
    CourseItemLec courseItem;
    /**
     * Type code per index entry, from the index_type extra. rebuildVideoIndex makes rows only from
     * "0" entries and skips "1" entries. The list is read at the same positions as fileNameList,
     * indexTimes, prgPerIds and docs.
     */
    private List<String> courseTitles;
    int courseType;
    private NotificationReceiver notificationReceiver;
    int courseId;
    private List<String> prgPerIds;
    private TextView pauseMessage;
    /**
     * Index start times in seconds, kept as strings, for every entry regardless of type.
     * findSlideIndexForTime walks all of them, while selectedMemoIds keeps only the times of "0"
     * entries, so the two can differ in length and in position.
     */
    private List<String> indexTimes;
    private List<String> dispStrings;
    private List<String> docs;
    int retryCount;
    private List<String> fileNameList;
    private List<String> slideNames;
    private ErrorDialogFragment errorDialog;
    private AppCompatDialog loadingDialog;
    private ArrayList<CourseLearning> courseLearnings;
    private AppCompatDialog confirmDialog;
    private AttendanceThread attendanceThread;
    private AlertDialog.Builder dialogBuilder;
    private BitDataSyncThread displayTask;
    private CommentSyncManager apiSession;
    private String courseKey;
    private DialogFragment dialogFragment;
    private String courseTitle;
    private boolean initialized;
    private float playbackSpeed;
    private ExoVideoView videoView;
    private String httpUrl;
    AppDatabaseHelper databaseHelper;
    private ProgressBar loadingBar;
    private String completeStatus;
    FavoriteCountDao favoriteCountDao;
    private ProgressBar downloadProgress;
    private TextView loadingMessage;
    private TextView errorText;
    private int videoDuration;
    private ImageView slideImage;
    private int seekTarget;
    private TextView timeText;
    private int loadState = 0;
    private OatVideoPlayer activity = this;
    private Boolean isFavorite;
    private boolean showControls;
    private VideoScreenTab screenTab;
    /**
     * Registered on the system settings URI in onResume and unregistered in onPause. On any change
     * it asks the controller dialog, when one exists, to sync its volume. It runs on the main
     * looper.
     */
    private final ContentObserver settingsObserver;
    private Map<String, WeakReference<Bitmap>> bitmapCache;
    /**
     * Daemon timer (the true argument), so it does not keep the process alive. startProgressTimer
     * schedules progressTask on it, and onDestroy cancels it for good. After that cancel, no new
     * task can be scheduled on it.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    private final int progressIntervalMs;
    private int slideIndex;
    private int lastSecond;
    private int pausedSecond;
    private int currentSecond;
    private boolean isSeeking;
    private boolean isBusy;
    private String currentSlideName;
    private double playbackRatio;
    /**
     * True only while super.onConfigurationChanged runs. Memo, index and time-table taps, and
     * seekAndSetSpeed, read it through isRotating and skip their seeks during that window.
     */
    private Boolean configChanging;
    private int currentSegment;
    /**
     * Auto-scroll switch for the slide list. When true, scrollSlideList jumps to the current
     * slide. A user scroll that leaves the selected slide out of view sets it false and shows the
     * auto-scroll button. Tapping that button, or the selected slide coming back into view, sets
     * it true again.
     */
    private boolean hasStarted;
    private float touchStartX;
    private float touchStartY;
    private int skipSeconds;
    private Handler uiHandler;
    private Handler controlHandler;
    private Handler backgroundHandler;
    /**
     * Holds videoView.isPlaying() as last reported through setPlaybackState. The timer task,
     * BitDataSyncThread and AttendanceThread only log, count or prompt while it is true.
     */
    private Boolean autoResumeFlag;
    private Boolean autoHide;
    /**
     * Whole-second start times of the index rows, in the same order as indexRows.
     * rebuildVideoIndex rebuilds both lists together. Position lookups multiply each entry by 1000
     * to compare it with the millisecond play time.
     */
    private ArrayList<Integer> selectedMemoIds;
    private ArrayList<VideoIndexRow> indexRows;
    /**
     * Memos for this segment as last fetched by loadMemos, sorted by second. The memo tab's
     * adapter is built over this same list, so clearing or refilling it changes what the adapter
     * shows.
     */
    private ArrayList<LecCommentItem> commentItems;
    private Boolean configChanged;
    /**
     * True from onCreate until the posted initial load task runs. While it is true, onPause skips
     * saving the position and onResume skips restoring it, because the video has not been wired
     * yet.
     */
    private Boolean autoStartFlag;
    /**
     * First read from the protocol_status extra, where it selects the stored start position in
     * onCreate. After that, showError sets it true and hidePauseOverlay sets it false. While it is
     * true, onPause keeps currentPosition instead of taking the play time.
     */
    private boolean isBuffering;
    int selectedIndex;
    int selectedMemoPosition;
    boolean memoEditing;
    /**
     * Buffered percentage.
     */
    public int bufferRate;
    /**
     * Play time.
     */
    public int playTime;
    private int lastIndex;
    private boolean landscape;
    private boolean locked;
    private String cachedUrl;
    private String cachedName;
    private String memos;
    private String accountId;
    private boolean fullScreen;
    private String bitDate;
    Boolean isMemoList;
    private boolean expired;
    private boolean memoOpened;
    private boolean indexOpened;
    private boolean slideOpened;
    private boolean lectureEnded;
    private long lastClickTime;
    private int currentPage;
    public int screenWidth;
    public int screenHeight;
    boolean destroyed;
    private TextView noSlideText;
    private Integer prgDuration;
    private String videoKey;
    private FloatingActionButton fabButton;
    private LinearLayout controlsLayout;
    private VideoIndexAdapter indexAdapter;
    private SlideAdapter2 adapter;
    private FavoritesViewModel downloadManager;
    private SlowdownScrollRecyclerView slideList;
    /**
     * Slide position last computed from the play time, by scheduleScrollToCurrent or
     * rebuildVideoIndex. DisplaySlideThread compares it with a fresh value to decide whether the
     * slide list should scroll.
     */
    private int currentIndex;
    private List<String> dispTimes;
    int bitDataIndex;
    int selectedPosition;
    private ErrorDialogFragment courseLoader;
    private DisplaySlideThread progressThread;
    /**
     * The memo dialog is kept as a field.
     */
    private DialogFragment memoDialog;
    FavoritesResponse favorites;
    /**
     * FavoriteCountDao over connectionMonitor. It caches the favorites JSON per videoKey, and
     * updateFavoriteProgress, applyFavorites and prepareVideoSource read or write that cache.
     */
    FavoriteCountDao connectionObserver;
    private int statusBarHeight;
    private int navBarHeight;
    private int subtitleIndex = 0; // Saved under KEY_SUBTITLE_CURRENT in onSaveInstanceState
    private int selectedColor;
    private boolean isPaused;
    private boolean noFavoriteCount;
    private Boolean authDialogShowing;
    private int bufferedIndex;
    private Boolean autoPlayEnabled;
    private boolean expirationDate;
    private boolean dragging;
    private boolean hasNext;
    private boolean hasSubtitle;
    private boolean finishing;
    private boolean isReleased;
    /**
     * Last position handed to savePausePosition. savePositionIfChanged compares against it, so an
     * unchanged position does not start another save thread.
     */
    private long lastPositionMs;
    private int pendingSeekOffset;
    public int videoViewOffset;
    private View buttonBar;
    private VideoControllerDialog controlDialog;
    private AppCompatButton leftOptionButton;
    private AppCompatButton controlButton;
    private LinearLayout autoScrollLayout;
    /**
     * Position in milliseconds to start or resume from. onCreate finishes the activity when it is
     * still null after the start-position rules run. onError, onPlaybackInterrupted, onPause and
     * onResume update it.
     */
    private Integer currentPosition;
    private Button indexButton2;
    private int prevIndex;
    private Button closeButton;
    private ImageView thumbnailImage;
    private AppCompatDialog progressDialog;
    private String thumbnailPath;
    private String thumbnailUrl;
    private float slideRatio;
    private String authToken;
    private int controlHideDelayMs;
    private int seekStep;
    private int controlsHeight;
    private boolean thumbnailShown;
    private String lastModifiedText;
    private float slideWidth;
    private float slideHeight;
    private String thumbnailFile;
    /**
     * Compared with counterP on each BitDataSyncThread pass. When the two are equal it is reset to
     * -1 and that pass counts nothing.
     */
    int counterO;
    // 再生中の10秒単位のbitインデックス
    int counterP;
    boolean statusFlag;
    private boolean skipScroll;
    private boolean lockFlag;
    private boolean showThumbnail;
    private boolean courseMenuPrepared;
    private boolean courseLayoutClosed;
    private boolean hideCourseLayout;
    boolean loadingShown;
    private AlertDialog.Builder actionModeCallback;
    private HashMap<String, String> extraParams;
    private View slideFrame;
    AppDatabaseHelper connectionMonitor;
    private ImageView bitDataImage;
    private boolean autoPlay2;
    private LinearLayout bottomBar;
    private float aspectRatio;
    private View changeRatioView;
    private TextView durationText;
    private float dpWidth;
    private ImageView fullscreenIcon;
    private int retryCount2;
    private CommentListAdapter commentAdapter;
    private List<String> memoTitles;
    private ExoVideoPlayer exoController;
    FavoritesResponse favoritesResponse;
    private TextView infoText;
    private int cacheLimit;
    private int videoWidth;
    private int videoHeight;
    private int duration;
    private String durationLabel;
    private float progressRatio;
    public int pageIndex;
    private boolean paused;
    public int videoViewWidth;
    boolean completed;
    private TextView statusText;
    private int layoutMode;
    private Integer savedPosition;
    private String attendanceStatus;
    private int currentSlideIndex;
    private ImageView memoImage;
    private boolean isFullScreen;
    private float playSpeed;
    private int lastSlideIndex;
    private boolean slidesHidden;
    /**
     * Index into the controller's speed table. It is loaded from VideoSettings in onCreate and on
     * resume, and saved back on pause and destroy. applySeekDelta and dismissDialog overwrite it
     * from the controller.
     */
    private int speedIndex;
    private Boolean changedFlag;
    int savedCounter;
    int currentCounter;
    boolean speedChanged;
    private boolean slideSelected;
    private boolean restoreRequested;
    private boolean isSet;
    private PlayerLayoutHelper layoutHelper;
    private ImageView autoScrollButton;
    private AudioManager audioManager2;
    private ProgressBar bufferingBar;
    private boolean isSelectedCourse;
    private String pendingMessage;
    private int stateCode;
    private AppCompatDialog alertDialog;
    private boolean slideVisible;
    private float slideScale;
    private Boolean landscapeMode;
    private boolean seeking;
    /**
     * When set, BitDataSyncThread rescales the remaining part of its current wait to the current
     * play speed and then clears the flag.
     */
    boolean flagQ;
    private boolean notificationSet;
    public int deviceOrientation;
    int counter;
    boolean pendingRefresh;
    private boolean restoring;

    /**
     * Sets defaults only. Views, intent data and database helpers are not available until
     * onCreate. autoPlay is not declared in this class; it comes from the superclass, and onPause
     * turns it into a reset of the stored position to 0.
     */
    public OatVideoPlayer() {
        Boolean falseValue = Boolean.FALSE;
        isFavorite = falseValue;
        autoPlay = false;
        showControls = true;
        screenTab = VideoScreenTab.Slide;
        settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (OatVideoPlayer.getPlaybackController(OatVideoPlayer.this) != null) {
                    OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).syncVolume();
                }
            }
        };
        // Synchronized so that concurrent puts and gets from different threads do not corrupt the
        // map.
        this.bitmapCache = Collections.synchronizedMap(new HashMap<>());
        progressTimer = new Timer(true);
        progressTask = null;
        progressIntervalMs = 10000;
        slideIndex = 0;
        lastSecond = 0;
        pausedSecond = 0;
        currentSecond = 0;
        isSeeking = false;
        isBusy = false;
        currentSlideName = "";
        playbackRatio = 0.0;
        configChanging = falseValue;
        currentSegment = 0;
        hasStarted = true;
        touchStartX = 0.0F;
        touchStartY = 0.0F;
        skipSeconds = 10;
        // A Handler built without a Looper binds to the thread that constructs the activity. Posts
        // to these three handlers therefore run on that thread's queue.
        uiHandler = new Handler();
        controlHandler = new Handler();
        backgroundHandler = new Handler();
        autoResumeFlag = falseValue;
        autoHide = Boolean.TRUE;
        // Empty lists rather than null, so size checks and loops over them work before
        // rebuildVideoIndex and loadMemos fill them.
        selectedMemoIds = new ArrayList<>();
        indexRows = new ArrayList<>();
        commentItems = new ArrayList<>();
        configChanged = falseValue;
        autoStartFlag = falseValue;
        isBuffering = false;
        selectedIndex = -1;
        selectedMemoPosition = -1;
        memoEditing = false;
        extraParams = new LinkedHashMap<>();
        bufferRate = 0;
        playTime = 0;
        lastIndex = 0;
        landscape = false;
        locked = false;
        cachedUrl = "";
        cachedName = "";
        memos = "";
        accountId = "";
        fullScreen = false;
        bitDate = "";
        isMemoList = falseValue;
        expired = false;
        memoOpened = false;
        indexOpened = false;
        slideOpened = false;
        lectureEnded = false;
        lastClickTime = 0L;
        currentPage = 0;
        screenWidth = 0;
        screenHeight = 0;
        destroyed = false;
    }

    static ArrayList getVideoIndexRows(OatVideoPlayer player) {
        return player.indexRows;
    }

    static void setLoading(OatVideoPlayer player, boolean busy) {
        player.isBusy = busy;
    }

    /**
     * Called the first time the video is prepared and from onResume when no slide thread is held.
     * The new thread becomes progressThread, so stopDisplaySlide and onDestroy can stop it later.
     */
    private void startSlideThread() {
        DisplaySlideThread thread = this.progressThread;
        if (thread != null) {
            // Stops the previous slide thread first, so at most one thread held in progressThread is
            // updating slides.
            thread.stopThread();
        }
        AppLog.debug("-- start DisplaySlide --");
        (this.progressThread = new DisplaySlideThread()).start();
    }

    /**
     * Shows a playback error over the video. Once showLoadingScreen has set initialized, the
     * spinner and loading text give way to errorText. Otherwise the pause layout turns black and
     * pauseMessage carries the text. isBuffering goes true, so onPause keeps the stored position
     * instead of the play time.
     */
    private void showError(String message) {
        isBuffering = true;
        TextView messageView;
        if (isInitialized()) {
            loadingBar.setVisibility(View.GONE);
            loadingMessage.setVisibility(View.GONE);
            this.errorText.setVisibility(View.VISIBLE);
            messageView = this.errorText;
        } else {
            LinearLayout main_layout = (LinearLayout) this.findViewById(R.id.video_pause_layout);
            main_layout.setBackgroundColor(Color.BLACK);
            pauseMessage.setVisibility(View.VISIBLE);
            messageView = pauseMessage;
        }
        // The message is placed into the oatplay_error string and rendered as HTML, so markup in
        // the message is interpreted.
        messageView.setText(StringUtil.fromHtml(activity.getString(R.string.oatplay_error, message)));
    }

    static MesuredListView getIndexListView(OatVideoPlayer player) {
        return player.indexList;
    }

    static Runnable createAuthRunnable(OatVideoPlayer player, int from, int to, Integer id, String label) {
        return player.createAuthRunnable(from, to, id, label);
    }

    /**
     * Status tag for the timer's debug log. It reads the buffer rate straight from the video view.
     * Example: 45 percent buffered while not loading gives "[45% O]"; while loading,
     * onLoadingStart has set isBusy, giving "[45% B]".
     */
    private String formatProgressStatus() {
        int percent = videoView.getCurrentBufRate();
        // B while busy, O otherwise
        return String.format(getFormatLocale(), "[%d%% %c]", Integer.valueOf(percent),
                Character.valueOf(isBusy ? 'B' : 'O'));
    }

    /**
     * Used for the initial seek posted from onCreate, for slide long-presses and through the
     * static callSeekAndSetSpeed. The speed is captured by the caller, so it is applied even if
     * the controller changes speed in between.
     */
    private void seekAndSetSpeed(int millis, float speed) {
        if (videoView != null) {
            // The seek and speed change run later on the UI handler. reloadMemos(-1,
            // false) and the log below therefore run before the seek is applied.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // isPaused is false until prepareVideoSource has set a source, and again after
                    // stopPlayer. In those cases resumePlayback first sets the source and plays
                    // from currentPosition, and the seek below then moves to millis.
                    if (!OatVideoPlayer.isPaused(OatVideoPlayer.this)) {
                        OatVideoPlayer.resumePlayback(OatVideoPlayer.this);
                    }
                    OatVideoPlayer.hidePauseOverlay(OatVideoPlayer.this);
                    if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null) {
                        // During a configuration change the seek and speed change are skipped, but
                        // the play button, speed label and progress state are still refreshed.
                        if (!OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                            OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(millis);
                            OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaybackSpeed(speed);
                        }
                        OatVideoPlayer.updatePlayButton(OatVideoPlayer.this);
                        OatVideoPlayer.updateSpeedLabel(OatVideoPlayer.this);
                        OatVideoPlayer.updateProgress(OatVideoPlayer.this);
                        if (OatVideoPlayer.getPlaybackController(OatVideoPlayer.this) != null) {
                            OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).updatePauseIcon(false);
                        }
                    }
                }
            });
            reloadMemos(-1, false);
            AppLog.debug("speed:" + getPlaySpeed(false));
        }
    }

    static List getIndexTitles(OatVideoPlayer player) {
        return player.indexTimes;
    }

    static void refreshPlayer(OatVideoPlayer player) {
        player.setupIndexDialog();
    }

    /**
     * Fetches this segment's memos, then rebuilds commentItems, the memo marks on index rows and
     * the memo list adapter. The callback runs first, before any list work. With scrollToComment
     * and a commentId of 0 or more, the list scrolls to that memo once it is found.
     */
    private void loadMemos(int commentId, boolean scrollToComment, ActionCallback callback) {
        apiSession.fetchPrgComments(currentSegment, new LecCommentCallback() {
            @Override
            public void onCommentsLoaded(ArrayList<LecCommentItem> list, Exception error) {
                ActionCallback finishCallback = callback;
                if (finishCallback != null) {
                    finishCallback.onFinish();
                }
                // Memos that are gone lose their mark in the index (rows hold milliseconds, memos seconds)
                if (OatVideoPlayer.getCommentItems(OatVideoPlayer.this).size() > list.size()) {
                    // What removeAll leaves are the old items absent from the new list, as judged
                    // by LecCommentItem.equals. The loop below clears the mark on their rows.
                    OatVideoPlayer.getCommentItems(OatVideoPlayer.this).removeAll(list);
                    for (LecCommentItem item : OatVideoPlayer.getCommentItems(OatVideoPlayer.this)) {
                        for (int index = 0; index < OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size(); index++) {
                            VideoIndexRow row = (VideoIndexRow) OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).get(index);
                            // Only memos of type 40 mark rows. The row's millisecond start is
                            // divided by 1000 to match the memo's second, so startMillis 75000
                            // matches second 75. Only the first matching row is updated for each
                            // memo.
                            if (Integer.valueOf(row.getStartMillis().intValue() / 1000).equals(item.getSecond()) && item.getType().intValue() == 40) {
                                row.setWatched(Boolean.FALSE);
                                row.setComment(item);
                                OatVideoPlayer.getSlideAdapter(OatVideoPlayer.this).notifyItemChanged(index);
                                break;
                            }
                        }
                    }
                }
                OatVideoPlayer.getCommentItems(OatVideoPlayer.this).clear();
                for (LecCommentItem item : list) {
                    // A memo with no image gets the slide image in effect at its second. That
                    // index comes from findSlideIndex over indexTimes and then selects the
                    // matching prgPerIds and docs entries. Nothing happens when indexTimes is null
                    // or empty.
                    if (OatVideoPlayer.getIndexTitles(OatVideoPlayer.this) != null
                            && !OatVideoPlayer.getIndexTitles(OatVideoPlayer.this).isEmpty()
                            && (item.getImageUrl() == null || item.getImageUrl().isEmpty())) {
                        int position = OatVideoPlayer.findSlideIndex(OatVideoPlayer.this, item.getSecond());
                        // findSlideIndex can return an index valid for indexTimes but beyond
                        // prgPerIds. Such memos keep their empty image.
                        if (OatVideoPlayer.getPrgPerIds(OatVideoPlayer.this).size() > position) {
                            OatVideoPlayer player = OatVideoPlayer.this;
                            item.setImageUrl(player.videoSourceProtocol.getUrl(OatVideoPlayer.getPrgPerIds(player).get(position),
                                    (String) OatVideoPlayer.getDocs(OatVideoPlayer.this).get(position)));
                        }
                    }
                    OatVideoPlayer.getCommentItems(OatVideoPlayer.this).add(item);
                }
                OatVideoPlayer.getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                TextView emptyView = OatVideoPlayer.getNoSlideText(OatVideoPlayer.this);
                VideoScreenTab tab = VideoScreenTab.Memo;
                emptyView.setText(tab.getText());
                // On the memo tab with no memos, the empty text replaces the list and the method
                // ends here. No adapter is built and no scroll happens in that case.
                if (OatVideoPlayer.getScreenTab(OatVideoPlayer.this) == tab && OatVideoPlayer.getCommentItems(OatVideoPlayer.this).size() == 0) {
                    OatVideoPlayer.getNoSlideText(OatVideoPlayer.this).setVisibility(View.VISIBLE);
                    OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setVisibility(View.GONE);
                    return;
                }
                // A visibility of 0 is View.VISIBLE. If the empty text is still showing from an
                // earlier state, the list is swapped back in.
                if (OatVideoPlayer.getNoSlideText(OatVideoPlayer.this).getVisibility() == 0) {
                    OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setVisibility(View.VISIBLE);
                    OatVideoPlayer.getNoSlideText(OatVideoPlayer.this).setVisibility(View.GONE);
                }
                // Second pass over the current memos: each type 40 memo marks the first row at its
                // second as watched and attaches itself to that row.
                for (LecCommentItem item : OatVideoPlayer.getCommentItems(OatVideoPlayer.this)) {
                    for (int index = 0; index < OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size(); index++) {
                        VideoIndexRow row = (VideoIndexRow) OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).get(index);
                        if (Integer.valueOf(row.getStartMillis().intValue() / 1000).equals(item.getSecond()) && item.getType().intValue() == 40) {
                            row.setWatched(Boolean.TRUE);
                            row.setComment(item);
                            OatVideoPlayer.getSlideAdapter(OatVideoPlayer.this).notifyItemChanged(index);
                            break;
                        }
                    }
                }
                // Sorted ascending by second, so the list reads in playback order and adapter
                // positions follow time.
                Collections.sort(OatVideoPlayer.getCommentItems(OatVideoPlayer.this), new Comparator<LecCommentItem>() {
                    @Override
                    public int compare(LecCommentItem item, LecCommentItem other) {
                        return item.getSecond().compareTo(other.getSecond());
                    }
                });
                OatVideoPlayer player;
                // A new adapter is built on every fetch over the same commentItems list, with this
                // screen's protocol, account id and auth token.
                OatVideoPlayer.setMemoAdapter(OatVideoPlayer.this,
                        new CommentListAdapter(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), (player = OatVideoPlayer.this).videoSourceProtocol,
                        R.layout.video_memo_row, OatVideoPlayer.getCommentItems(player),
                        OatVideoPlayer.getAccountId(OatVideoPlayer.this), OatVideoPlayer.getAuthToken(OatVideoPlayer.this)));
                OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setAdapter(OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this));
                // Tapping a memo pauses and seeks to its second, for example 75 seeks to 75000 ms,
                // and keeps the speed read at tap time. The work is posted to controlHandler, so
                // it runs after the tap handling returns. Taps are ignored during a configuration
                // change.
                OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                            int millis = OatVideoPlayer.getCommentItems(OatVideoPlayer.this).get(position).getSecond().intValue()
                                    * 1000;
                            float speed = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                            view.setSelected(true);
                            OatVideoPlayer.getControlHandler(OatVideoPlayer.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).pause();
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(millis);
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaybackSpeed(speed);
                                    OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                AppLog.verbose("Memo: commentId=" + commentId);
                // The do-while walks commentItems until a commentId matches. With no match the
                // method returns without scrolling or refreshing.
                if (scrollToComment && commentId > -1) {
                    Iterator iterator = OatVideoPlayer.getCommentItems(OatVideoPlayer.this).iterator();
                    LecCommentItem item;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        item = (LecCommentItem) iterator.next();
                        AppLog.verbose("Memo: commentId=" + commentId + ", " + item.getCommentId());
                    } while (item.getCommentId().intValue() != commentId);
                    // The position comes from the adapter, so it is the index after sorting. The
                    // scroll is posted so that it runs once the list has taken the new adapter.
                    int position = OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this).getPosition(item);
                    OatVideoPlayer.getMemoListView(OatVideoPlayer.this).post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.verbose("Memo: position=" + position);
                            OatVideoPlayer.getMemoListView(OatVideoPlayer.this).smoothScrollToPosition(position);
                        }
                    });
                    OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                }
            }
        });
    }

    static int getCurrentSecond(OatVideoPlayer player) {
        return player.currentSecond;
    }

    static boolean isSelectedSlideVisible(OatVideoPlayer player) {
        return player.isSelectedSlideVisible();
    }

    /**
     * Starts, once, a timer task that runs at time 0 and then every 10000 ms. While the video is
     * playing, the task copies the play time into currentSecond and logs it with the duration and
     * buffer status. A second call does nothing until cancelProgressTimer clears progressTask.
     */
    private void startProgressTimer() {
        if (progressTask != null) {
            return;
        }
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null && OatVideoPlayer.this.isAutoResume()) {
                    int second = OatVideoPlayer.this.getPlayTime();
                    // currentSecond receives getPlayTime(), which is the millisecond position
                    // written by setPlaybackState.
                    OatVideoPlayer.setCurrentSecond(OatVideoPlayer.this, second);
                    String status = OatVideoPlayer.formatTotalTime(OatVideoPlayer.this, second) + OatVideoPlayer.getStatusSuffix(OatVideoPlayer.this);
                    AppLog.debug("JDOE - " + status);
                }
            }
        };
        this.progressTimer.schedule(progressTask, 0L, 10000L);
    }

    /**
     * Called from onPause. It turns auto-scroll back on, then stops and drops the slide thread, so
     * that onResume starts a fresh one when progressThread is null.
     */
    private void stopDisplaySlide() {
        hasStarted = true;
        if (progressThread != null) {
            AppLog.debug("-- stop DisplaySlide --");
            progressThread.stopThread();
            controlHandler.post(null);
            progressThread = null;
        }
    }

    /**
     * Finds i with selectedMemoIds[i]*1000 <= play time < selectedMemoIds[i+1]*1000; the last
     * entry matches any time at or past its start. It returns 0 before the first start, with no
     * entries, or without a video view. Example: starts 0, 60 and 120 s with play time 90000 gives
     * 1, and 130000 gives 2.
     */
    private int getCurrentSlideIndex() {
        if (videoView == null) {
            return 0;
        }
        int i1 = getPlayTime();
        for (int i2 = 0; i2 < selectedMemoIds.size(); i2++) {
            if (i2 == selectedMemoIds.size() - 1) {
                if (selectedMemoIds.get(i2) * 1000 <= i1) {
                    return i2;
                } else {
                    continue;
                }
            }
            if (selectedMemoIds.get(i2) * 1000 <= i1 && i1 < selectedMemoIds.get(i2 + 1) * 1000) {
                return i2;
            }
        }
        return 0;
    }

    /**
     * Called from pausePlayer and stopPlayer. Clearing progressTask lets a later
     * startProgressTimer schedule a new task on the same timer.
     */
    private void cancelProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    public static Locale getFormatLocale() {
        return Locale.getDefault();
    }

    /**
     * Keeps the cached favorite count per index time in step with bookmark changes, for STORAGE
     * sources only. The JSON cached under videoKey is parsed, changed and written back. timeMs
     * must equal an item's indexTime * 1000, so 75000 matches 75. A match adds one, or subtracts
     * one only from a positive count. With no match, an item with count 1 is appended whether
     * increasing or not. A missing cache or null parse writes nothing.
     */
    private void updateFavoriteProgress(Boolean increase, int timeMs) {
        if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            String text = connectionObserver.getResponse(videoKey);
            if (text == null || text.equals("")) {
                return;
            }
            favorites = new Gson().fromJson(text, FavoritesResponse.class);
            if (favorites == null) {
                return;
            }
            int i2 = 0;
            while (true) {
                // no entry for this time yet: add one with a single favorite
                if (i2 >= favorites.getItems().size()) {
                    FavoriteItem item = new FavoriteItem();
                    // Stored in whole seconds: 75000 becomes 75, and integer division drops any
                    // remainder.
                    item.setIndexTime(timeMs / 1000);
                    item.setFavoriteNum(1);
                    favorites.getItems().add(item);
                    break;
                }
                if (timeMs != (favorites.getItems().get(i2).getIndexTime()) * 1000) {
                    i2++;
                    continue;
                }
                int favoriteNum = favorites.getItems().get(i2).getFavoriteNum();
                if (increase) {
                    favorites.getItems().get(i2).setFavoriteNum(favoriteNum + 1);
                } else {
                    if (favorites.getItems().get(i2).getFavoriteNum() > 0) {
                        favorites.getItems().get(i2).setFavoriteNum(favoriteNum - 1);
                    }
                }
                break;
            }

            String json = new Gson().toJson(favorites);
            connectionObserver.update(videoKey, json);
        }
    }

    /**
     * Used by the index tab and DisplaySlideThread through createRunnable. The adapter refresh
     * after the scroll lets the list redraw its selected row.
     */
    private Runnable createScrollRunnable(int index) {
        return new Runnable() {
            @Override
            public void run() {
                indexList.smoothScrollToPosition(index);
                indexAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Debug dump of the played file's metadata. prepareVideoSource calls it for STORAGE sources
     * when debug logging is on. A failing release is logged, not thrown.
     */
    private static void logVideoMetadata(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);
        AppLog.debug("METADATA_KEY_VIDEO_HEIGHT:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        AppLog.debug("METADATA_KEY_VIDEO_WIDTH:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        AppLog.debug("METADATA_KEY_MIMETYPE:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        AppLog.debug("METADATA_KEY_NUM_TRACKS:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
        AppLog.debug("METADATA_KEY_BITRATE:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        try {
            retriever.release();
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * currentIndex is fixed now from the play time, while the scroll itself runs later from the
     * slide list's message queue.
     */
    private void scheduleScrollToCurrent() {
        currentIndex = getCurrentSlideIndex();
        slideList.post(() -> scrollSlideList());
    }

    /**
     * Called every 50 ms by PositionUpdater through callUpdateProgress. It saves only while
     * playing and only when the position differs from the last save. Each save starts a new
     * thread, so the database write stays off the caller's thread.
     */
    private void savePositionIfChanged(long position) {
        if (videoView.isPlaying()) {
            if (lastPositionMs == position) {
                return;
            }
            lastPositionMs = position;
            new Thread(() -> savePausePosition(position)).start();
        }
    }

    /**
     * Pixel size of the default display from getMetrics. The status and navigation bar heights are
     * only logged here; callers add them to heights themselves.
     */
    private Point measureScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppLog.info("widthPixels=" + metrics.widthPixels
                + ",heightPixels=" + metrics.heightPixels
                + ",mStatusBarHight=" + statusBarHeight
                + ",mNavicationBarHeight=" + navBarHeight);
        Point point = new Point();
        point.x = metrics.widthPixels;
        point.y = metrics.heightPixels;
        return point;
    }

    /**
     * Returns 0 without a video view. Otherwise it maps the current play time through
     * getIndexPosition, whose boundary rules differ from getCurrentSlideIndex at exact start
     * times.
     */
    private int getCurrentPositionIndex() {
        if (videoView == null) {
            return 0;
        }
        int timeExo = getPlayTime();
        return getIndexPosition(timeExo);
    }

    // Returns the index whose time range (previous, current] holds timeMs, or the last one when past the end.
    private int getIndexPosition(int timeMs) {
        // Example with starts 0, 60 and 120 s: 90000 ms breaks at i2 = 2 and returns 1. Exactly
        // 60000 breaks at i2 = 1 and returns 0. 130000 never breaks, so counter becomes 3 and the
        // result is 2. 0 also returns 0.
        int i2 = 0;
        int counter = 0;
        while (true) {
            if (i2 >= selectedMemoIds.size()) {
                i2 = counter;
                break;
            }
            if (i2 != 0) {
                if (selectedMemoIds.get(i2 - 1) * 1000 < timeMs &&
                        timeMs <= selectedMemoIds.get(i2) * 1000) {
                    break;
                }
                if (i2 == (selectedMemoIds.size() - 1) && selectedMemoIds.get(i2) * 1000 < timeMs) {
                    counter = i2 + 1;
                }
            }
            i2++;
        }
        return (i2 > 0) ? (i2 - 1) : 0;
    }

    private String formatTime(int timeMs) {
        return ExoVideoPlayer.formatTime(timeMs);
    }

    /**
     * Only used in the timer's debug log. The text after the slash is courseKey as it stands.
     */
    private String formatTimeWithDuration(int timeMs) {
        String formatTime = formatTime(timeMs);
        return formatTime + "/" + courseKey;
    }

    private boolean isVideoViewVisible() {
        return videoView != null && videoView.getVisibility() == View.VISIBLE;

    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Run from the dialog's show listener, because AlertDialog.getButton returns the buttons only
     * after the dialog is shown. Both buttons get the activated option color.
     */
    private void applyDialogButtonColors(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(com.dorvora.android.acmobileandroidzebra.R.color.option_button_activated, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(com.dorvora.android.acmobileandroidzebra.R.color.option_button_activated, null));
    }

    /**
     * Observer for the favorites LiveData. It copies each favorite count onto rows whose
     * startMillis equals indexTime * 1000, for example 75 onto startMillis 75000. It then
     * refreshes the slide list or builds it if none exists yet. A null response changes nothing.
     */
    private void applyFavorites(FavoritesResponse response) {
        if (response != null) {
            for (int i1 = 0; i1 < indexRows.size(); i1++) {
                for (FavoriteItem item : response.getItems()) {
                    if (indexRows.get(i1).getStartMillis().intValue() == item.getIndexTime() * 1000) {
                        indexRows.get(i1).setViewCount(item.getFavoriteNum());
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // setupSlideList returns without building an adapter when indexRows is empty, so
                // this branch can run again on the next delivery.
                setupSlideList();
            }

            // Only STORAGE sources cache the response, under the same videoKey that
            // updateFavoriteProgress reads.
            if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
                connectionObserver.update(videoKey, new Gson().toJson(response));
            }
        }
    }

    /**
     * Observer for the favorites error LiveData. The error dialog is shown only when the flag is
     * enabled and DialogPrefs reports no dialog already showing, so repeated errors do not stack
     * dialogs.
     */
    private void showErrorDialogIfNeeded(LabelFlag flag) {
        if (!flag.getEnabled()) {
            return;
        }
        if (courseLoader != null) {
            if (!DialogPrefs.isShowingDialog(this)) {
                courseLoader.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Unlike seekAndSetSpeed, this runs at once on the calling thread and starts playback before
     * seeking. It also needs the slide adapter to exist.
     */
    private void seekAndPlay(int position, float speed) {
        videoView.play();
        videoView.seekTo(position);
        videoView.setPlaybackSpeed(speed);
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback for the next lecture's streaming detail load. s1 is the description passed through
     * loadStreamingDetail, and it becomes the dialog's lecture name. The detail itself is not
     * read.
     */
    private void onStreamingError(LearningParams params, String s1, PrgDetail detail) {
        if (CampusUtils.isActive(this)) {
            showMoveErrorDialog(getString(com.dorvora.android.acmobileandroidzebra.R.string.movie_preparation_is_not_available),
                    getString(com.dorvora.android.acmobileandroidzebra.R.string.move_error_report_when_streaming_error), params, s1);
        }
    }

    /**
     * Shows the "not available" message only while the activity is active. The loaded detail is
     * not read. The two methods below do the same for the other branches of prepareLearningDetail.
     */
    private void showMovieUnavailable(PrgDetail detail) {
        if (CampusUtils.isActive(this)) {
            CampusUtils.showMessage(this, getString(com.dorvora.android.acmobileandroidzebra.R.string.movie_preparation_is_not_available));
        }
    }

    private void showMovieUnavailableOnRetry(PrgDetail detail) {
        if (CampusUtils.isActive(this)) {
            CampusUtils.showMessage(this, getString(com.dorvora.android.acmobileandroidzebra.R.string.movie_preparation_is_not_available));
        }
    }

    private void showMovieUnavailableOnReload(PrgDetail detail) {
        if (CampusUtils.isActive(this)) {
            CampusUtils.showMessage(this, getString(com.dorvora.android.acmobileandroidzebra.R.string.movie_preparation_is_not_available));
        }
    }

    /**
     * Toggles the orientation lock. Locking pins the device's current orientation, and unlocking
     * requests the UNSPECIFIED rotation. The popup is dismissed afterwards.
     */
    private void onRotationLockClicked(PopupWindow window, View view) {
        Integer screenRotation;

        screenState.toggleOrientationLockable();

        screenRotation = VideoPlayerRotate.UNSPECIFIED.getScreen();
        setRequestedOrientation(screenState.isOrientationLockable() ? DeviceUtils.getScreenOrientation(activity) : screenRotation);

        window.dismiss();
    }

    /**
     * Places currentIndex at the top edge of the slide list, offset 0, without animation.
     */
    private void scrollSlideListToIndex() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) slideList.getLayoutManager());
        layoutManager.scrollToPositionWithOffset(currentIndex, 0);

    }

    /**
     * These static accessors give other classes access to private state. The selected index is
     * kept in prevIndex.
     */
    static ScreenState getScreenState(OatVideoPlayer player) {

        return player.screenState;
    }

    static void callSeekAndSetSpeed(OatVideoPlayer player, int position, float value) {

        player.seekAndSetSpeed(position, value);
    }

    /**
     * When auto-scroll is on and no one-time skip is pending, queues a jump to currentIndex.
     * Otherwise it clears the skip and, if auto-scroll is on, hides the auto-scroll button. The
     * adapter is refreshed in both cases, so the selected slide redraws.
     */
    private void scrollSlideList() {

        slideList.setSelected(true);
        if (!skipScroll && hasStarted) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The scroll runs after this method and adapter.notifyDataSetChanged() return.
            new Handler().post(() -> scrollSlideListToIndex());
        } else {
            skipScroll      = false;

            if (hasStarted) {
                autoScrollLayout.setVisibility(View.GONE);
            }
        }

        adapter.notifyDataSetChanged();
        Log.i("DisplaySlideLog", "smoothScrollToPosition to " + currentIndex);
    }

    static String getAuthToken(OatVideoPlayer player) {

        return player.authToken;
    }

    static void setSlideAspectRatio(OatVideoPlayer player, float ratio) {

        player.slideRatio = ratio;
    }

    static void callCancelDisplayTimer(OatVideoPlayer player) {

        player.cancelProgressTimer();
    }

    /**
     * 一時停止時の位置を保存する
     * 
     * @param pos_time 一時停止位置
     */
    private void savePausePosition(long pos_time) {

        // The tx row is read first. When it is empty, the committed bit data row is read instead,
        // and its values are updated and written back under the same videoKey.
        ContentValues values      = BitDataSync.queryTxBitDataRow(activity, videoKey);
        if (values.size() == 0) {
            values = BitDataSync.queryBitDataRow(activity, videoKey);
        }
        StringBuilder sb      = new StringBuilder();

        // keys holds the data segments that AttendanceThread split from the row's data column,
        // each ending in ";", so joining them rebuilds the data string.
        for (String key : keys) {
            sb.append(key);
        }
        AppLog.debug(sb.toString() + "::pause_position_time=" + pos_time);
        values.put("data", sb.toString());
        values.put("bit_data", PrgDetail.joinBitData(bitData));
        values.put("android_bit_data", PrgDetail.joinBitData(androidBitData));
        values.put("current_position", Long.valueOf(pos_time));
        values.put("commit_status", TcBitCommit.SHOULD_BE_IMPORTED.getStatus());
        values.put("updated", StringUtil.nowTimestamp());

        // Runs on the thread started by savePositionIfChanged. An update failure is logged and not
        // thrown, so the next save can still go ahead.
        try {
            BitDataSync.updateBitData(activity, values, videoKey);
        } catch (RuntimeException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    static LinearLayout getAutoScrollLayout(OatVideoPlayer player) {

        return player.autoScrollLayout;
    }

    static void setAutoScrollEnabled(OatVideoPlayer player, boolean flag) {

        player.hasStarted      = flag;
    }

    static void updateFavoriteProgress(OatVideoPlayer player, Boolean bool, int i) {

        player.updateFavoriteProgress(bool, i);
    }

    /**
     * ダウンロード済みならローカル再生、そうでなければストリーミング再生を開始する
     */
    private void startLearning(LearningItem item, ArrayList<LearningItem> items, int contentId, TxCourseItemLec txLecture,
            CourseItemLec lecture, int slide, int itemId) {

        // The download status is looked up by the params' full name. Only VideoFileStatus.OK plays
        // from storage; any other status loads the streaming detail.
        LearningParams params = buildLearningParams(item);
        VideoFileStatus download = VideoFileStatus.getDownload(VideoFileDao.queryVideoValues(this, params.getFullName())
                .getAsInteger("video_download_status"));
        String description = LectureListAdapter2.formatDescription(item.getCourseRoom(), item.getSummary());
        if (download == VideoFileStatus.OK) {
            loadStorageDetail(params, item.getCourseRoom(), items, contentId, txLecture, lecture, slide, itemId);
        } else {
            loadStreamingDetail(params, description, item.getCourseRoom(), items, contentId, txLecture, lecture, slide, itemId);
        }
    }

    static Boolean getConfigChanged(OatVideoPlayer player) {

        return player.configChanged;
    }

    static void setCourseLayoutClosed(OatVideoPlayer player, boolean closed) {

        player.courseLayoutClosed = closed;
    }

    static Runnable createRunnable(OatVideoPlayer player, int index) {

        return player.createScrollRunnable(index);
    }

    static boolean getBuffering(OatVideoPlayer player) {

        return player.isBuffering;
    }

    static void setMemoDialog(OatVideoPlayer player, DialogFragment fragment) {

        player.memoDialog = fragment;
    }

    static void callRestartAttendanceTimer(OatVideoPlayer player) {

        player.restartAttendanceTimer();
    }

    /**
     * DisplayTimeThread receives a Handler bound to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    private Thread createAuthTimeoutThread(int progressRatio, int position, Integer slideId, int count, AuthDialog callback) {

        Handler handler = new Handler();
        return new DisplayTimeThread(this, slideId, handler, callback, progressRatio, position, count);
    }

    static List getBitData(OatVideoPlayer player) {

        return player.bitData;
    }

    static void setAndroidBitData(OatVideoPlayer player, List list) {

        player.androidBitData = list;
    }

    static void callUpdateProgress(OatVideoPlayer player, long progress) {

        player.savePositionIfChanged(progress);
    }

    /**
     * Logs the position, size and shown state of the main views. It is called after the portrait
     * layout pass and, once initialized, after the controls hide.
     */
    private void outputViewSize() {

        AppLog.debug("[oat_video_player] outputViewSize begin ------------");
        AppLog.debug("[oat_video_player] Slide (mSlideWidth,mSlideHeight)=(" + slideWidth + "," + slideHeight + ")");
        AppLog.debug("[oat_video_player] mSurfaceView:(x,w,h,visibility)=" + videoView.getTop() + "," + videoView.getWidth() + ","
                + videoView.getHeight() + "," + videoView.isShown());
        AppLog.debug("[oat_video_player] mButtons:(x,w,h,visibility)=" + buttonBar.getTop() + "," + buttonBar.getWidth() + ","
                + buttonBar.getHeight() + "," + buttonBar.isShown());
        AppLog.debug("[oat_video_player] mImageViewLand:(x,w,h,visibility)=" + fullscreenIcon.getTop() + ","
                + fullscreenIcon.getWidth() + "," + fullscreenIcon.getHeight() + "," + fullscreenIcon.isShown());
        AppLog.debug("[oat_video_player] mTextViewLand:(x,w,h,visibility)=" + durationText.getTop() + ","
                + durationText.getWidth() + "," + durationText.getHeight() + "," + durationText.isShown());
        AppLog.debug("[oat_video_player] outputViewSize end ------------");
    }

    static ImageView getBitDataImage(OatVideoPlayer player) {

        return player.bitDataImage;
    }

    static void setBitData(OatVideoPlayer player, List list) {

        player.bitData = list;
    }

    static Object getLock() {

        return LOCK;
    }

    /**
     * 再生ソースとサムネイルを設定する
     */
    private void prepareVideoSource() {

        try {
            // isPaused doubles as a "source already set" flag. When it is true, no source is set
            // again and only the thumbnail and preview state are refreshed.
            boolean prepared = this.isPaused;
            String thumbnail = thumbnailPath;
            String videoUri;
            if (!prepared) {
                VideoSourceProtocol protocol = this.videoSourceProtocol;
                if (protocol == VideoSourceProtocol.STORAGE) {
                    String file = this.thumbnailFile;
                    if (file != null) {
                        String fileName;
                        // Only the last path part of the thumbnail is kept. The image is looked up
                        // in the downloaded segment's thumb_c/mdoc folder, with a fixed file name
                        // when no thumbnail was given.
                        if (file.contains("/")) {
                            fileName = file.substring(file.lastIndexOf("/") + 1);
                        } else {
                            fileName = file;
                        }
                        thumbnail = DownloadManager2.getFilePath(this, "" + currentSegment) + "/thumb_c/mdoc/" + fileName;
                    } else {
                        thumbnail = DownloadManager2.getFilePath(this, "" + currentSegment) + "/thumb_c/mdoc/Cut00002.jpg";
                    }
                    videoUri = this.videoSourceProtocol.getVideoUri(activity);
                    // The file played is the one under the app's files directory named like the
                    // video URI. file_path is only logged.
                    String fileUri = "file://" + activity.getFilesDir().getPath() + "/" + FileUtil.getFileName(videoUri);
                    String filePath = fileUri.replace("file://", "");
                    AppLog.debug("storage video_uri=" + videoUri);
                    AppLog.debug("storage file_uri=" + fileUri);
                    AppLog.debug("file_path=" + filePath);
                    FAUtil.logEvent(FAUtil.EventCategory.VideoUriStorage, FAUtil.EventAction.GET, videoUri);
                    videoView.setSource(Uri.parse(fileUri));
                    String json = connectionObserver.getResponse(videoKey);
                    // Gson returns null for a null string, and setupSlideList then skips the
                    // favorites merge.
                    favorites = new Gson().fromJson(json, FavoritesResponse.class);
                } else {
                    // Any protocol other than STORAGE and HTTP returns here, with no source set
                    // and isPaused left false.
                    if (protocol != VideoSourceProtocol.HTTP) {
                        return;
                    }
                    // Thumbnail order for streaming: thumbnailUrl first, then the Thumbnail extra
                    // as given, then a path built from the segment id.
                    thumbnail = thumbnailUrl;
                    if (thumbnail == null) {
                        String file = this.thumbnailFile;
                        if (file != null) {
                            thumbnail = file;
                        } else {
                            thumbnail = PrgDetail.getAspThumbUrl("" + currentSegment);
                        }
                    }
                    videoUri = this.videoSourceProtocol.getVideoUri(activity);
                    FAUtil.logEvent(FAUtil.EventCategory.VideoUriStream, FAUtil.EventAction.GET, videoUri);
                    AppLog.debug("streaming video_uri=" + videoUri);
                    videoView.setSource(Uri.parse(videoUri));
                }
                this.isPaused = true;
            } else {
                videoUri = null;
            }
            thumbnailPath = thumbnail;
            thumbnailShown = false;
            Glide.with(this).load(thumbnailPath).into(thumbnailImage);
            ArrayList<CourseLearning> learnings = courseLearnings;
            if (learnings != null) {
                // With a course list, the preview is on only when the list has entries, unless
                // showThumbnail forces the thumbnail on. Without a list, showThumbnail alone
                // decides both the preview and the image.
                if (!showThumbnail) {
                    videoView.setPreviewEnabled(learnings.size() > 0);
                    thumbnailImage.setVisibility(View.GONE);
                } else {
                    videoView.setPreviewEnabled(true);
                    thumbnailImage.setVisibility(View.VISIBLE);
                }
            } else {
                videoView.setPreviewEnabled(showThumbnail);
                thumbnailImage.setVisibility(showThumbnail ? View.VISIBLE : View.GONE);
            }
            // When background play is allowed, the sound channel notification is shown with
            // background false.
            if (canPlayInBackground(false)) {
                applySoundChannel(false);
            }
            if (AppLog.debugEnabled && this.videoSourceProtocol == VideoSourceProtocol.STORAGE) {
                logVideoMetadata(activity, Uri.parse(videoUri));
            }
        } catch (IllegalArgumentException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    static Integer getCurrentPosition(OatVideoPlayer player) {

        return player.currentPosition;
    }

    static void setCurrentPosition(OatVideoPlayer player, Integer integer) {

        player.currentPosition      = integer;
    }

    private Runnable createAuthRunnable(int progressRatio, int position, Integer slideId, String title) {

        return new AuthDialogRunnable(this, slideId, title, progressRatio, position);
    }

    /**
     * Stops the progress timer before pausing. The source stays set, so isPaused remains true and
     * a later resume needs no re-prepare.
     */
    private void pausePlayer() {

        cancelProgressTimer();
        ExoVideoView videoView = this.videoView;
        if (videoView != null) {
            videoView.pause();
        }
    }

    static int getCurrentIndex(OatVideoPlayer player) {

        return player.currentIndex;
    }

    static void setSelectedIndex(OatVideoPlayer player, int i) {

        player.prevIndex      = i;
    }

    /**
     * コース選択レイアウトを表示し、ボタンを設定する
     */
    private void setupCourseLayout() {

        if (hideCourseLayout) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            ArrayList<CourseLearning> learnings = courseLearnings;
            if (learnings != null) {
                if (learnings.size() > 0) {
                    if (!courseMenuPrepared) {
                        videoView.enableCourseMenu();
                        courseMenuPrepared = true;
                    }
                    bottomLayout.setVisibility(!courseLayoutClosed ? View.VISIBLE : View.GONE);
                    indexButton2.setOnClickListener(new View.OnClickListener() {
                        private void startCourse(CourseLearning learning, int index) {
                            // The params combine the chosen course with this player's current
                            // segment, account id, auth token and position. Position and segment are
                            // joined to strings, so a null currentPosition becomes "null".
                            LearningParams params = new LearningParams.LearningParamsBuilder()
                                    .setFileName("" + OatVideoPlayer.getCurrentSegment(OatVideoPlayer.this))
                                    .setAccountId(OatVideoPlayer.getAccountId(OatVideoPlayer.this))
                                    .setAuthToken(OatVideoPlayer.getAuthToken(OatVideoPlayer.this))
                                    .setCourseCode(learning.getStartDate())
                                    .setInstructor(learning.getCourseName())
                                    .setUnit(learning.getEndDate())
                                    .setSessionNo(learning.getCourseId())
                                    .setTerm(learning.getTerm())
                                    .setSubtitle("" + OatVideoPlayer.getCurrentPosition(OatVideoPlayer.this))
                                    .build();
                            // Loads the chosen course through prepareLearningDetail with an empty
                            // movie id and airSearch false.
                            OatVideoPlayer.this.prepareLearningDetail(params, "", false);
                        }

                        @Override
                        public void onClick(View view) {
                            // The dialog's choice callback calls startCourse with the picked
                            // learning and its index.
                            new CourseSelectDialogFragment((learning, index) -> startCourse(learning, index),
                                    OatVideoPlayer.getCourseLearnings(OatVideoPlayer.this))
                                    .show(OatVideoPlayer.this.getSupportFragmentManager(), "");
                        }
                    });
                    // Closing records courseLayoutClosed, so later calls to setupCourseLayout keep
                    // the bar hidden.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OatVideoPlayer.getBottomLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                            OatVideoPlayer.setCourseLayoutClosed(OatVideoPlayer.this, true);
                        }
                    });
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void dismissDialog() {

        VideoControllerDialog dialog = controlDialog;
        if (dialog != null) {
            // The dialog's speed index is copied into speedIndex before the reference is cleared,
            // so the value outlives the dialog.
            speedIndex      = dialog.getSpeedIndex();
            if (controlDialog.isShowing()) {
                controlDialog.cancel();
            }
            controlDialog      = null;

            videoView.setOnTouchListener(null);
        }

    }

    static int getSelectedIndex(OatVideoPlayer player) {

        return player.prevIndex;
    }

    static void setAspectRatio(OatVideoPlayer player, double ratio) {

        player.playbackRatio = ratio;
    }

    /**
     * 選択中のスライドが一覧の表示範囲にあるかを返す
     */
    private boolean isSelectedSlideVisible() {

        RecyclerView view = slideList;
        boolean isVisible      = true;
        if (view != null) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                if (layoutManager != null && slideList.getLayoutParams() != null) {
                    for (int i = 0; i < layoutManager.getChildCount(); i++) {
                        if (layoutManager.getChildAt(i) == null) {
                            return true;
                        }
                    }
                    int firstVisibleIndex         = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleIndex      = layoutManager.findLastVisibleItemPosition();
                    int selected         = adapter.getSelectedIndex();
                    if (firstVisibleIndex > selected || selected > lastVisibleIndex) {
                        isVisible = false;
                    }
                }
                return isVisible;
            } catch (Exception e) {
                AppLog.errorTagged(OatVideoPlayer.class, e.getMessage());
                return true;
            }
        }
        return true;
    }

    /**
     * Clearing isPaused means the next resumePlayback sets the source again before seeking.
     */
    private void stopPlayer() {

        cancelProgressTimer();
        ExoVideoView videoView = this.videoView;
        if (videoView == null) {
            return;
        }
        videoView.stop();
        isPaused      = false;
    }

    static double getAspectRatio(OatVideoPlayer player) {

        return player.playbackRatio;
    }

    static void setControlsHeight(OatVideoPlayer player, int i) {

        player.controlsHeight      = i;
    }

    /**
     * Restores what showLoadingScreen set: the loading layout goes transparent and the spinner and
     * text hide.
     */
    private void hideLoading() {

        ((LinearLayout) findViewById(com.dorvora.android.acmobileandroidzebra.R.id.loading_layout)).setBackgroundColor(Color.TRANSPARENT);
        loadingBar.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.GONE);
        loadingShown      = false;
    }

    /**
     * Highlights one of the three tab buttons: the Index id, the Slide id, or any other id, which
     * covers Memo.
     */
    private void updateOptionButtons(int id) {

        if (id != com.dorvora.android.acmobileandroidzebra.R.id.IndexButton) {
            if (id != com.dorvora.android.acmobileandroidzebra.R.id.SlideButton) {
                leftOptionButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_left_background_unfocus));
                indexButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_background_unfocus));
                controlButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_right_background));
            } else {
                leftOptionButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_left_background));
                indexButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_background_unfocus));
                controlButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_right_background_unfocus));
            }
        } else {
            leftOptionButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_left_background_unfocus));
            indexButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_background));
            controlButton.setBackgroundDrawable(getDrawable(com.dorvora.android.acmobileandroidzebra.R.drawable.btn_option_right_background_unfocus));
        }

    }

    static List getDispStrings(OatVideoPlayer player) {

        return player.dispStrings;
    }

    static void setLastModifiedText(OatVideoPlayer player, String str) {

        player.lastModifiedText      = str;
    }

    /**
     * Reverses showError. In the initialized case the spinner and loading text come back and
     * errorText hides; otherwise the pause layout goes transparent. isBuffering returns to false,
     * so onPause again saves the play time. onPause also calls this.
     */
    private void hidePauseOverlay() {

        View message;
        if (isInitialized()) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.VISIBLE);
            message      = this.errorText;
        } else {
            ((LinearLayout) findViewById(com.dorvora.android.acmobileandroidzebra.R.id.video_pause_layout))
                    .setBackgroundColor(Color.TRANSPARENT);
            pauseMessage.setOnClickListener(null);
            message      = pauseMessage;
        }

        message.setVisibility(View.GONE);
        message.setOnClickListener(null);
        isBuffering      = false;
    }

    static List getDispTimes(OatVideoPlayer player) {
        return player.dispTimes;
    }

    static void setCurrentSecond(OatVideoPlayer player, int currentSecond) {
        player.currentSecond = currentSecond;
    }

    /**
     * In full-screen mode the dialog drops its title bar and takes the full-screen window flag,
     * matching the full-screen activity window.
     */
    private AlertDialog createDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> this.applyDialogButtonColors(dialog, di));
        if (screenState.isFullScreen()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    static List getDocs(OatVideoPlayer player) {
        return player.docs;
    }

    static void setPlaybackListener(OatVideoPlayer player, VideoControllerDialog dialog) {
        player.controlDialog = dialog;
    }

    /**
     * Builds the index list and the time-table dialog from indexRows. With no rows it returns
     * early and leaves actionModeCallback unset; the menu shows that dialog only when screenState
     * reports entries.
     */
    private void setupIndexDialog() {
        if (indexRows.isEmpty()) {
            return;
        }
        // The time table shows a row's title and loads its thumbnail; these rows hold the slide
        // image as title and the index title as thumbnail, so it gets them the other way round.
        ArrayList<VideoIndexRow> timeTable = new ArrayList<>();
        for (VideoIndexRow row : indexRows) {
            VideoIndexRow entry = new VideoIndexRow();
            entry.setStartMillis(row.getStartMillis());
            entry.setTimeLabel(row.getTimeLabel());
            entry.setTitle(row.getThumbnail());
            entry.setThumbnail(row.getTitle());
            timeTable.add(entry);
        }
        indexAdapter = new VideoIndexAdapter(activity,
                R.layout.video_index_row,
                timeTable,
                videoSourceProtocol,
                videoView);
        // index start times in seconds, one per row
        Integer[] times = selectedMemoIds.toArray(new Integer[0]);
        indexList.setAdapter(indexAdapter);
        // Scrolls to the current index once the list has taken its adapter.
        indexList.post(createScrollRunnable(getCurrentPositionIndex()));
        indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, final int index, long id) {
                if (OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                    return;
                }
                OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).setSelectedIndex(index);
                // index is a position in timeTable. timeTable has one entry per indexRows row, in
                // the same order as selectedMemoIds, so times[index] is that row's second.
                final int timeMillis = times[index] * 1000;
                final float speed  = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                v.setSelected(true);
                // Unlike a memo tap, an index tap starts playback before seeking, then scrolls the
                // list to the index for that time.
                OatVideoPlayer.getControlHandler(OatVideoPlayer.this).post(new Runnable() {
                    @Override
                    public void run() {
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).play();
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(timeMillis);
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaybackSpeed(speed);
                        OatVideoPlayer.getIndexListView(OatVideoPlayer.this)
                                .smoothScrollToPosition(OatVideoPlayer.computeIndexForTime(OatVideoPlayer.this, timeMillis));
                        OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                    }
                });
            }
        });
        actionModeCallback = new AlertDialog.Builder(OatVideoPlayer.this);
        actionModeCallback.setCancelable(true);
        actionModeCallback.setTitle(R.string.title_time_table);
        // The time-table dialog seeks the same way as an index tap but does not scroll the index
        // list.
        actionModeCallback.setAdapter(indexAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                    return;
                }
                final int timeMillis = times[which] * 1000;
                final float speed  = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                OatVideoPlayer.getControlHandler(OatVideoPlayer.this).post(new Runnable() {
                    @Override
                    public void run() {
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).play();
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(timeMillis);
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaybackSpeed(speed);
                        OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Lays out the whole screen for the current orientation from measured view sizes, so it needs
     * views that have been laid out. It runs on resume, after rotation, after a video size change,
     * after the controls hide, and when the full-screen or full-slide menu items toggle.
     */
    private void applyLayoutForOrientation() {
        AppLog.info("Visibility --begin--");
        Configuration config = getResources().getConfiguration();
        slideList.stopScroll();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: video on top, tab buttons below it, then the slide/index/memo panel
            autoHide = true;
            // Makes the next landscape pass size slides from the screen width and scroll to the
            // current slide once.
            autoPlay2 = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            Point size = measureScreenSize();
            int screenWidth = size.x;
            changeRatioView.setVisibility(View.GONE);
            slideFrame.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            bitDataImage.setVisibility(View.VISIBLE);
            noSlideText.setVisibility(View.VISIBLE);
            int slideHeight;
            int usedHeight = findViewById(R.id.toolbar).getHeight();
            // slideRatio is height over width, so a 1080 px wide screen with ratio 0.75 gives a
            // slide height of 810.
            slideHeight = (int) ((float) screenWidth * slideRatio);
            usedHeight += videoView.getHeight();
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            // Outside full-screen mode, the status and navigation bars also take height.
            if (!screenState.isFullScreen()) {
                usedHeight += statusBarHeight + navBarHeight;
            }
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            int videoBarHeight = (int) ImageUtils.dpToPx(activity,10);
            // In compact display mode, the 10 dp bit-data bar under the video takes height as
            // well.
            if (screenState.isCompactDisplay()) {
                usedHeight += videoBarHeight;
            }
            RelativeLayout.LayoutParams bitDataImageParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,videoBarHeight);

            bitDataImage.setLayoutParams(bitDataImageParams);
            bitDataImage.setVisibility(View.VISIBLE);
            // The chart is drawn once the bar has its new size.
            bitDataImage.post(buildBitDataTask());

            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
            barParams.topMargin = videoBarHeight;
            bottomBar.setLayoutParams(barParams);
            videoView.resetVideoSize();
            int buttonsHeight = (int) ImageUtils.dpToPx(activity,48);
            RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
                    screenWidth, buttonsHeight);
            // The tab buttons sit directly under the video.
            buttonsParams.setMargins(0, videoView.getHeight(), 0, 0); // left, top, right, bottom

            buttonBar.setLayoutParams(buttonsParams);
            // Each tab button takes a third of the bar's width from the last layout pass, not the
            // width just set.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            leftParams.leftMargin = 0;
            leftOptionButton.setLayoutParams(leftParams);

            LinearLayout.LayoutParams centerOptionParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            centerOptionParams.leftMargin = leftOptionButton.getWidth();
            indexButton.setLayoutParams(centerOptionParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            rightParams.rightMargin = 0;
            controlButton.setLayoutParams(rightParams);
            if (slideFrame == null) {
                slideFrame = findViewById(R.id.frame_slide);
            }
            RelativeLayout.LayoutParams slideFrameParams = (RelativeLayout.LayoutParams) slideFrame.getLayoutParams();
            slideFrameParams.addRule(RelativeLayout.BELOW, R.id.switch_buttons);
            slideFrame.setLayoutParams(slideFrameParams);
            // In portrait, slides span the full screen width. Auto-scroll is turned on and the
            // list jumps to the current slide.
            if (adapter != null) {
                adapter.setImageWidth(screenWidth);
                hasStarted = true;
                scheduleScrollToCurrent();
            }
            FrameLayout.LayoutParams slideListParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            slideList.setLayoutParams(slideListParams);
            indexList.setLayoutParams(slideListParams);
            memoList.setLayoutParams(slideListParams);
            noSlideText.setLayoutParams(slideListParams);
            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight(), Gravity.CENTER);
            pauseParams.setMargins(10, 50, 10, 50);

            this.pauseMessage.setLayoutParams(pauseParams);
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight +
                    ",surfaceHeight="+ videoView.getHeight() +
                    ",buttons_height ="+ buttonsHeight +
                    ", buttonsGetHeight=" + buttonBar.getHeight());
            dpWidth = (float) screenWidth;
            aspectRatio = slideHeight;
            // shrink the slide to the height left on screen
            if (((float) slideHeight + usedHeight) > size.y) {
                // Example: screen height 2000, used height 1400 and slide height 810. Since 810 +
                // 1400 > 2000, the height becomes 600 and the width 600 / 0.75 = 800.
                aspectRatio = (float) (size.y - usedHeight);
                slideHeight = (int) aspectRatio;
                dpWidth = (int) (aspectRatio / slideRatio);
            }

            AppLog.info("[oat_video_player] usedHeights=" + usedHeight +
                    ",surfaceHeight="+ videoView.getHeight() +
                    ",optionMenuStatus.isDrawBitData ="+ screenState.isCompactDisplay());
            // In full-screen mode the panel is as tall as the slide; otherwise it takes all the
            // height left below the used part.
            int extraHeight = (screenState.isFullScreen() ?
                    slideHeight : size.y - usedHeight);
            FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(screenWidth, extraHeight, Gravity.TOP);
            controlsParams.setMargins(0, videoView.getHeight() + buttonsHeight, 0, 0);
            controlsLayout.setLayoutParams(controlsParams);
            autoScrollLayout.setVisibility(View.GONE);
            ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
            ResourcesCompat.getColor(getResources(), R.color.no_select, null);
            // Each tab shows its list only when it has content, and the empty text otherwise. The
            // Slide tab asks screenState, while Index and Memo count rows and memos.
            switch (screenTab) {
                case Slide:
                    noSlideText.setText(getResources().getString(R.string.slide_error));
                    updateOptionButtons(R.id.SlideButton);
                    screenTab.show(screenState.hasEntries(),
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
                case Index:
                    updateOptionButtons(R.id.IndexButton);
                    screenTab.show(indexRows.size() > 0,
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
                case Memo:
                    updateOptionButtons(R.id.MemoButton);
                    screenTab.show(commentItems.size() > 0,
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
            }


            fullscreenIcon.setVisibility(View.GONE);
            this.durationText.setVisibility(View.GONE);

            outputViewSize();
        } else {
            // Landscape: full screen, video and slide panel side by side
            Point point = measureScreenSize();
            int screenWidth = point.x;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            noSlideText.setVisibility(View.GONE);
            slideList.setVisibility(View.VISIBLE);
            memoList.setVisibility(View.GONE);
            indexList.setVisibility(View.GONE);
            bitDataImage.setVisibility(View.VISIBLE);
            fabButton.setVisibility(View.GONE);

            changeRatioView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) changeRatioView.getLayoutParams();
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // autoHide marks the first landscape pass since portrait. The divider view starts
            // offset by an eighth of the screen width, for example 270 px on a 2160 px screen.
            if (autoHide) {
                autoHide = false;
                textParams.rightMargin = screenWidth / 8;
                textParams.leftMargin = -screenWidth / 8;
                changeRatioView.animate().translationX(screenWidth / 8).setDuration(0);
            }
            changeRatioView.setLayoutParams(textParams);
            int buttonsHeight = (int) ImageUtils.dpToPx(activity,48);
            RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
                    slideFrame.getWidth(), buttonsHeight);
            buttonsParams.addRule(RelativeLayout.RIGHT_OF, R.id.change_ratio);
            buttonsParams.topMargin = 0;
            buttonBar.setLayoutParams(buttonsParams);

            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            leftParams.leftMargin = 0;
            leftOptionButton.setLayoutParams(leftParams);

            LinearLayout.LayoutParams centerOptionParams = new LinearLayout.LayoutParams(
                    buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            centerOptionParams.leftMargin = leftOptionButton.getWidth();
            indexButton.setLayoutParams(centerOptionParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                    buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            rightParams.rightMargin = 0;
            controlButton.setLayoutParams(rightParams);
            if (slideFrame == null) {
                slideFrame = findViewById(R.id.frame_slide);
            }
            RelativeLayout.LayoutParams slideFrameParams = (RelativeLayout.LayoutParams) slideFrame.getLayoutParams();
            slideFrameParams.addRule(RelativeLayout.RIGHT_OF, R.id.change_ratio);
            slideFrameParams.addRule(RelativeLayout.BELOW, R.id.switch_buttons);
            slideFrame.setLayoutParams(slideFrameParams);
            if (adapter != null) {
                // On the first landscape pass, slides are 0.40625 of the screen width, for example
                // 877 px of 2160. Later passes use the slide frame's measured width.
                if (autoPlay2) {
                    double factor = 0.40625;
                    adapter.setImageWidth((int) (screenWidth * factor));
                    hasStarted = true;
                    scheduleScrollToCurrent();
                    autoPlay2 = false;
                } else {
                    adapter.setImageWidth(slideFrame.getWidth());
                    adapter.notifyDataSetChanged();
                }
            }
            FrameLayout.LayoutParams slideListParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            indexList.setLayoutParams(slideListParams);
            memoList.setLayoutParams(slideListParams);
            noSlideText.setLayoutParams(slideListParams);
            FrameLayout.LayoutParams imageViewParams2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageViewParams2.rightMargin = 10;
            slideList.setLayoutParams(imageViewParams2);

            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
            barParams.addRule(RelativeLayout.LEFT_OF, R.id.change_ratio);
            bottomBar.setLayoutParams(barParams);
            // Tells the video view the width of the video side, taken from the bottom bar's
            // current width.
            videoView.setChangeVideo(bottomBar.getWidth());

            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight(), Gravity.CENTER);
            pauseParams.setMargins(50,50,50,50);
            this.pauseMessage.setLayoutParams(pauseParams);
            int videoBarHeight = (int) ImageUtils.dpToPx(activity,10);
            RelativeLayout.LayoutParams bitDataImageParams = new RelativeLayout.LayoutParams(
                    bottomBar.getWidth(), videoBarHeight);
            bitDataImageParams.addRule(RelativeLayout.LEFT_OF, R.id.change_ratio);

            bitDataImage.setLayoutParams(bitDataImageParams);
            bitDataImage.post(buildBitDataTask());

            ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
            ResourcesCompat.getColor(getResources(), R.color.no_select, null);
            switch (screenTab) {
                case Slide:
                    noSlideText.setText(getResources().getString(R.string.slide_error));
                    updateOptionButtons(R.id.SlideButton);
                    screenTab.show(screenState.hasEntries(),
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
                case Index:
                    updateOptionButtons(R.id.IndexButton);
                    screenTab.show(indexRows.size() > 0,
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
                case Memo:
                    updateOptionButtons(R.id.MemoButton);
                    screenTab.show(commentItems.size() > 0,
                            noSlideText, fabButton, slideList, indexList, memoList);
                    break;
            }
        }
    }

    static int getControlsHeight(OatVideoPlayer player) {
        return player.controlsHeight;
    }

    static void setMemoAdapter(OatVideoPlayer player, CommentListAdapter memoAdapter) {
        player.memoAdapter = memoAdapter;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupLayoutListener() {
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int videoHeight;
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        videoHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
                    } else {
                        DisplayMetrics realMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
                        videoHeight = realMetrics.heightPixels;
                    }
                } else {
                    videoHeight = getVideoView(OatVideoPlayer.this).getHeight();
                }
                getVideoView(OatVideoPlayer.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Display height minus the bit-data bar height, published for other classes to
                // read.
                videoViewOffset = metrics.heightPixels - getBitDataImage(OatVideoPlayer.this).getHeight();
                videoViewWidth = getVideoView(OatVideoPlayer.this).getWidth();

                // Before API 30 the status bar height is not part of the measured height.
                int adjustedHeight = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? videoHeight + getStatusBarHeight() : videoHeight;

                setPlaybackListener(OatVideoPlayer.this, new VideoControllerDialog(getSelfActivity(OatVideoPlayer.this), R.style.transparent, getSubtitleIndex(OatVideoPlayer.this), videoViewWidth, adjustedHeight, isRotating(OatVideoPlayer.this), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));

                getPlaybackController(OatVideoPlayer.this).setVideoView(getVideoView(OatVideoPlayer.this));
                getPlaybackController(OatVideoPlayer.this).setSpeedIndex(getSpeedIndex(OatVideoPlayer.this));

                // Each tap toggles the controller: a shown controller is cancelled, a hidden one
                // is shown with a 15000 timeout. Returning false lets the video view handle the
                // touch as well.
                getVideoView(OatVideoPlayer.this).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        getSelfActivity(OatVideoPlayer.this).onUserInteraction();
                        VideoControllerDialog controller = getPlaybackController(OatVideoPlayer.this);
                        if (controller != null) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.Authentication, "videoplayer_authentication_tap");
                            }
                            if (controller.isShowing()) {
                                controller.cancel();
                            } else {
                                controller.showWithTimeout(15000);
                            }
                        }
                        return false;
                    }
                });
            }
        });
    }

    static String getDurationText(OatVideoPlayer activity) {
        return activity.durationLabel;
    }

    static void setAutoPlay(OatVideoPlayer activity, Boolean autoPlay) {
        activity.autoPlay = autoPlay;
    }

    /**
     * Prepares the ExoVideoPlayer and attaches it and a listener that feeds preparation, size,
     * completion, error and state events back into this screen. loadVideo calls it before
     * setupLayoutListener and prepareVideoSource.
     */
    private void setupVideoListener() {
        exoController.prepare();
        videoView.setExoVideoController(exoController);
        videoView.setThumbnailProvider(null);
        AppLog.verboseEnabled.booleanValue();
        AppLog.debugEnabled.booleanValue();
        videoView.setVideoListener(new ExoVideoView.VideoListener() {
            // Marks the current lecture as played once and posts the update.
            private void countPlay() {
                // Only a zero count at that index becomes 1; other counts stay as they are. The
                // chart redraw is posted to uiHandler whenever the index is in range with a
                // non-null entry. It runs on a thread started by onCompletion.
                int index = ImageUtil.roundUpToTenThousands(OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition()) - 1;
                if (OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this) != null && index >= 0
                        && index < OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).size()
                        && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(index) != null) {
                    Integer count = OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(index);
                    if (count.intValue() == 0) {
                        OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(index, count.intValue() + 1);
                    }
                    OatVideoPlayer.getUiHandler(OatVideoPlayer.this).post(OatVideoPlayer.getBitDataRunnable(OatVideoPlayer.this));
                }
            }

            @Override
            public void onError(String message) {
                AppLog.error("onError " + message);
                OatVideoPlayer.getCurrentPosition(OatVideoPlayer.this).intValue();
                // The last position is kept for a later resume. A negative position leaves the old
                // value in place.
                if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null
                        && OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition() >= 0) {
                    int currentPosition = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition();
                    OatVideoPlayer.setCurrentPosition(OatVideoPlayer.this, currentPosition);
                }
                OatVideoPlayer.getVideoView(OatVideoPlayer.this).stop();
                OatVideoPlayer.handlePlaybackError(OatVideoPlayer.this, message);
                CampusUtils.showToast(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this),
                        OatVideoPlayer.getSelfActivity(OatVideoPlayer.this).getString(R.string.play_error_prompt_setting));
            }

            @Override
            public void onPrepared() {
                OatVideoPlayer player = OatVideoPlayer.this;
                OatVideoPlayer.setVideoWidth(player, OatVideoPlayer.getVideoView(player).getVideoWidth());
                OatVideoPlayer.setVideoHeight(player, OatVideoPlayer.getVideoView(player).getVideoHeight());
                OatVideoPlayer.setDuration(player, OatVideoPlayer.getVideoView(player).getDuration());
                OatVideoPlayer.setDurationText(player, ExoVideoPlayer.formatTime(OatVideoPlayer.getDuration(player)));
                OatVideoPlayer.setAspectRatio(player, OatVideoPlayer.getVideoView(player).getDispAspectRatio());
                // Restart from the beginning when the saved position is within the last second.
                if (OatVideoPlayer.getDuration(player) - OatVideoPlayer.getCurrentPosition(player).intValue() < 1000) {
                    OatVideoPlayer.setCurrentPosition(player, 0);
                    OatVideoPlayer.getVideoView(player).seekTo(0L);
                }
                AppLog.debug("[oat_video_player] " + String.format(OatVideoPlayer.getFormatLocale(), "onPrepared WxH=%dx%d(%.3f), dur=%s",
                        OatVideoPlayer.getVideoWidth(player), OatVideoPlayer.getVideoHeight(player),
                        OatVideoPlayer.getAspectRatio(player), OatVideoPlayer.getDurationText(player)));
                if (OatVideoPlayer.getVideoWidth(player) > 0 && OatVideoPlayer.getVideoHeight(player) > 0) {
                    AppLog.debug("MediaPlayer prepared");
                }
                // Clears the busy status for the log tag. onVideoPrepared then hides loading and
                // starts the timer, the slide thread and the course bar.
                OatVideoPlayer.setLoading(player, false);
                OatVideoPlayer.onVideoPrepared(player);
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                OatVideoPlayer.setVideoWidth(OatVideoPlayer.this, width);
                OatVideoPlayer.setVideoHeight(OatVideoPlayer.this, height);
                OatVideoPlayer player = OatVideoPlayer.this;
                OatVideoPlayer.setAspectRatio(player, OatVideoPlayer.getVideoView(player).getDispAspectRatio());
                AppLog.debug(String.format(OatVideoPlayer.getFormatLocale(), "onVideoSizeChanged %dx%d(%.3f)", width,
                        height, OatVideoPlayer.getAspectRatio(OatVideoPlayer.this)));
                // Without slide documents, the slide ratio is 0 and layout runs at once. Otherwise
                // the slide image at the current second is loaded first, and its height over width
                // ratio, for example 768/1024 = 0.75, drives the layout.
                if (OatVideoPlayer.getDocs(OatVideoPlayer.this).size() == 0) {
                    OatVideoPlayer.setSlideAspectRatio(OatVideoPlayer.this, 0.0F);
                    OatVideoPlayer.refreshPlayerState(OatVideoPlayer.this);
                } else {
                    // The second is derived from the position, and findSlideIndex maps it through
                    // indexTimes before prgPerIds and docs are read at that index.
                    int second = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition() / 1000;
                    int slideIndex = OatVideoPlayer.findSlideIndex(OatVideoPlayer.this, second);
                    String url = player.videoSourceProtocol.getUrl(OatVideoPlayer.getPrgPerIds(player).get(slideIndex),
                            (String) OatVideoPlayer.getDocs(OatVideoPlayer.this).get(slideIndex));
                    // The slide's aspect ratio is taken from the loaded slide image.
                    Glide.with(OatVideoPlayer.this.getApplicationContext()).asBitmap().load(url)
                            .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            OatVideoPlayer.setSlideAspectRatio(OatVideoPlayer.this, bitmapHeight * 1.0F / bitmapWidth);
                            OatVideoPlayer.refreshPlayerState(OatVideoPlayer.this);
                        }
                    });
                }
            }

            @Override
            public void onCompletion() {
                // Counting runs on its own thread, while completion handling continues here.
                // onPlaybackCompleted sets autoPlay, so the next pause stores position 0.
                new Thread(() -> countPlay()).start();
                OatVideoPlayer.this.onPlaybackCompleted();
                OatVideoPlayer player = OatVideoPlayer.this;
                player.lectureEnded = Boolean.TRUE;
                int currentPosition = OatVideoPlayer.getVideoView(player).getCurrentPosition();
                // Resetting inside try means a failure is logged without stopping the next-lecture
                // sheet below.
                try {
                    OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).resetProgress();
                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).resetPlayback();
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                }
                AppLog.info(String.format("onCompletion %s(last=%s)",
                        OatVideoPlayer.formatTime(OatVideoPlayer.this, currentPosition),
                        OatVideoPlayer.formatTime(player, OatVideoPlayer.getLastPosition(player))));
                ArrayList list = OatVideoPlayer.getLearningItems(OatVideoPlayer.this);
                String noThumbnail = "";
                // When next learning items were passed in, the first is offered in a sheet. The
                // duration in seconds is formatted as mm:ss, so 754 gives 12:34.
                if (list != null && !OatVideoPlayer.getLearningItems(OatVideoPlayer.this).isEmpty()) {
                    LearningItem item = OatVideoPlayer.getLearningItems(OatVideoPlayer.this).get(0);
                    int minutes = item.getLecture().getDuration() / 60;
                    int seconds = item.getLecture().getDuration() % 60;
                    String durationLabel = String.format("%02d:%02d", minutes, seconds);
                    int dataId = item.getLecture().getPerId();
                    // Source type 2 stores a full thumbnail path; others are built from the data id.
                    String thumbnailUrl = dataId != 0
                            ? OatVideoPlayer.this.courseType == 2 ? "https://media.example" + item.getThumbnailPath()
                            : "https://media.example/asp/data/" + dataId + "/thumb_c/mdoc/" + item.getThumbnailPath() : "";
                    NextLectureSheet sheet = NextLectureSheet.newInstance(OatVideoPlayer.this.getString(R.string.play_next_lecture),
                            item.getSummary(), item.getLecturer().getName(), durationLabel, thumbnailUrl, null, new NextLectureSheet.NextLectureListener() {
                        @Override
                        public void onPlayNext() {
                            OatVideoPlayer player = OatVideoPlayer.this;
                            LearningItem item = OatVideoPlayer.getLearningItems(player).get(0);
                            // Playing next passes on every item after the first, so each following
                            // lecture offers the one after it in turn.
                            ArrayList remaining = new ArrayList<>(OatVideoPlayer.getLearningItems(OatVideoPlayer.this)
                                    .subList(1, OatVideoPlayer.getLearningItems(OatVideoPlayer.this).size()));
                            OatVideoPlayer.playNextLecture(player, item, remaining, player.courseType, player.txCourseItem,
                                    player.courseItem, player.courseId, player.bitDataIndex);
                        }

                        @Override
                        public void onStay() {
                            OatVideoPlayer.this.onDismiss();
                        }
                    });
                    sheet.show(OatVideoPlayer.this.getSupportFragmentManager(), sheet.getTag());
                }
                // File manager rows get the same sheet. Their duration and subtitle fields must be
                // integer text, because parseInt throws on anything else.
                if (OatVideoPlayer.getFileRows(OatVideoPlayer.this) != null && !OatVideoPlayer.getFileRows(OatVideoPlayer.this).isEmpty()) {
                    FileManagerRow row = OatVideoPlayer.getFileRows(OatVideoPlayer.this).get(0);
                    int minutes = Integer.parseInt(row.getPrgDetail().getDuration()) / 60;
                    int seconds = Integer.parseInt(row.getPrgDetail().getDuration()) % 60;
                    String durationLabel = String.format("%02d:%02d", minutes, seconds);
                    int dataId = Integer.parseInt(row.getPrgDetail().getSubtitle());
                    String thumbnailUrl = dataId != 0
                            ? OatVideoPlayer.this.courseType == 2 ? "https://media.example" + row.getPrgDetail().getUnit()
                            : "https://media.example/asp/data/" + dataId + "/thumb_c/mdoc/" + row.getPrgDetail().getUnit() : noThumbnail;
                    NextLectureSheet sheet = NextLectureSheet.newInstance(OatVideoPlayer.this.getString(R.string.play_next_lecture),
                            row.getPrgDetail().getTitle(), row.getPrgDetail().getSubtitle(), durationLabel, thumbnailUrl, null, new NextLectureSheet.NextLectureListener() {
                        @Override
                        public void onPlayNext() {
                            FileManagerRow row = OatVideoPlayer.getFileRows(OatVideoPlayer.this).get(0);
                            String fileName = row.getFileName();
                            String folderPath = row.getFolderPath();
                            int contentHeight = CampusUtils.getKeyboardHeight(OatVideoPlayer.this.getWindow(), OatVideoPlayer.this);
                            try {
                                // Plays the first row as a STORAGE source through a file provider
                                // content URI built from its file name. The rows after it are
                                // passed on as the next list.
                                CampusUtils.playVideo(folderPath, "content://com.dorvora.fileproviderzebra/" + fileName,
                                        PrgDetail.loadDetailQuietly(folderPath, OatVideoPlayer.this), VideoSourceProtocol.STORAGE,
                                        OatVideoPlayer.this, contentHeight, AirSearchType.createAirSearchType(row.getPrgDetail()),
                                        OatVideoPlayer.getAccountId(OatVideoPlayer.this), OatVideoPlayer.getAuthToken(OatVideoPlayer.this),
                                        false, OatVideoPlayer.getAutoPlayEnabled(OatVideoPlayer.this),
                                        (ArrayList) ListUtil.subListFrom(OatVideoPlayer.getFileRows(OatVideoPlayer.this), 1));
                            } catch (UnsupportedEncodingException ex) {
                                AppLog.errorThrowable(ex.getMessage(), ex);
                                Context context = OatVideoPlayer.this;
                                CampusUtils.showToast(context, context.getString(R.string.can_not_play));
                            }
                        }

                        @Override
                        public void onStay() {
                            OatVideoPlayer.this.onDismiss();
                        }
                    });
                    sheet.show(OatVideoPlayer.this.getSupportFragmentManager(), sheet.getTag());
                }
            }

            @Override
            public void onLoadingStart() {
                OatVideoPlayer.setLoading(OatVideoPlayer.this, true);
            }

            @Override
            public void onStarted() {}

            @Override
            public void onControllerHidden() {
                // A new handler is made for each hide. It ignores message 1 when another 1 is
                // still queued on it, and the work runs after 100 ms.
                new ControlsHideHandler(OatVideoPlayer.this).sendEmptyMessageDelayed(1, 100L);
            }

            @Override
            public void onPlayerStateChanged() {
                OatVideoPlayer.updatePlayButton(OatVideoPlayer.this);
            }
        });
    }

    static ExoVideoView getVideoView(OatVideoPlayer activity) {
        return activity.videoView;
    }

    static void setAutoStartFlag(OatVideoPlayer activity, Boolean autoStart) {
        activity.autoStartFlag = autoStart;
    }

    static VideoControllerDialog getPlaybackController(OatVideoPlayer player) {
        return player.controlDialog;
    }

    static OatVideoPlayer getSelfActivity(OatVideoPlayer player) {
        return player.activity;
    }

    static ArrayList<LecCommentItem> getCommentItems(OatVideoPlayer player) {
        return player.commentItems;
    }

    static SlideAdapter2 getSlideAdapter(OatVideoPlayer player) {
        return player.adapter;
    }

    static List<String> getPrgPerIds(OatVideoPlayer player) {
        return player.prgPerIds;
    }

    static TextView getNoSlideText(OatVideoPlayer player) {
        return player.noSlideText;
    }

    static MesuredListView getMemoListView(OatVideoPlayer player) {
        return player.memoList;
    }

    static CommentListAdapter getMemoAdapter(OatVideoPlayer player) {
        return player.memoAdapter;
    }

    static String getAccountId(OatVideoPlayer player) {
        return player.accountId;
    }

    static int getCurrentSegment(OatVideoPlayer player) {
        return player.currentSegment;
    }

    static Handler getControlHandler(OatVideoPlayer player) {
        return player.controlHandler;
    }

    /**
     * Returns the Boolean field unboxed. It is true only during the super call in
     * onConfigurationChanged.
     */
    static boolean isRotating(OatVideoPlayer player) {
        return player.configChanging;
    }

    static boolean isPaused(OatVideoPlayer player) {
        return player.isPaused;
    }

    static void resumePlayback(OatVideoPlayer player) {
        player.resumePlayback();
    }

    static void hidePauseOverlay(OatVideoPlayer player) {
        player.hidePauseOverlay();
    }

    static void updatePlayButton(OatVideoPlayer player) {
        if (player.controlDialog != null) {
            player.controlDialog.updatePauseIcon(false);
        }
    }

    /**
     * The controller draws the label of this speed on its next progress update.
     */
    static void updateSpeedLabel(OatVideoPlayer player) {
        if (player.controlDialog != null) {
            player.controlDialog.setSpeedIndex(player.speedIndex);
        }
    }

    /**
     * Reads the state straight from the video view instead of waiting up to 50 ms for
     * PositionUpdater.
     */
    static void updateProgress(OatVideoPlayer player) {
        player.setPlaybackState(player.videoView.isPlaying(), player.videoView.getCurrentPosition(),
                player.videoView.getCurrentBufRate());
    }

    /**
     * Takes whole seconds, unlike computeIndexForTime, which takes milliseconds.
     */
    static int findSlideIndex(OatVideoPlayer player, int timeSeconds) {
        return player.findSlideIndexForTime(timeSeconds);
    }

    static ArrayList<CourseLearning> getCourseLearnings(OatVideoPlayer player) {
        return player.courseLearnings;
    }

    static LinearLayout getBottomLayout(OatVideoPlayer player) {
        return player.bottomLayout;
    }

    static String getHttpUrl(OatVideoPlayer player) {
        return player.httpUrl;
    }

    static VideoIndexAdapter getIndexAdapter(OatVideoPlayer player) {
        return player.indexAdapter;
    }

    static int computeIndexForTime(OatVideoPlayer player, int timeMs) {
        return player.getIndexPosition(timeMs);
    }

    static int computeCurrentIndex(OatVideoPlayer player) {
        return player.getCurrentPositionIndex();
    }

    static int computeTimeIndex(OatVideoPlayer player) {
        return player.getCurrentSlideIndex();
    }

    static int getSubtitleIndex(OatVideoPlayer player) {
        return player.subtitleIndex;
    }

    static int getSpeedIndex(OatVideoPlayer player) {
        return player.speedIndex;
    }

    static SlowdownScrollRecyclerView getRecyclerView(OatVideoPlayer player) {
        return player.slideList;
    }

    static LinearLayoutManagerWithSmoothScroller getLayoutManager(OatVideoPlayer player) {
        return player.slideLayoutManager;
    }

    static Point getScreenPoint(OatVideoPlayer player) {
        return player.measureScreenSize();
    }

    static List<Integer> getAndroidBitData(OatVideoPlayer player) {
        return player.androidBitData;
    }

    static FloatingActionButton getFabButton(OatVideoPlayer player) {
        return player.fabButton;
    }

    static void handlePlaybackError(OatVideoPlayer player, String message) {
        player.showError(message);
    }

    static int getDuration(OatVideoPlayer player) {
        return player.duration;
    }

    static void setDuration(OatVideoPlayer player, int duration) {
        player.duration = duration;
    }

    static void setDurationText(OatVideoPlayer player, String text) {
        player.durationLabel = text;
    }

    static int getVideoWidth(OatVideoPlayer player) {
        return player.videoWidth;
    }

    static void setVideoWidth(OatVideoPlayer player, int width) {
        player.videoWidth = width;
    }

    static int getVideoHeight(OatVideoPlayer player) {
        return player.videoHeight;
    }

    static void setVideoHeight(OatVideoPlayer player, int height) {
        player.videoHeight = height;
    }

    /**
     * The first time the video is ready: the loading screen goes, and the progress log and the
     * slide thread that follows the position start.
     */
    static void onVideoPrepared(OatVideoPlayer player) {
        player.hideLoading();
        player.startProgressTimer();
        player.startSlideThread();
        player.setupCourseLayout();
    }

    static void refreshPlayerState(OatVideoPlayer player) {
        player.applyLayoutForOrientation();
    }

    static ArrayList<LearningItem> getLearningItems(OatVideoPlayer player) {
        return player.learningItems;
    }

    static ArrayList<FileManagerRow> getFileRows(OatVideoPlayer player) {
        return player.fileRows;
    }

    static void playNextLecture(OatVideoPlayer player, LearningItem item, ArrayList<LearningItem> items, int contentId,
            TxCourseItemLec txLecture, CourseItemLec lecture, int slide, int itemId) {
        player.startLearning(item, items, contentId, txLecture, lecture, slide, itemId);
    }

    static String formatTime(OatVideoPlayer player, int timeMs) {
        return player.formatTime(timeMs);
    }

    /**
     * The long millisecond position is cast to int for formatting.
     */
    static int getLastPosition(OatVideoPlayer player) {
        return (int) player.lastPositionMs;
    }

    static String getStatusSuffix(OatVideoPlayer player) {
        return player.formatProgressStatus();
    }

    static String formatTotalTime(OatVideoPlayer player, int timeMs) {
        return player.formatTimeWithDuration(timeMs);
    }

    /**
     * Null counts as false. onOptionsMenuClosed sets the field true.
     */
    static boolean getAutoPlayEnabled(OatVideoPlayer player) {
        return Boolean.TRUE.equals(player.autoPlayEnabled);
    }

    static String getVideoKey(OatVideoPlayer player) {
        return player.videoKey;
    }

    static boolean isSelectedCourse(OatVideoPlayer player) {
        return player.isSelectedCourse;
    }

    static String getBitDate(OatVideoPlayer player) {
        return player.bitDate;
    }

    /**
     * prgDuration is set in onCreate, to 0 when the extra is missing or not all digits.
     */
    static int getPrgDuration(OatVideoPlayer player) {
        return player.prgDuration;
    }

    static Runnable getBitDataRunnable(OatVideoPlayer player) {
        return player.buildBitDataTask();
    }

    static CommentSyncManager getController(OatVideoPlayer player) {
        return player.apiSession;
    }

    static void callLoadMemos(OatVideoPlayer player, int commentId, boolean scrollToComment, ActionCallback callback) {
        player.loadMemos(commentId, scrollToComment, callback);
    }

    static VideoScreenTab getScreenTab(OatVideoPlayer player) {
        return player.screenTab;
    }

    static void selectTab(OatVideoPlayer player, int id) {
        player.updateOptionButtons(id);
    }

    static void startAutoScroll(OatVideoPlayer player) {
        player.scheduleScrollToCurrent();
    }

    static DialogFragment getMemoDialog(OatVideoPlayer player) {
        return player.memoDialog;
    }

    /**
     * Wires the video view to the ExoPlayer and to this screen, and gives it the lecture's source.
     */
    static void loadVideo(OatVideoPlayer player) {
        player.setupVideoListener();
        player.setupLayoutListener();
        player.prepareVideoSource();
    }

    /**
     * Builds the index rows from the intent's lists and the slide list from them.
     */
    static void loadSlides(OatVideoPlayer player) {
        player.rebuildVideoIndex();
        player.setupSlideList();
    }

    /**
     * Runs after loadSlides in the initial task, so indexRows and selectedMemoIds are already
     * filled.
     */
    static void loadIndex(OatVideoPlayer player) {
        player.setupIndexDialog();
    }

    static void hideController(OatVideoPlayer player) {
        if (player.controlDialog != null) {
            player.controlDialog.hide();
        }
    }

    /**
     * In landscape the system bars stay hidden once the controller is gone.
     */
    static void updateLayoutAfterHide(OatVideoPlayer player) {
        if (player.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            player.hideSystemBars();
        }
    }

    static void updateInitializedLayout(OatVideoPlayer player) {
        player.outputViewSize();
    }

    static boolean checkVideoVisible(OatVideoPlayer player) {
        return player.isVideoViewVisible();
    }

    static void onControllerHidden(OatVideoPlayer player) {
        player.showControls = false;
    }

    static PlayerLayoutHelper getSensorHelper(OatVideoPlayer player) {
        return player.layoutHelper;
    }

    /**
     * The argument names differ from the private method's, but each position maps straight
     * through.
     */
    static Thread createAuthTimeoutThread(OatVideoPlayer player, int minPos, int maxPos, Integer itemId, int orientation,
            AuthDialog dialog) {
        return player.createAuthTimeoutThread(minPos, maxPos, itemId, orientation, dialog);
    }

    /**
     * Plays on from the saved position. A source that stopPlayer closed is set again first.
     */
    private void resumePlayback() {
        prepareVideoSource();
        // currentPosition is non-null here once onCreate has passed its start-position check. The
        // play speed comes from the current speed index.
        videoView.seekTo(currentPosition);
        videoView.play(getPlaySpeed(false));
    }

    /**
     * Leaves the full-screen window that the landscape layout asked for.
     */
    private void leaveFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Stops playback and releases the ExoPlayer.
     */
    private void releasePlayer() {
        stopPlayer();
        if (exoController != null) {
            exoController.release();
            exoController = null;
        }
    }

    /**
     * Stops the running attendance thread, if any, and starts a fresh one, which reads the data
     * row again and rebuilds its list of times to skip.
     */
    private void restartAttendanceTimer() {
        if (attendanceThread != null) {
            attendanceThread.stopPolling();
        }
        attendanceThread = new AttendanceThread();
        attendanceThread.start();
    }

    /**
     * The lecture has played to its end. The background player is released, and the next pause
     * stores position 0, so the lecture opens from the beginning next time.
     */
    private void onPlaybackCompleted() {
        releaseResources();
        CampusUtils.showToast(this, getString(R.string.play_completed));
        autoPlay = Boolean.TRUE;
    }

    /**
     * Whether a subtitle is chosen, rather than "Off".
     */
    public boolean getSubtitleSetting() {
        return subtitleIndex > 0;
    }

    /**
     * Holds the player weakly, so a delayed message does not keep a finished activity reachable.
     */
    private static class PlayerHandler extends Handler {
        private WeakReference<OatVideoPlayer> playerRef;

        public PlayerHandler(OatVideoPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // message 6 re-applies the layout after a configuration change
            if (6 == message.what) {
                OatVideoPlayer.refreshPlayerState(this.playerRef.get());
            }
        }
    }

    /**
     * Starts from the saved lecture rotation setting, but follows the device when it is turned
     * upside down on the same axis. A portrait setting with the device in reverse portrait, or a
     * landscape setting in reverse landscape, returns the device's orientation.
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

    /**
     * Builds the slide RecyclerView over indexRows, with the image width taken from the list's
     * current width. With no rows it returns without an adapter, and applyFavorites calls it again
     * when favorites arrive.
     */
    private void setupSlideList() {
        int maxWidth = measureScreenSize().x;

        if (this.indexRows.isEmpty()) {
            return;
        }

        // Adapter 設定
        this.adapter = new SlideAdapter2(
                this.activity,
                this.indexRows,
                this.noFavoriteCount,
                this.videoView,
                this.fullScreen,
                this,
                this
        );
        this.adapter.setImageWidth(this.slideList.getWidth());
        this.slideList.setAdapter(this.adapter);
        this.slideList.setHasFixedSize(true);

        // divider 線の設定
        DividerItemDecoration divider = new DividerItemDecoration(this, 1);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        this.slideList.addItemDecoration(divider);

        // LayoutManager 設定
        LinearLayoutManagerWithSmoothScroller smoothScroller = this.slideLayoutManager =
                new LinearLayoutManagerWithSmoothScroller(this);
        this.slideList.setLayoutManager(smoothScroller);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.slideList.getLayoutManager();
        this.slideList.setSelected(true);
        // Starts at currentIndex, which rebuildVideoIndex set from the play time.
        layoutManager.scrollToPositionWithOffset(this.currentIndex, 0);
        this.adapter.notifyDataSetChanged();
        this.slideList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // When a user scroll settles with the selected slide in view, auto-scroll
                    // turns back on and the button hides. Out of view, auto-scroll pauses and the
                    // button appears, so the user can return to the current slide.
                    case 0: // idle
                        if (isSelectedSlideVisible(OatVideoPlayer.this)) {
                            getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                            setAutoScrollEnabled(OatVideoPlayer.this, true);
                        } else {
                            getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.VISIBLE);
                            setAutoScrollEnabled(OatVideoPlayer.this, false);
                        }

                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        Log.i("DisplaySlideLog", "onScrollStateChanged selectedSlide = "
                                + getSlideAdapter(OatVideoPlayer.this).getSelectedIndex()
                                + " firstVisible = " + firstVisible);
                        Log.i("DisplaySlideLog", "--------------");

                        break;
                    // While the user drags, the auto-scroll button stays hidden.
                    case 1: // dragging
                        getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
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

        this.slideList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // scrolling is disabled while more than one finger is down
                if (motionEvent.getPointerCount() > 1) {
                    getLayoutManager(OatVideoPlayer.this).setScrollEnabled(false);
                } else {
                    getLayoutManager(OatVideoPlayer.this).setScrollEnabled(true);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Favorite counts are merged only for STORAGE sources. A favorite's index time is in
        // seconds and a row's startMillis in milliseconds, hence the * 1000: 75 matches
        // startMillis 75000. Every row is compared with every favorite, and a later match
        // overwrites an earlier count.
        if (videoSourceProtocol == VideoSourceProtocol.STORAGE && this.favorites != null) {
            for (int i = 0; i < this.indexRows.size(); i++) {
                for (FavoriteItem info : this.favorites.getItems()) {
                    if (this.indexRows.get(i).getStartMillis().intValue() == info.getIndexTime() * 1000) {
                        this.indexRows.get(i).setViewCount(info.getFavoriteNum());
                    }
                }
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    static Handler getUiHandler(OatVideoPlayer player) {
        return player.uiHandler;
    }

    /**
     * Rebuilds indexRows and selectedMemoIds from parallel lists read at the same i. fileNameList
     * drives the loop, so courseTitles, indexTimes, prgPerIds and docs must be
     * at least as long. Entries marked "1" are skipped entirely, and only "0" entries become rows.
     * Any other value adds no row but still refreshes the current indices.
     */
    private void rebuildVideoIndex() {

        this.indexRows.clear();
        this.selectedMemoIds.clear();

        for (int i = 0; i < this.fileNameList.size(); i++) {
            if (!"1".equals(this.courseTitles.get(i))) {
                if ("0".equals(this.courseTitles.get(i))) {
                    Integer indexTime = Integer.valueOf(this.indexTimes.get(i));
                    this.selectedMemoIds.add(indexTime);

                    VideoIndexRow item = new VideoIndexRow();
                    item.setTitle(this.videoSourceProtocol.getUrl(this.prgPerIds.get(i), this.docs.get(i)));
                    item.setTimeLabel(StringUtil.formatDuration(indexTime));
                    item.setThumbnail(this.fileNameList.get(i));
                    // A row's startMillis is the index time in milliseconds, e.g. 75 seconds gives
                    // 75000.
                    // setupSlideList matches favorites against this same unit.
                    item.setStartMillis(indexTime.intValue() * 1000);
                    this.indexRows.add(item);
                }
                // These indices are recomputed on every entry that is not "1", after the rows
                // added so far, so the final pass sees the full list.
                this.currentSlideIndex = this.getCurrentSlideIndex();
                this.currentIndex = this.getCurrentPositionIndex();
            }
        }

        // Favorites load asynchronously. The result reaches applyFavorites through the view
        // model's LiveData.
        this.downloadManager.loadFavorites(
                this.accountId,
                this.authToken,
                this.currentSegment);
    }

    /**
     * Setting initialized switches showError and hidePauseOverlay over to the loading-layout
     * views.
     */
    private void showLoadingScreen() {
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
     * Walks every indexTimes entry, in seconds, and returns i where indexTimes[i] <= t <
     * indexTimes[i+1]. Any time with no match, even one before the first entry, gives the last
     * index, and an empty list gives 0. Example: times 0, 60 and 120 give 1 for 90 and 2 for 130;
     * times 10 and 60 give 1 for 5.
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

    /**
     * Redraws the viewing chart into bitDataImage at its current width, only in compact display
     * mode. When the two bit lists cannot be merged (a null result), the user is told the video
     * cannot play and the activity finishes.
     */
    private Runnable buildBitDataTask() {
        return new Runnable() {
            @Override
            public void run() {
                int maxWidth = getScreenPoint(OatVideoPlayer.this).x;

                if (!getScreenState(OatVideoPlayer.this).isCompactDisplay()) {
                    return;
                }

                if (PrgDetail.mergeBitData(getBitData(OatVideoPlayer.this), getAndroidBitData(OatVideoPlayer.this)) != null) {
                    BitmapDrawable graph = ImageUtil.drawChart
                            (OatVideoPlayer.getSelfActivity(OatVideoPlayer.this),
                                    PrgDetail.mergeBitData(
                                            getBitData(OatVideoPlayer.this),
                                            getAndroidBitData(OatVideoPlayer.this)),
                                    getBitDataImage(OatVideoPlayer.this).getWidth());
                    getBitDataImage(OatVideoPlayer.this).setImageDrawable(graph);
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
        // Passes the memo's serverCommentId as the position with true, exactly as onMemoInserted
        // does, then sets memoUpdated.
        reloadMemos(memo.getServerCommentId(), true);
        CampusUtils.showToast(this, getString(R.string.send_memo));
        this.memoUpdated = true;
    }

    /**
     * Replay.
     */
    @Override
    public void replay() {
        // start receives whether course learnings exist. The controller's icon is refreshed
        // afterwards.
        if (this.videoView != null) {
            this.videoView.start(this.courseLearnings.size() > 0);
        }

        if (this.controlDialog != null) {
            this.controlDialog.updatePauseIcon(false);
        }
    }

    @Override
    public void onWifiDisabled() {

    }

    /**
     * Starts the sound play service with the current source, key, position, title, image and
     * whether the video is playing.
     */
    protected void persistPlaybackState() {
        SoundPlayerActivity.startSoundPlayService(this.activity,
                this.videoSourceProtocol,
                this.videoKey,
                this.currentPosition,
                this.serviceConnection,
                this.courseTitle,
                this.httpUrl,
                this.videoView.isPlaying());
    }

    /**
     * Gets the buffered percentage.
     *
     * @return the buffered percentage
     */
    public int getBufferRate() {
        return this.bufferRate;
    }

    /**
     * From the memo list, background play is allowed when attendance is complete or the search
     * type is AIRSEARCH. Otherwise attendance is recomputed: complete when the stored lecture
     * status is 2, or complete_status is "2" or "100", and empty otherwise. The base class then
     * decides from the source, search type, status and startPlayback.
     */
    @Override
    protected boolean canPlayInBackground(boolean startPlayback) {

        if (this.isMemoList) {
            boolean allowPlayback;
            if (this.attendanceStatus.equals("complete")) {
                allowPlayback = true;
            } else allowPlayback = this.airSearchType == AirSearchType.AIRSEARCH;

            return allowPlayback;
        } else {
            this.attendanceStatus = "";
            if (VideoFileDao.getLecStatusByKey(this.activity, this.videoKey) == 2) {
                this.attendanceStatus = "complete";
            }

            if ("2".equals(this.completeStatus) || "100".equals(this.completeStatus)) {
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
        // Integer division drops the remainder, so 75999 ms gives 75.
        if (this.videoView != null) {
            return this.videoView.getCurrentPosition() / 1000;
        }

        return 0;
    }

    /**
     * Pause Video.
     */
    @Override
    protected void onPlaybackInterrupted() {
        // Only a playing video is paused. Its position goes to currentPosition, and the controller
        // dialog is shown with its icon refreshed.
        if (this.videoView == null) {
            return;
        }

        if (this.videoView.isPlaying()) {
            this.currentPosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
            Dialog dialog = this.controlDialog;
            if (dialog != null) {
                dialog.show();
                this.controlDialog.updatePauseIcon(false);
            }
        }
    }

    @Override
    public void onSlideLongPressed(int position) {
        // Ignored once the lecture has expired. The seek is posted to uiHandler, and
        // seekAndSetSpeed posts again, so it runs two queue turns later.
        if (!this.expirationDate) {
            this.currentSlideIndex = position;
            this.slideSelected = true;

            // position must be a valid index into selectedMemoIds, or the array access throws. The
            // stored seconds become milliseconds, e.g. 75 gives 75000.
            final Integer[] indexArray = this.selectedMemoIds.toArray(new Integer[0]);
            final int seekPosition = indexArray[position].intValue() * 1000;
            float speed = videoView.getCurrentPlaySpeed();
            Runnable seekAndSetSpeedRunnable = () -> seekAndSetSpeed(seekPosition, speed);
            uiHandler.post(seekAndSetSpeedRunnable);
        }
    }

    /**
     * Course type 2 builds from the tx course item's level, and any other type from the course
     * item's reference and period. The item for the current type must have been passed in the
     * intent.
     */
    public LearningParams buildLearningParams(LearningItem learningItem) {
        LearningParams params;
        if (this.courseType == 2) {
            String courseLevel = "" + this.txCourseItem.getLevel();
            params = LearningParamsFactory.buildParams(
                    this.courseId,
                    this.bitDataIndex,
                    courseLevel,
                    this.accountId,
                    this.authToken,
                    learningItem);
        } else {
            String courseReference = this.courseItem.getReference();
            String coursePeriod = "" + this.courseItem.getPeriod();
            params = LearningParamsBuilder.buildParams(
                    this.courseId,
                    this.bitDataIndex,
                    courseReference,
                    coursePeriod,
                    this.accountId,
                    this.authToken,
                    learningItem);
        }
        return params;
    }

    @Override
    public void setAuthDialogShowing(Boolean isPlaying) {
        this.authDialogShowing = isPlaying;
    }

    /**
     * The helper's first argument is the inverse of background, so a foreground call passes true.
     */
    public void applySoundChannel(boolean background) {
        if (this.canPlayInBackground(false)) {
            NotificationHelper.getInstance(this.getApplicationContext()).show(
                    !background,
                    9999,
                    "sound_channel",
                    this.courseTitle,
                    this.httpUrl,
                    this.videoSourceProtocol);
        }
    }

    public Boolean isAutoResume() {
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
        reloadMemos(memo.getServerCommentId(), true);
        CampusUtils.showToast(this, getString(R.string.send_memo));
        this.memoUpdated = true;
    }

    public VideoScreenTab getScreenTab() {
        return this.screenTab;
    }

    @Override
    public void onDismissed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFabButton(OatVideoPlayer.this).setVisibility(View.VISIBLE);
            }
        }, 800L);
    }

    @Override
    public void onShown() {
        this.fabButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes the play speed to the selection position - offset.
     *
     * @param position the selected position
     * @param offset   the offset
     */
    public void applySeekDelta(final int position, final int offset) {
        // speedIndex and the controller change at once. The pause, the re-seek to the same
        // position and the new speed run later on uiHandler. position - offset must index
        // SPEED_LABELS, or the label lookup throws.
        int delta = this.speedIndex = position - offset;
        this.controlDialog.setSpeedIndex(delta);
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoView(OatVideoPlayer.this).isPlaying()) {
                    getVideoView(OatVideoPlayer.this).pause();
                }

                OatVideoPlayer player = OatVideoPlayer.this;
                // savedCounter takes currentCounter's value at the moment of the speed change, and
                // speedChanged marks that change.
                player.savedCounter = player.currentCounter;
                player.speedChanged = true;
                getVideoView(player).seekTo(
                        getVideoView(OatVideoPlayer.this).getCurrentPosition());
                getVideoView(OatVideoPlayer.this).setPlaybackSpeed(
                        VideoControllerDialog.getSpeed(false, position - offset));
                getPlaybackController(OatVideoPlayer.this).updatePauseIcon(false);

                if (getPlaybackController(OatVideoPlayer.this).isShowing()) {
                    getPlaybackController(OatVideoPlayer.this).getSpeedButton().setText(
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
        // Shows the notification with false as its first argument, asks for audio focus and starts
        // without the course-menu flag. The controller's icon is then refreshed.
        if (this.canPlayInBackground(false)) {
            NotificationHelper.getInstance(this.getApplicationContext()).show(
                    false,
                    9999,
                    "sound_channel",
                    this.courseTitle,
                    this.httpUrl,
                    this.videoSourceProtocol);
        }

        this.requestAudioFocus();
        if (this.videoView != null) {
            this.videoView.start(false);
        }

        if (this.controlDialog != null) {
            this.controlDialog.updatePauseIcon(false);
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
        // While the auth dialog shows, only the base handling runs and the layout stays as it was.
        if (this.authDialogShowing) {
            super.onConfigurationChanged(newConfig);
            return;
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FAUtil.logSelectContent(
                    FAUtil.EventCategory.VideoPlayer,
                    FAUtil.EventAction.TAP,
                    "videoplayer_fullscreen_rotate");
            this.videoView.setUpSubTitleView(true);
            this.hideSystemBars();
        } else {
            this.leaveFullscreen();
            this.showSystemBars();
            this.videoView.setUpSubTitleView(false);
        }

        // configChanging is true only while super.onConfigurationChanged runs, while changedFlag
        // stays true afterwards.
        this.changedFlag = this.configChanging = Boolean.TRUE;
        super.onConfigurationChanged(newConfig);

        this.configChanging = Boolean.FALSE;
        // isFullScreen is set in onStop and cleared in onResume. While stopped, the layout runs
        // 200 ms later through PlayerHandler; otherwise it runs at once.
        if (isFullScreen) {
            new PlayerHandler(this).sendEmptyMessageDelayed(6, 200L);
        } else {
            applyLayoutForOrientation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the ErrorDialogFragment
        courseLoader = ErrorDialogFragment.newInstance(Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG.getString() : TextUtil.ERROR_JAPAN.getString(), this);
        courseLoader.setDismissListener(this);

        if (savedInstanceState != null) {
            subtitleIndex = savedInstanceState.getInt("KEY_SUBTITLE_CURRENT");
        }

        // The receiver gets the notification's play, pause, replay and cancel actions, and
        // onDestroy unregisters it.
        notificationReceiver = new NotificationReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("PLAY");
        filter.addAction("PAUSE");
        filter.addAction("RE_PLAY");
        filter.addAction("CANCEL_NOTIFICATION");

        registerReceiver(notificationReceiver, filter, Context.RECEIVER_EXPORTED);
        prefs = getPreferences(MODE_PRIVATE);
        prefsEditor = prefs.edit();

        autoStartFlag = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide keyboard at start of activity
        // The requested orientation comes from the saved setting, adjusted for an upside-down
        // device.
        setRequestedOrientation(resolveScreenRotation());

        cachedName = getIntent().getStringExtra("lo_id");
        lastLessonCode = getIntent().getStringExtra("play_id");
        cachedUrl = getIntent().getStringExtra("data");
        bitDate = getIntent().getStringExtra("bit_date");
        isSelectedCourse = getIntent().getBooleanExtra("is_selected_course", false);
        isBuffering = getIntent().getBooleanExtra("protocol_status", false);
        finishing = getIntent().getBooleanExtra("VIDEOPLAYER_INTENT_FROM_ALL_DOWNLOAD", false);
        noFavoriteCount = getIntent().getBooleanExtra("NO_FAVORITE_COUNT", false);
        String airSearch = getIntent().getStringExtra("airsearch");
        // A missing or empty airsearch extra means NONE. Any other text must be an AirSearchType
        // name, or valueOf throws.
        airSearchType = AirSearchType.valueOf(StringUtil.isEmpty(airSearch) ? AirSearchType.NONE.toString() : airSearch);
        videoKey = getIntent().getStringExtra("video_key");
        attendanceStatus = getIntent().getStringExtra("attendance_status");
        completeStatus = getIntent().getStringExtra("complete_status");
        String durationStr = getIntent().getStringExtra("prg_duration");
        // Only all-digit text is parsed, so "3600" gives 3600. Anything else, including "-5" or an
        // empty string, gives 0.
        prgDuration = (durationStr != null && durationStr.matches("^\\d+$")) ? Integer.valueOf(durationStr) : 0;
        dispStrings = getIntent().getStringArrayListExtra("disp_str");
        dispTimes = getIntent().getStringArrayListExtra("disp_time");
        currentSegment = getIntent().getIntExtra("prgId", 0);

        docs = getIntent().getStringArrayListExtra("doc");
        // Slide documents are required. Without them the activity shows an error and finishes
        // before the layout is set.
        if (docs == null) {
            CampusUtils.showMessage(this, R.string.download_prgdetail_error_cannot_play);
            AppLog.errorTagged(OatVideoPlayer.class, "VIDEOPLAYER_INTENT_KEY_DOC is null. Finish this activity.");
            finish();
            return;
        }

        thumbnailFile = getIntent().getStringExtra("Thumbnail");
        prgPerIds = getIntent().getStringArrayListExtra("prg_per_ids");
        indexTimes = getIntent().getStringArrayListExtra("index_time");
        fileNameList = getIntent().getStringArrayListExtra("index_title");
        courseTitles = getIntent().getStringArrayListExtra("index_type");
        courseKeys = getIntent().getStringArrayListExtra("parent");
        courseLearnings = getIntent().getParcelableArrayListExtra("course_learnings");
        accountId = getIntent().getStringExtra("accountId");
        authToken = getIntent().getStringExtra("authToken");
        courseTitle = getIntent().getStringExtra("prg_title");
        httpUrl = getIntent().getStringExtra("lec_image");

        learningItems = (ArrayList<LearningItem>) getIntent().getSerializableExtra("NEXT_LEARNING_ITEMS");
        fileRows = (ArrayList<FileManagerRow>) getIntent().getSerializableExtra("NEXT_FILE_MANAGER_ITEMS");

        // A missing VERSION extra counts as course type 2.
        courseType = getIntent().getIntExtra("VERSION", 2);
        txCourseItem = (TxCourseItemLec) getIntent().getSerializableExtra("mTxCourseItemLec");
        courseItem = (CourseItemLec) getIntent().getSerializableExtra("mCourseItemLec");
        courseId = getIntent().getIntExtra("mCid", 0);
        bitDataIndex = getIntent().getIntExtra("mCmplId", 0);
        List<SubtitleObject> subtitles = (List<SubtitleObject>) UncheckedCast.cast(getIntent().getSerializableExtra("captioning"));
        if (subtitles == null) {
            subtitles = new ArrayList<>();
        }

        if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            // Downloaded subtitles are resolved against the local subtitle directory
            for (SubtitleObject subtitle : subtitles) {
                // Only the file name part of each subtitle value is kept, appended to the
                // segment's subtitle directory.
                String path = DownloadManager2.getSubtitleDir(this, "" + currentSegment) + org.apache.commons.io.FilenameUtils.getName(subtitle.getValue());
                extraParams.put(subtitle.getKey(), path);
            }
        }
        else {
            for (SubtitleObject subtitle : subtitles) {
                extraParams.put(subtitle.getKey(), subtitle.getValue());
            }

        }

        statusBarHeight = CampusUtils.getStatusBarHeight(activity);

        navBarHeight =
                CampusUtils.getNavigationBarHeight(activity);
        // ScreenState is built from docs, so its entry checks follow the slide documents.
        screenState = new ScreenState(this, docs);

        setContentView(R.layout.oat_video_player);


        layoutHelper = new PlayerLayoutHelper(activity);

        layoutHelper.reset();
        exoController = new ExoVideoPlayer(this, activity);
        buttonBar = findViewById(R.id.frame_video);
        slideFrame = findViewById(R.id.frame_slide);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        loadingMessage = (TextView) findViewById(R.id.loading_message);
        errorText = (TextView) findViewById(R.id.loading_error_message);
        bufferingBar = (ProgressBar) findViewById(R.id.video_pause_progress);
        noSlideText = (TextView) findViewById(R.id.no_slide);
        noSlideText.setText(getResources().getString(R.string.slide_error));
        noSlideText.setGravity(Gravity.CENTER);
        durationText = (TextView) findViewById(R.id.no_slide_land);
        fullscreenIcon = (ImageView) findViewById(R.id.slide_land);
        bitDataImage = (ImageView) findViewById(R.id.bit_data);
        pauseMessage = (TextView) findViewById(R.id.video_error_message);
        controlsLayout = (LinearLayout) findViewById(R.id.switch_buttons);
        leftOptionButton = (AppCompatButton) findViewById(R.id.SlideButton);
        indexButton = (AppCompatButton) findViewById(R.id.IndexButton);
        controlButton = (AppCompatButton) findViewById(R.id.MemoButton);
        autoScrollLayout = (LinearLayout) findViewById(R.id.auto_linear_scroll);
        autoScrollButton = (ImageView) findViewById(R.id.auto_scroll_btn);
        changeRatioView = findViewById(R.id.change_ratio);
        memoList = (MesuredListView) findViewById(R.id.memo_list);
        indexList = (MesuredListView) findViewById(R.id.index_list);
        slideList = (SlowdownScrollRecyclerView) findViewById(R.id.slide_list);
        fabButton = (FloatingActionButton) findViewById(R.id.making_memo);
        bottomBar = findViewById(R.id.loading_frame_slide);

        videoView = findViewById(R.id.exo_video);
        bottomLayout = findViewById(R.id.llSelectCourse);
        indexButton2 = findViewById(R.id.btSelectCourse);
        closeButton = findViewById(R.id.btCloseSelectCourse);
        lectureEndedFrame = findViewById(R.id.flLectureEnded);
        thumbnailImage = findViewById(R.id.ivThumbnail);

        // The memo button's icon is tinted white.
        Drawable icon = fabButton.getDrawable();
        icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
        fabButton.setImageDrawable(icon);


        autoScrollButton.setColorFilter(0xFFFFFFFF);

        changeRatioView.setOnTouchListener(this);

        selectedColor = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        pendingSeekOffset = ResourcesCompat.getColor(getResources(), R.color.no_select, null);

        // On-Click Event
        // Click "Auto Scroll" Button Action.
        autoScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OatVideoPlayer.setAutoScrollEnabled(OatVideoPlayer.this, true);
                OatVideoPlayer.startAutoScroll(OatVideoPlayer.this);
            }

        });

        //Click "Slide" Button Action.
        leftOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OatVideoPlayer.getNoSlideText(OatVideoPlayer.this).setText(OatVideoPlayer.this.getResources().getString(R.string.slide_error));
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.SELECT, "videoplayer_tab_slide");
                OatVideoPlayer.setScreenTab(OatVideoPlayer.this, VideoScreenTab.Slide);
                OatVideoPlayer.selectTab(OatVideoPlayer.this, R.id.SlideButton);
                // The Slide tab counts index rows for its content check here, while
                // applyLayoutForOrientation asks screenState. Returning to slides turns
                // auto-scroll back on.
                OatVideoPlayer.getScreenTab(OatVideoPlayer.this).show(OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0,
                        OatVideoPlayer.getNoSlideText(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getMemoListView(OatVideoPlayer.this));
                if (OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0) {
                    OatVideoPlayer.setAutoScrollEnabled(OatVideoPlayer.this, true);
                    OatVideoPlayer.startAutoScroll(OatVideoPlayer.this);
                }

            }
        });

        //Click "Index" Button Action.
        indexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.SELECT, "videoplayer_tab_timetable");
                OatVideoPlayer.setScreenTab(OatVideoPlayer.this, VideoScreenTab.Index);
                OatVideoPlayer.selectTab(OatVideoPlayer.this, R.id.IndexButton);
                OatVideoPlayer.getScreenTab(OatVideoPlayer.this).show(OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0,
                        OatVideoPlayer.getNoSlideText(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getMemoListView(OatVideoPlayer.this));
                // Leaving the slide tab resets the slide list to the top and hides the auto-scroll
                // button. The index list then scrolls to the current index.
                OatVideoPlayer.getRecyclerView(OatVideoPlayer.this).scrollToPosition(0);
                OatVideoPlayer.getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                if (OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0) {
                    OatVideoPlayer player = OatVideoPlayer.this;
                    OatVideoPlayer.setSelectedIndex(player, OatVideoPlayer.computeCurrentIndex(player));
                    View indexView = OatVideoPlayer.getIndexListView(OatVideoPlayer.this);
                    indexView.post(OatVideoPlayer.createRunnable(player, OatVideoPlayer.getSelectedIndex(player)));
                }
            }
        });

        //Click "Memo" Button Action.
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.SELECT, "videoplayer_tab_memo");
                OatVideoPlayer.setScreenTab(OatVideoPlayer.this, VideoScreenTab.Memo);
                OatVideoPlayer.selectTab(OatVideoPlayer.this, R.id.MemoButton);
                OatVideoPlayer.getScreenTab(OatVideoPlayer.this).show(OatVideoPlayer.getCommentItems(OatVideoPlayer.this).size() > 0,
                        OatVideoPlayer.getNoSlideText(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getMemoListView(OatVideoPlayer.this));
                OatVideoPlayer.getRecyclerView(OatVideoPlayer.this).scrollToPosition(0);
                OatVideoPlayer.getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
            }

        });

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_take_note");
                OatVideoPlayer player = OatVideoPlayer.this;
                // Each tap makes a new insert dialog for this segment and keeps it in memoDialog.
                OatVideoPlayer.setMemoDialog(player, MemoDialogFragment.createInsertFragment(OatVideoPlayer.getAccountId(player),
                        OatVideoPlayer.getAuthToken(OatVideoPlayer.this), OatVideoPlayer.getCurrentSegment(OatVideoPlayer.this)));
                OatVideoPlayer.getMemoDialog(OatVideoPlayer.this).show(OatVideoPlayer.this.getSupportFragmentManager(), "memo");
            }
        });

        updateOptionButtons(R.id.SlideButton);

        setToolbarTitle(courseTitle, Boolean.TRUE);
        AppCompatImageButton moreButton = (AppCompatImageButton) findViewById(R.id.btMore);

        setMoreButton(getDrawable(R.drawable.ic_more_vert_white_24dp), new ClickAction() {
            @Override
            public void onInitialized() {

            }

            @Override
            public void onRefresh() {
                OatVideoPlayer player = OatVideoPlayer.this;
                // The more button opens the orientation popup, labelled from the current lock
                // state.
                player.showOrientationPopup(moreButton, OatVideoPlayer.getScreenState(player).isOrientationLockable());
            }
        });

        // Both checks must pass; otherwise the activity tells the user and finishes.
        if (!FeatureFlags.isAvailable()) {
            CampusUtils.showTextMessage(activity, activity.getString(R.string.unsupported_libraries));
            finish();
            return;
        }

        if (!FeatureFlags.isEnabled()) {
            CampusUtils.showTextMessage(activity, activity.getString(R.string.unsupported_libraries));
            finish();
            return;
        }

        speedIndex = VideoSettings.getPlaybackSpeed(activity);

        ContentValues contentValues = BitDataSync.queryTxBitDataRow(activity, videoKey);
        if (contentValues.size() == 0 ) {
            contentValues = BitDataSync.queryBitDataRow(activity, videoKey);
        }

        isMemoList = getIntent().getBooleanExtra("is_memo_list", false);
        expirationDate = getIntent().getBooleanExtra("EXPIRATION_DATE", false);
        //If video play from memo,Get intent the current position.
        String userPosition = getIntent().getStringExtra("current_position");


        // Start position: from the memo list, current_position is used as given. Otherwise the
        // stored position is used when this video was the last played or protocol_status was set;
        // failing both, current_position is read as seconds and multiplied by 1000, so "75" gives
        // 75000.
        if (isMemoList) {


            if (userPosition != null && !userPosition.equals("")) {

                currentPosition = Integer.parseInt(userPosition);

            }

        } else {
            String lastVideoKey = prefs.getString("LATEST_VIDEO_KEY", "");

            if (lastVideoKey.equals(videoKey)) {
                currentPosition = contentValues.getAsInteger("current_position");

            } else if (isBuffering) {
                currentPosition = contentValues.getAsInteger("current_position");
            }
            else if (userPosition != null && !userPosition.equals("")) {
                currentPosition = Integer.parseInt(userPosition) * 1000; // sec -> ms
            }

        }
        // Without a start position the video cannot be played
        if (currentPosition == null) {
            CampusUtils.showTextMessage(this, getString(R.string.can_not_play));
            finish();
            return;
        }
        showLoadingScreen();

        // A negative start position puts the slide index at the first slide.
        if (currentPosition < 0) {
            currentSlideIndex = 0;
        }

        // The video, slides and index are built in one task that runs after onCreate returns.
        // Clearing autoStartFlag first lets later pauses and resumes save and restore the
        // position. loadSlides fills the rows that loadIndex reads, and the seek comes last.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OatVideoPlayer.getLock()) {
                    OatVideoPlayer.setAutoStartFlag(OatVideoPlayer.this, Boolean.FALSE);
                    OatVideoPlayer.loadVideo(OatVideoPlayer.this);
                    OatVideoPlayer.loadSlides(OatVideoPlayer.this);
                    OatVideoPlayer.loadIndex(OatVideoPlayer.this);
                    OatVideoPlayer player = OatVideoPlayer.this;
                    OatVideoPlayer.callSeekAndSetSpeed(player, OatVideoPlayer.getCurrentPosition(player), OatVideoPlayer.this.getPlaySpeed(false));

                }
            }
        });

        // retryCount2 becomes 1 here. The first onResume sees 1, skips starting a slide thread and
        // bumps the count; later resumes start one whenever none is held.
        retryCount2++;

        AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager2 = am2;
        // Audio focus is requested for music with a full gain.
        am2.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        apiSession = new CommentSyncManager(accountId, authToken, activity);
        connectionMonitor = new AppDatabaseHelper(this);
        connectionObserver = new FavoriteCountDao(connectionMonitor);

        // Favorites and their errors arrive through the view model's LiveData, tied to this
        // activity's lifecycle.
        downloadManager = new ViewModelProvider(this).get(FavoritesViewModel.class);

        downloadManager.favorites.observe(this, result -> {
            applyFavorites(result);
        });

        downloadManager.errorLiveData.observe(this, error -> {
            showErrorDialogIfNeeded(error);
        });
        // An expired lecture shows the ended frame and the empty text.
        if (expirationDate) {
            lectureEndedFrame.setVisibility(View.VISIBLE);
            noSlideText.setVisibility(View.VISIBLE);
        }
        else {
            lectureEndedFrame.setVisibility(View.GONE);
        }

        // Any earlier thread is stopped before a new one starts, so one bit-data thread and one
        // attendance thread run.
        if (displayTask != null) displayTask.stopRunning();
        displayTask = new BitDataSyncThread();
        displayTask.start();

        if (attendanceThread != null) attendanceThread.stopPolling();
        attendanceThread = new AttendanceThread();
        attendanceThread.start();


        // The position updater first runs 50 ms from now, then reschedules itself on
        // backgroundHandler.
        PositionUpdater position = new PositionUpdater();
        backgroundHandler.postDelayed(position, 50);

    }


    // Reports the playback state and position every 50 ms.
    class PositionUpdater implements Runnable {
        @Override
        public void run() {
            // Reports the playing flag, position and buffer rate, which the loops and the pause
            // logic read.
            OatVideoPlayer player = OatVideoPlayer.this;
            player.setPlaybackState(OatVideoPlayer.getVideoView(player).isPlaying(), OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition(),
                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentBufRate());

            // The position is read again here for callUpdateProgress, separately from the value passed
            // to setPlaybackState.
            long position = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition();
            OatVideoPlayer.callUpdateProgress(OatVideoPlayer.this, position);
            // Reposts itself every 50 ms. onDestroy removes the pending callbacks to end the loop.
            OatVideoPlayer.getSecondaryHandler(OatVideoPlayer.this).postDelayed(this, 50);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        /*
         * Inflates the menu items specific to landscape and portrait.
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the portrait menu and hides the time table item.
            inflater.inflate(R.menu.videoplayer_menu, menu);
            menu.findItem(R.id.v_time_table).setVisible(false);
        } else {
            inflater.inflate(R.menu.videoplayer_menu_land, menu);

            if (configChanged)
                menu.findItem(R.id.v_full_slide).setEnabled(true);
        }

        // The "full screen" item is hidden; after a configuration change it is enabled again.
        menu.findItem(R.id.v_full_screen).setVisible(false);

        if (configChanged)
            menu.findItem(R.id.v_full_screen).setEnabled(true);

        // Null-checked because it is looked up in whichever menu was inflated.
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
        if (progressThread != null) {
            progressThread.stopThread();
        }
        progressThread = null;
        if (attendanceThread != null) {
            attendanceThread.stopPolling();
        }
        attendanceThread = null;
        if (displayTask != null) {
            displayTask.stopRunning();
        }
        displayTask = null;
        progressTimer.cancel();
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        AppLog.debugTagged(OatVideoPlayer.class, "onDestroy - begin");
        releasePlayer();
        dismissDialog();
        VideoPlaybackPrefs.clearPlayingState(activity);
        new Thread() {
            @Override
            public void run() {
                VideoSettings.setPlaybackSpeed(getSelfActivity(OatVideoPlayer.this), getSpeedIndex(OatVideoPlayer.this));
                VideoPlaybackPrefs.clearVideoState(getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this));
            }
        }.start();

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }

        AppLog.debugTagged(OatVideoPlayer.class, "onDestroy - end");

        // When memos changed, other screens are told through a local broadcast.
        if (memoUpdated) {
            Intent intent = new Intent("INTENT_FILTER_MEMO_UPDATE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        super.onDestroy();
        stopService(new Intent(this, SoundPlayerService.class));
    }

    @Override
    public void onDismiss() {
        downloadManager.loadFavorites(accountId, authToken, currentSegment);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the player, and Home is consumed here.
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
        screenState.enableSensor();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without the OpenFromNotification type restarts the player. This instance
        // finishes, and the intent is started again marked as coming from the memo list and a
        // selected course, so onCreate uses current_position as given.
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
                setRequestedOrientation(screenState.isOrientationLockable() ? DeviceUtils.getScreenOrientation(activity) : screen);
                item.setTitle(screenState.getOrientationLabel());
                break;

            case R.id.v_time_table:
                // The time table dialog shows only when screenState has entries; otherwise a
                // message says there is none.
                if (screenState.hasEntries()) {
                    createDialog(actionModeCallback).show();
                } else {
                    CampusUtils.showMessage(activity, activity.getString(R.string.no_title_time_table));
                }
                break;

            // The "Home" button closes the player.
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Closing the menu turns the sensor off again and enables auto-play for the slide thread.
        screenState.disableSensor();
        autoPlayEnabled = true;
    }

    @Override
    protected void onPause() {
        // Observing settings stops first, then open dialogs are dismissed.
        getContentResolver().unregisterContentObserver(settingsObserver);

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        layoutHelper.reset();

        if (videoView != null) {
            // Playback is paused unless background play is allowed, and the playing state is
            // recorded.
            if (videoView.isPlaying() && !canPlayInBackground(false))
                videoView.pause();

            Log.e("Dorian", "onPause:" + videoView.isPlaying());
            VideoPlaybackPrefs.setPlayingState(activity, videoView.isPlaying());

            if (!autoStartFlag) {
                new Thread() {
                    @Override
                    public void run() {
                        // During an error the stored position is kept. After completion, autoPlay
                        // resets it to 0 once, so the lecture opens from the start.
                        if (!getBuffering(OatVideoPlayer.this)) {
                            setCurrentPosition(OatVideoPlayer.this, getPlayTime());
                        }
                        if (autoPlay) {
                            setCurrentPosition(OatVideoPlayer.this, 0);
                            autoPlay = false;
                        }
                        VideoPlaybackPrefs.savePlaybackPosition(getSelfActivity(OatVideoPlayer.this),
                                getVideoKey(OatVideoPlayer.this), getCurrentPosition(OatVideoPlayer.this));
                        Log.e("Dorian", "onPause: " + getSpeedIndex(OatVideoPlayer.this));
                        VideoSettings.setPlaybackSpeed(getSelfActivity(OatVideoPlayer.this), getSpeedIndex(OatVideoPlayer.this));
                    }
                }.start();
            }
        }

        stopDisplaySlide();
        // A lecture that may play in the background goes on (audio only) while the user is away.
        if (!canPlayInBackground(false)) stopPlayer();

        // Schedules a sync alarm. From the memo list or AIRSEARCH, its data is the lesson ids, bit
        // date and position joined with "---", unless all three ids are empty; otherwise the data
        // is empty.
        if (displayTask != null && androidBitData != null) {
            if (isMemoList || airSearchType.name().equals("AIRSEARCH")) {
                String data = "";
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

        // Watching the system settings keeps the controller's volume in step.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        isFullScreen = false;

        FAUtil.logScreenView(this, FAUtil.ScreenName.OatVideoPlayer);

        // After the first load, a thread picks the position: the live play time when background
        // play is allowed, or the saved one otherwise. Playback resumes on controlHandler only in
        // the background-play case.
        if (!autoStartFlag) {
            new Thread() {
                @Override
                public void run() {
                    boolean resumed = canPlayInBackground(false);
                    if (getVideoView(OatVideoPlayer.this) != null && resumed)
                        setCurrentPosition(OatVideoPlayer.this, getPlayTime());
                    else
                        setCurrentPosition(OatVideoPlayer.this, VideoPlaybackPrefs.getPlaybackPosition(
                                getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this)));
                    getControlHandler(OatVideoPlayer.this).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed && videoView != null)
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
            Intent intent = new Intent();
            intent.setClassName(activity.getPackageName(),
                    NavigationActivity.class.getName());
            intent.putExtra("searchType", airSearchType.name());
            intent.putExtra("fragment", videoSourceProtocol.getKeyCodeBackFragment(airSearchType));
            // If the previous activity exists, do not create a new activity, bring the
            // previous one to the front
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            super.onResume();
            AppLog.info("onResume - end");
            return;
        }

        // Without audio focus, the layout and slide thread are not restarted.
        if (!requestAudioFocus()) {
            return;
        }

        // The speed is reloaded from settings on the next queue turn.
        if (!autoStartFlag)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSpeedIndex(OatVideoPlayer.this, VideoSettings.getPlaybackSpeed(getSelfActivity(OatVideoPlayer.this)));
                }
            });
        applyLayoutForOrientation();
        // Skips the first resume after onCreate, which has its own thread start on preparation,
        // and starts a slide thread on later resumes when none is held.
        if (retryCount2 != 1 && progressThread == null)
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
        // Saved so that onCreate can restore the subtitle choice.
        savedInstanceState.putInt("KEY_SUBTITLE_CURRENT", subtitleIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the activity as stopped for onConfigurationChanged.
        isFullScreen = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent arg1) {
        int X = (int) arg1.getRawX();
        Point size = measureScreenSize();
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                playlistPosition = X - lParams.rightMargin;
                break;

            case MotionEvent.ACTION_UP:
                if (X - playlistPosition >= size.x / 4) {
                    lParams.rightMargin = (size.x - changeRatioView.getWidth()) / 2;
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
                // Dragging right past a quarter hides the tab buttons and the slide panel.
                // Dragging left past a quarter hides the bottom bar and the bit-data bar. Inside
                // that band everything shows, and the margin follows the finger.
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

        // The main layout is invalidated so it redraws with the new margins.
        findViewById(R.id.main_layout).invalidate();
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Only asks canPlayInBackground with startPlayback true; the two log lines differ only in
        // whether that returns true.
        AppLog.infoTagged(OatVideoPlayer.class, "onUserLeaveHint - start");
        super.onUserLeaveHint();
        if (!canPlayInBackground(true)) return;
        AppLog.infoTagged(OatVideoPlayer.class, "onUserLeaveHint - end");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Bars and subtitle placement are applied again whenever focus changes, for example after
        // a dialog closes.
        super.onWindowFocusChanged(hasFocus);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer,
                    FAUtil.EventAction.TAP,
                    "videoplayer_fullscreen_rotate");
            videoView.setUpSubTitleView(true);
            hideSystemBars();
        } else {
            showSystemBars();
            leaveFullscreen();
            videoView.setUpSubTitleView(false);
        }
    }

    /**
     * Written by PositionUpdater, updateProgress and other callers. The loops and onPause read
     * these three fields.
     */
    public void setPlaybackState(Boolean autoResume, int playTime, int bufferRate) {
        this.autoResumeFlag = autoResume;
        this.playTime = playTime;
        this.bufferRate = bufferRate;
    }

    @Override
    public void onBookmarkChanged(Boolean isBookmark, final VideoIndexRow row, final int position) {
        CommentSyncManager memoController;

        if (!isBookmark) {
            adapter.setEditMode(true, position);

            final LecCommentItem newComment = new LecCommentItem();
            // The row's startMillis is in ms, and integer division drops the remainder, so 125400
            // becomes 125.
            newComment.setSecond(row.getStartMillis() / 1000);  // レジューム秒
            newComment.setText(row.getThumbnail());
            newComment.setPrgPerId(currentSegment);
            newComment.setType(40);
            newComment.setImageUrl(row.getTitle());

            final boolean isOnline = NetworkStatus.isOnline(activity, false);

            memoController = new CommentSyncManager(accountId, authToken, activity);
            memoController.addComment(newComment, isOnline, new SimpleActionCallback() {
                @Override
                public void onError(Exception e) {
                    AppLog.errorTagged(OatVideoPlayer.class,e.getMessage());
                    FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.ACTION, "fail_add_favorite_memo");
                }

                @Override
                public void onDone() {
                    reloadMemos(-1, false);

                    getSlideAdapter(OatVideoPlayer.this).toggleBookmark(position, false);

                    final int halfHeight = getRecyclerView(OatVideoPlayer.this).getMeasuredHeight() / 2;
                    View mainLayout = findViewById(R.id.main_layout);
                    final int windowHeight = mainLayout.getMeasuredHeight();
                    final int halfWindow = windowHeight / 2;
                    final Toast toast = Toast.makeText(getSelfActivity(OatVideoPlayer.this), getString(R.string.favorite_memo), Toast.LENGTH_SHORT);
                    // The toast is offset from the window center by half the window height minus
                    // half the slide list height; a 2000 px window with a 1000 px list gives 500.
                    toast.setGravity(Gravity.CENTER, 0, halfWindow - halfHeight);
                    toast.show();

                    memoUpdated = true;
                    updateFavoriteProgress(OatVideoPlayer.this, Boolean.TRUE, row.getStartMillis());  // お気に入りオーバーレイ状態変更

                }
            });

        } else {  // 紐づくメモ削除
            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_erase_memo");

            final Bundle paramsForBitmarkDlg2 = new Bundle();
            try {
                paramsForBitmarkDlg2.putSerializable("KEY_LEC_COMMENT_ITEM", row.getComment());
            } catch (Exception e) {
                AppLog.errorTagged(OatVideoPlayer.class,e.getMessage());
            }
            paramsForBitmarkDlg2.putString("accountId", accountId);
            paramsForBitmarkDlg2.putString("authToken", authToken);
            paramsForBitmarkDlg2.putBoolean("deleteFavorite;", true);
            paramsForBitmarkDlg2.putInt("positionDeleteFavorite;", position);

            new AlertDialogFragment.Builder(activity).setTitle("").setRequestCode(1).setParams(paramsForBitmarkDlg2).setMessageRes(R.string.delete_memo).setPositiveLabelRes(R.string.yes).setNegativeLabelRes(R.string.no).show();
        }
    }

    public void setSubtitleIndex(int i) {
        subtitleIndex = i;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.canPlayInBackground(false)) {
            final NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
            notificationHelper.show(true, 9999, "sound_channel", this.courseTitle, this.httpUrl, this.videoSourceProtocol);
        }
        this.requestAudioFocus();
        this.onPlaybackInterrupted();
    }

    /**
     * Sends request code 1 with the params bundle. A serialization failure is logged under
     * BaseLearningFragment's tag, and the dialog still shows.
     */
    public void showMoveErrorDialog(String promptTitle, String promptMessage, LearningParams learningParams, String lectureName) {
        final Bundle params = new Bundle();
        try {
            params.putSerializable("LearningParams", learningParams);
        } catch (Exception e) {
            AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
        }

        params.putString("lectureName", lectureName);

        new AlertDialogFragment.Builder(this).setTitle(promptTitle).setMessage(promptMessage).setRequestCode(1).setParams(params).setPositiveLabelRes(R.string.move_error_report).setNegativeLabelRes(R.string.cancel).show();
    }

    /**
     * Loads the next lecture's detail from storage in a PrgDetailLoader. The loaded callback shows
     * the "not available" dialog while the activity is active.
     */
    public void loadStorageDetail(final LearningParams learningParams, final String movieId, final ArrayList<LearningItem> learningItems, final int index, final TxCourseItemLec txCourseItem, final CourseItemLec courseItem, final int secondIndex, final int thirdIndex) {
        final AirCampusLoadingDialogFragment loadingDialog = FragmentNavigator.showMessageDialog(this.getSupportFragmentManager(), R.string.loading, "storage");

        new PrgDetailLoader(
                this, movieId, loadingDialog, VideoSourceProtocol.STORAGE,
                new PrgDetailLoader.DetailCallback() {
                    @Override
                    public void onDetailLoaded(PrgDetail prgDetail) {
                        if (CampusUtils.isActivityActive(OatVideoPlayer.this)) {
                            String title = OatVideoPlayer.this.getString(R.string.movie_preparation_is_not_available);
                            OatVideoPlayer player = OatVideoPlayer.this;
                            player.showMoveErrorDialog(title,
                                    player.getString(R.string.move_error_report_when_streaming_error),
                                    learningParams, "");
                        }
                    }
                },
                learningItems, index, txCourseItem, courseItem, secondIndex, thirdIndex
        ).execute(new LearningParams[]{learningParams});
    }

    @Override
    public void onMemoDeleted(final LecCommentItem lecCommentItem) {
        // Counts down the favorite at the matched row and flips that row's star back.
        int found = 0;
        for (int i = 0; i < this.indexRows.size(); ++i) {
            // This reverses the seconds stored in second by onBookmarkChanged. Only a startMillis
            // that is a whole number of seconds in ms matches, so 125 matches 125000. If no row
            // matches, found stays 0 and the first row is updated.
            if (lecCommentItem.getSecond() * 1000 == this.indexRows.get(i).getStartMillis()) {
                found = i;
                break;
            }
        }

        this.updateFavoriteProgress(Boolean.FALSE, this.indexRows.get(found).getStartMillis());
        this.adapter.toggleBookmark(found, true);
    }

    /**
     * The loaded callback ignores the detail and reports through onStreamingError with sourceKey
     * as the lecture name.
     */
    public void loadStreamingDetail(final LearningParams learningParams, final String sourceKey, final String movieId, final ArrayList<LearningItem> items, final int index, final TxCourseItemLec txCourseItemLec, final CourseItemLec courseItemLec, final int secondIndex, final int thirdIndex) {
        final AirCampusLoadingDialogFragment showMessageDialog = FragmentNavigator.showMessageDialog(this.getSupportFragmentManager(), R.string.loading, "streaming");
        new PrgDetailLoader(this, movieId, showMessageDialog, VideoSourceProtocol.HTTP, prgDetail -> onStreamingError(learningParams, sourceKey, prgDetail), items, index, txCourseItemLec, courseItemLec, secondIndex, thirdIndex).execute(new LearningParams[]{learningParams});
    }

    /**
     * Offline returns at once. Without AIRSEARCH, on either side, the detail loads over HTTP.
     * Otherwise STORAGE sources load from storage and others over HTTP. Each callback only reports
     * that the movie is not available.
     */
    public void prepareLearningDetail(final LearningParams learningParams, final String movieId, final boolean airSearch) {
        if (NetworkStatus.isOffline(this, true)) {
            return;
        }
        final AirCampusLoadingDialogFragment loadingDialog = FragmentNavigator.showMessageDialog(this.getSupportFragmentManager(), R.string.loading, "streaming");
        AsyncTask asyncTask;
        if (!this.airSearchType.name().equals("AIRSEARCH") && !airSearch) {
            PrgDetailLoader.DetailCallback callback = prgDetail -> showMovieUnavailable(prgDetail);

            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.HTTP, callback);
        } else if (this.videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.STORAGE, prgDetail -> showMovieUnavailableOnRetry(prgDetail));
        } else {
            PrgDetailLoader.DetailCallback callback1 = prgDetail -> showMovieUnavailableOnReload(prgDetail);

            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.HTTP, callback1);
        }
        asyncTask.execute(new LearningParams[]{learningParams});
    }

    @Override
    public void reloadMemos(final int position, final boolean refresh) {
        // The controls are only made visible in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
        this.activity.loadMemos(-1, false, new ActionCallback() {
            @Override
            public void onFinish() {
                if (NetworkStatus.isOnline(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), false)) {
                    OatVideoPlayer.getController(OatVideoPlayer.this).loadByCourse(OatVideoPlayer.getCurrentSegment(OatVideoPlayer.this), new IdListCallback() {
                        @Override
                        public void onIdsLoaded(ArrayList<Integer> arrayList) {
                            CampusUtils.showMessage(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), OatVideoPlayer.getSelfActivity(OatVideoPlayer.this).getString(R.string.sync_memo_done));
                            OatVideoPlayer.callLoadMemos(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), -1, false, null);
                        }
                    });
                }
            }
        });
    }

    public void showLockRotationPopup() {
        // The popup is anchored to the controller's option button and labelled from the lock
        // state.
        boolean locked = screenState.isOrientationLockable();
        showOrientationPopup(this.controlDialog.optionButton, locked);
    }

    public void showOrientationPopup(View anchor, boolean locked) {
        // -2 is WRAP_CONTENT for both sides, and true makes the popup focusable, so outside
        // touches dismiss it.
        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_popup_lock_rotation, null);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final PopupWindow popup = new PopupWindow(popupView, -2, -2, true);
        popup.setElevation(10.0F);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, 0, 0);
        TextView lockText = (TextView) popupView.findViewById(R.id.tvLockOrientation);
        String label;
        if (locked) {
            label = this.getString(R.string.orientation_unlock);
        } else {
            label = this.getString(R.string.orientation_lock);
        }

        lockText.setText(label);
        lockText.setOnClickListener((clickedView) -> {
            onRotationLockClicked(popup, clickedView);
        });
    }

    // 再生位置配置データ作成用スレッド
    private class BitDataSyncThread extends Thread {
        /**
         * Cleared by stopRunning; the loop checks it after each 50 ms sleep.
         */
        private boolean bitDataRunning;

        BitDataSyncThread() {
            this.bitDataRunning = true;
        }

        void stopRunning() {
            this.bitDataRunning = false;
        }

        @Override
        public void run() {
            // bitデータの取得
            ContentValues localContentValues = BitDataSync.queryTxBitDataRow(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this));
            if (localContentValues.size() == 0) {
                localContentValues = BitDataSync.queryBitDataRow(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this));
            }
            // For a selected course, the bit date replaces the stored bit_data. android_bit_data
            // always comes from the database row.
            String bitData = isSelectedCourse(OatVideoPlayer.this) ? getBitDate(OatVideoPlayer.this) : localContentValues.getAsString("bit_data");
            String androidBitData = localContentValues.getAsString("android_bit_data");
            AppLog.info("bit_length=" + ImageUtil.roundUpToTens(OatVideoPlayer.getPrgDuration(OatVideoPlayer.this)));

            setBitData(OatVideoPlayer.this, PrgDetail.parseBitData(bitData));
            setAndroidBitData(OatVideoPlayer.this, PrgDetail.parseBitData(androidBitData));

            // With no android bit data there is nothing to count, and the thread ends.
            if (getAndroidBitData(OatVideoPlayer.this).isEmpty()) {
                AppLog.info("bit data is empty. bitDataCount() exit");
                return;
            }
            int previousPlayTime = 0;
            // Each pass covers one 10-second block of video time. The wait is 10000 / speed ms in
            // 50 ms sleeps: at 2.0x, iintervalRange is 100, and the loop sleeps while it is 0 or
            // more, 101 times.
            while (bitDataRunning) {
                float floatSpeed = getPlaySpeed(false);  // 再生倍速率
                int iintervalMs = 50;
                int iintervalRange = (int) (10000/floatSpeed/iintervalMs);

                int playTime;
                if (getVideoView(OatVideoPlayer.this) != null && isAutoResume()) {
                    playTime = getPlayTime();
                    // The block index is play time over 10000, so 25000 ms is block 2.
                    counterP = playTime / 10000;
                } else {
                    playTime = previousPlayTime;
                }

                AppLog.debug("currentBitIndex=" + counterP + ",mAndroidBitData.size()=" + getAndroidBitData(OatVideoPlayer.this).size() + ",mBitData.size()=" +
                        OatVideoPlayer.getBitData(OatVideoPlayer.this).size());

                // Equal counters reset counterO to -1, and nothing is counted on this pass.
                if (counterP == counterO) {
                    counterO = -1;

                } else if (getAndroidBitData(OatVideoPlayer.this) != null && counterP >= 0 && counterP < getAndroidBitData(OatVideoPlayer.this).size() && getAndroidBitData(OatVideoPlayer.this).get(counterP) != null) {
                    Integer integer = getAndroidBitData(OatVideoPlayer.this).get(counterP);

                    // A block's count rises only while playing, below 9, and when the play time
                    // moved since the last pass, so a paused video adds nothing.
                    if (isAutoResume() && integer < 9 && playTime != previousPlayTime) {
                        OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP, integer + 1);
                        // Gaps before the counted block are filled: block 0 after counting block
                        // 1, or one or two empty blocks between seen blocks. Counts 1, 0, 1 become
                        // 1, 1, 1.
                        if (counterP == 1 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(0) == 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(0, 1);
                        } else if (counterP >= 2 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP - 2) > 0 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP - 1) == 0 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP) > 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 1, 1);
                        } else if (counterP >= 3 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP - 3) > 0 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP - 2) == 0 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP - 1) == 0 && OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).get(counterP) > 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 2, 1);
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 1, 1);
                        }
                        // The same gap check runs on the merged lists, so blocks seen in bitData
                        // also close gaps. Only androidBitData is written.
                        List<Integer> integerList = PrgDetail.mergeBitData(OatVideoPlayer.getBitData(OatVideoPlayer.this), OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this));
                        if (counterP == 1 && integerList.get(0) == 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(0, 1);
                        } else if (counterP >= 2 && integerList.get(counterP - 2) > 0 && integerList.get(counterP - 1) == 0 && integerList.get(counterP) > 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 1, 1);
                        } else if (counterP >= 3 && integerList.get(counterP - 3) > 0 && integerList.get(counterP - 2) == 0 && integerList.get(counterP - 1) == 0 && integerList.get(counterP) > 0) {
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 2, 1);
                            OatVideoPlayer.getAndroidBitData(OatVideoPlayer.this).set(counterP - 1, 1);
                        }
                    }
                }
                // The chart is redrawn once per pass.
                getControlHandler(OatVideoPlayer.this).post(getBitDataRunnable(OatVideoPlayer.this));

                // iintervalMs msec待機
                while (iintervalRange >= 0) {
                    iintervalRange--;
                    try {
                        if (flagQ) {
                            // Example: 60 steps left at 2.0x and then a switch to 1.0x gives
                            // (10000 - 60*50*2.0) / 1.0 / 50 = 80.
                            iintervalRange = (int)((long)(10000-(int)(iintervalRange*iintervalMs*floatSpeed))/getPlaySpeed(false)/iintervalMs);
                            flagQ = false;
                        }
                        Thread.sleep(iintervalMs);
                    } catch (InterruptedException e) {
                        AppLog.errorTagged(OatVideoPlayer.class,e.getMessage());
                    }
                    if (!bitDataRunning) {
                        break;
                    }
                }
                previousPlayTime = playTime;
            }
        }
    }

    class AttendanceThread extends Thread {

        private boolean polling = true;

        public AttendanceThread() {
        }

        public void stopPolling() {
            polling = false;
        }

        @Override
        public void run() {

            // 講義 ID で data を取得
            ContentValues tcbit = BitDataSync.queryTxBitDataRow(getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this));
            if (tcbit.size() == 0) {
                // 見つからない場合は別の取得元から取得
                tcbit = BitDataSync.queryBitDataRow(getSelfActivity(OatVideoPlayer.this), getVideoKey(OatVideoPlayer.this));
            }

            // 取得した data が null の場合は処理中止
            if (tcbit.getAsString("data") == null) {
                AppLog.info("tcbit.getAsString(DataColumns.DATA) is null. attendanceCount() exit");
                return;
            }

            // セミコロン区切りのデータを配列要素に分割
            for (String s : tcbit.getAsString("data").split(";")) {
                if(s != null && !"".equals(s))
                {
                    // Each segment keeps its trailing ";", so savePausePosition can join keys back
                    // into the data string.
                    keys.add(s+";");
                }
            }
            Integer startTime = PrgDetail.parseCourseId(tcbit.getAsString("data"));	// 開始時間
            ArrayList<Integer> list  = PrgDetail.parseIdList(tcbit.getAsString("data"));	// 不要削除対象の時間
            if (startTime == null) {
                AppLog.info("start_time is null. attendanceCount() exit");
                return;
            }
            while (polling) {
                // While there is no video or it is not playing, the thread waits in ten 100 ms
                // steps, checking polling between steps.
                if (getVideoView(OatVideoPlayer.this) == null || !isAutoResume()) {
                    for (int i = 0; i < 10; i++) {
                        CampusUtils.sleep(100);
                        if (polling == false) {
                            break;
                        }
                    }
                    continue;
                }
                // Seconds elapsed since the start time, so a play time of 125000 ms with a start
                // of 5 gives 120.
                int position = getPlayTime() / 1000 - startTime;
                if(position % 10 == 0)
                {
                    AppLog.debug("position=" +Integer.toString(position));
                }

                // Each display time opens a window of 30 s on either side, start inclusive and end
                // exclusive. Times in the removal list, in positions, or marked true in statusMap
                // are skipped.
                for (int i = 0; i < getDispTimes(OatVideoPlayer.this).size(); i ++)
                {
                    int ii = Integer.valueOf((String) getDispTimes(OatVideoPlayer.this).get(i));

                    int start = ii  -30;
                    int end = ii + 30;
                    boolean title_include = list.contains(ii);
                    if(start <= position && position < end && !title_include && !positions.contains(ii))
                    {
                        if(statusMap.containsKey(ii))
                        {
                            if(statusMap.get(ii))
                            {
                                continue;
                            }
                        }
                        // The text takes the form "I,<label>,<time>;", for example "I,Quiz,300;".
                        String text = "I,";
                        text += getDispStrings(OatVideoPlayer.this).get(i)+",";


                        text += ii + ";";
                        // 経過時間（秒）が指定範囲内の場合に処理を投入
                        getControlHandler(OatVideoPlayer.this).post(createAuthRunnable(OatVideoPlayer.this, start, end, ii, text));
                    }
                }

                // チェックインターバル（1秒）
                for (int i = 0; i < 10; i++) {
                    CampusUtils.sleep(100);
                    if (polling == false) {
                        break;
                    }
                }
            }
        }
    }

    // スライド表示の状態を定期的にチェックするスレッド
    private class DisplaySlideThread extends Thread
    {
        /**
         * Cleared by stopThread; the loop checks it once per interval.
         */
        private boolean running = true;

        DisplaySlideThread()
        {
        }

        private void hideSlideView()
        {
            setAutoScrollEnabled(OatVideoPlayer.this, true);
            getAutoScrollLayout(OatVideoPlayer.this).setVisibility(View.GONE);
        }

        void stopThread()
        {
            running = false;
        }

        @Override
        public void run()
        {
            // With no slide entries, the thread ends at once.
            if(!getScreenState(OatVideoPlayer.this).hasEntries())
            {
                return;
            }

            // mExoVideoView が有効な間、繰り返し実行
            String oldUrl ="";
            while(running)
            {
                if (getVideoView(OatVideoPlayer.this) == null) {
                    AppLog.warn("mExoVideoView is null");
                    break;
                }
                // The slide URL check runs only while the thumbnail shows. An unchanged URL with
                // auto-play enabled posts autoPlay false, then waits one interval.
                if(getThumbnailImage(OatVideoPlayer.this).getVisibility() == View.VISIBLE)
                {
                    int seconds = getPlayTime() / 1000;
                    int currentIndex = findSlideIndex(OatVideoPlayer.this, seconds);

                    String url = videoSourceProtocol.getUrl(getPrgPerIds(OatVideoPlayer.this).get(currentIndex), (String) getDocs(OatVideoPlayer.this).get(currentIndex));
                    if (url.equals(oldUrl)) {
                        if(getAutoPlayEnabled(OatVideoPlayer.this))
                        {
                            getUiHandler(OatVideoPlayer.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    setAutoPlay(OatVideoPlayer.this, Boolean.FALSE);
                                }
                            });
                        }
                        CampusUtils.sleep(videoSourceProtocol.getInterval());
                        continue;
                    }
                    oldUrl = url;
                    AppLog.debug("url="+url);
                    // 何もしない Runnable を UI スレッドに投入
                    getUiHandler(OatVideoPlayer.this).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                //インデックスリスト
                if(getIndexAdapter(OatVideoPlayer.this) != null && !getIndexAdapter(OatVideoPlayer.this).isEmpty()){
                    if(getIndexListView(OatVideoPlayer.this).getVisibility() == View.VISIBLE) {
                        int currentIndex = computeCurrentIndex(OatVideoPlayer.this);
                        if(getSelectedIndex(OatVideoPlayer.this) != currentIndex) {
                            setSelectedIndex(OatVideoPlayer.this, currentIndex);
                            getIndexListView(OatVideoPlayer.this).post(createRunnable(OatVideoPlayer.this, getSelectedIndex(OatVideoPlayer.this)));
                        }
                    }
                }
                //スライドストーリ
                if(getSlideAdapter(OatVideoPlayer.this) != null){
                    if(getRecyclerView(OatVideoPlayer.this).getVisibility() == View.VISIBLE) {
                        int currentTimePosition = computeTimeIndex(OatVideoPlayer.this);
                        int lastPosition = getCurrentIndex(OatVideoPlayer.this);

                        if (lastPosition != currentTimePosition) {
                            Log.i("DisplaySlideLog", "lastPosition = " + currentTimePosition
                                    + " currentTimePosition = " + currentTimePosition + " selectedSlide = " + getSlideAdapter(OatVideoPlayer.this).getSelectedIndex());
                            startAutoScroll(OatVideoPlayer.this);
                        } else if(isSelectedSlideVisible(OatVideoPlayer.this)) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(this::hideSlideView);
                        }
                    }
                }
                // 指定間隔だけ待つ
                CampusUtils.sleep(videoSourceProtocol.getInterval());
            }
        }
    }

    /**
     * Runs the follow-up to a controller hide. Unless the activity is finishing or destroyed, it
     * closes the menu, hides the controller, shows the toolbar only in portrait, hides the
     * landscape bars and logs sizes. If the video is visible, it redoes the layout and marks the
     * controls hidden.
     */
    private static class ControlsHideHandler extends Handler {

        private final WeakReference<OatVideoPlayer> playerRef;

        private ControlsHideHandler(final OatVideoPlayer player) {
            playerRef = new WeakReference<OatVideoPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {

            // A newer queued 1 on the same handler supersedes this one.
            if (msg.what == 1 && !hasMessages(1)) {

                final OatVideoPlayer player = playerRef.get();

                if (player != null && getVideoView(player) != null) {

                    if(player.isFinishing()) {
                        return;
                    }

                    if(player.isDestroyed()) {
                        return;
                    }

                    player.closeOptionsMenu();

                    hideController(player);

                    if(player.findViewById(R.id.toolbar) != null) {
                        if(player.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            player.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                        }else{
                            player.findViewById(R.id.toolbar).setVisibility(View.GONE);
                        }
                    }

                    updateLayoutAfterHide(player);

                    if(player.initialized) {

                        updateInitializedLayout(player);
                    }

                    if(!checkVideoVisible(player)) {
                        return;
                    }

                    refreshPlayerState(player);

                    onControllerHidden(player);
                }

            }
        }
    }
}
