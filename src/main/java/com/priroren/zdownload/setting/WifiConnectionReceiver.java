/*
 * Listens for connectivity and Wi-Fi state broadcasts, and on each one posts
 * NOTI_NETWORK_STATE_CHANGED with the intent, then records the current Wi-Fi SSID in
 * WifiHistoryList and posts NOTI_WIFI_CONNECTED with it. registerReceiver must be called with a
 * live Context to start listening, and notifyWifiConnected is also called directly after a
 * permission answer.
 */
package com.priroren.zdownload.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.list.WifiHistoryList;
import com.priroren.zdownload.util.AppUtils;

public class WifiConnectionReceiver extends BroadcastReceiver {

    public static final String WIFI_CONNECTED_NOTI =  "NOTI_WIFI_CONNECTED";

    /**
     * Returns the SSID only when a connected Wi-Fi network is found, else null; any exception also
     * gives null. From API 21 the placeholder "<unknown ssid>" becomes an empty string, while the
     * older branch returns getSSID unchanged.
     */
    public static String getWifiSsid(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                for(Network network : networks) {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {

                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssidName = wifiInfo.getSSID();
                        if (ssidName.equals("<unknown ssid>"))
                            ssidName = "";
                        return ssidName;
                    }
                }
            } else {
                // A null NetworkInfo for the Wi-Fi type would throw here and end as null through
                // the catch.
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssidName = wifiInfo.getSSID();
                    return ssidName;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void registerReceiver(Context context) {
        IntentFilter f = new IntentFilter();
        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        f.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        context.registerReceiver(new WifiConnectionReceiver(), f);
    }

    public static void notifyWifiConnected(Context context) {

        // A null or empty SSID is not stored in the history but is still posted, so observers also
        // hear when no Wi-Fi SSID is known.
        String ssid = getWifiSsid(context);
        if (ssid != null && !ssid.isEmpty()) {
            WifiHistoryList.getInstance().addItem(ssid);
        }

        NotificationCenter.getInstance().postNotification(WIFI_CONNECTED_NOTI, ssid);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Kept in its own try so a failure in posting or logging still lets notifyWifiConnected
        // run.
        try {
            NotificationCenter.getInstance().postNotification("NOTI_NETWORK_STATE_CHANGED", intent);
            AppUtils.log("Network state changed - " + intent);
        } catch (Exception e) {
        }


        notifyWifiConnected(context);

    }
}
