/*
 * Reads device and display facts for the rest of the app and opens the developer settings screen.
 * It provides the rounded screen diagonal, a brand, model and size string, the orientation
 * constant that locks the current rotation, the app's own log lines, the tablet size class and the
 * USB-debugging state. Every method is static. getDeviceInfo builds on getScreenDiagonalInches,
 * and getScreenOrientation consults isKindleDevice to swap the two landscape constants for the
 * model strings that method lists.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.ProgramFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;

public class DeviceUtils {

    /**
     * 端末画面インチの算出　
     * @param context コンテキスト
     * @return 端末画面インチ
     */
    public static double getScreenDiagonalInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // widthPixels divided by xdpi is a float division giving physical inches. For example,
        // 1080 px at 440 dpi is about 2.45 in and 1920 px is about 4.36 in, so the sum below is
        // sqrt(6.03 + 19.04), about 5.01.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        // Rounds half up to whole inches, so 5.01 becomes 5.0 and 5.5 becomes 6.0. The value stays
        // a double, which is why the printed size ends in ".0".
        return new BigDecimal(screenInches).setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 端末情報: brand, model and screen size in inches, e.g. "google Pixel 7 6.0"
     * @param context コンテキスト
     * @return 端末情報
     */
    public static String getDeviceInfo(Context context) {
        return Build.BRAND + " " + Build.MODEL + " " + getScreenDiagonalInches(context);
    }

    /**
     * 現在の画面の向きを固定するための向き定数を算出　
     * @param activity アクティビティ
     * @return 画面の向き定数
     */
    @SuppressLint("NewApi")
    public static int getScreenOrientation(final Activity activity) {
        int orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int screenOrientation = activity.getResources().getConfiguration().orientation;

        // In portrait, rotation 0 or 270 locks to PORTRAIT and rotation 90 or 180 locks to
        // REVERSE_PORTRAIT.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                AppLog.debug(Build.MODEL + ":orientation = ORIENTATION_PORTRAIT,rotation=" + rotation +
                                              ",fixed=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT");
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                AppLog.debug(Build.MODEL + ":orientation = ORIENTATION_PORTRAIT,rotation=" + rotation +
                                              ",fixed=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT");
            }
        } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, rotation 0 or 90 normally locks to LANDSCAPE and 180 or 270 to
            // REVERSE_LANDSCAPE. When isKindleDevice is true the two constants are swapped.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (isKindleDevice()) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                AppLog.debug(Build.MODEL + ":orientation = ORIENTATION_LANDSCAPE,rotation=" + rotation +
                                              ",fixed=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE");
            } else {
                if (isKindleDevice()) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                AppLog.debug(Build.MODEL + ":orientation = ORIENTATION_LANDSCAPE,rotation=" + rotation +
                                              ",fixed=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE");
            }
        } else {
            // Any configuration other than portrait or landscape leaves the orientation unlocked.
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return orientation;
    }

    /**
     * ログの読み込み
     * @return ログ
     * @throws IOException I/O例外
     */
    public static String readLogcat() throws IOException {
        // Runs logcat once: -d dumps the buffer and exits, -v time adds timestamps, and -s keeps
        // only the ACMobile tag at verbose level while silencing all other tags.
        Process process = Runtime.getRuntime().exec("logcat -d -v time -s ACMobile:V");
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        StringBuilder log=new StringBuilder();
        String line = "";
        String seprator = System.getProperty("line.separator");
        try {
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(seprator);
            }
        } finally {
            // Closing the reader and destroying the process in finally ends the child process even
            // when reading throws.
            bufferedReader.close();
            process.destroy();
        }
        return log.toString();
    }

    /***
     * 指定のビューのキーボードを非表示にします。
     * @param context コンテキスト
     * @param v ビュー
     */
    public static void hideKeyboard(Context context, View v) {
        try{
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure, such as a null view or a missing service, is only logged, so callers
            // never receive an exception from this method.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            AppLog.errorTagged(ProgramFragment.class, e.getMessage());
        }
    }

    /**
     * タブレットレイアウトの指定
     * @param context アプリケーションコンテキスト
     * @return タブレットレイアウトの場合はtrue,そのほかはfalse
     */
    public static boolean isTabletLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Only the XLARGE size bucket counts, so LARGE screens return false.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Amazonの端末かどうか
     *
     * @return Amazonの端末の場合、true
     */
    public static boolean isKindleDevice() {
        // True only when Build.MODEL exactly equals one of the eight listed strings; the
        // comparison is case-sensitive.
        if ("KFTT".equals(Build.MODEL)) {
            return true;
        } else if ("KFJWA".equals(Build.MODEL) || "KFJWI".equals(Build.MODEL)) {
            return true;
        } else if ("KFSOWI".equals(Build.MODEL)) {
            return true;
        } else if ("KFTHWA".equals(Build.MODEL) || "KFTHWI".equals(Build.MODEL)
                   || "KFAPWA".equals(Build.MODEL) || "KFAPWI".equals(Build.MODEL)) {
                return true;
        }
        return false;
    }

    /**
     * USBデバッグが有効かどうか
     *
     * @param context コンテキスト
     * @return USBデバッグが有効の場合true
     */
    @SuppressLint("InlinedApi")
    public static boolean isAdbEnabled(Context context) {
        int isEnabled;
        // A missing setting reads as 0, which means disabled; any non-zero value counts as
        // enabled.
        isEnabled = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0);
        return isEnabled != 0;
    }

    /**
     * デベロッパーオプション
     *
     * @param context アプリケーションコンテキスト
     */
    public static void openDeveloperSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warnThrowable(e.getMessage(), e);
            // If no activity handles the standard settings action, a second, literal action string
            // is tried. If that also fails, the user only sees the turn_off_debug message.
            Intent intent2 = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (ActivityNotFoundException e2) {
                AppLog.warnThrowable(e.getMessage(), e2);
                CampusUtils.showMessage(context, context.getString(R.string.turn_off_debug));
            }
        }
    }

}
