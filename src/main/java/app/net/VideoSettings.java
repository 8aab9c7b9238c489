/*
 * Reads and writes video and attachment settings in the default shared preferences, each getter
 * supplying a default when its key is unset. Enum settings are stored as constant names and turned
 * back into enums with valueOf, except video quality, which is returned as the raw name string.
 * isOatPlayerEnabled keeps no key of its own.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.enumtype.ImageResolution;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoQuality;
import com.dorvora.android.acmobileandroidzebra.util.FeatureFlags;

/**
 * Video Settings
 */
public class VideoSettings {

    public static AttachFileLocation getSavingLocation(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // valueOf throws IllegalArgumentException if the stored string is not an
        // AttachFileLocation constant name.
        return AttachFileLocation.valueOf(prefs.getString("saving_location", AttachFileLocation.INTERNAL_STORAGE.name()));
    }

    public static Integer getPlaybackSpeed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Default 10 when unset; otherwise whatever setPlaybackSpeed last stored.
        return preferences.getInt("playback_speed", 10);
    }

    public static ImageResolution getImageResolution(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Default is the SIZE_640x480 name; a stored name must match an ImageResolution constant
        // exactly, case included.
        return ImageResolution.valueOf(prefs.getString("image_resolution", ImageResolution.SIZE_640x480.name()));
    }

    public static VideoPlayerRotate getLectureRotate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return VideoPlayerRotate.valueOf(prefs.getString("lecture_rotate", VideoPlayerRotate.UNSPECIFIED.name()));
    }

    public static Boolean getUsing3g(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("using_3g", false);
    }

    public static Boolean getVariablePlaybackSpeed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the user never set it, the default is on only if FeatureFlags reports it both
        // enabled and available.
        return prefs.getBoolean("variable_playback_speed", FeatureFlags.isEnabled() && FeatureFlags.isAvailable());
    }

    /** The variable-speed setting also picks OatVideoPlayer over VideoPlayerActivity. */
    public static boolean isOatPlayerEnabled(Context context) {
        return getVariablePlaybackSpeed(context);
    }

    public static String getVideoQuality(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return getVideoQuality(prefs);
    }

    /**
     * Overload for callers already holding the preferences; returns MIDDLE's name by default, not
     * a VideoQuality.
     */
    public static String getVideoQuality(SharedPreferences prefs) {
        return prefs.getString("video_quality", VideoQuality.MIDDLE.name());
    }

    public static void setPlaybackSpeed(Context context, Integer playbackSpeed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Unboxes playbackSpeed, so null throws NullPointerException and nothing is written.
        editor.putInt("playback_speed", playbackSpeed);
        editor.apply();
    }

    public static void setUsing3g(Context context, Boolean using3g) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Null using3g likewise throws on unboxing.
        editor.putBoolean("using_3g", using3g);
        editor.apply();
    }
}
