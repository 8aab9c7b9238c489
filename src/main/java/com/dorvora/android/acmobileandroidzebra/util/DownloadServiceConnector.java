package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The one connection to the download service. Once the service is bound, its Messenger is kept
 * here for everyone that sends it keys, and the waiting callback is told.
 */
public class DownloadServiceConnector {

    public interface ServiceCallback {
        void onConnected();
    }

    private static Messenger messenger;
    private static boolean bound = false;
    private static ServiceCallback callback;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            bound = true;
            ServiceCallback waiting = callback;
            if (waiting != null) {
                waiting.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
            bound = false;
        }
    };

    public static ServiceConnection getConnection() {
        return connection;
    }

    public static boolean isBound() {
        return bound;
    }

    /** The service's Messenger, or null while it is not connected. */
    public static Messenger getMessenger() {
        return messenger;
    }

    /** Called once the service connects; null clears it. */
    public static void setCallback(ServiceCallback serviceCallback) {
        callback = serviceCallback;
    }
}
