/*
 * Wraps one SimpleExoPlayer, built with its own DefaultTrackSelector, for video playback with
 * optional WebVTT subtitle files. prepare registers the state listener and fills subtitleTracks
 * from the OatVideoPlayer's extra params. createSession then ends any earlier session and, when
 * tracks exist, prepares the player with a MergingMediaSource of the main progressive source plus
 * one single-sample source per usable subtitle entry. The current PlaybackSession drives the
 * player and receives its state, error and size events through its PlayerListener. selectSubtitle
 * switches between the merged source and the main source alone, and sets the preferred text
 * language; the window's keep-screen-on flag follows play, pause and session release.
 */
package com.dorvora.android.acmobileandroidzebra.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides video media player functionality.
 */
public final class ExoVideoPlayer {

    //==============================================================================================
    // Public Inner Types
    //==============================================================================================

    interface PlayerListener {
        void onReady();

        void onBuffering();

        void onEnded();

        /**
         * Receives the PlaybackException message as is, which can be null.
         */
        void onError(String error);

        void onVideoSizeChanged(int width, int height);

        void onRelease();
    }

    //==============================================================================================
    // Class Fields
    //==============================================================================================
    private static final ConditionVariable lock = new ConditionVariable();

    //==============================================================================================
    // Member Fields
    //==============================================================================================

    private final Context context;
    private final Window window;
    private final OatVideoPlayer videoPlayer;

    /**
     * The live session, or null; playerListener drops every event while it is null, and
     * PlaybackSession.release resets it to null.
     */
    private PlaybackSession session;
    /**
     * Last playback state seen, so only real state changes are reported; createSession seeds it
     * from the player.
     */
    private int playbackState;

    /**
     * Main video source, set by createMediaSource when a session is built; selectSubtitle prepares
     * it alone to turn subtitles off.
     */
    private MediaSource mediaSource;
    /**
     * Menu entries: the "Off" entry first, then one per extra param, appended by
     * loadSubtitleTracks.
     */
    private final ArrayList<SubtitleObject> subtitleTracks = new ArrayList<>();
    /**
     * Sources passed to MergingMediaSource: the session constructor puts the main source at index
     * 0, followed by the built subtitle sources.
     */
    private final ArrayList<MediaSource> subtitleSources = new ArrayList<>();
    /**
     * True while the player is prepared with the main source alone, so selectSubtitle knows it
     * must re-prepare with subtitleSources.
     */
    private boolean subtitlesOff;
    /**
     * Shared with the player, so selectSubtitle can change the preferred text language without
     * re-preparing.
     */
    private final DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;

    //==============================================================================================
    // Construction
    //==============================================================================================

    public ExoVideoPlayer(Context context, OatVideoPlayer videoPlayer) {
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException; its window
        // carries the keep-screen-on flag.
        this.window = ((Activity) this.context).getWindow();
        this.videoPlayer = videoPlayer;

        this.trackSelector = new DefaultTrackSelector(context);
        this.player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(this.trackSelector)
                .build();
    }


    //==============================================================================================
    // Private Methods
    //==============================================================================================

    private void releaseSession() {
        if (session != null) {
            session.release();
        }
    }

    private void clearKeepScreenOn(){
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private void setKeepScreenOn(){
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    //==============================================================================================
    // Public Methods
    //==============================================================================================
    public static String formatTime(int time){
        // Splits milliseconds into hours, minutes, seconds and a remainder: 3723456 gives 1 hour,
        // then 2 minutes from 123456, then 3 seconds from 3456, leaving 456, so the result is
        // "1:02:03.456". Hours are not capped at 24.
        int hours = time / (60 * 60 * 1000);
        time -= hours * (60 * 60 * 1000);
        int minutes = time / (60 * 1000);
        time -= minutes * (60 * 1000);
        int sec = time / (1000);
        time -= sec * 1000;

        return String.format("%d:%02d:%02d.%03d", hours, minutes, sec, time);
    }

    PlaybackSession createSession(Uri uri, final PlayerListener listener, boolean loadLocalFiles) {

        // Ends any previous session first, which detaches its surface, stops the player and clears
        // the keep-screen-on flag.
        releaseSession();

        // Seeding the stored state with the player's current one makes the listener ignore a
        // callback that only repeats it.
        if(player != null)
            playbackState = player.getPlaybackState();

        // The session constructor prepares the player only if loadSubtitleTracks has already run,
        // so prepare must come before this.
        return session = new PlaybackSession(uri, listener, loadLocalFiles);
    }

    /**
     * Entries are appended, and this class never clears the list, so a second call adds a second
     * set.
     */
    void loadSubtitleTracks(){
        // Each map entry becomes one track, with the key as the first constructor argument and the
        // value as the second.
        HashMap<String, String> subtitles = videoPlayer.getExtraParams();

        // The off choice is built with a null second argument.
        subtitleTracks.add(new SubtitleObject("Off", null));
        for (Map.Entry<String, String> entry : subtitles.entrySet()) {
            subtitleTracks.add(new SubtitleObject(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Must run before createSession: it attaches the listener that feeds the session's callbacks
     * and fills the list the session constructor needs.
     */
    public void prepare() {
        this.player.addListener(playerListener);
        loadSubtitleTracks();
    }

    public void release(){
        releaseSession();

        this.player.release();
        // The player is dropped after release; createSession checks for null before reading its
        // state.
        this.player = null;
    }

    public void selectSubtitle(SubtitleObject subtitle) {

        if(subtitle.getValue() == null)
        {
            // Turning subtitles off re-prepares with the main source alone, wrapped in a
            // one-element MergingMediaSource.
            MediaSource[] newMediaSources = new MediaSource[]{this.mediaSource};
            MergingMediaSource newMediaSource = new MergingMediaSource(newMediaSources);
            // Both false flags keep the current position and state, so switching subtitles does
            // not restart the video.
            player.prepare(newMediaSource, false, false);
            subtitlesOff = true;
        }
        else {
            if (subtitlesOff) {
                // subtitleSources still holds the main source at index 0, so merging it brings
                // back the video and every subtitle.
                MediaSource[] newMediaSources = subtitleSources.toArray(new MediaSource[0]);
                player.prepare(new MergingMediaSource(newMediaSources), false, false);
                subtitlesOff = false;
            }
            if (subtitle.getLanguage() != null) {
                // With a non-null source, the subtitle sources are restored if they were dropped,
                // and the preferred language changes.
                DefaultTrackSelector.Parameters newSelectionParameters = trackSelector.buildUponParameters()
                        .setPreferredTextLanguage(subtitle.getLanguage()).build();
                // Only the preference changes; the track selector picks the matching text track
                // from the sources already merged.
                trackSelector.setParameters(newSelectionParameters);
            }
        }
    }

    public void attachSubtitleView(final SubtitleView subtitleView) {
        // Each call adds another listener; the view is null-checked when cues arrive, and cues are
        // then discarded.
        this.player.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                if (subtitleView != null) {
                    subtitleView.setCues(cueGroup.cues);
                }
            }
        });
    }

    /**
     * Registered by prepare; forwards player events to whichever session is current.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Compared with the stored state, so repeated reports are dropped; the state is stored
            // even when no session exists.
            boolean isChanged = ExoVideoPlayer.this.playbackState != playbackState;
            ExoVideoPlayer.this.playbackState = playbackState;
            if (!isChanged || session == null) {
                return;
            }

            // The ExoPlayer state constants are 2 for buffering, 3 for ready and 4 for ended; 1
            // (idle) updates the stored state but triggers no callback.
            switch (playbackState) {
                case 2: // buffering
                    session.listener.onBuffering();
                    break;
                case 3: // ready
                    session.listener.onReady();
                    break;
                case 4: // ended
                    session.listener.onEnded();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (session == null) {
                return;
            }

            String errorMessage;
            errorMessage = error.getMessage();

            session.listener.onError(errorMessage);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (session == null) {
                return;
            }

            // Forwards the video size in pixels.
            session.listener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    };

    //==============================================================================================
    // Classes
    //==============================================================================================

    class PlaybackSession {
        //==========================================================================================
        // Member Fields
        //==========================================================================================
        private final Uri uri;
        /**
         * Gets this session's callbacks through the outer playerListener, but only while this
         * session is the current one.
         */
        private final PlayerListener listener;
        /**
         * Wraps the current SurfaceTexture; it belongs to this session and is freed by
         * releaseSurface.
         */
        private Surface surface;

        /**
         * Set by release; every method that calls ensureOpen throws after that.
         */
        private boolean closed = false;

        //==========================================================================================
        // Construction
        //==========================================================================================

        PlaybackSession(Uri uri, PlayerListener listener, boolean fromFile) {
            this.uri = uri;
            this.listener = listener;


            // The list is empty only if prepare never ran; the player is then left unprepared.
            if(subtitleTracks.size() > 0) {
                // Rebuilds subtitleSources from scratch before the main source is added.
                buildSubtitleSources(subtitleTracks,fromFile);
                MediaSource initialMediaSource = createMediaSource(uri,"");

                // Index 0 keeps the video first in the merge, and selectSubtitle relies on this
                // list still holding it.
                subtitleSources.add(0, initialMediaSource);
                MediaSource[] newMediaSources = new MediaSource[subtitleSources.size()];
                newMediaSources = subtitleSources.toArray(newMediaSources);
                MergingMediaSource newMediaSource = new MergingMediaSource(newMediaSources);
                // Video and subtitles start in the merged, subtitles-on state.
                player.prepare(newMediaSource, false, false);
                subtitlesOff = false;
            }
        }

        //==========================================================================================
        // Private Methods
        //==========================================================================================

        private void ensureOpen() {
            if (closed) {
                throw new IllegalStateException("this connection was closed");
            }
        }

        private void releaseSurface() {
            if (surface != null) {
                // The player is detached first, so it no longer holds the surface when the surface
                // is released.
                player.setVideoSurface(null);
                surface.release();
                surface = null;
            }
        }

        int getCurrentWindowIndex() {
            return player.getCurrentWindowIndex();
        }
        public float getPlaybackSpeed() {
          return player.getPlaybackParameters().speed;
        }
        int getCurrentPosition() {
            // Milliseconds, narrowed to int.
            return (int) player.getCurrentPosition();
        }
        int getDuration() {
            long duration = player.getDuration();
            // C.TIME_UNSET, reported while the duration is unknown, becomes 0.
            return duration == C.TIME_UNSET ? 0 : (int) duration;
        }
        int getBufferedPercentage() {
            return player.getBufferedPercentage();
        }

        Uri getUri(){
            return uri;
        }

        //==========================================================================================
        // Public Methods
        //==========================================================================================

        boolean isPlaying(){
            ensureOpen();
            return player.isPlaying();
        }

        void pause() {
            ensureOpen();
            player.setPlayWhenReady(false);
            clearKeepScreenOn();
        }

        void play() {
            ensureOpen();

            // Playback starts once the player is ready; the screen stays on until pause or
            // release.
            player.setPlayWhenReady(true);
            setKeepScreenOn();
        }

        void restart() {
            // Seeks to position 0 of the current item and leaves play or pause as it is.
            this.seekTo(0);
        }

        void seekTo(long position) {
            ensureOpen();

            // An IndexOutOfBoundsException is logged and swallowed, which leaves the position
            // unchanged.
            try {
                player.seekTo(position);
            } catch (IndexOutOfBoundsException ex) {
                AppLog.errorThrowable(ex.getMessage(), ex);
            }
        }

        void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            ensureOpen();

            // The previous surface is always released first; a null texture only detaches.
            releaseSurface();

            if (surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
                player.setVideoSurface(surface);
            }
        }

        void setPlaybackSpeed(float speed) {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameters);

            // Changing the speed also starts playback and sets keep-screen-on.
            this.play();
        }

        void release() {
            ensureOpen();
            // Marked closed first, so a second release throws; releaseSession avoids this because
            // session is set to null below.
            closed = true;

            releaseSurface();
            // Stops the shared player but keeps it for the next session.
            player.stop();
            // Clearing the outer reference makes playerListener ignore further events.
            session = null;
            clearKeepScreenOn();
            listener.onRelease();
        }
    }

    void buildSubtitleSources(ArrayList<SubtitleObject> subtitles, boolean loadLocalFiles) {
        subtitleSources.clear();
        // Each subtitle source is a WebVTT file loaded through a data source factory that carries
        // this app's user agent.
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this.context, Util.getUserAgent(context, "com.dorvora.android.acmobileandroidzebra"));

        for (SubtitleObject subtitle : subtitles
        ) {
            // Entries without a language or a value are skipped, so the list can be shorter than
            // subtitles.
            if (subtitle.getLanguage() != null && subtitle.getValue() != null) {
                SingleSampleMediaSource source;
                // In local mode the value is a file path; otherwise it is parsed as a URI.
                if (loadLocalFiles) {
                    source = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(new MediaItem.Subtitle(Uri.fromFile(new File(subtitle.getValue())), "text/vtt", subtitle.getLanguage()), 0L);

                } else {
                    source = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(new MediaItem.Subtitle(Uri.parse(subtitle.getValue()), "text/vtt", subtitle.getLanguage()), 0L);
                }

                subtitleSources.add(source);
            }
        }
    }

    private MediaSource createMediaSource (Uri uri, String language){
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this.context, Util.getUserAgent(context, "com.dorvora.android.acmobileandroidzebra"));

        // Stores the progressive source in mediaSource as well as returning it, because
        // selectSubtitle reuses it.
        return this.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

    }
}
