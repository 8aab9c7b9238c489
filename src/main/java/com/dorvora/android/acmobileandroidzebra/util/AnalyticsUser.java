package com.dorvora.android.acmobileandroidzebra.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Ties the reports the app sends to the signed-in account.
 */
public class AnalyticsUser {

    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId != null ? userId : "");
    }
}
