/*
 * Checks whether one fixed package is installed on the device by asking the package manager for
 * its info; a name-not-found error means it is absent.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallUtils {
    public static boolean isGoogleDocsInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        int flags = PackageManager.GET_ACTIVITIES;
        String packageName = "com.google.android.apps.docs";
        try {
            // The returned info is discarded; only whether this lookup throws decides the answer.
            pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
