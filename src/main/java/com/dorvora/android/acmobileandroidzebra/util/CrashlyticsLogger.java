/*
 * Sends a breadcrumb string to Crashlytics behind a constant switch that AppLog also reads before
 * each Crashlytics call.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger {

    static final boolean enabled = true;

    public static void logToCrashlytics(String text) {
        if (enabled) {
            FirebaseCrashlytics.getInstance().log(text);
        }
    }
}
