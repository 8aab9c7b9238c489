/*
 * Reduces the current screen size in pixels to its simplest width:height ratio string, dividing
 * both sides by their greatest common divisor from a recursive Euclidean helper.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowMetrics;

public class AspectRatioUtils {

    public static String getScreenAspectRatio(Activity activity) {
        int width, height;

        // From API 30 the bounds of the current window are used; older versions read the display's
        // real size, with no system bars subtracted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            width = metrics.getBounds().width();
            height = metrics.getBounds().height();
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
        }

        // Example: 1080 by 2400 gives a divisor of 120 and the string "9:20"; width always comes
        // first, so the ratio follows the current orientation.
        int gcd = gcd(width, height);
        return (width / gcd) + ":" + (height / gcd);
    }

    /**
     * Euclid's algorithm: gcd(1080, 2400) recurses through (2400, 1080), (1080, 240) and (240,
     * 120), and stops at (120, 0) with 120.
     */
    public static int gcd(int width, int height) {
        if (height == 0) {
            return width;
        } else {
            return gcd(height, width % height);
        }
    }
}
