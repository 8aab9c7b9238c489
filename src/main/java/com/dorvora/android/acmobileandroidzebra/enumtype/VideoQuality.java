/*
 * Picks a video URI for a programme by walking resolution keys in preference order against the
 * PrgDetail's tag map, its cover path and its attribute map. The quality level is either passed in
 * directly or read from the stored setting, which must parse as a constant name. Each constant
 * exposes its own key list through getResolutions, while getUri reads the shared static arrays
 * directly and copies them into one search list.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import android.content.Context;

import app.net.VideoSettings;

import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

public enum VideoQuality {
    MIDDLE {
        @Override
        public String[] getResolutions() {
            return VideoQuality.getMiddleResolutions();
        }
    },

    HIGH {
        @Override
        public String[] getResolutions() {
            return VideoQuality.getHighResolutions();
        }
    };

    private static final String VIDEO_QUALITY_224K = "224k";

    private static final String VIDEO_QUALITY_224P = "224p";

    private static final String VIDEO_QUALITY_240K = "240k";

    private static final String VIDEO_QUALITY_240P = "240p";

    private static final String VIDEO_QUALITY_480P = "480p";

    private static final String VIDEO_QUALITY_480K = "480k";

    private static final String VIDEO_QUALITY_720K = "720k";

    private static final String VIDEO_QUALITY_720P = "720p";

    /**
     * Array order is search order: getUri takes the first key in this sequence that has a
     * non-empty value.
     */
    private static final String[] middleResolutions = new String[]{VIDEO_QUALITY_224K, VIDEO_QUALITY_224P, VIDEO_QUALITY_240P, VIDEO_QUALITY_240K};

    private static final String[] highResolutions = new String[]{VIDEO_QUALITY_480P, VIDEO_QUALITY_480K, VIDEO_QUALITY_720K, VIDEO_QUALITY_720P};

    public abstract String[] getResolutions();

    public static String getUri(final Context context, final PrgDetail prgDetail, final boolean videoSecond, final String checkCode) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly MIDDLE or
        // HIGH, and NullPointerException when it is null.
        final VideoQuality videoQuality = VideoQuality.valueOf(VideoSettings.getVideoQuality(context));
        return getUri(videoQuality, prgDetail, videoSecond, checkCode);
    }

    public static String getUri(final VideoQuality videoQuality, final PrgDetail prgDetail, final boolean videoSecond, final String checkCode) {
        // High quality falls back to middle resolutions when no high one is available
        final ArrayList<String> resList = new ArrayList<String>();
        if (VideoQuality.HIGH == videoQuality) {
            resList.addAll(Arrays.asList(getHighResolutions()));
            resList.addAll(Arrays.asList(getMiddleResolutions()));
        } else {
            resList.addAll(Arrays.asList(getMiddleResolutions()));
        }

        // Both stay empty when nothing matches, so the method then returns an empty string and
        // logs an empty resolution.
        String uri = "";
        String res_key = "";
        // The tag map and cover path are searched only when this flag is set; otherwise the search
        // goes straight to attributes.
        if (videoSecond) {
            for (final String res : resList) {
                if (prgDetail.getTagMap().containsKey(res)
                        && StringUtil.isNotEmpty(prgDetail.getTagMap().get(res))) {
                    uri = prgDetail.getTagMap().get(res);
                    res_key = res;
                    break;
                } else if (StringUtil.isEmpty(uri)
                        && StringUtil.isNotEmpty(prgDetail.getCoverPath())) {
                    uri = prgDetail.getCoverPath();
                    res_key = "other";
                }
            }
        }

        // Attributes are read only when neither a tag nor the cover path gave a URI. checkCode is
        // appended only on this path, and only when an attribute gave a URI.
        if (StringUtil.isEmpty(uri)) {
            for (final String res : resList) {
                if (prgDetail.getAttributes().containsKey(res)
                        && StringUtil.isNotEmpty(prgDetail.getAttributes().get(res))) {
                    uri = prgDetail.getAttributes().get(res);
                    res_key = res;
                    break;
                }
            }
            if (StringUtil.isNotEmpty(uri)) {
                uri += "&ext=" + checkCode;
            }
        }
        // The log line records which key supplied the URI, or other for the cover path.
        AppLog.debugTagged(VideoQuality.class, "" + videoQuality.name() + ",resolution=" + res_key + ",uri=" + uri);
        return uri;
    }

    static String[] getMiddleResolutions() {
        return middleResolutions;
    }

    static String[] getHighResolutions() {
        return highResolutions;
    }
}
