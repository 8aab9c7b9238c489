package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import app.async.PrgDetailLoader;
import app.course.api.CommentSyncManager;
import app.course.api.IdListCallback;
import app.course.api.SimpleActionCallback;
import app.dialog.DismissListener;
import app.notification.NotificationHelper;
import app.ui.ScreenState;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.BaseLearningFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import video.player.VideoControllerDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements
        View.OnTouchListener, SlideAdapter2.SlideLongPressListener, WifiStateChangeReceiver.WifiEnabledListener, MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls, AudioManager.OnAudioFocusChangeListener, SlideAdapter2.BookmarkListener, DismissListener {
    private static final Object LOCK = new Object();
    private VideoControllerDialog controlDialog;
    private Integer lastSelectedId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private AirSearchType airSearchType;
    private LinearLayout controlsLayout;
    private SlideAdapter2 adapter;
    private ArrayList<LearningItem> learningItems;
    private List<String> bitDataStrings;
    int bufferedIndex;
    private List<String> androidBitDataStrings;
    private ArrayList<CourseLearning> courseLearnings;
    private DisplaySlideThread progressThread;
    private ScreenState bitDataSource;
    private String courseTitle;
    private String lectureTitle;
    private String accountId;
    private String authToken2;
    private TextView errorText;
    private int maxRetries;
    private int subtitleIndex = 0;
    private OatVideoPlayer activity = this;
    private final int controlHideDelayMs;
    private int retryCount;
    private boolean isPaused;
    private int currentSegment;
    private boolean finishing;
    private float dpWidth;
    private int statusBarHeight;
    private Boolean fullscreenFlag;
    private Boolean autoStartFlag;
    private ArrayList<VideoIndexRow> indexRows;
    private Boolean configChanged;
    /**
     * This is the bucket index the counting thread skips once, and -1 means none.
     */
    int counterO;
    // 再生中の10秒単位のbitインデックス
    int counterP;
    /**
     * When set, the counting thread rescales its current wait to the new speed and then clears
     * this flag.
     */
    boolean flagQ;
    public int slideIndex;
    private int retryCount2;
    private boolean notificationSet;
    public int deviceOrientation;

    public interface ActionCallback {
        void onFinish();
    }

    @Override
    public void onBookmarkChanged(Boolean isBookmark, final VideoIndexRow row, final int position) {
        CommentSyncManager memoController;

        if (!isBookmark) {
            adapter.setEditMode(true, position);

            final LecCommentItem newComment = new LecCommentItem();
            // The row id is in ms, and integer division drops the remainder, so 125400 becomes
            // 125.
            newComment.setLikeCount((int) (row.getId() / 1000));  // レジューム秒
            newComment.setText(row.getThumbnail());
            newComment.setParentId(currentSegment);
            newComment.setUserId(40);
            newComment.setAuthor(row.getTitle());

            final boolean isOnline = NetworkStatus.isOnline(activity, false);

            memoController = new CommentSyncManager(accountId, authToken2, activity);
            memoController.addComment(newComment, isOnline, new SimpleActionCallback() {
                @Override
                public void onError(Exception e) {
                    AppLog.errorTagged(OatVideoPlayer.class,e.getMessage());
                    FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.ACTION, "fail_add_favorite_memo");
                }

                @Override
                public void onDone() {
                    // This reloads the memos and, when online, syncs them by course so the new
                    // memo shows in the list.
                    setPlaybackPosition(-1, false);

                    getVideoAdapter(OatVideoPlayer.this).toggleBookmark(position, false);

                    final int halfHeight = getRecyclerView(OatVideoPlayer.this).getMeasuredHeight() / 2;
                    View mainLayout = findViewById(R.id.main_layout);
                    final int windowHeight = mainLayout.getMeasuredHeight();
                    final int halfWindow = windowHeight / 2;
                    final Toast toast = Toast.makeText(getSelfActivity(OatVideoPlayer.this), getString(R.string.favorite_memo), Toast.LENGTH_SHORT);
                    // Gravity 17 centers the toast. The y offset moves it down by half the window
                    // height minus half the list height, so a 1600 px window and a 600 px list
                    // give 800 - 300 = 500 px.
                    toast.setGravity(17, 0, halfWindow - halfHeight);
                    toast.show();

                    memoUpdated = true;
                    setOverlayState(OatVideoPlayer.this, Boolean.TRUE, row.getId());  // お気に入りオーバーレイ状態変更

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
            paramsForBitmarkDlg2.putString("authToken", authToken2);
            // These key strings, trailing semicolons included, are the exact keys the dialog's
            // receiver has to read.
            paramsForBitmarkDlg2.putBoolean("deleteFavorite;", true);
            paramsForBitmarkDlg2.putInt("positionDeleteFavorite;", position);

            new AlertDialogFragment.Builder(activity).setTitle("").setRequestCode(1).setParams(paramsForBitmarkDlg2).setMessageRes(R.string.delete_memo).setPositiveLabelRes(R.string.yes).setNegativeLabelRes(R.string.no).show();
        }
    }

    public void setPendingSeekIndex(int i) {
        subtitleIndex = i;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.shouldStopOnScreenOff(false)) {
            final NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
            notificationHelper.show(true, 9999, "sound_channel", this.courseTitle, this.lectureTitle, this.videoSourceProtocol);
        }
        this.requestAudioFocus2();
        this.onPlaybackInterrupted();
    }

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

    public void loadStorageDetail(final LearningParams learningParams, final String movieId, final ArrayList<LearningItem> learningItems, final int index, final TxCourseItemLec txCourseItem, final CourseItemLec courseItem, final int secondIndex, final int thirdIndex) {
        final AirCampusLoadingDialogFragment loadingDialog = FragmentNavigator.showMessageDialog(this.getDialogFragmentManager(), R.string.loading, "storage");

        new PrgDetailLoader(
                this, movieId, loadingDialog, VideoSourceProtocol.STORAGE,
                new PrgDetailLoader.DetailCallback() {
                    @Override
                    public void onLoaded(PrgDetail prgDetail) {
                        // The loader answers later, so the dialog is shown only while this
                        // activity is still active. The loaded detail itself is not read.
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
        int found = 0;
        for (int i = 0; i < this.indexRows.size(); ++i) {
            // This reverses the seconds stored in likeCount by onBookmarkChanged. Only a row id
            // that is a whole number of seconds in ms matches, so 125 matches 125000. If no row
            // matches, found stays 0 and the first row is updated.
            if (lecCommentItem.getLikeCount() * 1000 == this.indexRows.get(i).getId()) {
                found = i;
                break;
            }
        }

        this.updateFavoriteProgress(Boolean.FALSE, this.indexRows.get(found).getId());
        this.adapter.toggleBookmark(found, true);
    }

    public void loadStreamingDetail(final LearningParams learningParams, final String sourceKey, final String movieId, final ArrayList<LearningItem> items, final int index, final TxCourseItemLec txCourseItemLec, final CourseItemLec courseItemLec, final int secondIndex, final int thirdIndex) {
        final AirCampusLoadingDialogFragment showMessageDialog = FragmentNavigator.showMessageDialog(this.getDialogFragmentManager(), R.string.loading, "streaming");
        new PrgDetailLoader(this, movieId, showMessageDialog, VideoSourceProtocol.HTTP, prgDetail -> showStreamingError(learningParams, sourceKey, prgDetail), items, index, txCourseItemLec, courseItemLec, secondIndex, thirdIndex).execute(new LearningParams[]{learningParams});
    }

    public void prepareLearningDetail(final LearningParams learningParams, final String movieId, final boolean airSearch) {
        // This returns before the loading dialog is shown, so no dialog is left open when offline.
        if (NetworkStatus.isOffline(this, true)) {
            return;
        }
        final AirCampusLoadingDialogFragment loadingDialog = FragmentNavigator.showMessageDialog(this.getDialogFragmentManager(), R.string.loading, "streaming");
        AsyncTask asyncTask;
        // Outside air search, the preparation alert is used. In air search, storage sources get
        // the error and other sources get the warning.
        if (!this.airSearchType.name().equals("AIRSEARCH") && !airSearch) {
            PrgDetailLoader.DetailCallback callback = prgDetail -> showPreparationAlert(prgDetail);

            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.HTTP, callback);
        } else if (this.videoSourceProtocol == VideoSourceProtocol.STORAGE) {
            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.STORAGE, prgDetail -> showPreparationError(prgDetail));
        } else {
            PrgDetailLoader.DetailCallback callback1 = prgDetail -> showPreparationWarning(prgDetail);

            asyncTask = new PrgDetailLoader(this, movieId, loadingDialog, VideoSourceProtocol.HTTP, callback1);
        }
        asyncTask.execute(new LearningParams[]{learningParams});
    }

    @Override
    public void setPlaybackPosition(final int position, final boolean refresh) {
        // 1 is Configuration.ORIENTATION_PORTRAIT, so the controls are only made visible in
        // portrait.
        if (this.getResources().getConfiguration().orientation == 1) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
        // Local memos load first. The server sync by course runs only after that finishes and only
        // when online, and then the memos are loaded again.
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
        boolean locked = bitDataSource.isOrientationLockable();
        showOrientationPopup(this.controlDialog.optionButton, locked);
    }

    public void showOrientationPopup(View anchor, boolean locked) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_popup_lock_rotation, null);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // -2 is WRAP_CONTENT for width and height. true makes the popup focusable, and with
        // setOutsideTouchable an outside tap dismisses it.
        final PopupWindow popup = new PopupWindow(popupView, -2, -2, true);
        popup.setElevation(10.0F);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, 0, 0);
        TextView lockText = (TextView) popupView.findViewById(R.id.tvLockOrientation);
        String label;
        // The label offers the opposite of the current lock state.
        if (locked) {
            label = this.getString(R.string.orientation_unlock);
        } else {
            label = this.getString(R.string.orientation_lock);
        }

        lockText.setText(label);
        lockText.setOnClickListener((clickedView) -> {
            dismissRotationPopup(popup, clickedView);
        });
    }

    // 再生位置配置データ作成用スレッド
    private class BitDataSyncThread extends Thread {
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
            ContentValues localContentValues = BitDataSync.queryTxBitDataRow(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this));
            // This falls back to the bit data row when the Tx row is empty.
            if (localContentValues.size() == 0) {
                localContentValues = BitDataSync.queryBitDataRow(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this));
            }
            // When isLoaded is true, the cached key replaces the stored bit_data. android_bit_data
            // always comes from the database row.
            String bitData = isLoaded(OatVideoPlayer.this) ? getCachedKey(OatVideoPlayer.this) : localContentValues.getAsString("bit_data");
            String androidBitData = localContentValues.getAsString("android_bit_data");
            AppLog.info("bit_length=" + ImageUtil.roundUpToTens(OatVideoPlayer.getSelectedId(OatVideoPlayer.this)));

            setBitData(OatVideoPlayer.this, PrgDetail.parseBitData(bitData));
            setAndroidBitData(OatVideoPlayer.this, PrgDetail.parseBitData(androidBitData));

            // With no index positions, the thread ends here and never posts the display runnable.
            if (getIndexPositions(OatVideoPlayer.this).isEmpty()) {
                AppLog.info("bit data is empty. bitDataCount() exit");
                return;
            }
            int previousPlayTime = 0;
            while (bitDataRunning) {
                float floatSpeed = getVolumeLevel(false);  // 再生倍速率
                int iintervalMs = 50;
                // This is the number of 50 ms sleeps in one pass, scaled so a pass covers about 10
                // seconds of playback. Speed 1.0 gives 200 sleeps and speed 2.0 gives 100, which
                // is about 5 seconds of wall time. The loop below runs while the count is >= 0, so
                // it sleeps one more time than this value.
                int iintervalRange = (int) (10000/floatSpeed/iintervalMs);

                int playTime;
                if (getVideoView(OatVideoPlayer.this) != null && getLoggedIn()) {
                    playTime = getPlayTime();
                    // This is the ten-second bucket of the play time in ms, so 37500 ms falls in
                    // bucket 3.
                    counterP = playTime / 10000;
                } else {
                    // Without a video view or a login, the previous play time is kept and counterP
                    // stays unchanged, so the counting test below fails for this pass.
                    playTime = previousPlayTime;
                }

                AppLog.debug("currentBitIndex=" + counterP + ",mAndroidBitData.size()=" + getIndexPositions(OatVideoPlayer.this).size() + ",mBitData.size()=" +
                        OatVideoPlayer.getBitData(OatVideoPlayer.this).size());

                // A bucket equal to counterO is skipped once. Nothing is counted in this pass and
                // counterO is reset to -1, so the next pass in the same bucket counts normally.
                if (counterP == counterO) {
                    counterO = -1;

                } else if (getIndexPositions(OatVideoPlayer.this) != null && counterP >= 0 && counterP < getIndexPositions(OatVideoPlayer.this).size() && getIndexPositions(OatVideoPlayer.this).get(counterP) != null) {
                    Integer integer = (Integer) getIndexPositions(OatVideoPlayer.this).get(counterP);

                    // A bucket is counted only while logged in, only up to 9, and only when the
                    // play time moved since the previous pass, so a paused player adds nothing.
                    if (getLoggedIn() && integer < 9 && playTime != previousPlayTime) {
                        OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP, integer + 1);
                        // This fills short holes behind the current bucket. In bucket 1, a bucket
                        // 0 that is still 0 becomes 1. A single 0 between two non-zero buckets
                        // becomes 1, and two 0s between non-zero buckets both become 1. So [2,0,1]
                        // becomes [2,1,1] and [3,0,0,1] becomes [3,1,1,1].
                        if (counterP == 1 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(0) == 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(0, 1);
                        } else if (counterP >= 2 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP - 2) > 0 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP - 1) == 0 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP) > 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 1, 1);
                        } else if (counterP >= 3 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP - 3) > 0 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP - 2) == 0 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP - 1) == 0 && (Integer) OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).get(counterP) > 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 2, 1);
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 1, 1);
                        }
                        // The same hole filling is repeated against the merge of the stored bit
                        // data and the live counts. This also fills a hole that only the stored
                        // data bridges. The writes still go to the live list only.
                        List<Integer> integerList = PrgDetail.mergeBitData(OatVideoPlayer.getBitData(OatVideoPlayer.this), OatVideoPlayer.getIndexPositions(OatVideoPlayer.this));
                        if (counterP == 1 && integerList.get(0) == 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(0, 1);
                        } else if (counterP >= 2 && integerList.get(counterP - 2) > 0 && integerList.get(counterP - 1) == 0 && integerList.get(counterP) > 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 1, 1);
                        } else if (counterP >= 3 && integerList.get(counterP - 3) > 0 && integerList.get(counterP - 2) == 0 && integerList.get(counterP - 1) == 0 && integerList.get(counterP) > 0) {
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 2, 1);
                            OatVideoPlayer.getIndexPositions(OatVideoPlayer.this).set(counterP - 1, 1);
                        }
                    }
                }
                // The display runnable is posted once per pass, even when nothing was counted.
                getUiHandler2(OatVideoPlayer.this).post(createDisplayRunnable(OatVideoPlayer.this));

                // iintervalMs msec待機
                while (iintervalRange >= 0) {
                    iintervalRange--;
                    try {
                        if (flagQ) {
                            // When flagQ is set, the remaining wait is recomputed with the current
                            // speed. It takes 10000, subtracts the remaining iterations times 50
                            // ms times the old speed, then divides by the new speed and by 50.
                            // With speed 1.0, 150 iterations left and a new speed of 2.0, this
                            // gives (10000 - 7500) / 2 / 50 = 25 iterations. floatSpeed itself is
                            // not updated here.
                            iintervalRange = (int)((long)(10000-(int)(iintervalRange*iintervalMs*floatSpeed))/getVolumeLevel(false)/iintervalMs);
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

}
