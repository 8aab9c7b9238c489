package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CommentListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.LinearLayoutManagerWithSmoothScroller;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.VideoIndexAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.exoplayer.PlayerController;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import app.course.FavoritesViewModel;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil2;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;

import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import learning.LearningRecorder;
import memo.MemoRepository;
import video.player.VideoControllerDialog;
import app.ui.ScreenState;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.course.api.CommentSyncManager;
import app.course.api.LecCommentCallback;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener,
        VideoIndexAdapter.SlideLongPressListener, WifiStateChangeReceiver.WifiEnabledListener,
        MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener, VideoIndexAdapter.BookmarkListener, DismissListener {

    public interface ActionCallback {
        void onFinish();
    }

    public static final Integer DEFAULT_VIDEO_TYPE = 6;
    private static final Object LOCK = new Object();
    private TextView titleText;
    private ImageView thumbnailView;
    private View contentView;
    private View shadeView;
    private VideoControllerDialog playbackController;
    private View overlayView;
    private int resumePosition;
    private AppCompatButton performanceButton;
    private int lastPlaybackState;
    private AppCompatButton memoButton;
    private LearningRecorder learningRecorder;
    private AppCompatButton indexButton;
    private Integer lectureNumber;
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
    private ArrayList<LearningItem> learningItems;
    private LinearLayout bottomLayout;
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
    private ImageView lockIcon;
    private List<String> courseTitles;
    int courseType;
    private NotificationReceiver notificationReceiver;
    int courseId;
    private List<String> chapterNames;
    private TextView pauseMessage;
    private List<String> indexTimes;
    private List<String> bitDataStrings;
    private List<String> androidBitDataStrings;
    int retryCount;
    private List<String> fileNameList;
    private List<String> slideNames;
    private ErrorDialogFragment errorDialog;
    private androidx.appcompat.app.e_2 loadingDialog;
    private ArrayList<CourseLearning> courseLearnings;
    private androidx.appcompat.app.e_2 confirmDialog;
    private AttendanceThread attendanceThread;
    private SyncThread syncThread;
    private androidx.appcompat.app.b_2.a_2 dialogBuilder;
    private DisplaySlideThread displayTask;
    private CommentSyncManager apiSession;
    private AudioManager audioManager;
    private MemoRepository memoRepository;
    private String courseKey;
    private String lectureTitle;
    private androidx.fragment.app.c_2 dialogFragment;
    private String courseTitle;
    private boolean initialized;
    private float playbackSpeed;
    private PlayerController playerController;
    FavoritesViewModel favoritesViewModel;
    private ExoVideoView videoView;
    private String httpUrl;
    AppDatabaseHelper databaseHelper;
    private ProgressBar loadingBar;
    private String authToken;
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
    private boolean autoPlay;
    private boolean showControls;
    private VideoScreenTab screenTab;
    private final ContentObserver settingsObserver;
    private Map<String, WeakReference<Bitmap>> bitmapCache;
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
    private Boolean fullscreenFlag;
    private int currentSegment;
    private boolean hasStarted;
    private float touchStartX;
    private float touchStartY;
    private int skipSeconds;
    private Handler uiHandler;
    private Handler controlHandler;
    private Handler backgroundHandler;
    private Boolean autoResumeFlag;
    private Boolean autoHide;
    private ArrayList<Integer> selectedMemoIds;
    private ArrayList<VideoIndexRow> indexRows;
    private ArrayList<LecCommentItem> commentItems;
    private Boolean configChanged;
    private String currentSubtitle;
    private Boolean autoStartFlag;
    private boolean isBuffering;
    int selectedIndex;
    int selectedMemoPosition;
    boolean memoEditing;
    private HashMap<String, String> requestParams;
    public int pauseTime;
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

    public OatVideoPlayer() {
        Boolean falseValue = Boolean.FALSE;
        isFavorite = falseValue;
        autoPlay = true;
        showControls = true;
        screenTab = VideoScreenTab.Slide;
        // The observer posts to the main looper, so onChange always runs on the UI thread. The
        // controller may not exist yet, which is why it is null-checked.
        settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (OatVideoPlayer.getPlaybackController(OatVideoPlayer.this) != null) {
                    OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).refreshState();
                }
            }
        };
        // Values are weak references, so a lookup can find a key whose bitmap has been collected
        // and get() returns null. The map is synchronized because slide threads and the UI thread
        // may both touch it.
        this.bitmapCache = Collections.synchronizedMap(new HashMap<>());
        // A daemon Timer, so its thread does not keep the process alive after the activity is
        // gone.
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
        fullscreenFlag = falseValue;
        currentSegment = 0;
        hasStarted = true;
        touchStartX = 0.0F;
        touchStartY = 0.0F;
        skipSeconds = 10;
        // These handlers bind to the looper of the thread that constructs the activity.
        uiHandler = new Handler();
        controlHandler = new Handler();
        backgroundHandler = new Handler();
        autoResumeFlag = falseValue;
        autoHide = Boolean.TRUE;
        selectedMemoIds = new ArrayList<>();
        indexRows = new ArrayList<>();
        commentItems = new ArrayList<>();
        configChanged = falseValue;
        currentSubtitle = "";
        autoStartFlag = falseValue;
        isBuffering = false;
        // -1 means no index row or memo is selected.
        selectedIndex = -1;
        selectedMemoPosition = -1;
        memoEditing = false;
        requestParams = new LinkedHashMap<>();
        pauseTime = 0;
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

    /**
     * Static accessors like this one let the anonymous classes and threads reach private fields.
     */
    static ArrayList getVideoIndexRows(OatVideoPlayer player) {
        return player.indexRows;
    }

    static void setBusy(OatVideoPlayer player, boolean busy) {
        player.isBusy = busy;
    }

    private void startSlideThread() {
        DisplaySlideThread thread = this.displayTask;
        if (thread != null) {
            // Stops the previous slide thread first, so at most one thread held in displayTask is
            // updating slides.
            thread.stopThread();
        }
        AppLog.debug("-- start DisplaySlide --");
        (this.displayTask = new DisplaySlideThread()).start();
    }

    private void showError(String message) {
        // Marks the player as buffering so other code treats playback as stalled while the error
        // is shown.
        isBuffering = true;
        TextView messageView;
        // Before initialization the loading views are not in use, so the message goes to the pause
        // layout on an opaque black background instead.
        if (isInitialized()) {
            loadingBar.setVisibility(8);
            loadingMessage.setVisibility(8);
            this.errorText.setVisibility(0);
            messageView = this.errorText;
        } else {
            LinearLayout main_layout = (LinearLayout) this.findViewById(R.id.video_pause_layout);
            main_layout.setBackgroundColor(-16777216);
            pauseMessage.setVisibility(0);
            messageView = pauseMessage;
        }
        messageView.setText(TextUtil2.fromHtml(activity.getString(R.string.oatplay_error, message)));
    }

    static MesuredListView getIndexListView(OatVideoPlayer player) {
        return player.indexList;
    }

    static Runnable createSeekRunnable(OatVideoPlayer player, int from, int to, Integer id, String label) {
        return player.createTimedRunnable(from, to, id, label);
    }

    private String formatProgressStatus() {
        // For example, 42% buffered while busy gives "[42% B]".
        int percent = getBufferedPercent();
        // B while busy, O otherwise
        return String.format(getCurrentLocale(), "[%d%% %c]", Integer.valueOf(percent),
                Character.valueOf(isBusy ? 'B' : 'O'));
    }

    private void seekAndSetSpeed(int millis, float speed) {
        if (videoView != null) {
            // The seek and speed change run later on the UI handler. setPlaybackPosition(-1,
            // false) and the log below therefore run before the seek is applied.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!OatVideoPlayer.isPaused(OatVideoPlayer.this)) {
                        OatVideoPlayer.resumePlayback(OatVideoPlayer.this);
                    }
                    OatVideoPlayer.refreshControls(OatVideoPlayer.this);
                    if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null) {
                        // No seek or speed change while rotating. The button, label and progress
                        // are still refreshed.
                        if (!OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                            OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(millis);
                            OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaySpeed(speed);
                        }
                        OatVideoPlayer.updatePlayButton(OatVideoPlayer.this);
                        OatVideoPlayer.updateSpeedLabel(OatVideoPlayer.this);
                        OatVideoPlayer.updateProgress(OatVideoPlayer.this);
                        if (OatVideoPlayer.getPlaybackController(OatVideoPlayer.this) != null) {
                            OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).updateControls(false);
                        }
                    }
                }
            });
            setPlaybackPosition(-1, false);
            AppLog.debug("speed:" + getPlaySpeed(false));
        }
    }

    /**
     * Returns indexTimes. loadMemos treats a non-empty list as meaning an index exists.
     */
    static List getIndexTitles(OatVideoPlayer player) {
        return player.indexTimes;
    }

    static void refreshPlayer(OatVideoPlayer player) {
        player.setupIndexButtons();
    }

    private void loadMemos(int commentId, boolean scrollToComment, ActionCallback callback) {
        apiSession.fetchPrgComments(currentSegment, new LecCommentCallback() {
            @Override
            public void onCommentsLoaded(ArrayList<LecCommentItem> list, Exception error) {
                // The callback runs first, before the list is examined, so callers are notified
                // even when the result ends up empty.
                ActionCallback finishCallback = callback;
                if (finishCallback != null) {
                    finishCallback.onFinish();
                }
                // Memos that are gone lose their mark in the index (rows hold milliseconds, memos seconds)
                if (OatVideoPlayer.getCommentItems(OatVideoPlayer.this).size() > list.size()) {
                    OatVideoPlayer.getCommentItems(OatVideoPlayer.this).removeAll(list);
                    for (LecCommentItem item : (ArrayList<LecCommentItem>) OatVideoPlayer.getCommentItems(OatVideoPlayer.this)) {
                        for (int index = 0; index < OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size(); index++) {
                            VideoIndexRow row = (VideoIndexRow) OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).get(index);
                            // Rows hold milliseconds and memos hold seconds, so 65500 ms matches a
                            // memo at second 65. Only type-40 memos mark rows, and only the first
                            // matching row is changed.
                            if (Integer.valueOf(row.getTimeMillis().intValue() / 1000).equals(item.getSecond()) && item.getType().intValue() == 40) {
                                row.setHasMemo(Boolean.FALSE);
                                row.setComment(item);
                                OatVideoPlayer.getVideoAdapter(OatVideoPlayer.this).updateRow(index);
                                break;
                            }
                        }
                    }
                }
                // The cache is rebuilt from the new list in server order and sorted further down.
                OatVideoPlayer.getCommentItems(OatVideoPlayer.this).clear();
                for (LecCommentItem item : list) {
                    // An image URL is only filled in when an index exists and the memo has none.
                    // The position is checked against the data list before use.
                    if (OatVideoPlayer.getIndexTitles(OatVideoPlayer.this) != null
                            && !OatVideoPlayer.getIndexTitles(OatVideoPlayer.this).isEmpty()
                            && (item.getImageUrl() == null || item.getImageUrl().isEmpty())) {
                        int position = OatVideoPlayer.findIndexPosition(OatVideoPlayer.this, item.getSecond());
                        if (OatVideoPlayer.getDataList(OatVideoPlayer.this).size() > position) {
                            OatVideoPlayer player = OatVideoPlayer.this;
                            item.setImageUrl(player.urlResolver.getUrl((String) OatVideoPlayer.getDataList(player).get(position),
                                    (String) OatVideoPlayer.getMemoTitles(OatVideoPlayer.this).get(position)));
                        }
                    }
                    OatVideoPlayer.getCommentItems(OatVideoPlayer.this).add(item);
                }
                OatVideoPlayer.getControlsLayout(OatVideoPlayer.this).setVisibility(8);
                TextView emptyView = OatVideoPlayer.getMemoEmptyView(OatVideoPlayer.this);
                VideoScreenTab tab = VideoScreenTab.Memo;
                emptyView.setText(tab.getText());
                // On the Memo tab with no memos, only the empty view is shown and the method
                // returns. The adapter is not rebuilt and no index rows are marked in that case.
                if (OatVideoPlayer.getScreenTab(OatVideoPlayer.this) == tab && OatVideoPlayer.getCommentItems(OatVideoPlayer.this).size() == 0) {
                    OatVideoPlayer.getMemoEmptyView(OatVideoPlayer.this).setVisibility(0);
                    OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setVisibility(8);
                    return;
                }
                if (OatVideoPlayer.getMemoEmptyView(OatVideoPlayer.this).getVisibility() == 0) {
                    OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setVisibility(0);
                    OatVideoPlayer.getMemoEmptyView(OatVideoPlayer.this).setVisibility(8);
                }
                // Marks each index row that has a type-40 memo at the same whole second, as in the
                // matching step above.
                for (LecCommentItem item : (ArrayList<LecCommentItem>) OatVideoPlayer.getCommentItems(OatVideoPlayer.this)) {
                    for (int index = 0; index < OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size(); index++) {
                        VideoIndexRow row = (VideoIndexRow) OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).get(index);
                        if (Integer.valueOf(row.getTimeMillis().intValue() / 1000).equals(item.getSecond()) && item.getType().intValue() == 40) {
                            row.setHasMemo(Boolean.TRUE);
                            row.setComment(item);
                            OatVideoPlayer.getVideoAdapter(OatVideoPlayer.this).updateRow(index);
                            break;
                        }
                    }
                }
                // Sorts memos by second, ascending, so list order follows video time. Positions
                // used below refer to this sorted order.
                Collections.sort(OatVideoPlayer.getCommentItems(OatVideoPlayer.this), new Comparator<LecCommentItem>() {
                    @Override
                    public int compare(LecCommentItem item, LecCommentItem other) {
                        return item.getSecond().compareTo(other.getSecond());
                    }
                });
                OatVideoPlayer player;
                // A new adapter is built on every load instead of updating the old one.
                OatVideoPlayer.setMemoAdapter(OatVideoPlayer.this,
                        new CommentListAdapter(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), (player = OatVideoPlayer.this).urlResolver,
                        R.layout.video_memo_row, OatVideoPlayer.getCommentItems(player),
                        OatVideoPlayer.getPlayUrl(OatVideoPlayer.this), OatVideoPlayer.getCourseName(OatVideoPlayer.this)));
                OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setAdapter(OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this));
                OatVideoPlayer.getMemoListView(OatVideoPlayer.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clicks are ignored while rotating.
                        if (!OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                            // Memo seconds become milliseconds for the seek, so 90 gives 90000.
                            int millis = ((LecCommentItem) OatVideoPlayer.getCommentItems(OatVideoPlayer.this).get(position)).getSecond().intValue()
                                    * 1000;
                            float speed = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                            view.setSelected(true);
                            // The player is paused before seeking, and the speed read at click
                            // time is applied again after the seek.
                            OatVideoPlayer.getUiHandler2(OatVideoPlayer.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).pause();
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekTo(millis);
                                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).setPlaySpeed(speed);
                                    OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                AppLog.verbose("Memo: commentId=" + commentId);
                // Only scrolls for a real comment id. If no memo has that id, the method returns
                // without notifying the adapter.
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
                    // The position comes from the adapter after sorting, so it matches what the
                    // list shows.
                    int position = OatVideoPlayer.getMemoAdapter(OatVideoPlayer.this).getPosition(item);
                    // Posted to the list view so the scroll runs after the new adapter has been
                    // laid out.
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

    static boolean isPlayerReady(OatVideoPlayer player) {
        return player.isLayoutVisible();
    }

    private void startProgressTimer() {
        // Only one task may be scheduled at a time.
        if (progressTask != null) {
            return;
        }
        // Runs on the Timer thread, not the UI thread, so it only reads playback state and logs.
        // Nothing is drawn here.
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Nothing is recorded while there is no video view or while playback is stopped.
                if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null && OatVideoPlayer.this.isPlaying()) {
                    int second = OatVideoPlayer.this.getPlayTime();
                    OatVideoPlayer.setPlaybackIndex(OatVideoPlayer.this, second);
                    String status = OatVideoPlayer.formatTotalTime(OatVideoPlayer.this, second) + OatVideoPlayer.getStatusSuffix(OatVideoPlayer.this);
                    AppLog.debug("JDOE - " + status);
                }
            }
        };
        // Fires at once, then every 10000 ms. The null check above keeps a second call from
        // scheduling a duplicate task.
        this.progressTimer.schedule(progressTask, 0L, 10000L);
    }
}
