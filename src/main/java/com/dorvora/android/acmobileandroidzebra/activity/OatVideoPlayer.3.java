package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseSelectDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil2;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import video.player.VideoControllerDialog;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.ui.AuthDialog;
import app.ui.ScreenState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OatVideoPlayer
                extends 
                  SoundPlayerActivity
                implements 
                  View.OnTouchListener, 
                  SlideAdapter2.SlideLongPressListener, 
                  WifiStateChangeReceiver.WifiEnabledListener, 
                  MemoDialogFragment.MemoListener, 
                  NotificationReceiver.PlaybackControls, 
                  AudioManager.OnAudioFocusChangeListener, 
                  SlideAdapter2.BookmarkListener, 
                  DismissListener {

    /**
     * A single static monitor shared by every instance and handed out through getLock().
     */
    private static final Object LOCK = new Object();
    private ImageView overlayImage;
    private View buttonBar;
    private VideoControllerDialog controlDialog;
    private AppCompatButton leftOptionButton;
    private AppCompatButton indexButton;
    private AppCompatButton controlButton;
    private LinearLayout autoScrollLayout;
    private String videoKey;
    private Integer currentPosition;
    SharedPreferences.Editor prefsEditor;
    private List<Integer> bitData;
    private List<Integer> androidBitData;
    private SlideAdapter2 adapter;
    private SlowdownScrollRecyclerView slideList;
    private LinearLayout bottomLayout;
    private Button indexButton2;
    private int prevIndex;
    private Button closeButton;
    private int currentIndex;
    private List<String> bitDataStrings;
    private ImageView thumbnailImage;
    private List<String> slideTitles;
    private List<String> courseTitles;
    private TextView pauseMessage;
    private List<String> fileNameList;
    private List<String> androidBitDataStrings;
    private ArrayList<CourseLearning> courseLearnings;
    private androidx.appcompat.app.e_2 progressDialog;
    private AttendanceThread attendanceThread;
    private BitDataSyncThread displayTask;
    private DisplaySlideThread progressThread;
    private ScreenState bitDataSource;
    private String thumbnailPath;
    private androidx.fragment.app.c_2 fragmentManager;
    private String thumbnailUrl;
    private float slideRatio;
    FavoritesResponse favorites;
    private ExoVideoView videoView;
    private ProgressBar loadingBar;
    private String authToken2;
    FavoriteCountDao connectionObserver;
    private TextView loadingMessage;
    private TextView errorText;
    private ImageView mImageViewLand;
    private TextView mTextViewLand;
    private OatVideoPlayer activity = this;
    private final int controlHideDelayMs;
    private int seekStep;
    private int controlsHeight;
    private boolean isPaused;
    private boolean thumbnailShown;
    private String lastModifiedText;
    private double playbackRatio;
    private int contentId;
    private boolean hasStarted;
    private float slideWidth;
    private float slideHeight;
    private int maxRetries;
    private Boolean configChanged;
    private String thumbnailFile;
    private Boolean fullscreenFlag;
    private boolean isBuffering;
    int counterO;
    int counterP;
    boolean statusFlag;
    private boolean skipScroll;
    private boolean lockFlag;
    private boolean showThumbnail;
    private boolean courseMenuPrepared;
    private boolean courseLayoutClosed;
    private boolean hideCourseLayout;
    boolean loadingShown;

    /**
     * These static accessors give other classes access to private state. Several names differ from
     * the field they touch: getCourseName returns authToken2, setPageIndex writes controlsHeight,
     * getScrollPosition reads currentIndex and setSelectedIndex writes prevIndex.
     */
    static ScreenState getDownloadManager(OatVideoPlayer player) {

        return player.bitDataSource;
    }

    static void callSeekAndSetSpeed(OatVideoPlayer player, int position, float value) {

        player.seekAndSetSpeed(position, value);
    }

    private void scrollSlideList() {

        slideList.setSelected(true);
        // skipScroll suppresses exactly one scroll, because it is cleared whenever this branch is
        // not taken. Nothing scrolls before hasStarted is true, and the auto-scroll layout is
        // hidden only once it is.
        if (!skipScroll && hasStarted) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The scroll runs after this method and adapter.refresh() return.
            new Handler().post(() -> scrollToCurrentPosition());
        } else {
            skipScroll      = false;

            if (hasStarted) {
                autoScrollLayout.setVisibility(View.GONE);
            }
        }

        adapter.refresh();
        Log.i("DisplaySlideLog", "smoothScrollToPosition to " + currentIndex);
    }

    static String getCourseName(OatVideoPlayer player) {

        return player.authToken2;
    }

    static void setProgressRatio(OatVideoPlayer player, float ratio) {

        player.slideRatio = ratio;
    }

    static void callCancelDisplayTimer(OatVideoPlayer player) {

        player.cancelDisplayTimer();
    }

    /**
     * 一時停止時の位置を保存する
     * 
     * @param pos_time 一時停止位置
     */
    private void savePausePosition(long pos_time) {

        // The Tx row for this key is read first. Only an empty result (no columns) falls back to
        // the base row, and the update below writes into whichever row was found.
        ContentValues values      = BitDataSync.queryTxBitDataRow(activity, videoKey);
        if (values.size() == 0) {
            values = BitDataSync.queryBitDataRow(activity, videoKey);
        }
        StringBuilder sb      = new StringBuilder();

        for (String key : keys) {
            sb.append(key);
        }
        AppLog.debug(sb.toString() + "::pause_position_time=" + pos_time);
        values.put("data", sb.toString());
        values.put("bit_data", PrgDetail.joinBitData(bitData));
        values.put("android_bit_data", PrgDetail.joinBitData(androidBitData));
        values.put("current_position", Long.valueOf(pos_time));
        // Every save sets the status to SHOULD_BE_IMPORTED and stamps the current time, even when
        // the row was already committed.
        values.put("commit_status", TcBitCommit.SHOULD_BE_IMPORTED.getStatus());
        values.put("updated", TextUtil2.nowTimestamp());

        // A failed update is only logged. No exception reaches the caller, and the position from
        // this call is not stored.
        try {
            BitDataSync.updateBitData(activity, values, videoKey);
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    static LinearLayout getSlideLayout(OatVideoPlayer player) {

        return player.autoScrollLayout;
    }

    static void setSlideMode(OatVideoPlayer player, boolean flag) {

        player.hasStarted      = flag;
    }

    static void setOverlayState(OatVideoPlayer player, Boolean bool, int i) {

        player.updateFavoriteProgress(bool, i);
    }

    /**
     * ダウンロード済みならローカル再生、そうでなければストリーミング再生を開始する
     */
    private void startLearning(LearningItem item, ArrayList<LearningItem> items, int contentId, TxCourseItemLec txLecture,
            CourseItemLec lecture, int slide, int itemId) {

        LearningParams params = buildLearningParams(item);
        // Only VideoFileStatus.OK plays the local copy. Every other download status streams.
        VideoFileStatus download = VideoFileStatus.getDownload(VideoFileDao.queryVideoValues(this, params.getFileKey())
                .getAsInteger("video_download_status"));
        String description = LectureListAdapter2.formatDescription(item.getCourseRoom(), item.getLastModified());
        if (download == VideoFileStatus.OK) {
            playDownloadedVideo(params, item.getCourseRoom(), items, contentId, txLecture, lecture, slide, itemId);
        } else {
            playStreamingVideo(params, description, item.getCourseRoom(), items, contentId, txLecture, lecture, slide, itemId);
        }
    }

    static Boolean getConfigChanged(OatVideoPlayer player) {

        return player.configChanged;
    }

    static void setCourseLayoutClosed(OatVideoPlayer player, boolean closed) {

        player.courseLayoutClosed = closed;
    }

    static Runnable callCreateScrollRunnable(OatVideoPlayer player, int index) {

        return player.createScrollRunnable(index);
    }

    static boolean getBuffering(OatVideoPlayer player) {

        return player.isBuffering;
    }

    static void setFragmentManager(OatVideoPlayer player, androidx.fragment.app.c_2 fragment) {

        player.fragmentManager = fragment;
    }

    static void callRestartAttendanceTimer(OatVideoPlayer player) {

        player.restartAttendanceTimer();
    }

    /**
     * The Handler is created on the calling thread, so that thread needs a Looper or construction
     * throws.
     */
    private Thread createDisplayTimeThread(int progressRatio, int position, Integer slideId, int count, AuthDialog callback) {

        Handler handler = new Handler();
        return new DisplayTimeThread(slideId, handler, callback, progressRatio, position, count);
    }

    static List getBitData(OatVideoPlayer player) {

        return player.bitData;
    }

    static void setAndroidBitData(OatVideoPlayer player, List list) {

        player.androidBitData = list;
    }

    static void callUpdateProgress(OatVideoPlayer player, long progress) {

        player.updateProgress(progress);
    }

    private void outputViewSize() {

        AppLog.debug("[oat_video_player] outputViewSize begin ------------");
        AppLog.debug("[oat_video_player] Slide (mSlideWidth,mSlideHeight)=(" + slideWidth + "," + slideHeight + ")");
        AppLog.debug("[oat_video_player] mSurfaceView:(x,w,h,visibility)=" + videoView.getTop() + "," + videoView.getWidth() + ","
                + videoView.getHeight() + "," + videoView.isShown());
        AppLog.debug("[oat_video_player] mButtons:(x,w,h,visibility)=" + buttonBar.getTop() + "," + buttonBar.getWidth() + ","
                + buttonBar.getHeight() + "," + buttonBar.isShown());
        AppLog.debug("[oat_video_player] mImageViewLand:(x,w,h,visibility)=" + mImageViewLand.getTop() + ","
                + mImageViewLand.getWidth() + "," + mImageViewLand.getHeight() + "," + mImageViewLand.isShown());
        AppLog.debug("[oat_video_player] mTextViewLand:(x,w,h,visibility)=" + mTextViewLand.getTop() + ","
                + mTextViewLand.getWidth() + "," + mTextViewLand.getHeight() + "," + mTextViewLand.isShown());
        AppLog.debug("[oat_video_player] outputViewSize end ------------");
    }

    static ImageView getOverlayImage(OatVideoPlayer player) {

        return player.overlayImage;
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
            // isPaused doubles as a "source already set" flag. While it is true, the source and
            // thumbnail are not worked out again. stopPlayer sets it back to false, so the next
            // call here assigns a fresh source.
            boolean prepared = this.isPaused;
            String thumbnail = "";
            String videoUri;
            if (!prepared) {
                VideoSourceProtocol protocol = this.videoSourceProtocol;
                if (protocol == VideoSourceProtocol.STORAGE) {
                    // The thumbnail name is everything after the last "/". For contentId 12 and
                    // thumbnailFile "img/t1.jpg", the result is <path for
                    // "12">/thumb_c/mdoc/t1.jpg. With no thumbnailFile, the fixed Cut00002.jpg in
                    // the same folder is used.
                    String file = this.thumbnailFile;
                    if (file != null) {
                        String fileName;
                        if (file.contains("/")) {
                            fileName = file.substring(file.lastIndexOf("/") + 1);
                        } else {
                            fileName = file;
                        }
                        thumbnail = DownloadManager2.getFilePath(this, "" + contentId) + "/thumb_c/mdoc/" + fileName;
                    } else {
                        thumbnail = DownloadManager2.getFilePath(this, "" + contentId) + "/thumb_c/mdoc/Cut00002.jpg";
                    }
                    videoUri = this.videoSourceProtocol.getVideoUri(activity);
                    // The played file lives directly under the files dir, named after the last
                    // part of the video URI. This is not the per-content path used for the
                    // thumbnail above. filePath is the same string without the scheme and is only
                    // logged.
                    String fileUri = "file://" + activity.getFilesDir().getPath() + "/" + FileUtil.getFileName(videoUri);
                    String filePath = fileUri.replace("file://", "");
                    AppLog.debug("storage video_uri=" + videoUri);
                    AppLog.debug("storage file_uri=" + fileUri);
                    AppLog.debug("file_path=" + filePath);
                    FAUtil.logEvent(FAUtil.EventCategory.VideoUriStorage, FAUtil.EventAction.GET, videoUri);
                    videoView.setSource(Uri.parse(fileUri));
                    // Favorites are parsed only for storage playback. On the streaming branch the
                    // field keeps its previous value.
                    String json = connectionObserver.findJson(videoKey);
                    favorites = new Gson().fromJson(json, FavoritesResponse.class);
                } else {
                    // Protocols other than STORAGE and HTTP return at once: no source is set,
                    // isPaused is unchanged and the thumbnail views are not touched.
                    if (protocol != VideoSourceProtocol.HTTP) {
                        return;
                    }
                    // Streaming thumbnail order: thumbnailUrl first, then thumbnailFile as given,
                    // then the URL derived from contentId.
                    thumbnail = thumbnailUrl;
                    if (thumbnail == null) {
                        String file = this.thumbnailFile;
                        if (file != null) {
                            thumbnail = file;
                        } else {
                            thumbnail = PrgDetail.getThumbnailUrl("" + contentId);
                        }
                    }
                    videoUri = this.videoSourceProtocol.getVideoUri(activity);
                    FAUtil.logEvent(FAUtil.EventCategory.VideoUriStream, FAUtil.EventAction.GET, videoUri);
                    AppLog.debug("streaming video_uri=" + videoUri);
                    videoView.setSource(Uri.parse(videoUri));
                }
                // This is reached only after setSource has run. If an IllegalArgumentException is
                // thrown above, it is caught below, the flag stays false and the next call tries
                // again.
                this.isPaused = true;
            } else {
                videoUri = null;
            }
            thumbnailPath = thumbnail;
            thumbnailShown = false;
            Glide.with(this).load(this.thumbnailFile).into(thumbnailImage);
            ArrayList<CourseLearning> learnings = courseLearnings;
            // With a course list and showThumbnail off, preview is on only if the list has entries
            // and the thumbnail is hidden. showThumbnail on always enables both. Without a list,
            // both follow showThumbnail.
            if (learnings != null) {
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
            if (shouldStopOnScreenOff(false)) {
                stopOnScreenOff();
            }
            if (AppLog.DEBUG && this.videoSourceProtocol == VideoSourceProtocol.STORAGE) {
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

    private Runnable createSlideRunnable(int progressRatio, int position, Integer slideId, String title) {

        return new SlideUpdateRunnable(slideId, title, progressRatio, position);
    }

    private void pausePlayer() {

        cancelProgressTimer();
        ExoVideoView videoView = this.videoView;
        if (videoView != null) {
            videoView.pause();
        }
    }

    static int getScrollPosition(OatVideoPlayer player) {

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
                    // courseMenuPrepared limits enableCourseMenu to one call per instance. The
                    // click listeners below are attached again on every call.
                    if (!courseMenuPrepared) {
                        videoView.enableCourseMenu();
                        courseMenuPrepared = true;
                    }
                    // Once closeButton has been pressed, courseLayoutClosed keeps the layout
                    // hidden on later calls. hideCourseLayout hides it regardless of the list.
                    bottomLayout.setVisibility(!courseLayoutClosed ? View.VISIBLE : View.GONE);
                    indexButton2.setOnClickListener(new View.OnClickListener() {
                        private void startCourse(CourseLearning learning, int index) {
                            // The params combine the chosen course with this player's current
                            // segment, URL prefix, room and position. Position and segment are
                            // joined to strings, so a null currentPosition becomes "null".
                            LearningParams params = new LearningParams.LearningParamsBuilder()
                                    .setFileName("" + OatVideoPlayer.getCurrentSegment(OatVideoPlayer.this))
                                    .setPrefix(OatVideoPlayer.getHttpUrl(OatVideoPlayer.this))
                                    .setRoom(OatVideoPlayer.getCourseName(OatVideoPlayer.this))
                                    .setCourseCode(learning.getCourseCode())
                                    .setInstructor(learning.getInstructor())
                                    .setUnit(learning.getUnit())
                                    .setSessionNo(learning.getSessionNo())
                                    .setTerm(learning.getTerm())
                                    .setSubtitle("" + OatVideoPlayer.getCurrentPosition(OatVideoPlayer.this))
                                    .build();
                            OatVideoPlayer.this.prepareLearningDetail(params, "", false);
                        }

                        @Override
                        public void onClick(View view) {
                            new CourseSelectDialogFragment((learning, index) -> startCourse(learning, index),
                                    OatVideoPlayer.getCourseLearnings(OatVideoPlayer.this))
                                    .show(OatVideoPlayer.this.getSupportFragmentManager(), "");
                        }
                    });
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
            // The dialog's speed index is copied into maxRetries before the reference is cleared,
            // so the value outlives the dialog.
            maxRetries      = dialog.getSpeedIndex();
            if (controlDialog.isShowing()) {
                controlDialog.cancel();
            }
            controlDialog      = null;

            // The touch listener is removed only when a dialog existed. With no dialog this method
            // changes nothing.
            videoView.setOnTouchListener(null);
        }

    }

    static int getSelectedIndex(OatVideoPlayer player) {

        return player.prevIndex;
    }

    static void setPlaybackRatio(OatVideoPlayer player, double ratio) {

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
                    // Any null child among the counted ones makes the method answer true, without
                    // comparing positions.
                    for (int i = 0; i < layoutManager.getChildCount(); i++) {
                        if (layoutManager.getChildAt(i) == null) {
                            return true;
                        }
                    }
                    int firstVisibleIndex         = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleIndex      = layoutManager.findLastVisibleItemPosition();
                    int selected         = adapter.getSelectedPosition();
                    // Example: if items 3..7 are visible, selected 8 gives false and selected 5
                    // gives true. A null list, a missing layout manager or layout params, and any
                    // exception all count as visible.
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

    private void stopPlayer() {

        cancelProgressTimer();
        ExoVideoView videoView = this.videoView;
        if (videoView == null) {
            return;
        }
        videoView.stop();
        // This is reached only when videoView exists. With a null view, isPaused keeps its value
        // and prepareVideoSource will still skip setting a source.
        isPaused      = false;
    }

    static double getProgressRatio(OatVideoPlayer player) {

        return player.playbackRatio;
    }

    static void setPageIndex(OatVideoPlayer player, int i) {

        player.controlsHeight      = i;
    }

    private void hideLoading() {

        ((LinearLayout) findViewById(com.dorvora.android.acmobileandroidzebra.R.id.loading_layout)).setBackgroundColor(0);
        loadingBar.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.GONE);
        loadingShown      = false;
    }

    private void updateOptionButtons(int id) {

        // Exactly one button gets a focused background: IndexButton lights the middle one,
        // SlideButton the left one, and any other id the right one.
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

    static List getCourseTimes(OatVideoPlayer player) {

        return player.bitDataStrings;
    }

    static void setMillis(OatVideoPlayer player, String str) {

        player.lastModifiedText      = str;
    }

    private void hidePauseOverlay() {

        View message;
        // When initialized, the loading indicators are shown and errorText is hidden. Otherwise
        // the pause layout turns transparent and pauseMessage is hidden. Both paths clear that
        // view's click listener and reset isBuffering.
        if (isInitialized()) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.VISIBLE);
            message      = this.errorText;
        } else {
            ((LinearLayout) findViewById(com.dorvora.android.acmobileandroidzebra.R.id.video_pause_layout))
                    .setBackgroundColor(0);
            pauseMessage.setOnClickListener(null);
            message      = pauseMessage;
        }

        message.setVisibility(View.GONE);
        message.setOnClickListener(null);
        isBuffering      = false;
    }
}
