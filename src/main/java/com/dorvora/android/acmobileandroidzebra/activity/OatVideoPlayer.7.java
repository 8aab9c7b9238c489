package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import app.course.api.CommentSyncManager;
import app.course.FavoritesViewModel;
import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import layout.PlayerLayoutHelper;
import app.net.VideoSettings;
import app.ui.ScreenState;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FeatureFlags;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil2;
import com.dorvora.android.acmobileandroidzebra.util.UncheckedCast;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener, SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener, MemoDialogFragment.MemoListener,
        NotificationReceiver.PlaybackControls, AudioManager.OnAudioFocusChangeListener, SlideAdapter2.BookmarkListener,
        DismissListener {

    private static final Object LOCK = new Object();
    private TextView loadingText;
    private ImageView bitDataImage;
    private View controlsLayout;
    private View buttonBar;
    private View slideFrame;
    private int selectedColor;
    private AppCompatButton leftOptionButton;
    private int pendingSeekOffset;
    private AppCompatButton indexButton;
    private PlayerLayoutHelper layoutHelper;
    private AppCompatButton controlButton;
    private Integer lastSelectedId;
    private LinearLayout autoScrollLayout;
    private String videoKey;
    private ImageView autoScrollButton;
    private Integer currentPosition;
    private View changeRatioView;
    private String attendanceStatus;
    SharedPreferences prefs;
    private FloatingActionButton fabButton;
    private String authToken;
    SharedPreferences.Editor prefsEditor;
    private AirSearchType airSearchType;
    private MesuredListView indexList;
    private MesuredListView memoList;
    private LinearLayout bottomBar;
    private FavoritesViewModel downloadManager;
    private SlowdownScrollRecyclerView slideList;
    private ArrayList<LearningItem> learningItems;
    private LinearLayout bottomLayout;
    private ArrayList<FileManagerRow> fileRows;
    private Button indexButton2;
    private int currentSlideIndex;
    int courseType;
    private Button closeButton;
    TxCourseItemLec txCourseItem;
    private FrameLayout lectureEndedFrame;
    private List<String> bitDataStrings;
    CourseItemLec courseItem;
    private ImageView lockIcon;
    private List<String> slideTitles;
    int courseId;
    private NotificationReceiver notificationReceiver;
    int bitDataIndex;
    private List<String> androidBitDataStrings;
    private TextView pauseMessage;
    private List<String> indexTimes;
    private List<String> fileNameList;
    private List<String> courseTitles;
    private List<String> chapterNames;
    private List<String> courseKeys;
    private ErrorDialogFragment courseLoader;
    private ArrayList<CourseLearning> courseLearnings;
    private BitDataSyncThread displayTask;
    private AttendanceThread attendanceThread;
    private CommentSyncManager apiSession;
    private AudioManager audioManager2;
    private ScreenState bitDataSource;
    private String courseTitle;
    private String httpUrl;
    private ExoVideoPlayer exoController;
    private ExoVideoView videoView;
    private String accountId;
    AppDatabaseHelper connectionMonitor;
    private ProgressBar loadingBar;
    private String authToken2;
    FavoriteCountDao connectionObserver;
    private ProgressBar bufferingBar;
    private TextView loadingMessage;
    private TextView errorText;
    private int statusBarHeight;
    private ImageView fullscreenIcon;
    private int navBarHeight;
    private TextView durationText;
    private int subtitleIndex = 0;
    private OatVideoPlayer activity = this;
    private double playbackRatio;
    private int currentSegment;
    private boolean fullScreen;
    private int maxRetries;
    private Handler uiHandler;
    private Handler backgroundHandler;
    private Boolean autoStartFlag;
    private String currentSubtitle;
    private boolean hasStarted;
    int selectedIndex;
    private HashMap<String, String> extraParams;
    private int retryCount2;
    private boolean isSelectedCourse;
    private String bitDate;
    private String cachedName;
    private String lastLessonCode;
    private String cachedUrl;
    private boolean isBuffering;
    private String pendingMessage;
    Boolean isMemoList;
    private boolean expirationDate;
    private boolean finishing;
    private boolean noFavoriteCount;
    private int stateCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the ErrorDialogFragment
        courseLoader = ErrorDialogFragment.newInstance(Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG.getString() : TextUtil.ERROR_JAPAN.getString(), this);
        // The English message is chosen only when the default locale's display language is exactly
        // "English". Every other language gets the Japanese text.
        courseLoader.setDismissListener(this);

        if (savedInstanceState != null) {
            // On recreation the saved subtitle index replaces the default of 0.
            subtitleIndex = savedInstanceState.getInt("KEY_SUBTITLE_CURRENT");
        }

        notificationReceiver = new NotificationReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("PLAY");
        filter.addAction("PAUSE");
        filter.addAction("RE_PLAY");
        filter.addAction("CANCEL_NOTIFICATION");

        // The receiver gets the notification actions PLAY, PAUSE, RE_PLAY and CANCEL_NOTIFICATION.
        // Recent Android versions require an explicit export flag when a receiver is registered at
        // runtime for non-system broadcasts.
        registerReceiver(notificationReceiver, filter, Context.RECEIVER_EXPORTED);
        prefs = getPreferences(MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // This stays true until the posted load runs and sets it to FALSE.
        autoStartFlag = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide keyboard at start of activity
        // The orientation is requested before the layout is set, so the first layout already uses
        // the resolved rotation.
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
        // Null or empty "airsearch" falls back to NONE. Any other value must exactly match a
        // constant name, or valueOf throws IllegalArgumentException.
        airSearchType = AirSearchType.valueOf(TextUtil2.isEmpty(airSearch) ? AirSearchType.NONE.toString() : airSearch);
        videoKey = getIntent().getStringExtra("video_key");
        attendanceStatus = getIntent().getStringExtra("attendance_status");
        authToken = getIntent().getStringExtra("complete_status");
        String durationStr = getIntent().getStringExtra("prg_duration");
        // The duration extra is used only when it is all ASCII digits, so null, empty, "12a" or
        // "-5" all become 0, while "90" becomes 90.
        lastSelectedId = (durationStr != null && durationStr.matches("^\\d+$")) ? Integer.valueOf(durationStr) : 0;
        bitDataStrings = getIntent().getStringArrayListExtra("disp_str");
        slideTitles = getIntent().getStringArrayListExtra("disp_time");
        currentSegment = getIntent().getIntExtra("prgId", 0);

        androidBitDataStrings = getIntent().getStringArrayListExtra("doc");
        // "doc" is the one list extra that is required. Without it the activity ends here, before
        // the layout is set, so none of the views below exist.
        if (androidBitDataStrings == null) {
            CampusUtils.showMessage(this, R.string.download_prgdetail_error_cannot_play);
            AppLog.errorTagged(OatVideoPlayer.class, "VIDEOPLAYER_INTENT_KEY_DOC is null. Finish this activity.");
            finish();
            return;
        }

        currentSubtitle = getIntent().getStringExtra("Thumbnail");
        chapterNames = getIntent().getStringArrayListExtra("prg_per_ids");
        indexTimes = getIntent().getStringArrayListExtra("index_time");
        fileNameList = getIntent().getStringArrayListExtra("index_title");
        courseTitles = getIntent().getStringArrayListExtra("index_type");
        courseKeys = getIntent().getStringArrayListExtra("parent");
        courseLearnings = getIntent().getParcelableArrayListExtra("course_learnings");
        accountId = getIntent().getStringExtra("accountId");
        authToken2 = getIntent().getStringExtra("authToken");
        courseTitle = getIntent().getStringExtra("prg_title");
        httpUrl = getIntent().getStringExtra("lec_image");

        learningItems = (ArrayList<LearningItem>) getIntent().getSerializableExtra("NEXT_LEARNING_ITEMS");
        fileRows = (ArrayList<FileManagerRow>) getIntent().getSerializableExtra("NEXT_FILE_MANAGER_ITEMS");

        courseType = getIntent().getIntExtra("VERSION", 2);
        txCourseItem = (TxCourseItemLec) getIntent().getSerializableExtra("mTxCourseItemLec");
        courseItem = (CourseItemLec) getIntent().getSerializableExtra("mCourseItemLec");
        courseId = getIntent().getIntExtra("mCid", 0);
        bitDataIndex = getIntent().getIntExtra("mCmplId", 0);
        List<SubtitleObject> subtitles = (List<SubtitleObject>) UncheckedCast.cast(getIntent().getSerializableExtra("captioning"));
        if (subtitles == null) {
            subtitles = new ArrayList<>();
        }

        // Both branches build the subtitle map keyed by subtitle key, so a repeated key keeps the
        // last value. For stored videos the value is joined to the subtitle directory of the
        // current segment id.
        if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            // Downloaded subtitles are resolved against the local subtitle directory
            for (SubtitleObject subtitle : subtitles) {
                String path = DownloadManager2.getSubtitleDir(this, "" + currentSegment) + org.apache.commons.io.a_2.b(subtitle.getValue());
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
                CampusUtils.getNavBarHeight(activity);
        bitDataSource = new ScreenState(this, androidBitDataStrings);

        // The layout must be set before any findViewById call below. Earlier returns leave these
        // fields null.
        setContentView(R.layout.oat_video_player);


        layoutHelper = new PlayerLayoutHelper(activity);

        layoutHelper.load();
        exoController = new ExoVideoPlayer(this, activity);
        buttonBar = findViewById(R.id.frame_video);
        slideFrame = findViewById(R.id.frame_slide);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        loadingMessage = (TextView) findViewById(R.id.loading_message);
        errorText = (TextView) findViewById(R.id.loading_error_message);
        bufferingBar = (ProgressBar) findViewById(R.id.video_pause_progress);
        loadingText = (TextView) findViewById(R.id.no_slide);
        loadingText.setText(getResources().getString(R.string.slide_error));
        loadingText.setGravity(Gravity.CENTER);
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
        lockIcon = findViewById(R.id.ivThumbnail);

        // The icon is tinted white. SRC_IN keeps the icon's shape and replaces its colours.
        Drawable icon = fabButton.getDrawable();
        icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
        fabButton.setImageDrawable(icon);


        // Opaque white in ARGB.
        autoScrollButton.setColorFilter(0xFFFFFFFF);

        changeRatioView.setOnTouchListener(this);

        selectedColor = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        // This field holds a colour, the unselected tab colour, which pairs with selectedColor
        // above.
        pendingSeekOffset = ResourcesCompat.getColor(getResources(), R.color.no_select, null);

        // On-Click Event
        // Click "Auto Scroll" Button Action.
        autoScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OatVideoPlayer.setSlideMode(OatVideoPlayer.this, true);
                OatVideoPlayer.startAutoScroll(OatVideoPlayer.this);
            }

        });

        //Click "Slide" Button Action.
        leftOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OatVideoPlayer.getTimeView(OatVideoPlayer.this).setText(OatVideoPlayer.this.getResources().getString(R.string.slide_error));
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.SELECT, "videoplayer_tab_slide");
                OatVideoPlayer.setScreenTab(OatVideoPlayer.this, VideoScreenTab.Slide);
                OatVideoPlayer.selectTab(OatVideoPlayer.this, R.id.SlideButton);
                // The tab content is shown only when index rows exist. Otherwise the empty-state
                // text view is passed in for display.
                OatVideoPlayer.getScreenTab(OatVideoPlayer.this).show(OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0,
                        OatVideoPlayer.getTimeView(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getListView(OatVideoPlayer.this));
                // Auto scroll is switched on only when there are index rows to follow.
                if (OatVideoPlayer.getVideoIndexRows(OatVideoPlayer.this).size() > 0) {
                    OatVideoPlayer.setSlideMode(OatVideoPlayer.this, true);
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
                        OatVideoPlayer.getTimeView(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getListView(OatVideoPlayer.this));
                OatVideoPlayer.getRecyclerView(OatVideoPlayer.this).scrollToTop();
                OatVideoPlayer.getSlideLayout(OatVideoPlayer.this).setVisibility(View.GONE);
                // The scroll is posted to the list view so it runs after the list has been laid
                // out with the computed selection.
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
                        OatVideoPlayer.getTimeView(OatVideoPlayer.this), OatVideoPlayer.getFabButton(OatVideoPlayer.this),
                        OatVideoPlayer.getRecyclerView(OatVideoPlayer.this), OatVideoPlayer.getIndexListView(OatVideoPlayer.this),
                        OatVideoPlayer.getListView(OatVideoPlayer.this));
                // Switching to memos resets the slide list to the top and hides the slide layout.
                OatVideoPlayer.getRecyclerView(OatVideoPlayer.this).scrollToTop();
                OatVideoPlayer.getSlideLayout(OatVideoPlayer.this).setVisibility(View.GONE);
            }

        });

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_take_note");
                OatVideoPlayer player = OatVideoPlayer.this;
                // A new memo is tied to the current play URL, course name and segment.
                OatVideoPlayer.setFragment(player, MemoDialogFragment.createInsertFragment(OatVideoPlayer.getPlayUrl(player),
                        OatVideoPlayer.getCourseName(OatVideoPlayer.this), OatVideoPlayer.getCurrentSegment(OatVideoPlayer.this)));
                OatVideoPlayer.getFragmentManager(OatVideoPlayer.this).show(OatVideoPlayer.this.getSupportFragmentManager(), "memo");
            }
        });

        // The Slide tab is selected at start to match the initial screen tab.
        selectTabButton(R.id.SlideButton);

        setToolbarTitle(courseTitle, Boolean.TRUE);
        AppCompatImageButton moreButton = (AppCompatImageButton) findViewById(R.id.btMore);

        setToolbarAction(getDrawable(R.drawable.ic_more_vert_white_24dp), new ToolbarAction() {
            @Override
            public void onInitialized() {

            }

            @Override
            public void onRefresh() {
                OatVideoPlayer player = OatVideoPlayer.this;
                // The popup's options depend on whether the view model reports orientation as
                // lockable.
                player.showOrientationPopup(moreButton, OatVideoPlayer.getDownloadManager(player).isOrientationLockable());
            }
        });

        // Both library checks run after the layout and toolbar are set up. Either one failing
        // closes the activity before playback, audio focus or the worker threads start.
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

        maxRetries = VideoSettings.getPlaybackSpeed(activity);

        // The Tx table is queried first. The plain bit-data table is used only when the Tx row
        // comes back with no columns.
        ContentValues contentValues = BitDataSync.queryTxBitDataRow(activity, videoKey);
        if (contentValues.size() == 0 ) {
            contentValues = BitDataSync.queryBitDataRow(activity, videoKey);
        }

        // "is_memo_list" decides which position rules below apply.
        isMemoList = getIntent().getBooleanExtra("is_memo_list", false);
        expirationDate = getIntent().getBooleanExtra("EXPIRATION_DATE", false);
        //If video play from memo,Get intent the current position.
        String userPosition = getIntent().getStringExtra("current_position");


        // The start position has a fixed order of sources. A memo launch uses the intent's
        // "current_position" as given. Otherwise, the same video as "LATEST_VIDEO_KEY" or a
        // "protocol_status" launch takes the stored row's position. Only after those does the
        // intent value apply.
        if (isMemoList) {


            if (userPosition != null && !userPosition.equals("")) {

                currentPosition = Integer.parseInt(userPosition);

            }

        } else {
            // An empty default never equals a non-null video key, so a first launch falls through
            // to the later branches.
            String lastVideoKey = prefs.getString("LATEST_VIDEO_KEY", "");

            if (lastVideoKey.equals(videoKey)) {
                currentPosition = contentValues.getAsInteger("current_position");

            } else if (isBuffering) {
                currentPosition = contentValues.getAsInteger("current_position");
            }
            else if (userPosition != null && !userPosition.equals("")) {
                // In this branch the intent value is in seconds and is scaled here, so "90"
                // becomes 90000 ms. The memo branch above uses the value without scaling.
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

        // A negative start position resets the slide index to the first slide.
        if (currentPosition < 0) {
            currentSlideIndex = 0;
        }

        // The load is posted so that it runs after onCreate returns and the loading screen is
        // already shown. Video, slides and index load in that order, and the slide offset is
        // applied last. The flag is cleared first. All of this runs under the shared lock.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OatVideoPlayer.getLock()) {
                    OatVideoPlayer.setAutoStartFlag(OatVideoPlayer.this, Boolean.FALSE);
                    OatVideoPlayer.loadVideo(OatVideoPlayer.this);
                    OatVideoPlayer.loadSlides(OatVideoPlayer.this);
                    OatVideoPlayer.loadIndex(OatVideoPlayer.this);
                    OatVideoPlayer player = OatVideoPlayer.this;
                    OatVideoPlayer.applySlideOffset(player, OatVideoPlayer.getItemId(player), OatVideoPlayer.this.getVolumeLevel(false));

                }
            }
        });

        // This count goes up once for each onCreate that gets this far.
        retryCount2++;

        AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager2 = am2;
        // This activity is the focus listener, so focus changes come back through its
        // OnAudioFocusChangeListener callback.
        am2.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        apiSession = new CommentSyncManager(accountId, authToken2, activity);
        connectionMonitor = new AppDatabaseHelper(this);
        connectionObserver = new FavoriteCountDao(connectionMonitor);

        // The view model is scoped to this activity and survives configuration changes.
        downloadManager = new ViewModelProvider(this).get(FavoritesViewModel.class);

        // The observers are bound to this activity's lifecycle, so results and errors are
        // delivered only while it is started.
        downloadManager.favorites.observe(this, result -> {
            applyFavoriteProgress(result);
        });

        downloadManager.errors.observe(this, error -> {
            onNetworkEvent(error);
        });
        // For an expired lecture the ended overlay and the no-slide text are shown. Otherwise the
        // overlay is hidden.
        if (expirationDate) {
            lectureEndedFrame.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
        else {
            lectureEndedFrame.setVisibility(View.GONE);
        }

        // Any running sync thread is stopped before it is replaced, so at most one instance
        // started here stays active.
        if (displayTask != null) displayTask.stopRunning();
        displayTask = new BitDataSyncThread();
        displayTask.start();

        // Any running attendance poller is stopped before it is replaced, for the same reason.
        if (attendanceThread != null) attendanceThread.stopPolling();
        attendanceThread = new AttendanceThread();
        attendanceThread.start();


        PositionUpdater position = new PositionUpdater();
        // The first run is 50 ms after onCreate. Each run then reposts itself, so the loop
        // continues until its callbacks are removed from this handler.
        backgroundHandler.postDelayed(position, 50);

    }


    // Reports the playback state and position every 50 ms.
    class PositionUpdater implements Runnable {
        @Override
        public void run() {
            OatVideoPlayer player = OatVideoPlayer.this;
            player.setPlaybackState(OatVideoPlayer.getVideoView(player).isPlaying(), OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition(),
                    OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentBufRate());

            // The position is read again here for updatePosition, separately from the value passed
            // to setPlaybackState.
            long position = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition();
            OatVideoPlayer.updatePosition(OatVideoPlayer.this, position);
            // Self-reposting on the secondary handler keeps the 50 ms cycle going.
            OatVideoPlayer.getSecondaryHandler(OatVideoPlayer.this).postDelayed(this, 50);
        }

    }


}
