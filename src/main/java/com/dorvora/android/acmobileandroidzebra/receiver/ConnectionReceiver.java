package com.dorvora.android.acmobileandroidzebra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import connection.ConnectionStateListener;

/**
 * Registered for CONNECTIVITY_ACTION by the screens that show an offline state; passes on whether
 * a network is connected now.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private final ConnectionStateListener listener;

    public ConnectionReceiver(ConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        listener.onNetworkStateChanged(info != null && info.isConnected());
    }
}
