package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dorvora.android.acmobileandroidzebra.adapter.CommentListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.LinearLayoutManagerWithSmoothScroller;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.VideoIndexAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoriteItem;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import controls.ControlPanel;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import api.model2.LabelFlag;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import playerlayout.PlayerLayoutHelper;
import app.net.DialogPrefs;
import app.ui.ScreenState;
import app.course.api.CommentSyncManager;
import app.course.FavoritesViewModel;

/**
 * Video player screen that keeps the slide, index and memo lists in step with the playback
 * position. Times in selectedMemoIds and in favorite items are whole seconds, while play time is
 * in milliseconds, so each comparison multiplies by 1000.
 */
@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener,
        SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener, MemoDialogFragment.MemoListener,
        NotificationReceiver.PlaybackControls, AudioManager.OnAudioFocusChangeListener,
        SlideAdapter2.BookmarkListener, DismissListener {
    public static final Integer DEFAULT_VIDEO_TYPE = 6;
    private TextView loadingText;
    private ControlPanel controlPanel;
    private int lastIndex;
    private int currentSegment;
    private PlayerLayoutHelper dataLoader;
    private Integer lastSelectedId;
    private String videoKey;
    SharedPreferences prefs;
    private FloatingActionButton fabButton;
    SharedPreferences.Editor prefsEditor;
    private MesuredListView memoList;
    private List<Integer> androidBitData;
    private CommentListAdapter memoAdapter;
    private LinearLayout controlsLayout;
    private VideoIndexAdapter indexAdapter;
    private SlideAdapter2 adapter;
    private FavoritesViewModel downloadManager;
    private SlowdownScrollRecyclerView slideList;
    private LinearLayoutManagerWithSmoothScroller slideLayoutManager;
    private ArrayList<LearningItem> learningItems;
    private LinearLayout bottomLayout;
    private ArrayList<FileManagerRow> fileRows;
    int courseId;
    private int currentIndex;
    TxCourseItemLec txCourseItem;
    private List<String> slideTitles;
    CourseItemLec courseItem;
    int playlistPosition;
    int bitDataIndex;
    private List<String> indexTimes;
    private TextView errorText;
    private List<String> chapterNames;
    private List<String> fileNameList;
    private List<String> androidBitDataStrings;
    int selectedPosition;
    private List<String> courseKeys;
    private List<String> bitDataStrings;
    private ErrorDialogFragment courseLoader;
    private ArrayList<CourseLearning> courseLearnings;
    private BitDataSyncThread displayTask;
    private DisplaySlideThread progressThread;
    private CommentSyncManager apiSession;
    private ScreenState screenState;
    private androidx.fragment.app.c_2 fragmentManager;
    FavoritesResponse favorites;
    private ExoVideoView videoView;
    private String accountId;
    FavoriteCountDao connectionObserver;
    private TextView pauseMessage;
    private int statusBarHeight;
    private int navBarHeight;
    private int subtitleIndex = 0;
    private OatVideoPlayer activity = this;
    private VideoScreenTab screenTab;
    private TimerTask progressTask;
    private int selectedColor;
    private int retryCount;
    private boolean isPaused;
    private boolean noFavoriteCount;
    private String courseKey;
    private Boolean favorite;
    private int maxRetries;
    private boolean hasStarted;
    private int bufferedIndex;
    private Handler controlHandler;
    private ArrayList<Integer> selectedMemoIds;
    private ArrayList<VideoIndexRow> indexRows;
    private ArrayList<LecCommentItem> commentItems;
    private Boolean autoPlayEnabled;
    private boolean expirationDate;
    private String memos;
    private String cachedName;
    private boolean dragging;
    private String bitDate;
    Boolean isMemoList;
    private boolean hasNext;
    private boolean isBusy;
    private boolean hasSubtitle;
    private boolean finishing;
    private boolean isReleased;
    private long lastPositionMs;
    private int pendingSeekOffset;
    public int videoViewOffset;
    public int slideIndex;
    boolean initialized;

    public interface ActionCallback {
        void onFinish();
    }

    private void stopDisplaySlide() {
        // hasStarted is set even when no thread is running.
        hasStarted = true;
        if (progressThread != null) {
            AppLog.debug("-- stop DisplaySlide --");
            progressThread.stopThread();
            controlHandler.post(null);
            // Clearing the reference makes a second call do nothing.
            progressThread = null;
        }
    }

    /**
     * Returns i where selectedMemoIds[i] s <= play time < selectedMemoIds[i+1] s, and the last
     * entry has no upper bound. With [0, 10, 20], 15000 ms gives 1 and 25000 ms gives 2. Before
     * the first entry, on an empty list, or without a video view, it gives 0.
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
            // The range is closed at the start, so exactly 10000 ms gives 1 here, while
            // getIndexPosition gives 0 for the same time.
            if (selectedMemoIds.get(i2) * 1000 <= i1 && i1 < selectedMemoIds.get(i2 + 1) * 1000) {
                return i2;
            }
        }
        return 0;
    }

    private void cancelProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
            // Nulling the task makes a repeated cancel do nothing.
            progressTask = null;
        }
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * This only has an effect for STORAGE sources. It reads the favorites JSON stored under
     * videoKey, adjusts one entry and writes the whole list back. Without stored JSON, or when it
     * parses to null, nothing is written.
     */
    private void updateFavoriteCount(Boolean increase, int timeMs) {
        if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            String text = connectionObserver.load(videoKey);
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
                    item.setIndexTime(timeMs / 1000);
                    item.setFavoriteNum(1);
                    favorites.getItems().add(item);
                    break;
                }
                // A match needs timeMs to equal indexTime * 1000 exactly. For example, 12000 ms
                // matches indexTime 12, but 12500 ms matches nothing and falls through to adding a
                // new entry at 12.
                if (timeMs != (favorites.getItems().get(i2).getIndexTime()) * 1000) {
                    i2++;
                    continue;
                }
                int favoriteNum = favorites.getItems().get(i2).getFavoriteNum();
                if (increase) {
                    favorites.getItems().get(i2).setFavoriteNum(favoriteNum + 1);
                } else {
                    // The decrement stops at 0, so the count never goes negative.
                    if (favorites.getItems().get(i2).getFavoriteNum() > 0) {
                        favorites.getItems().get(i2).setFavoriteNum(favoriteNum - 1);
                    }
                }
                break;
            }

            String json = new Gson().toJson(favorites);
            connectionObserver.save(videoKey, json);
        }
    }

    private Runnable createScrollRunnable(int index) {
        return new Runnable() {
            @Override
            public void run() {
                // The index is captured when the runnable is created, not when it runs.
                memoList.smoothScrollToPosition(index);
                indexAdapter.notifyDataSetChanged();
            }
        };
    }

    private static void logVideoMetadata(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);
        // extractMetadata returns null for keys the source lacks, so these lines can log "null".
        AppLog.debug("METADATA_KEY_VIDEO_HEIGHT:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        AppLog.debug("METADATA_KEY_VIDEO_WIDTH:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        AppLog.debug("METADATA_KEY_MIMETYPE:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        AppLog.debug("METADATA_KEY_NUM_TRACKS:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
        AppLog.debug("METADATA_KEY_BITRATE:" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
    }

    private void scrollToCurrentSlide() {
        currentIndex = getCurrentSlideIndex();
        // currentIndex is fixed now, but the refresh is queued on slideList and runs later on its
        // thread.
        slideList.post(() -> refreshSlideList());
    }

    private void savePositionIfChanged(long position) {
        if (videoView.isPlaying()) {
            if (lastPositionMs == position) {
                return;
            }
            // The position is recorded before the thread starts, so repeated calls with the same
            // position start no further saves. Saving runs on a new thread, off the caller's
            // thread.
            lastPositionMs = position;
            new Thread(() -> savePausePosition(position)).start();
        }
    }

    private Point getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Status and navigation bar heights are only logged here. The returned size is the raw
        // display metrics.
        AppLog.info("widthPixels=" + metrics.widthPixels
                + ",heightPixels=" + metrics.heightPixels
                + ",mStatusBarHight=" + statusBarHeight
                + ",mNavicationBarHeight=" + navBarHeight);
        Point point = new Point();
        point.x = metrics.widthPixels;
        point.y = metrics.heightPixels;
        return point;
    }

    private int getCurrentIndexPosition() {
        if (videoView == null) {
            return 0;
        }
        int timeExo = getPlayTime();
        return getIndexPosition(timeExo);
    }

    // Returns the index whose time range (previous, current] holds timeMs, or the last one when past the end.
    private int getIndexPosition(int timeMs) {
        // With [0, 10, 20]: 15000 ms stops at i2 = 2 and returns 1. 25000 ms sets counter to 3 on
        // the last entry and returns 2. 0 ms matches no range, leaves counter at 0 and returns 0.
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
                // This is reached only when the time lies past the last entry. counter then makes
                // the loop end on size, which maps to the last index.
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

    private String formatTimeWithDuration(int timeMs) {
        String formatTime = formatTime(timeMs);
        // Produces "<formatted time>/<courseKey>".
        return formatTime + "/" + courseKey;
    }

    private boolean isVideoViewVisible() {
        // False while the view has not been created.
        return videoView != null && videoView.getVisibility() == View.VISIBLE;

    }

    private boolean isInitialized() {
        return initialized;
    }

    private void applyDialogButtonColors(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(com.dorvora.android.acmobileandroidzebra.R.color.option_button_activated, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(com.dorvora.android.acmobileandroidzebra.R.color.option_button_activated, null));
    }

    /**
     * A null response changes nothing. Each index row's time in ms is matched against item
     * indexTime * 1000, and rows without a match keep their count.
     */
    private void applyFavorites(FavoritesResponse response) {
        if (response != null) {
            for (int i1 = 0; i1 < indexRows.size(); i1++) {
                for (FavoriteItem item : response.getItems()) {
                    if (indexRows.get(i1).getTime().intValue() == item.getIndexTime() * 1000) {
                        indexRows.get(i1).setFavoriteNum(item.getFavoriteNum());
                    }
                }
            }
            // If the slide adapter does not exist yet, building the slide list takes the place of
            // refreshing it.
            if (adapter != null) {
                adapter.v();
            } else {
                setupSlideList();
            }

            // Only STORAGE sources cache the response, under the same videoKey that
            // updateFavoriteCount reads.
            if (videoSourceProtocol == VideoSourceProtocol.STORAGE) {
                connectionObserver.save(videoKey, new Gson().toJson(response));
            }
        }
    }

    private void showErrorDialogIfNeeded(LabelFlag flag) {
        if (!flag.getEnabled()) {
            return;
        }
        // The dialog is shown only when the flag is enabled, a loader exists and no other dialog
        // is already showing, so dialogs do not stack.
        if (courseLoader != null) {
            if (!DialogPrefs.isShowingDialog(this)) {
                courseLoader.t4(x0(), "");
            }
        }
    }

    private void seekAndPlay(int position, float speed) {
        videoView.play();
        videoView.seekTo(position);
        videoView.setPlaybackSpeed(speed);
        adapter.v();
    }

    private void onStreamingError(LearningParams params, String s1, PrgDetail detail) {
        // The dialog appears only while CampusUtils.isActive reports true for this activity.
        if (CampusUtils.isActive(this)) {
            showErrorReportDialog(getString(com.dorvora.android.acmobileandroidzebra.R.string.movie_preparation_is_not_available),
                    getString(com.dorvora.android.acmobileandroidzebra.R.string.move_error_report_when_streaming_error), params, s1);
        }
    }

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

    private void onRotationLockClicked(PopupWindow window, View view) {
        Integer screenRotation;

        // The lock is toggled first, so the check below sees the new state. When locked, the
        // current orientation is pinned; otherwise the orientation returns to UNSPECIFIED.
        screenState.toggleOrientationLockable();

        screenRotation = VideoPlayerRotate.UNSPECIFIED.getScreen();
        setRequestedOrientation(screenState.isOrientationLockable() ? DeviceUtils.getCurrentOrientation(activity) : screenRotation);

        window.dismiss();
    }

    private void scrollSlideListToIndex() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) slideList.getLayoutManager());
        // Offset 0 puts the current slide at the start edge of the list. The cast requires the
        // list to use a LinearLayoutManager or a subclass of it.
        layoutManager.scrollToPositionWithOffset(currentIndex, 0);

    }
}
