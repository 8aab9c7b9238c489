/*
 * Pairs each player rotation choice with an Android ActivityInfo screen orientation constant,
 * which getScreen returns boxed.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import android.content.pm.ActivityInfo;

public enum VideoPlayerRotate {
    /**
     * UNSPECIFIED maps to SCREEN_ORIENTATION_SENSOR, not SCREEN_ORIENTATION_UNSPECIFIED, so this
     * choice lets the device sensor decide the orientation.
     */
    UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),

    ;

    private Integer screen;

    VideoPlayerRotate(Integer screen) {
        this.screen = screen;
    }

    public Integer getScreen() {
        return screen;
    }
}
