// Stand-in for the legacy GCM client (stubs/): play-services-gcm is not served; the app only
// takes its instance and keeps it.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }
}
