package com.dorvora.android.acmobileandroidzebra.exoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Video surface of the lecture player. It draws the ExoPlayer of an {@link ExoVideoPlayer} on a
 * TextureView, shows its subtitles, keeps the video's aspect ratio and reports the playback
 * events to a {@link VideoListener}. Positions and durations are in milliseconds.
 */
public class ExoVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * Playback events of the view.
     */
    public interface VideoListener {
        void onError(String message);

        /**
         * The first time the source is ready to play.
         */
        void onPrepared();

        void onVideoSizeChanged(int width, int height);

        void onCompletion();

        void onLoadingStart();

        void onStarted();

        /**
         * The player window has the focus again, after the controller dialog over it went away.
         */
        void onControllerHidden();

        void onPlayerStateChanged();
    }

    /**
     * Puts a still of the source into the preview image shown until the video is ready.
     */
    public interface ThumbnailProvider {
        void loadThumbnail(Uri source, ImageView target);
    }

    private final TextureView textureView;
    private final SubtitleView subtitleView;
    private final ImageView previewView;

    private ExoVideoPlayer videoPlayer;
    private ExoVideoPlayer.PlaybackSession session;
    private VideoListener videoListener;
    private ThumbnailProvider thumbnailProvider;
    private SurfaceTexture surfaceTexture;
    private Uri source;
    private long stoppedPosition;
    private int bufRate;
    private int position;
    private Resolution resolution;
    private boolean prepared;
    private boolean previewEnabled;
    private boolean courseMenuEnabled;

    private final ExoVideoPlayer.PlayerListener playerListener = new ExoVideoPlayer.PlayerListener() {
        @Override
        public void onReady() {
            previewView.setVisibility(View.GONE);
            if (!prepared) {
                prepared = true;
                if (videoListener != null) {
                    videoListener.onPrepared();
                }
            }
            notifyStateChanged();
        }

        @Override
        public void onBuffering() {
            if (videoListener != null) {
                videoListener.onLoadingStart();
            }
        }

        @Override
        public void onEnded() {
            notifyStateChanged();
            if (videoListener != null) {
                videoListener.onCompletion();
            }
        }

        @Override
        public void onError(String error) {
            if (videoListener != null) {
                videoListener.onError(error);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            resolution = new Resolution(width, height);
            requestLayout();
            if (videoListener != null) {
                videoListener.onVideoSizeChanged(width, height);
            }
        }

        @Override
        public void onRelease() {
            prepared = false;
        }
    };

    public ExoVideoView(Context context) {
        this(context, null);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setVisibility(View.GONE);
        addView(previewView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        subtitleView = new SubtitleView(context);
        subtitleView.setVisibility(View.GONE);
        addView(subtitleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    //==============================================================================================
    // Set-up
    //==============================================================================================

    /**
     * The player must have been prepared, so that its subtitle tracks are loaded before a source
     * is set.
     */
    public void setExoVideoController(ExoVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
        videoPlayer.attachSubtitleView(subtitleView);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public void setThumbnailProvider(ThumbnailProvider provider) {
        this.thumbnailProvider = provider;
    }

    /**
     * Opens a new playback session for the source. A "file" URI reads its subtitles from local
     * files, any other URI from the network.
     */
    public void setSource(Uri uri) {
        if (videoPlayer == null) {
            throw new IllegalStateException("no ExoVideoPlayer set");
        }
        prepared = false;
        source = uri;
        session = videoPlayer.createSession(uri, playerListener, "file".equals(uri.getScheme()));
        if (surfaceTexture != null) {
            session.setSurfaceTexture(surfaceTexture);
        }
        if (previewEnabled) {
            previewView.setImageDrawable(null);
            if (thumbnailProvider != null) {
                thumbnailProvider.loadThumbnail(uri, previewView);
            }
            previewView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While enabled, a preview image covers the view from setSource until the video is ready.
     */
    public void setPreviewEnabled(boolean enabled) {
        this.previewEnabled = enabled;
        if (!enabled) {
            previewView.setVisibility(View.GONE);
        }
    }

    /**
     * Lifts the subtitles above the course selection bar shown at the bottom of the video.
     */
    public void enableCourseMenu() {
        courseMenuEnabled = true;
        subtitleView.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION * 3);
    }

    //==============================================================================================
    // Playback
    //==============================================================================================

    public boolean isPlaying() {
        return session != null && session.isPlaying();
    }

    public int getCurrentPosition() {
        // As getCurrentBufRate: other threads get the position last read on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            position = session == null ? 0 : session.getCurrentPosition();
        }
        return position;
    }

    /**
     * 0 until the source is prepared.
     */
    public int getDuration() {
        return session == null || !prepared ? 0 : session.getDuration();
    }

    /**
     * Percentage of the media that is buffered, from 0 to 100.
     */
    public int getCurrentBufRate() {
        // The player answers on its own (the main) thread only; other threads get the last value
        // read there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bufRate = session == null ? 0 : session.getBufferedPercentage();
        }
        return bufRate;
    }

    public float getCurrentPlaySpeed() {
        return session == null ? 1.0F : session.getPlaybackSpeed();
    }

    public void play() {
        if (!reopen()) {
            return;
        }
        session.play();
        notifyStarted();
    }

    /**
     * Plays at the given speed.
     */
    public void play(float speed) {
        setPlaybackSpeed(speed);
    }

    /**
     * Plays, from the beginning when restart is true.
     */
    public void start(boolean restart) {
        if (!reopen()) {
            return;
        }
        if (restart) {
            session.restart();
        }
        play();
    }

    public void pause() {
        if (session == null) {
            return;
        }
        session.pause();
        notifyStateChanged();
    }

    public void seekTo(long position) {
        if (session != null) {
            session.seekTo(position);
        }
    }

    /**
     * Applies the speed and plays on at it.
     */
    public void setPlaybackSpeed(float speed) {
        if (!reopen()) {
            return;
        }
        session.setPlaybackSpeed(speed);
        session.play();
        notifyStarted();
    }

    /**
     * Pauses at the beginning, so that the lecture can be played again.
     */
    public void resetPlayback() {
        if (session == null) {
            return;
        }
        session.pause();
        session.restart();
        notifyStateChanged();
    }

    /**
     * Closes the session. Playing again opens the same source anew, from where it stopped.
     */
    public void stop() {
        if (session == null) {
            return;
        }
        ExoVideoPlayer.PlaybackSession closing = session;
        stoppedPosition = closing.getCurrentPosition();
        session = null;
        closing.release();
        notifyStateChanged();
    }

    /**
     * Opens the last source again after stop. False when there is nothing to play.
     */
    private boolean reopen() {
        if (session != null) {
            return true;
        }
        if (source == null || videoPlayer == null) {
            return false;
        }
        setSource(source);
        session.seekTo(stoppedPosition);
        return true;
    }

    private void notifyStarted() {
        if (videoListener != null) {
            videoListener.onStarted();
        }
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        if (videoListener != null) {
            videoListener.onPlayerStateChanged();
        }
    }

    //==============================================================================================
    // Subtitles
    //==============================================================================================

    public void setSubtitle(SubtitleObject subtitle) {
        if (videoPlayer != null) {
            videoPlayer.selectSubtitle(subtitle);
        }
    }

    public void setVisibleSubTitleView(boolean visible) {
        subtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Subtitles are drawn larger in landscape, where the video fills the screen height.
     */
    public void setUpSubTitleView(boolean landscape) {
        subtitleView.setFractionalTextSize(landscape ? SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.25F
                : SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);
        if (!courseMenuEnabled) {
            subtitleView.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION);
        }
    }

    //==============================================================================================
    // Size
    //==============================================================================================

    public int getVideoWidth() {
        return resolution == null ? 0 : resolution.getWidth();
    }

    public int getVideoHeight() {
        return resolution == null ? 0 : resolution.getHeight();
    }

    /**
     * Width over height of the video, or 0 while its size is unknown.
     */
    public double getDispAspectRatio() {
        if (resolution == null || resolution.getHeight() == 0) {
            return 0.0;
        }
        return (double) resolution.getWidth() / resolution.getHeight();
    }

    /**
     * Back to the full width of the parent, with the height following the video's aspect ratio.
     */
    public void resetVideoSize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }

    /**
     * Narrows the video to the given width, with the height following the video's aspect ratio.
     */
    public void setChangeVideo(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && width > 0) {
            params.width = width;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }

    /**
     * A height that is not fixed follows the width at the video's aspect ratio (16:9 until the
     * size is known), and shrinks the width when the parent offers less height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY && width > 0) {
            double ratio = getDispAspectRatio();
            if (ratio <= 0) {
                ratio = 16.0 / 9.0;
            }
            int height = (int) Math.round(width / ratio);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (heightMode == MeasureSpec.AT_MOST && maxHeight > 0 && height > maxHeight) {
                height = maxHeight;
                width = (int) Math.round(height * ratio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && videoListener != null) {
            videoListener.onControllerHidden();
        }
    }

    //==============================================================================================
    // TextureView.SurfaceTextureListener
    //==============================================================================================

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceTexture = texture;
        if (session != null) {
            session.setSurfaceTexture(texture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceTexture = null;
        if (session != null) {
            session.setSurfaceTexture(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
