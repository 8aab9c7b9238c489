/*
 * Notifies a registered listener when a Wi-Fi state change broadcast finds Wi-Fi fully disabled.
 */
package com.dorvora.android.acmobileandroidzebra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiStateChangeReceiver extends BroadcastReceiver {
    public interface WifiDisabledListener {
        void onWifiDisabled();
    }

    private WifiDisabledListener listener;

    public void setListener(WifiDisabledListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) return;

        // The current state is read from WifiManager, not from the broadcast's extras.
        WifiManager wm = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Only the disabled state triggers the listener; disabling, enabling and enabled states
        // are ignored.
        if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            if (listener != null) listener.onWifiDisabled();
        }
    }
}
