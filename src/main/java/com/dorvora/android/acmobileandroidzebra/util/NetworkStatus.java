/*
 * Takes a one-time snapshot of Wi-Fi, mobile data and overall connectivity at construction, then
 * answers whether the network can be used. The static helpers each build a fresh instance, so
 * every call re-reads the system services. hasAnyConnection accepts any link. hasUsableConnection
 * also honours the video setting that allows carrier data, and checkNetworkAndWarn uses this
 * stricter test, showing a dialog or a toast when it fails.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.net.VideoSettings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;

public class NetworkStatus {

	private Boolean wifiEnabled = false;
	private Boolean wifiConnected = false;
	private Boolean carrierConnected = false;
	private Boolean connected = false;

	/**
	 * Copy of the VideoSettings using-3g setting; when it is true, carrier data counts as usable.
	 */
	private Boolean usingCarrier = false;

	private Context context;

	public NetworkStatus(Context context) {
		this.context = context;
		refreshStatus();
	}

	public static Boolean checkNetworkAndWarn(LectureDownloadActivity activity) {
		NetworkStatus networkStatus = new NetworkStatus(activity);
		if (networkStatus.isUnusable()) {
			// When carrier data is up but the setting does not allow it, a dialog with request
			// code 10000 asks the user, so the activity can handle the answer. Every other failure
			// shows the network_failed toast, and in either case the method returns false.
			if (!networkStatus.usingCarrier) {
				if (networkStatus.carrierConnected) {
					new AlertDialogFragment.Builder(activity)
							.setTitle(activity.getString(R.string.confirm))
							.setMessage(
									StringUtil
											.fromHtml(activity
													.getString(R.string.cannot_use_3g)))
							.setRequestCode(10000)
							.setPositiveLabelRes(R.string.cannot_use_3g_yes)
							.setNegativeLabelRes(R.string.cannot_use_3g_no)
							.show();
				} else {
					CampusUtils.showToast(activity,
							activity.getString(R.string.network_failed));
				}
			} else {
				CampusUtils.showToast(activity,
						activity.getString(R.string.network_failed));
			}
			return false;
		}
		return true;
	}

	private void refreshStatus() {

		// Wi-Fi connections
		final WifiManager wifiManager = (WifiManager) context
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiEnabled = wifiManager.isWifiEnabled();
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Wi-Fi counts as connected only when the current link reports a positive link speed, not
		// merely when Wi-Fi is switched on.
		if (wifiInfo != null && wifiInfo.getLinkSpeed() > 0) {
			AppLog.verbose("wifi LinkSpeed =>" + wifiInfo.getLinkSpeed());
			wifiConnected = true;
		} else {
			wifiConnected = false;
		}

		// Carrier connections
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int state = telephonyManager.getDataState();
		int activity = telephonyManager.getDataActivity();
		// Carrier counts as connected only when data is connected and not dormant; for example,
		// DATA_CONNECTED together with DATA_ACTIVITY_DORMANT gives false.
		carrierConnected = (state == TelephonyManager.DATA_CONNECTED) && (activity != TelephonyManager.DATA_ACTIVITY_DORMANT);

		// Overall connection
		String connectionType = "not found";
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// With no active network, connected keeps its previous value, which is false on a new
		// instance.
		if (activeNetwork != null) {
			connected = activeNetwork.isConnected();
			connectionType = activeNetwork.getTypeName();
		}

		usingCarrier = VideoSettings.getUsing3g(context);

		AppLog.verbose("wifi enable=>" + wifiEnabled + ",wifi connected=>"
				+ wifiConnected + ",carrier connected=>" + carrierConnected
				+ ", using carrier =>" + usingCarrier
				+ ", connectionType=>" + connectionType
				+ ", isConnected =>" + this.connected);
	}

	private Boolean isUnusable() {
		return !hasUsableConnection();
	}

	public static Boolean isWifiConnected(Context context) {
		NetworkStatus networkStatus = new NetworkStatus(context);
		return networkStatus.wifiConnected;
	}

	public static Boolean isOffline(Context ctx, boolean showToast) {
		return checkOffline(ctx, showToast, R.string.network_failed);
	}

	public static Boolean checkOffline(Context ctx, boolean showToast,
			int errorMessageResId) {
		// A null context is treated as offline.
		if (ctx == null) {
			AppLog.error("A context is null and failed getting current network status.");
			return true;
		}
		NetworkStatus networkStatus = new NetworkStatus(ctx);
		Boolean networkDisconnected = networkStatus.isDisconnected();
		if (networkDisconnected && showToast) {
			CampusUtils.showToast(ctx, ctx.getString(errorMessageResId));
		}
		return networkDisconnected;
	}

	public static Boolean isOnline(Context ctx, boolean showToast) {
		return !checkOffline(ctx, showToast, R.string.network_failed);
	}

	/**
	 * Examples: with carrier allowed and only mobile data up, the result is true. With carrier not
	 * allowed and the Wi-Fi link up, Wi-Fi enabled and the active network connected, the result is
	 * true. With carrier not allowed and only mobile data up, the result is false, although
	 * hasAnyConnection would return true.
	 */
	public Boolean hasUsableConnection() {
		if (usingCarrier) {
			// restriction disabled: carrier is usable
			return hasAnyConnection();
		}
		if (wifiConnected)
			return wifiEnabled && connected;
		if (carrierConnected)
			return false;
		return connected;
	}

	public Boolean isDisconnected() {
		return !hasAnyConnection();
	}

	public Boolean hasAnyConnection() {
		if (wifiConnected)
			return true;
		if (carrierConnected)
			return true;
		return connected;
	}

}
