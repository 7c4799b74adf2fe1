/*
 * On each connectivity broadcast, reposts the intent to NotificationCenter as
 * NOTI_NETWORK_STATE_CHANGED. It then looks up the SSID of the connected Wi-Fi network and records
 * it in WifiHistoryList when present. Finally it posts NOTI_WIFI_CONNECTED with that SSID, which
 * is null when no Wi-Fi is connected.
 */
package com.priroren.zdownload.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.list.WifiHistoryList;

public class ConnReceiver extends BroadcastReceiver {

	public static final String WIFI_CONNECTED_NOTIFICATION = "NOTI_WIFI_CONNECTED";

	public static void notifyWifiConnected(Context context) {
		String ssid = getWifiSsid(context);

		// Null or empty SSIDs are kept out of the history, but the notification below is still
		// posted with that value.
		if ((ssid != null) && !ssid.isEmpty()) {
			WifiHistoryList.getInstance().addItem(ssid);
		}

		NotificationCenter.getInstance().postNotification(WIFI_CONNECTED_NOTIFICATION, ssid);
	}

	/**
	 * From Lollipop on it scans all networks for a connected Wi-Fi one; older releases query the
	 * Wi-Fi network type directly. The SSID is returned as WifiManager reports it, often wrapped
	 * in double quotes, and any failure yields null.
	 */
	public static String getWifiSsid(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] nis = manager.getAllNetworks();
				for (Network ni : nis) {
					NetworkInfo netInfo = manager.getNetworkInfo(ni);
					if ((netInfo != null)
							&& (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
							&& netInfo.isConnected()) {
						WifiManager wifiMgr = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						return wifiMgr.getConnectionInfo().getSSID();
					}
				}
			} else
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.isConnected()) {
					WifiManager wifiMgr = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					return wifiMgr.getConnectionInfo().getSSID();
				}
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			NotificationCenter.getInstance().postNotification("NOTI_NETWORK_STATE_CHANGED", intent);
			AppUtils.log("Network state changed - " + intent);
		} catch (Exception e) {
		}

		// Called outside the try, so the Wi-Fi notification is still posted if the state-change
		// post failed.
		notifyWifiConnected(context);
	}
}
