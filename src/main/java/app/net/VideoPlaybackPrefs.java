/*
 * Remembers, per video id, a playback position and a video URL in a preferences file named after
 * the player activity class, plus one plain playing-state flag. Per-video keys are never the raw
 * id: buildPrefKey appends a fixed suffix and hashes the result, and the URL key adds a vdo:
 * prefix first so the two entries for one id land under different keys. Save, get and clear must
 * all route through buildPrefKey to reach the same entries.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvora.android.acmobileandroidzebra.activity.VideoPlayerActivity;

import crypto.Hashing;

/**
 * Video Playback Preferences
 * Manage setting playback position
 *
 */
public class VideoPlaybackPrefs {
    private static final String videoPrefsName = VideoPlayerActivity.class.getName();

    /**
     * Get video position playback
     * @return prevPlaybackPosition
     */
    public static Integer getPlaybackPosition(Context context, String videoId) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_MULTI_PROCESS);
        // Returns 0 when nothing was saved for this id.
        return myPrefs.getInt(VideoPlaybackPrefs.buildPrefKey(videoId), 0);
    }

    /**
     * Get video url
     * @return videoUrl
     */
    public static String getVideoUrl(Context context, String videoId) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        // Returns null when no URL was saved, unlike the position getter's 0.
        return myPrefs.getString(buildPrefKey("vdo:" + videoId), null);
    }

    public static void clearVideoState(Context context, String videoId) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();

        // Removes both hashed entries for the id; the playing-state flag is left alone.
        dataPrefs.remove(VideoPlaybackPrefs.buildPrefKey(videoId));
        dataPrefs.remove(VideoPlaybackPrefs.buildPrefKey("vdo:" + videoId));

        dataPrefs.apply();
    }

    /**
     * Clear video playing state
     */
    public static void clearPlayingState(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        // Plain, unhashed key shared by all videos.
        dataPrefs.remove("KEY_STATE_VIDEO");
        dataPrefs.apply();
    }

    public static void setPlayingState(Context context, boolean isPlayingStateVideo) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putBoolean("KEY_STATE_VIDEO", isPlayingStateVideo);
        dataPrefs.apply();
    }

    /**
     * Make pref key(hashing)
     * key = Hashing(contentTitle + privateSecretKey)
     */
    private static String buildPrefKey(final String contentTitle) {
        // Changing this suffix changes every derived key, orphaning all positions and URLs already
        // stored.
        String privateSecretKey = "h!UtY8";
        return Hashing.hash(contentTitle + privateSecretKey);
    }

    public static void savePlaybackPosition(Context context, String videoId, int position) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putInt(VideoPlaybackPrefs.buildPrefKey(videoId), position);
        dataPrefs.apply();
    }

    public static void saveVideoUrl(Context context, String videoId, String videoUrl) {
        SharedPreferences myPrefs = context.getSharedPreferences(videoPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString(VideoPlaybackPrefs.buildPrefKey("vdo:" + videoId), videoUrl);
        dataPrefs.apply();
    }
}
