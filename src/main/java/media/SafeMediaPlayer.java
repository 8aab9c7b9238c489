package media;

import android.media.MediaPlayer;

/**
 * MediaPlayer that remembers whether it has been released, so that callers can check before
 * touching a released player, which would throw IllegalStateException.
 */
public class SafeMediaPlayer extends MediaPlayer {

    private volatile boolean released;

    public boolean isReleased() {
        return released;
    }

    @Override
    public void release() {
        released = true;
        super.release();
    }
}
