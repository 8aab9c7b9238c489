package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import app.dialog.DismissListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity implements View.OnTouchListener, SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener, MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener, SlideAdapter2.BookmarkListener, DismissListener {

    private long lastPositionMs;
    public int playTime;
    private String cachedName;
    int bitDataIndex;
    int courseId;
    boolean initialized;
    FavoritesResponse favorites;
    private boolean noFavoriteCount;
    private boolean isPaused;
    private boolean hasStarted;
    int counter;
    boolean pendingRefresh;
    private boolean hasNext;

    private static final Object LOCK = new Object();
    private ArrayList<LearningItem> learningItems;

    public int slideIndex;
    private boolean seeking;
    private int retryCount2;
    private DisplaySlideThread progressThread;
    private boolean restoring;
    private int bufferedIndex;
    /**
     * The fragment manager is kept as a field.
     */
    private androidx.fragment.app.c_2 fragmentManager;
    private HashMap<String, String> extraParams;
    private AttendanceThread attendanceThread;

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
            ContentValues tcbit = BitDataSync.queryTxBitDataRow(getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this));
            // An empty row from the first lookup falls back to the second source.
            if (tcbit.size() == 0) {
                // 見つからない場合は別の取得元から取得
                tcbit = BitDataSync.queryBitDataRow(getSelfActivity(OatVideoPlayer.this), getLectureId(OatVideoPlayer.this));
            }

            // 取得した data が null の場合は処理中止
            if (tcbit.getAsString("data") == null) {
                AppLog.info("tcbit.getAsString(DataColumns.DATA) is null. attendanceCount() exit");
                return;
            }

            // セミコロン区切りのデータを配列要素に分割
            for (String s : tcbit.getAsString("data").split(";")) {
                // Empty segments are dropped, and each kept segment gets its trailing ";" back.
                if(s != null && !"".equals(s))
                {
                    keys.add(s+";");
                }
            }
            Integer startTime = PrgDetail.parseCourseId(tcbit.getAsString("data"));	// 開始時間
            ArrayList<Integer> list  = PrgDetail.parseIdList(tcbit.getAsString("data"));	// 不要削除対象の時間
            // Keys are already added even when this check exits.
            if (startTime == null) {
                AppLog.info("start_time is null. attendanceCount() exit");
                return;
            }
            // While the video view is missing or the user is not logged in, waits about 1 s in 100
            // ms steps, then checks again.
            while (polling) {
                if (getVideoView(OatVideoPlayer.this) == null || !getLoggedIn()) {
                    // Short sleeps let stopPolling end the wait within about 100 ms.
                    for (int i = 0; i < 10; i++) {
                        CampusUtils.sleep(100);
                        if (polling == false) {
                            break;
                        }
                    }
                    continue;
                }
                // Seconds elapsed since the lecture's start time. For example, a play time of
                // 95000 ms with a start time of 60 gives 35.
                int position = getPlayTime() / 1000 - startTime;
                // With a loop of about 1 s, this logs roughly every 10 s.
                if(position % 10 == 0)
                {
                    AppLog.debug("position=" +Integer.toString(position));
                }

                for (int i = 0; i < getSlideTitles(OatVideoPlayer.this).size(); i ++)
                {
                    // Each slide title must be an integer number of seconds, or Integer.valueOf
                    // throws.
                    int ii = Integer.valueOf((String) getSlideTitles(OatVideoPlayer.this).get(i));

                    // Each slide time gets a window from 30 s before it up to, but not including,
                    // 30 s after it. For example, 100 gives the range 70 to 129.
                    int start = ii  -30;
                    int end = ii + 30;
                    boolean title_include = list.contains(ii);
                    // Skip times listed for removal, times already in positions, and times whose
                    // status is already true.
                    if(start <= position && position < end && !title_include && !positions.contains(ii))
                    {
                        if(statusMap.containsKey(ii))
                        {
                            if(statusMap.get(ii))
                            {
                                continue;
                            }
                        }
                        // The posted record has the form "I,<title>,<time>;".
                        String text = "I,";
                        text += getTitles(OatVideoPlayer.this).get(i)+",";


                        text += ii + ";";
                        // 経過時間（秒）が指定範囲内の場合に処理を投入
                        getUiHandler2(OatVideoPlayer.this).post(createSeekRunnable(OatVideoPlayer.this, start, end, ii, text));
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

    // 経過時間を監視する
    class PositionUpdater implements java.lang.Runnable {
        @Override
        public void run() {
            setPlaybackState(getVideoView(OatVideoPlayer.this).getPlayingState(), getVideoView(OatVideoPlayer.this).getCurrentPosition(), getVideoView(OatVideoPlayer.this).getCurrentBufRate());
            long currentPosition = getVideoView(OatVideoPlayer.this).getCurrentPosition();
            onPositionUpdated(OatVideoPlayer.this, currentPosition);
            // Re-run the position updater in 50 ms
            getSecondaryHandler(OatVideoPlayer.this).postDelayed(this, 50L);
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep it alive.
     */
    private static class PlayerHandler extends Handler {
        private WeakReference<OatVideoPlayer> playerRef;

        public PlayerHandler(OatVideoPlayer player) {
            playerRef = new WeakReference<OatVideoPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only message 6 is handled. All other messages are ignored.
            if(msg.what == 6)
            {
                OatVideoPlayer player = playerRef.get();
                refreshPlayerState(player);
            }

        }
    }

    // スライド表示の状態を定期的にチェックするスレッド
    private class DisplaySlideThread extends Thread
    {
        private boolean running = true;

        DisplaySlideThread()
        {
        }

        /**
         * Runs on the main thread. It turns on slide mode and removes the slide layout from view.
         */
        private void hideSlideView()
        {
            setSlideMode(OatVideoPlayer.this, true);
            getSlideLayout(OatVideoPlayer.this).setVisibility(View.GONE);
        }

        void stopThread()
        {
            running = false;
        }

        @Override
        public void run()
        {
            // Without download entries, the thread ends at once and no slide tracking happens.
            if(!getDownloadManager(OatVideoPlayer.this).hasEntries())
            {
                return;
            }

            // mExoVideoView が有効な間、繰り返し実行
            String oldUrl ="";
            // Loops until stopThread is called or the video view becomes null.
            while(running)
            {
                if (getVideoView(OatVideoPlayer.this) == null) {
                    AppLog.warn("mExoVideoView is null");
                    break;
                }
                if(getThumbnailImage(OatVideoPlayer.this).getVisibility() == View.VISIBLE)
                {
                    int seconds = getPlayTime() / 1000;
                    int currentIndex = findSlideIndex(OatVideoPlayer.this, seconds);

                    String url = videoSourceProtocol.getUrl((String) getDataList(OatVideoPlayer.this).get(currentIndex), (String) getMemoTitles(OatVideoPlayer.this).get(currentIndex));
                    // With an unchanged URL, the rest of this pass is skipped. If auto play is on,
                    // playback is told not to start each time.
                    if (url.equals(oldUrl)) {
                        if(getAutoPlayEnabled(OatVideoPlayer.this))
                        {
                            getUiHandler(OatVideoPlayer.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    setPlayWhenReady(OatVideoPlayer.this, Boolean.FALSE);
                                }
                            });
                        }
                        // Waits one interval before checking the URL again.
                        CampusUtils.sleep(videoSourceProtocol.getInterval());
                        continue;
                    }
                    // Remembers the URL so the same slide is not handled again on the next pass.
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
                        // Scrolls the index list only when the current index has changed.
                        if(getSelectedIndex(OatVideoPlayer.this) != currentIndex) {
                            setSelectedIndex(OatVideoPlayer.this, currentIndex);
                            getIndexListView(OatVideoPlayer.this).post(createRunnable(OatVideoPlayer.this, getSelectedIndex(OatVideoPlayer.this)));
                        }
                    }
                }
                //スライドストーリ
                if(getVideoAdapter(OatVideoPlayer.this) != null){
                    if(getRecyclerView(OatVideoPlayer.this).getVisibility() == View.VISIBLE) {
                        int currentTimePosition = computeTimeIndex(OatVideoPlayer.this);
                        int lastPosition = getScrollPosition(OatVideoPlayer.this);

                        // A mismatch moves the slide selection. When they match and the player is
                        // ready, the slide view is hidden instead.
                        if (lastPosition != currentTimePosition) {
                            Log.i("DisplaySlideLog", "lastPosition = " + currentTimePosition
                                    + " currentTimePosition = " + currentTimePosition + " selectedSlide = " + getVideoAdapter(OatVideoPlayer.this).getSelectedIndex());
                            updateSlideSelection(OatVideoPlayer.this);
                        } else if(isPlayerReady(OatVideoPlayer.this)) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // View changes are posted to the main thread because this loop runs on
                            // a background thread.
                            mainHandler.post(this::hideSlideView);
                        }
                    }
                }
                // 指定間隔だけ待つ
                CampusUtils.sleep(videoSourceProtocol.getInterval());
            }
        }
    }

    public interface ActionCallback {
        void onFinish();
    }

    private static class ControlsHideHandler extends Handler {

        private final WeakReference<OatVideoPlayer> playerRef;

        private ControlsHideHandler(final OatVideoPlayer player) {
            playerRef = new WeakReference<OatVideoPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {

            // Acts only when no newer message 1 is queued, so each new hide request restarts the
            // wait and only the last one hides the controls.
            if (msg.what == 1 && !hasMessages(1)) {

                final OatVideoPlayer player = playerRef.get();

                if (player != null && getVideoView(player) != null) {

                    // Once the activity is finishing or destroyed, its views are no longer
                    // touched.
                    if(player.isFinishing()) {
                        return;
                    }

                    if(player.isDestroyed()) {
                        return;
                    }

                    player.closeOptionsMenu();

                    hideController(player);

                    if(player.findViewById(R.id.toolbar) != null) {
                        // The toolbar stays visible in portrait and is hidden in landscape.
                        if(player.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            player.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                        }else{
                            player.findViewById(R.id.toolbar).setVisibility(View.GONE);
                        }
                    }

                    updateLayoutAfterHide(player);

                    // The extra layout update applies only once the player is initialized.
                    if(player.initialized) {

                        updateInitializedLayout(player);
                    }

                    // The player state is refreshed only while the video is visible.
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
