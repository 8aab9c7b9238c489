// Stand-in for Firebase Crashlytics (stubs/): breadcrumbs and non-fatal reports go to the log,
// since the crash-reporting service can't be reached here.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setUserId(String id) {
        Log.i("Crashlytics", "user " + id);
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
