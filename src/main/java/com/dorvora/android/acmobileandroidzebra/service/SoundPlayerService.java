/*
 * Plays the audio of a media URI handed in through a start intent, as a foreground service with an
 * ongoing notification, and lets bound clients control it through the binder at the end.
 * onStartCommand checks the extras, stores them in fields, resets any earlier player, clears
 * prepared and calls preparePlayer. preparePlayer prepares asynchronously, and onPrepared then
 * sets prepared, starts playback and seeks to the stored position. The Bluetooth, screen,
 * audio-focus and surface callbacks share the same player, position and videoKey fields, and they
 * pause or release the player and save the position through VideoPlaybackPrefs. Clients hear of
 * pause, stop and completion through the onCompleted callback.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.net.VideoPlaybackPrefs;
import app.notification.NotificationHelper;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.SoundPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import media.SafeMediaPlayer;

import java.io.IOException;

/**
 * The service registers itself as the player's prepared and error listener and as its own
 * audio-focus listener, so those callbacks all act on the single player field.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SoundPlayerService extends IntentService implements OnCompletionListener,
        SurfaceHolder.Callback, OnPreparedListener, OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Static, so it outlives the instance; onStartCommand assigns it on each successful start.
     */
    public static NotificationHelper notificationHelper;
    /**
     * These three action strings are set on the PendingIntents built in onCreate and are compared
     * against the incoming action in onHandleIntent.
     */
    private final String pauseAction = "com.dorvora.android.acmobile.service.SoundPlayerService.PAUSE";
    private final String playAction = "com.dorvora.android.acmobile.service.SoundPlayerService.PLAY";
    private final String videoAction = "com.dorvora.android.acmobile.service.SoundPlayerService.VIDEO";
    /**
     * Clients register here through the binder; notifyCallbacks calls onCompleted on each live
     * entry.
     */
    private final RemoteCallbackList<ISoundPlayerServiceCallback> callbacks =
            new RemoteCallbackList<ISoundPlayerServiceCallback>();
    private SafeMediaPlayer player;
    private String path;
    private String videoKey;
    private String title;
    /**
     * Start offset in milliseconds taken from the start intent and used by onPrepared for its
     * seek; the Bluetooth receiver overwrites it with the current offset when it pauses.
     */
    private int position;
    private String classname;
    private boolean isPlayingRequested;
    private VideoSourceProtocol protocol;
    /**
     * Cleared before each prepare and by releasePlayer, and set only by onPrepared; playFrom polls
     * this flag before it starts the player.
     */
    private boolean prepared;
    private Uri videoUri;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothA2dp a2dpProfile;
    private AudioManager audioManager;
    private RemoteViews notificationViews;
    private RemoteViews bigNotificationViews;
    /**
     * Filled from the class named in the start intent; onHandleIntent uses it with classname to
     * open the activity.
     */
    private Class<SoundPlayerActivity> activityClass;
    /**
     * Both locks are acquired in onCreate with no timeout and are held until onDestroy.
     */
    private WakeLock wakeLock;
    private WifiLock wifiLock;
    /**
     * Handles both A2DP connection and playing-state broadcasts, and pauses and saves the position
     * when the headset drops or stops playing.
     */
    private BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] receive intent for action : " + action);

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra defaults to disconnected, so such an intent pauses
                // playback as a real disconnect would.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] state=" + state);

                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] connected");
                } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] disconnected");
                    // isPlayerReady comes first because the player may be null or already released
                    // after focus loss or a stop.
                    if (isPlayerReady() && player.isPlaying()) {
                        position = player.getCurrentPosition();
                        player.pause();
                        VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, position);
                    }
                }

            } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
                // A missing state extra defaults to not playing, so any state other than
                // STATE_PLAYING, including a missing one, pauses and saves.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
                AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] state=" + state);

                if (state == BluetoothA2dp.STATE_PLAYING) {
                    AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] state playing");
                } else {
                    AppLog.debugTagged(SoundPlayerService.class, "[A2DP Reciever] not playing");
                    if (isPlayerReady() && player.isPlaying()) {
                        position = player.getCurrentPosition();
                        player.pause();
                        VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, position);
                    }
                }

            }
        }
    };
    /**
     * This receiver receives Screen ON and OFF events.
     * When the screen turns on, the current playback position is saved.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.infoTagged(SoundPlayerService.class, "[BroadcastReceiver] onReceive start");
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String message = intent.getAction();
            AppLog.infoTagged(SoundPlayerService.class, "[BroadcastReceiver] " + message);

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                AppLog.infoTagged(SoundPlayerService.class, "[BroadcastReceiver] Screen ON");
                // Only offsets above zero are saved, so a player that has not advanced yet does
                // not overwrite a stored offset with 0.
                if (isPlayerReady() && player.getCurrentPosition() > 0) {
                    VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                AppLog.infoTagged(SoundPlayerService.class, "[BroadcastReceiver] Screen OFF");

            }


        }
    };

    /**
     * Receives the A2DP proxy requested in onCreate; the stored proxy is closed again in
     * onDestroy.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            AppLog.debugTagged(SoundPlayerService.class, "a2dp service connected. profile = " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
                // The A2DP route being off is only logged here; playback is not changed.
                if (audioManager == null || !audioManager.isBluetoothA2dpOn()) {
                    AppLog.debugTagged(SoundPlayerService.class, "bluetooth a2dp is not on while service connected");
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Pauses on disconnection of any profile, since the profile argument is not checked
            // here.
            if (isPlayerReady() && player.isPlaying()) {
                player.pause();
            }
        }
    };

    /**
     * The name given to the superclass is the name of the IntentService worker thread.
     */
    public SoundPlayerService() {
        super("SoundService");
    }

    /**
     * Builds the preparing notification on channel sound_channel, so registerNotificationChannel
     * has to run first, as onStartCommand does.
     */
    private Notification buildNotification(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sound_channel")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ac_logo)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    /**
     * Runs on every start; it uses the same channel id and low importance as
     * buildNotificationChannel.
     */
    private void registerNotificationChannel() {
        String channelId = "sound_channel";
        String channelName = getString(R.string.notification_channel_playback);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the sound_channel definition with green light and private lock-screen visibility,
     * used only by showPlaybackError.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel buildNotificationChannel() {
        String notificationChanelName = getApplicationContext().getString(R.string.notification_channel_playback);
        NotificationChannel channel = new NotificationChannel("sound_channel", notificationChanelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }

    /**
     * SafeMediaPlayer reports whether release has been called, so a player that is non-null but
     * released counts as not ready.
     */
    private boolean isPlayerReady() {
        return player != null && !player.isReleased();
    }

    /**
     * Posts an auto-cancelling error notification under id 1, separate from the foreground
     * notification id 9999, with default sound, lights and vibration.
     */
    private void showPlaybackError() {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getApplicationContext(), SoundPlayerService.class.getName());


        builder.setTicker(getApplicationContext().getString(R.string.err_sound_play_back));
        builder.setSmallIcon(R.drawable.ac_logo);
        builder.setContentTitle(getApplicationContext().getString(R.string.err_sound_play_back));
        builder.setContentText(getApplicationContext().getString(R.string.err_sound_play_back));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults((Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE));
        builder.setAutoCancel(true);
        // This replaces the class-name channel id passed to the builder constructor, so the error
        // goes out on sound_channel.
        builder.setChannelId("sound_channel");

        // Pass the Notification to the NotificationManager:
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;
        NotificationChannel channel = buildNotificationChannel();
        mNotificationManager.createNotificationChannel(channel);
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * The player is created, and audio focus requested, on the first call or after the player was
     * released. Later calls reuse the same player. If setting the data source or preparing throws,
     * the exception is logged and swallowed, and onPrepared never fires.
     */
    public void preparePlayer() {
        if (!isPlayerReady()) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // This service is the focus listener, so focus changes arrive in onAudioFocusChange;
            // focus is requested each time a new player is created.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player = new SafeMediaPlayer();
            // No display surface is attached, so only the audio track is played.
            player.setDisplay(null);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnErrorListener(this);
            // Completion is given an empty listener here, so the end of the media does not run
            // this class's onCompletion.
            player.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        }
        try {
            // With no URI stored, nothing is prepared and prepared stays false.
            if (player != null && videoUri != null) {
                player.setDataSource(this, videoUri);
                if (player == null) {
                    return;
                }
                player.setOnPreparedListener(this);
                if (player == null) {
                    return;
                }
                // Returns at once; prepared becomes true only once onPrepared fires.
                player.prepareAsync();
            }
        } catch (IllegalArgumentException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (SecurityException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (IllegalStateException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Clients are told onCompleted even when there was no player to pause.
     */
    public void pausePlayback() {
        if (player != null) {
            try {
                player.pause();
                AppLog.error("reqPause() mPlayer.pause()");
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
        notifyCallbacks();
    }

    /**
     * Does nothing without a ready player. It polls every 50 ms until onPrepared has set prepared,
     * logs and ignores interruptions, and then starts and seeks. onPrepared has already started
     * the player at the stored position, so this jumps to the given one.
     */
    public void playFrom(int position) {

        if (isPlayerReady()) {
            // Wait until onPrepared has been called.
            while (!prepared) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
                AppLog.debug("reqPlay " + prepared);
            }

            player.start();
            player.seekTo(position);
        }

    }

    /**
     * AUDIOFOCUS_GAIN only logs. Permanent loss saves the position and releases the player, so the
     * next preparePlayer builds a new one and asks for focus again. Transient loss pauses, and
     * duckable loss lowers both channels to 10 percent.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AppLog.infoTagged(SoundPlayerService.class, "AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AppLog.infoTagged(SoundPlayerService.class, "AUDIOFOCUS_LOSS");
                if (isPlayerReady()) {
                    VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());
                    player.release();
                    // With the field null, isPlayerReady is false and the binder's position and
                    // playing queries return 0 and false.
                    player = null;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppLog.infoTagged(SoundPlayerService.class, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlayerReady() && player.isPlaying()) {
                    player.pause();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AppLog.infoTagged(SoundPlayerService.class, " AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (isPlayerReady() && player.isPlaying()) {
                    player.setVolume(.1f, .1f);
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder field is defined at the end of the class.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer _mediaPlayer) {//Media Player Complete video playback
        // Stops, releases and notifies clients.
        stopPlayback();
    }

    /**
     * Builds the three notification PendingIntents and their RemoteViews, registers the Bluetooth
     * and screen receivers, requests the A2DP proxy, and takes the wake and Wi-Fi locks that
     * onDestroy gives back.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        Intent pauseIntent = new Intent(this, getClass());
        // The command extras 1001, 1002 and 1003 mark pause, play and video; the action strings,
        // not these extras, select the branch in onHandleIntent.
        pauseIntent.putExtra("command", 1001);
        pauseIntent.setAction(pauseAction);
        PendingIntent stopIntentPending = null;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there and no flags before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopIntentPending = PendingIntent.getService(this, 1001, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopIntentPending = PendingIntent.getService(this, 1001, pauseIntent, 0);
        }

        Intent playIntent = new Intent(this, getClass());
        playIntent.putExtra("command", 1002);
        playIntent.setAction(playAction);
        PendingIntent playIntentPending = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pause and play share request code 1001, but their actions differ, so the system
            // still keeps them as two separate PendingIntents.
            playIntentPending = PendingIntent.getService(this, 1001, playIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            playIntentPending = PendingIntent.getService(this, 1001, playIntent, 0);
        }


        Intent videoIntent = new Intent(this, getClass());
        videoIntent.putExtra("command", 1003);
        videoIntent.setAction(videoAction);
        PendingIntent videoIntentPending = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            videoIntentPending = PendingIntent.getService(this, 1003, videoIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            videoIntentPending = PendingIntent.getService(this, 1003, videoIntent, 0);
        }

        // In both layouts the pause and play buttons fire the pause and play intents, and a tap on
        // the root view fires the video intent.
        notificationViews = new RemoteViews(getPackageName(), R.layout.soundplay_notification);
        notificationViews.setOnClickPendingIntent(R.id.pause, stopIntentPending);
        notificationViews.setOnClickPendingIntent(R.id.play, playIntentPending);
        notificationViews.setOnClickPendingIntent(R.id.soundplay_notification, videoIntentPending);

        bigNotificationViews = new RemoteViews(getPackageName(), R.layout.soundplay_big_notification);
        bigNotificationViews.setOnClickPendingIntent(R.id.pause, stopIntentPending);
        bigNotificationViews.setOnClickPendingIntent(R.id.play, playIntentPending);
        bigNotificationViews.setOnClickPendingIntent(R.id.soundplay_big_notification, videoIntentPending);


        notificationViews.setInt(R.id.soundplay_notification, "setBackgroundColor", Color.WHITE);
        bigNotificationViews.setInt(R.id.soundplay_big_notification, "setBackgroundColor", Color.WHITE);

        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        IntentFilter ff = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(a2dpReceiver, ff);
        ff = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        registerReceiver(a2dpReceiver, ff);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // The proxy arrives asynchronously in profileListener; until then a2dpProfile is null.
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        }

        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_SCREEN_ON);
        intent.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intent);
        PowerManager powerManager = (PowerManager) getSystemService((Context.POWER_SERVICE));
        // The partial wake lock keeps the CPU running while the screen is off, and the full Wi-Fi
        // lock keeps the network up for a streamed URI.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AirCampus:SoundPlayerServiceWakeLock");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "AirCampus:SoundPlayerServiceWifiLock");
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Undoes onCreate: closes the A2DP proxy, unregisters both receivers, releases the player and
     * releases each lock only if it is still held.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        } else if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
        unregisterReceiver(a2dpReceiver);
        unregisterReceiver(screenReceiver);

        if (player != null) {
            player.release();
            player = null;
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                AppLog.errorTagged(SoundPlayerService.class, "MEDIA_ERROR_UNKNOWN");
                mp.pause();
                showPlaybackError();

                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                AppLog.errorTagged(SoundPlayerService.class, "MEDIA_ERROR_SERVER_DIED");
                mp.pause();
                showPlaybackError();

                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                AppLog.errorTagged(SoundPlayerService.class, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                mp.pause();
                showPlaybackError();
                break;
            default:
                AppLog.errorTagged(SoundPlayerService.class, "MEDIA_ERROR[" + what + "]");
                showPlaybackError();

                mp.reset();
                mp.release();
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action: a cancel stops the service, pause saves then pauses, play
        // resumes a stopped player, and video opens the player activity.
        if (intent == null) return;

        if ("CANCEL_NOTIFICATION".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return;
        }
        if (pauseAction.equals(intent.getAction())) {
            if (isPlayerReady() && player.isPlaying()) {
                VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());
                // The offset is read a second time only for the log line; the saved value came
                // from the earlier call.
                int writeCurrentPosition = player.getCurrentPosition();
                AppLog.debugTagged(SoundPlayerService.class, "onHandleIntent_PAUSE writeCurrentPosition:" + writeCurrentPosition);
                player.pause();
            }

        } else if (playAction.equals(intent.getAction())) {
            if (isPlayerReady() && !player.isPlaying()) {
                player.start();
                AppLog.debugTagged(SoundPlayerService.class, "onHandleIntent:mPlayer.start");
            }

        } else if (videoAction.equals(intent.getAction())) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // While the lock screen is showing, the tap is ignored and playback is left as it is.
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                return;
            }
            // Closes the notification shade and other system dialogs before the activity opens.
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeIntent);
            if (isPlayerReady() && player.isPlaying()) {
                player.pause();
                VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());

            }
            Intent vpplayer = new Intent(this, activityClass);
            // setClassName replaces the component set from activityClass; both come from the same
            // classname string. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
            // service.
            vpplayer.setClassName(this, classname);
            vpplayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(vpplayer);
        }

    }

    @Override
    public void onPrepared(MediaPlayer player) { //called when the media has been prepared; starts playback at the saved position.

        prepared = true;
        player.start();
        player.seekTo(position);
        AppLog.debugTagged(SoundPlayerService.class, "onPrepared end");
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CANCEL_NOTIFICATION".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        registerNotificationChannel();
        Notification notification = buildNotification(
                getString(R.string.app_name),
                getString(R.string.preparing_audio)
        );

        try {
            // If going foreground throws, the service stops itself. The same id 9999 is passed to
            // the notification helper below.
            startForeground(9999, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (Throwable t) {
            AppLog.errorThrowable("startForeground failed: " + t.getMessage(), t);
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        if (intent == null) {
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;

        }
        String videoUriString = intent.getStringExtra("videoUri");
        // A missing or empty videoUri extra ends the service, since there is nothing to play.
        if (StringUtil.isEmpty(videoUriString)) {
            AppLog.debugTagged(SoundPlayerService.class, "onStartCommand: videoUri is null/empty");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String title = intent.getStringExtra("title");
        String path = intent.getStringExtra("path");
        // Without the extra, playback starts from offset 0.
        int position = intent.getIntExtra("position", 0);
        String classname = intent.getStringExtra("classname");
        String key = intent.getStringExtra("video_key");
        boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
        String protocolStr = intent.getStringExtra("protocol");

        if (protocolStr == null) {
            AppLog.error("Protocol is null");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        VideoSourceProtocol protocol;
        try {
            // valueOf needs the exact constant name, case included; anything else ends the
            // service.
            protocol = VideoSourceProtocol.valueOf(protocolStr);
        } catch (IllegalArgumentException e) {
            AppLog.errorThrowable("Invalid protocol: " + protocolStr, e);
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        final Uri videoUri;
        try {
            videoUri = Uri.parse(videoUriString);
        } catch (Throwable t) {
            AppLog.errorThrowable("Invalid videoUri: " + videoUriString, t);
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        final Class<?> targetClass;
        try {
            // The named class is loaded here so that a bad name ends the service now rather than
            // when the notification is tapped.
            targetClass = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            AppLog.errorThrowable("Class not found: " + classname, e);
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }


        // Because these are set only after every check passes, a rejected intent leaves the
        // previous start's values in place.
        this.videoUri = videoUri;
        this.title = title;
        this.path = path;
        this.position = position;
        this.classname = classname;
        this.videoKey = key;
        this.isPlayingRequested = isPlaying;
        this.protocol = protocol;
        // The cast is unchecked, so it is not tested at runtime.
        this.activityClass = (Class<SoundPlayerActivity>) targetClass;
        // A player from an earlier start is reset so that it accepts the new data source.
        if (isPlayerReady()) {
            player.reset();
        }
        // Cleared before preparing, so playFrom waits for the new source rather than the old one.
        prepared = false;
        // The sound plays on from the handed position once the player is prepared (onPrepared).
        preparePlayer();

        try {
            notificationHelper = NotificationHelper.getInstance(getApplicationContext());
            // The first argument is the inverse of the isPlaying extra. Any failure here is only
            // logged, and playback preparation goes on.
            notificationHelper.show(
                    !isPlaying,
                    9999,
                    "sound_channel",
                    this.title,
                    this.path,
                    this.protocol
            );
        } catch (Throwable t) {
            AppLog.errorThrowable("updateMediaCustomNotification failed: " + t.getMessage(), t);
        }


        // The system does not restart the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }


    /**
     * Also clears prepared, so a later playFrom waits for a fresh prepare; unlike stop, clients
     * are not notified.
     */
    public void releasePlayer() {
        if (player != null) {
            try {
                player.release();
                player = null;
                prepared = false;
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }

    }

    /**
     * Checks only for null, not for a released player.
     */
    public void seekPlayer(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * The steps run in order; if any of them throws, the rest are skipped and the field keeps its
     * value. Clients are notified either way.
     */
    public void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                player.reset();
                player.release();
                player = null;
                AppLog.infoTagged(SoundPlayerService.class, " stopped");
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
        notifyCallbacks();
    }

    /**
     * beginBroadcast and finishBroadcast must pair. N is the count of live callbacks at the time
     * of the call, and the loop works on that snapshot.
     */
    public void notifyCallbacks() {
        final int N = callbacks.beginBroadcast();

        for (int i = 0; i < N; i++) {
            try {
                callbacks.getBroadcastItem(i).onCompleted();
            } catch (RemoteException ex) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLog.debugTagged(SoundPlayerService.class, "surfaceChanged start");
        if (isPlayerReady() && player.getCurrentPosition() > 0) {
            VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());
        }
        AppLog.debugTagged(SoundPlayerService.class, "surfaceChanged end");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void surfaceCreated(SurfaceHolder holder) {

        AppLog.debugTagged(SoundPlayerService.class, "surfaceCreated start");
        // Builds a player if none is ready, or reuses the current one, and starts an asynchronous
        // prepare of the stored URI.
        preparePlayer();
        AppLog.debugTagged(SoundPlayerService.class, "surfaceCreated end");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {


        AppLog.debugTagged(SoundPlayerService.class, "surfaceDestroyed start");
        if (isPlayerReady() && player.getCurrentPosition() > 0) {
            VideoPlaybackPrefs.savePlaybackPosition(SoundPlayerService.this, videoKey, player.getCurrentPosition());
        }
        AppLog.debugTagged(SoundPlayerService.class, "surfaceDestroyed end");

    }

    /**
     * These calls run on a binder thread, so play can block its caller while playFrom waits for
     * preparation.
     */
    private final ISoundPlayerService.SoundPlayerServiceStub binder = new ISoundPlayerService.SoundPlayerServiceStub() {


        @Override
        public void registerCallback(ISoundPlayerServiceCallback cb) throws RemoteException {
            callbacks.register(cb);
            // A client that registers while audio is playing gets one onCompleted at once.
            if (isPlaying()) {
                cb.onCompleted();
            }
        }

        @Override
        public void unregisterCallback(ISoundPlayerServiceCallback cb) {
            callbacks.unregister(cb);
        }

        @Override
        public void pause() {
            pausePlayback();
        }

        @Override
        public void play(int position) {
            playFrom(position);
        }

        @Override
        public void stop() {
            stopPlayback();
        }

        @Override
        public void release() {
            releasePlayer();
        }

        @Override
        public void seekTo(int position) {
            seekPlayer(position);
        }

        @Override
        public int getCurrentPosition() {

            // Returns 0 when there is no ready player, the same as an offset at the very start.
            int position = 0;
            if (isPlayerReady()) {

                position = player.getCurrentPosition();
            }

            return position;
        }

        @Override
        public boolean isPlaying() {
            // Reports false when the player is null or released.
            boolean playing = false;
            if (isPlayerReady()) {
                playing = player.isPlaying();
            }
            return playing;
        }
    };

}
