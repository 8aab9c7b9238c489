/*
 * Routes app log messages to Android Logcat under tags that start with "ACMobile". On the error
 * path it also writes a Crashlytics breadcrumb whenever CrashlyticsLogger.enabled is set, and the
 * throwable variants record the exception there as well. Error and warn messages always reach
 * Logcat, while info, debug and verbose are each gated by a static flag declared here. Every
 * method first swaps a null message for the text "null", and the tagged variants build the tag
 * from the class's simple name. The short methods near the end only forward to these, so older
 * call names behave the same way.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppLog {
    // Flags for turning logs on and off
    public final static Boolean verboseEnabled = Boolean.valueOf("false");
    public final static Boolean infoEnabled = Boolean.valueOf("false");
    public final static Boolean debugEnabled = Boolean.FALSE;

    /**
     * Writes at error level under "ACMobile:" plus the simple class name, e.g. Foo.class gives tag
     * "ACMobile:Foo", or "ACMobile:null" with no class; the Crashlytics breadcrumb gets the bare
     * text without the class name.
     */
    public static void errorTagged(Class<?> classname, String text) {
        if (text == null) {
            text = "null";
        }
        if (classname == null) {
            Log.e("ACMobile:null", text);
        } else {
            Log.e("ACMobile:" + classname.getSimpleName(), text);
        }

        if (CrashlyticsLogger.enabled) {
            FirebaseCrashlytics.getInstance().log(text);
        }
    }

    /**
     * Unlike errorTagged, the breadcrumb carries the class name before the text when a class is
     * given, e.g. "Foo load failed"; the throwable is then recorded in Crashlytics after the
     * breadcrumb is written.
     */
    public static void errorTaggedThrowable(Class<?> classname, String text, Throwable e) {
        if (text == null) {
            text = "null";
        }
        if (classname == null) {
            Log.e("ACMobile:null", text, e);

            if (CrashlyticsLogger.enabled) {
                FirebaseCrashlytics.getInstance().log(text);
            }
        } else {
            Log.e("ACMobile:" + classname.getSimpleName(), text, e);

            if (CrashlyticsLogger.enabled) {
                FirebaseCrashlytics.getInstance().log(classname.getSimpleName() + " " + text);
            }
        }

        if (CrashlyticsLogger.enabled) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void error(String text) {
        if (text == null) {
            text = "null";
        }
        Log.e("ACMobile", text);

        if (CrashlyticsLogger.enabled) {
            FirebaseCrashlytics.getInstance().log(text);
        }
    }

    /**
     * Records the exception before writing the breadcrumb, the reverse of the order used in
     * errorTaggedThrowable.
     */
    public static void errorThrowable(String text, Throwable e) {
        if (text == null) {
            text = "null";
        }
        Log.e("ACMobile", text, e);
        if (CrashlyticsLogger.enabled) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log(text);
        }
    }

    public static void infoTagged(Class<?> classname, String text) {
        if (text == null) {
            text = "null";
        }

        // Comparing the Boolean with false unboxes it, so this is a plain test of the flag.
        if (infoEnabled != false) {
            if (classname == null) {
                Log.i("ACMobile:null", text);
            } else {
                Log.i("ACMobile:" + classname.getSimpleName(), text);
            }
        }
    }

    public static void info(String text) {
        if (text == null) {
            text = "null";
        }

        if (infoEnabled != false) {
            Log.i("ACMobile", text);
        }
    }

    public static void infoThrowable(String text, Throwable e) {
        if (text == null) {
            text = "null";
        }

        if (infoEnabled != false) {
            Log.i("ACMobile", text, e);
        }
    }

    public static void debugTagged(Class<?> classname, String text) {
        if (text == null) {
            text = "null";
        }

        if (debugEnabled != false) {
            if (classname == null) {
                Log.d("ACMobile:null", text);
            } else {
                Log.d("ACMobile:" + classname.getSimpleName(), text);
            }
        }
    }

    public static void debug(String text) {
        if (text == null) {
            text = "null";
        }

        if (debugEnabled != false) {
            Log.d("ACMobile", text);
        }
    }

    public static void debugThrowable(String text, Throwable e) {
        if (text == null) {
            text = "null";
        }

        if (debugEnabled != false) {
            Log.d("ACMobile", text, e);
        }
    }

    public static void verboseTagged(Class<?> classname, String text) {
        if (text == null) {
            text = "null";
        }

        if (verboseEnabled != false) {
            if (classname == null) {
                Log.v("ACMobile:null", text);
            } else {
                Log.v("ACMobile:" + classname.getSimpleName(), text);
            }
        }
    }

    public static void verbose(String text) {
        if (text == null) {
            text = "null";
        }

        if (verboseEnabled != false) {
            Log.v("ACMobile", text);
        }
    }

    public static void verboseThrowable(String text, Throwable e) {
        if (text == null) {
            text = "null";
        }

        if (verboseEnabled != false) {
            Log.v("ACMobile", text, e);
        }
    }

    /**
     * Warnings go only to Logcat; neither warn method sends anything to Crashlytics.
     */
    public static void warn(String text) {
        if (text == null) {
            text = "null";
        }

        Log.w("ACMobile", text);
    }

    public static void warnThrowable(String text, Throwable e) {
        if (text == null) {
            text = "null";
        }

        Log.w("ACMobile", text, e);
    }

    /**
     * From here to the end each method only forwards to one above, so changing a target method
     * changes all of its aliases too.
     */
    public static void error(String text, Throwable e) {
        errorThrowable(text, e);
    }

    public static void info(Class<?> classname, String text) {
        infoTagged(classname, text);
    }

    public static void debug(Class<?> classname, String text) {
        debugTagged(classname, text);
    }

    public static void logError(String text) {
        error(text);
    }

    public static void logException(String text, Throwable e) {
        errorThrowable(text, e);
    }

    public static void logInfoFor(Class<?> classname, String text) {
        infoTagged(classname, text);
    }

    public static void logDebug(String text) {
        debug(text);
    }
}
