/*
 * Abstract activity that ties a bound sound player service to screen, audio focus and Bluetooth
 * events, and handles memo deletion. onCreate reads a protocol name from the launching intent and
 * registers receivers for screen on/off, a finish broadcast and A2DP changes. It also opens an
 * A2DP profile proxy and takes a partial wake lock and a Wi-Fi lock, then calls the onPlayerCreate
 * hook. startSoundPlayService starts and binds the service through the application context,
 * serviceConnection stores the proxy in playerService, and onDestroy's releaseResources releases
 * the player and unbinds. Lost audio focus, A2DP disconnects, stopped A2DP playback and a lost
 * profile proxy all end in the abstract onPlaybackInterrupted.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoSavedFragment;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.service.ISoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.service.SoundPlayerService;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.course.api.CommentSyncManager;
import app.course.api.SimpleActionListener;

public abstract class SoundPlayerActivity extends StatusBarBaseActivity implements AlertDialogFragment.OnDialogResultListener {
    /**
     * Created and acquired in onCreate, released in onPause; private, so no other class touches
     * it.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Assigned only in requestAudioFocus, so it stays null until that runs;
     * BluetoothProfileListener checks for null before reading it.
     */
    protected AudioManager audioManager;
    protected VideoSourceProtocol videoSourceProtocol;
    protected Boolean autoPlay = false;
    /**
     * メモの更新、削除があった場合フラグを立てる
     */
    protected boolean memoUpdated = false;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothA2dp bluetoothA2dp;
    /**
     * Created lazily by requestAudioFocus and reused afterwards, so each focus request passes the
     * same listener object to AudioManager.
     */
    AudioFocusListener audioFocusListener;
    /**
     * 画面ONOFFのBroadcast Receiver
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        // Handles the screen on/off and finish broadcasts that onCreate registers for. On screen
        // off it releases the player only when the subclass's canPlayInBackground(false) returns
        // true and a service proxy is present; screen on is only logged, and the finish action
        // closes this activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.infoTagged(SoundPlayerActivity.class, "[BroadcastReceiver] onReceive start");

            // A null intent or an intent without an action is ignored, so the equals checks below
            // never see a null action.
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            AppLog.infoTagged(SoundPlayerActivity.class, "[BroadcastReceiver] " + action);

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                AppLog.infoTagged(SoundPlayerActivity.class, "[BroadcastReceiver] Screen ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                AppLog.infoTagged(SoundPlayerActivity.class, "[BroadcastReceiver] Screen OFF");
                if (canPlayInBackground(false) && playerService != null) {
                    releaseMusicPlayer();
                }
            }
            else if ("com.dorvora.android.acmobile.activitty.SoundPlayer.VIDEO_PLAY_FINISH".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Set once both playerReceiver registrations are done, so onDestroy only unregisters a
     * receiver that was registered.
     */
    private boolean receiverRegistered = false;
    private A2dpBroadcastReceiver a2dpReceiver;
    private boolean a2dpReceiverRegistered = false;
    private BluetoothProfileListener profileListener;

    /**
     * Returns true when the system gives no AudioManager, so callers go on as if focus were held.
     * AUDIOFOCUS_GAIN and AUDIOFOCUS_REQUEST_GRANTED share the value 1, so a granted request
     * passes the check below, and a failed request (0) logs and returns false.
     */
    @TargetApi(8)
    public boolean requestAudioFocus() {
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return true;
        }

        if (audioFocusListener == null) {
            audioFocusListener = new AudioFocusListener();
        }
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_GAIN) {
            AppLog.errorTagged(SoundPlayerActivity.class, "failed to get AUDIOFOCUS_GAIN");
            return false;
        }
        return true;
    }

    /**
     * Receiver for A2DP connect/disconnect events
     */
    @TargetApi(11)
    public class A2dpBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] receive intent for action : " + action);
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // The default 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent without
                // the state extra is handled as a disconnect and interrupts playback.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] state=" + state);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] connected");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] disconnected");
                    onPlaybackInterrupted();
                }
            } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
                // Every state other than STATE_PLAYING interrupts playback, including a missing
                // extra, which falls back to STATE_NOT_PLAYING.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
                AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] state=" + state);
                if (state == BluetoothA2dp.STATE_PLAYING) {
                    AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] state playing");
                } else {
                    AppLog.debugTagged(SoundPlayerActivity.class, "[A2DP Reciever] not playing");
                    onPlaybackInterrupted();
                }
            }
        }
    }

    /**
     * ブルートゥース接続状態変更時のリスナー（Android 3.0以上）
     */
    @TargetApi(11)
    public class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            AppLog.debugTagged(SoundPlayerActivity.class, "a2dp service connected. profile = " + profile);
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = (BluetoothA2dp) proxy;
                // Only logs when A2DP audio is not routed; a null audioManager (requestAudioFocus
                // not yet called) takes the same path.
                if (audioManager == null || !audioManager.isBluetoothA2dpOn()) {
                    AppLog.debugTagged(SoundPlayerActivity.class, "bluetooth a2dp is not on while service connected");
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Interrupts playback for any profile, without checking which one was lost.
            onPlaybackInterrupted();
        }
    }

    /**
     * オーディオフォーカス変更時のリスナー（Android 2.2以上）
     */
    @TargetApi(8)
    public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    AppLog.infoTagged(SoundPlayerActivity.class, "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    AppLog.infoTagged(SoundPlayerActivity.class, "AUDIOFOCUS_LOSS");
                    onPlaybackInterrupted();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AppLog.infoTagged(SoundPlayerActivity.class, "AUDIOFOCUS_LOSS_TRANSIENT");
                    onPlaybackInterrupted();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    AppLog.infoTagged(SoundPlayerActivity.class, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    onPlaybackInterrupted();
                    break;
            }
        }
    }

    /**
     * 再生状態を変更する
     *
     * @param playing 再生中の場合true
     */
    public abstract void setAuthDialogShowing(Boolean playing);


    /**
     * Called after a memo was saved or deleted, so that the player can load its memos again.
     *
     * @param position the memo's position
     */
    public abstract void reloadMemos(int position, boolean isBuffering);

    /**
     * メモの削除ボタン下部ダイアログでOKが選択された場合に呼び出されます。
     *
     * @param deleteItem 削除対象のメモ情報
     */
    public abstract void onMemoDeleted(final LecCommentItem deleteItem) ;

    @Override
    public void onNegativeClick(int requestCode, Bundle args) {
    }

    /**
     * Only requestCode 1, the memo delete confirmation, is handled; other codes fall through and
     * do nothing.
     */
    @Override
    public void onButtonClick(int requestCode, int which, Bundle args) {
        switch (requestCode) {
            case 1:
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.ACTION, "videoplayer_delete_memo");
                // The dialog's Bundle carries the memo, the account id and token for
                // CommentSyncManager, and the flags that decide how completion is reported.
                LecCommentItem lecCommentItem = (LecCommentItem) args
                        .getSerializable("KEY_LEC_COMMENT_ITEM");
                String accountId = args.getString("accountId");
                String secretKey = args.getString("authToken");
                final Boolean deleteFavorite = args.getBoolean("deleteFavorite;", false);
                final int positionDeleteFavorite = args.getInt("positionDeleteFavorite;", 0);
                // Network status is read once, before the request, and passed to deleteComment
                // with the item.
                final boolean isOnline = NetworkStatus.isOnline(this, false);
                final CommentSyncManager loader = new CommentSyncManager(accountId, secretKey, this);
                final SoundPlayerActivity playerActivity = this;
                if (lecCommentItem != null) {
                    loader.deleteComment(lecCommentItem, isOnline, new SimpleActionListener() {

                        @Override
                        public void onError(Exception e) {
                            // On failure only a toast and logging happen; memoUpdated stays
                            // unchanged and no broadcast is sent.
                            CampusUtils.showToast(playerActivity, R.string.memo_failed);
                            AppLog.errorTagged(MemoSavedFragment.class, e.getMessage());
                            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.ACTION, "fail_delete_favorite_memo");
                        }

                        @Override
                        public void onDone() {
                            if (playerActivity != null && !playerActivity.isFinishing()) {
                                if (deleteFavorite) {
                                    playerActivity.onMemoDeleted(lecCommentItem);
                                }
                                else {
                                    CampusUtils.showToast(playerActivity, playerActivity.getString(R.string.deleted));
                                }
                                playerActivity.reloadMemos(-1, false);
                            }
                            memoUpdated = true;
                            Intent intent = new Intent("INTENT_FILTER_MEMO_UPDATE");
                            // ブロードキャストを送信する
                            LocalBroadcastManager.getInstance(SoundPlayerActivity.this).sendBroadcast(intent);
                        }

                    });
                }
                else {
                    // A missing memo item sends no request and only shows the failure toast.
                    Toast.makeText(SoundPlayerActivity.this,
                            SoundPlayerActivity.this.getString(R.string.failed_delete_message), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * True for AIRSEARCH or LECSEARCH whatever the status, or for the status "complete" with any
     * type, even null; for example (null, "complete") gives true and (null, "pending") gives
     * false.
     */
    protected static boolean isSearchType(AirSearchType airSearchType, String attendanceStatus) {
        return AirSearchType.AIRSEARCH == airSearchType ||
                AirSearchType.LECSEARCH == airSearchType || "complete".equals(attendanceStatus);
    }

    /**
     * 再生機能を有効化するフラグ <br>
     * trueの場合は再生機能が有効化される
     */
    public static boolean isPlaybackEnabled() {
        return true;
    }

    /**
     * 再生を開始できるかどうかを返します。<br>
     */
    protected static boolean canStartPlayback(final FragmentActivity fr,
                                              final VideoSourceProtocol videoSourceProtocol,
                                              final AirSearchType airSearchType,
                                              final String attendanceStatus,
                                              final boolean showMessage) {

        // String.valueOf logs null arguments as "null", so this line runs before the null check
        // below.
        String airsearch = String.valueOf(airSearchType);
        String protocol = String.valueOf(videoSourceProtocol);
        AppLog.debugTagged(SoundPlayerActivity.class, "airsearch=" + airsearch + ",protocol=" + protocol + ",attendance_status=" + attendanceStatus);

        // Checks run in a fixed order: null inputs, the global switch, overlay permission, a
        // finishing activity, then the search type. Only the last failure shows a toast, and only
        // when showMessage is true; the others return false without a message.
        if ((fr == null) || (videoSourceProtocol == null)) {
            return false;
        }

        if (!isPlaybackEnabled()) {
            return false;
        }

        if (!PlaybackHelper.canDrawOverlays(fr)) {
            return false;
        }

        if (fr.isFinishing()) {
            return false;
        }

        if (!isSearchType(airSearchType, attendanceStatus)) {
            // 不正な条件の場合は再生しない
            if (showMessage) {
                Toast.makeText(fr, fr.getString(R.string.not_sound_play_back), Toast.LENGTH_LONG)
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * メディアプレーヤーを開放する
     */
    public void releaseMusicPlayer() {
        // Exceptions from the service's release are logged and swallowed, so teardown callers such
        // as releaseResources go on. The playerService reference itself is left unchanged here.
        if (getPlayerService() != null) {
            try {
                getPlayerService().release();
                AppLog.debug("release() getMusicPlayer().release()");
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
    }

    /**
     * プレーヤ再生
     *
     * @param fr             フラグメントアクティビティ
     * @param songPath       再生ファイルのパス
     * @param serviceConnection サービスコネクション
     * @param songTitle      再生ファイル名
     */
    protected static void startSoundPlayService(final FragmentActivity fr,
                                                final VideoSourceProtocol videoSourceProtocol,
                                                final String videoKey,
                                                final int position,
                                                ServiceConnection serviceConnection,
                                                final String songTitle,
                                                final String songPath,
                                                final boolean isPlaying) {
        // 再生開始できる条件かどうかをチェックする

        if (fr == null || fr.isFinishing() || fr.isDestroyed()) {
            // Returns without starting anything when the activity is finishing or destroyed, or
            // when protocol or connection is missing; callers get no signal of this.
            return;
        }
        if (videoSourceProtocol == null) {
            return;
        }
        if (serviceConnection == null) {
            return;
        }
        String classname = fr.getClass().getName();
        AppLog.debugTagged(SoundPlayerActivity.class, "startSoundPlayBackservice:" + classname);

        // The same intent is used to start and to bind, so the service receives these extras
        // either way; the protocol goes as its enum name so a receiver can rebuild it with
        // valueOf.
        Intent intent = new Intent(fr, SoundPlayerService.class);
        intent.putExtra("videoUri", videoSourceProtocol.getVideoUri(fr));
        intent.putExtra("position", position);
        intent.putExtra("title", songTitle);
        intent.putExtra("path", songPath);
        intent.putExtra("classname", fr.getClass().getName());
        intent.putExtra("video_key", videoKey);
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("protocol", videoSourceProtocol.name());

        // Starting as well as binding means the service is not tied only to this binding, and
        // using the application context for both keeps the binding independent of this activity
        // instance.
        fr.getApplicationContext().startForegroundService(intent);
        fr.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Whether playback may go on with the screen off or another app in front.
     *
     * @param showMessage whether a message tells the user when it may not
     */
    protected abstract boolean canPlayInBackground(boolean showMessage);

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A blank protocol shows an error and finishes, but finish() does not return, so HTTP is
        // put in to keep valueOf from throwing and the rest of setup still runs; onDestroy then
        // undoes it as usual.
        String protocol = getIntent().getStringExtra("protocol");
        if (StringUtil.isBlankFullWidth(protocol)) {
            CampusUtils.showToast(this, R.string.download_prgdetail_error_cannot_play);
            AppLog.errorTagged(SoundPlayerActivity.class, "VIDEOPLAYER_INTENT_KEY_PROTOCOL is null. Finish this activity.");
            protocol = VideoSourceProtocol.HTTP.name();
            finish();
        }
        videoSourceProtocol = VideoSourceProtocol.valueOf(protocol);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // レシーバを登録する
        registerReceiver(playerReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter videoPlayFinishFilter = new IntentFilter(
                "com.dorvora.android.acmobile.activitty.SoundPlayer.VIDEO_PLAY_FINISH");
        registerReceiver(playerReceiver, videoPlayFinishFilter, Context.RECEIVER_EXPORTED);

        receiverRegistered = true;
        // Register A2DP receiver
        a2dpReceiver = new A2dpBroadcastReceiver();
        IntentFilter a2dpIntentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(a2dpReceiver, a2dpIntentFilter);
        a2dpIntentFilter = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        registerReceiver(a2dpReceiver, a2dpIntentFilter);
        a2dpReceiverRegistered = true;

        profileListener = new BluetoothProfileListener();
        // A2DPのServiceを取得する
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy is requested only when Bluetooth exists and is enabled; otherwise
        // bluetoothA2dp stays null.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both locks are acquired only here, and onPause releases them, so after the first pause
        // they stay released for the rest of this activity's life.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AirCampus:SoundPlayerServiceWakeLock");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AirCampus:SoundPlayerServiceWifiLock");

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        // Hook for subclasses, called last so receivers, Bluetooth and locks are already set up.
        onPlayerCreate(savedInstanceState);
    }

    protected void onPlayerCreate(Bundle savedInstanceState) {
    };

    @TargetApi(11)
    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if its flag was set, and IllegalArgumentException for
        // an unknown receiver is logged rather than thrown, so the rest of teardown still runs.
        super.onDestroy();
        if (receiverRegistered) {
            try {
                unregisterReceiver(playerReceiver);
            } catch (IllegalArgumentException e) {
                AppLog.warnThrowable(e.getMessage(), e);
            }
        }

        if (a2dpReceiverRegistered) {
            try {
                unregisterReceiver(a2dpReceiver);
            } catch (IllegalArgumentException e) {
                AppLog.warnThrowable(e.getMessage(), e);
            }
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
        }
        // Runs last, after the receivers are gone, so screen-off and Bluetooth broadcasts can no
        // longer reach a player that is being released.
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The isHeld checks keep a second pause from releasing locks that were already released.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected ISoundPlayerService playerService = null;
    /**
     * These wrappers synchronize single calls; iterating over them needs a synchronized block on
     * the collection itself.
     */
    protected List<Integer> positions = Collections.synchronizedList(new ArrayList<Integer>());
    protected Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
    protected Map<Integer, Boolean> statusMap = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private boolean serviceBound = false;
    /**
     * サービスコネクション
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.infoTagged(SoundPlayerActivity.class, " onServiceConnected start");
            serviceBound = true;
            // asInterface wraps the binder in the player interface, which all later calls on
            // playerService go through.
            playerService = ISoundPlayerService.SoundPlayerServiceStub.asInterface(service);
            int hashCode = playerService.hashCode();
            AppLog.infoTagged(SoundPlayerActivity.class, " onServiceConnected end " + hashCode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, not on unbindService.
            // Afterwards releaseResources does not release the player, but still unbinds.
            serviceBound = false;
            playerService = null;
            AppLog.infoTagged(SoundPlayerActivity.class, " Service has unexpectedly disconnected");
        }
    };

    /**
     * releaseMusicPlayer must come first, because it reads the service through getPlayerService
     * and would skip the release once playerService is null.
     */
    protected void releaseResources() {
        releaseMusicPlayer();
        if (playerService != null) {
            try {
                playerService = null;
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
        // Unbinding goes through the application context, matching the bindService call in
        // startSoundPlayService. It runs even when no connection was reported yet.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            AppLog.warnThrowable(e.getMessage(), e);
        }
        NotificationManager nm =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 9999.
        nm.cancel(9999);

    }

     /**
      * Called from the A2DP receiver, the profile listener and the focus listener, so subclasses
      * must be ready for it at any time after onCreate, including more than once for one event.
      */
     protected abstract void onPlaybackInterrupted();

    /**
     * Null before the service connects, after an unexpected disconnect and after releaseResources.
     */
    public ISoundPlayerService getPlayerService() {
        return this.playerService;
    }

    /**
     * 動画の配信メディア指定を取得
     * @return 動画の配信メディア指定
     */
    public VideoSourceProtocol getVideoSourceProtocol() {
        // Set in onCreate from the intent's protocol name, falling back to HTTP when that name is
        // blank.
        return videoSourceProtocol;
    }
}
