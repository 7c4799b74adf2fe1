/*
 * Answers whether the device is connected over Wi-Fi, Ethernet, WiMAX, mobile or VPN, and whether
 * the download-network setting lets downloads run right now. The static checks ask
 * ConnectivityManager afresh on every call through isNetworkTypeAvailable, while the single
 * INSTANCE keeps a snapshot of the same flags that readState fills on construction and on
 * refreshState. Because isNetworkTypeConnected always requires an unmetered network, a connected
 * Wi-Fi or Ethernet link counts only when the active network is unmetered. bindToTransports keeps
 * one NetworkCallback in the instance and swaps it on each call to route the process's traffic to
 * a chosen kind of network.
 */
package com.priroren.zdownload.setting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.net.ConnectivityManagerCompat;

import com.priroren.zdownload.setting.preference.MultiSelectListPreference;
import com.priroren.zdownload.util.AppUtils;

import java.util.List;

@SuppressWarnings("deprecation")
public class NetworkStateMonitor {

    /**
     * Created eagerly when the class loads, so AppUtils.getAppContext() must already return a context
     * by then.
     */
    static NetworkStateMonitor INSTANCE = new NetworkStateMonitor();

    /**
     * The callback last registered by bindToTransports; kept so the next call can unregister it
     * before registering a new one, and null when nothing is bound.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Snapshot flags written only by readState; they do not follow later changes until
     * refreshState is called. Wi-Fi and Ethernet read false while the active network is metered.
     */
    boolean wifiConnected;
    boolean wimaxConnected;
    boolean mobileConnected;
    boolean ethernetConnected;
    /**
     * Only refreshed on API 21 and up; below that it keeps its initial false.
     */
    boolean vpnConnected;

    NetworkStateMonitor() {
        readState();
    }

    /**
     * Takes the snapshot of the connection flags again, e.g. after the connectivity changed.
     */
    public static void refreshState() {
        getInstance().readState();
    }

    private void readState() {
        ConnectivityManager cm = (ConnectivityManager) AppUtils.getAppContext().getSystemService(AppUtils.getAppContext().CONNECTIVITY_SERVICE);
        ethernetConnected = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_ETHERNET);
        wifiConnected = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIFI);
        wimaxConnected = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIMAX);
        mobileConnected = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_MOBILE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            vpnConnected = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_VPN);
        }
    }

    /**
     * Returns the SSID of the current Wi-Fi connection as WifiManager reports it, or null when any
     * step throws; it does not check that Wi-Fi is connected, so callers check that first, as
     * isDownloadAllowed does.
     */
    public static String getWifiSsid() {
        try {
            WifiManager wifiManager = (WifiManager) AppUtils.getAppContext().getSystemService(AppUtils.getAppContext().WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssidName = wifiInfo.getSSID();

            return ssidName;

        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Always asks for an unmetered network: for Wi-Fi or Ethernet the result also needs the active
     * network to be unmetered, while other types only need to be connected.
     */
    public static boolean isNetworkTypeConnected(ConnectivityManager cm, int type) {
        return isNetworkTypeAvailable(cm, type, true);
    }

    /**
     * Any exception gives false. A network whose NetworkInfo is null because it went away is
     * skipped. The metered test looks at the active network, which need not be the one that
     * matched.
     */
    public static boolean isNetworkTypeAvailable(ConnectivityManager cm, int type, boolean unmeteredRequired) {

        try {
            if (Build.VERSION.SDK_INT >= 21) {

                // From API 21 every network is scanned rather than only the active one, so e.g. a
                // connected VPN and the Wi-Fi under it can both be found.
                Network[] networks = cm.getAllNetworks();
                for(Network network : networks) {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    if (info != null && info.getType() == type && info.isConnected()) {
                        if (unmeteredRequired && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)) {
                            return !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
                        }
                        return true;
                    }
                }

            } else {
                // Below API 21 the per-type lookup is used; a null result makes the next line
                // throw, which the catch turns into false.
                NetworkInfo mInfo = cm.getNetworkInfo(type);
                if (mInfo.isConnected()) {
                    if (unmeteredRequired && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)) {
                        return !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static NetworkStateMonitor getInstance() {
        return INSTANCE;
    }
    /**
     * Reads the int setting "download_network_usage" (default 0) and picks one rule per value
     * below; values above 5 allow downloading and any exception gives false. Wi-Fi and Ethernet
     * here are the unmetered checks, so e.g. usage 0 with Wi-Fi connected but the active network
     * metered gives false.
     */
    public static boolean isDownloadAllowed() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AppUtils.getAppContext().getSystemService(AppUtils.getAppContext().CONNECTIVITY_SERVICE);
            boolean ethernet = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_ETHERNET);
            boolean wifi = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIFI);
            boolean wimax = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIMAX);
            isNetworkTypeConnected(cm, ConnectivityManager.TYPE_MOBILE);

            int usage = AppSettings.getIntPref("download_network_usage", 0);
            if (usage == 0) {
                // WIFI or ETHERNET
                return (wifi || ethernet);
            } else  if (usage == 1) {
                // WIFI or ETHERNET or WIMAX
                return (wifi || ethernet || wimax);
            } else  if (usage == 2) {
                // All Network
                return true;
            } else if (usage == 3) {
                // wifi white list
                if (!wifi)
                    return false;

                // Both an SSID that cannot be read (null) and an empty one refuse the download.
                String ssid = getWifiSsid();
                if (ssid == null || ssid.isEmpty())
                    return false;

                // The white list holds SSIDs chosen from WifiHistoryList in
                // TorrentSettingFragment; containsValue looks the current SSID up in that stored
                // string.
                String prefValue = AppSettings.getStringPref("wifi_white_list", "");
                return MultiSelectListPreference.containsValue(ssid, prefValue, "V=I=X");

            } else if (usage == 4) {
                // WIFI or ETHERNET via VPN
                if (Build.VERSION.SDK_INT >= 21 && (wifi || ethernet)) {
                    return isNetworkTypeConnected(cm, ConnectivityManager.TYPE_VPN);
                }
                return false;
            } else if (usage == 5) {
                // VPN
                if (Build.VERSION.SDK_INT >= 21) {
                    return isNetworkTypeConnected(cm, ConnectivityManager.TYPE_VPN);
                }
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Same unmetered Wi-Fi or Ethernet test as usage 0 of isDownloadAllowed, without reading the
     * setting; any exception gives false.
     */
    public static boolean isWifiOrEthernetConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AppUtils.getAppContext().getSystemService(AppUtils.getAppContext().CONNECTIVITY_SERVICE);
            boolean ethernet = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_ETHERNET);
            boolean wifi = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIFI);
            return (wifi || ethernet);
        } catch (Exception e) {

        }
        return false;
    }
    /**
     * True only when mobile data is connected and neither Wi-Fi nor Ethernet passes the unmetered
     * check, so e.g. mobile plus metered Wi-Fi also gives true.
     */
    public static boolean isOnlyMobileConnected() {

        try {
            ConnectivityManager cm = (ConnectivityManager) AppUtils.getAppContext().getSystemService(AppUtils.getAppContext().CONNECTIVITY_SERVICE);
            boolean ethernet = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_ETHERNET);
            boolean wifi = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_WIFI);
            boolean mobile = isNetworkTypeConnected(cm, ConnectivityManager.TYPE_MOBILE);

            return (!wifi && !ethernet && mobile);
        } catch (Exception e) {

        }

        return false;
    }


    /**
     * Routes the whole process's traffic to a network with one of the given transport types, or
     * clears that binding when the list is null or empty. Does nothing below API 21, and any
     * Throwable is swallowed.
     */
    public void bindToTransports(List<Integer> transportList) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ConnectivityManager connectivityManager
                    = (ConnectivityManager) AppUtils.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


                // The old callback is dropped first so at most one request stays registered and an
                // earlier request can no longer rebind the process.
                if (this.networkCallback != null) {

                    connectivityManager.unregisterNetworkCallback(this.networkCallback);
                }

                if (transportList==null || transportList.size()==0) {
                    // Unbind 처리 및 콜백 제거
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(null);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    this.networkCallback = null;
                } else {
                    // Bind를 위한 콜백 생성과 NetworkRequest 생성 및 Callback 등록
                    this.networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                ConnectivityManager connectivityManager = (ConnectivityManager) AppUtils.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    connectivityManager.bindProcessToNetwork(network);
                                } else {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                                String message = "bindProcessToNetwork: " + network;
                            } catch (Exception e) {
                            }
                        }
                    };
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();

                    for (int i=0; i<transportList.size(); i++) {
                        builder.addTransportType(transportList.get(i));
                    }

                    connectivityManager.registerNetworkCallback(
                            builder.build(),
                            this.networkCallback
                    );

                }



            }
        } catch (Throwable e) {
        }
    }
}
