/*
 * List preference whose summary gets a Wi-Fi note built from the current SSID. Building the view
 * reads the SSID once and then registers for "NOTI_WIFI_CONNECTED" posts. Each post rebuilds the
 * note and calls notifyChanged, so the summary is redrawn.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.WifiConnectionReceiver;

public class NetworkSelectPreference extends FixedListPreference {
    /**
     * Null or empty means nothing is added to the summary.
     */
    String wifiSummary = null;
    public NetworkSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NetworkSelectPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();

        // The parent has already filled the selected entry into the summary; any note is added
        // after " - ".
        CharSequence summary = super.getSummary();
        if (summary != null && entry != null) {
            String text = summary.toString();
            if (wifiSummary != null && !wifiSummary.isEmpty()) {
                text += " - " + wifiSummary;
            }
            return text;
        } else {
            return null;
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiWifiConnected(Object obj) {
        try {
            String ssid = (String) obj;

            // A null or empty SSID clears the note, and a non-String payload fails the cast into
            // the catch.
            if (ssid == null || ssid.isEmpty()) {
                wifiSummary = null;
            }
            else {
                wifiSummary = getContext().getString(R.string.app_setting_network_wifi_whitelist_format, ssid);
            }
            notifyChanged();
        } catch (Exception e) {

        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The current SSID is applied before subscribing, so the first summary is correct even if
        // no connection event arrives.
        notiWifiConnected(WifiConnectionReceiver.getWifiSsid(getContext()));
        NotificationCenter.getInstance().addObserver("NOTI_WIFI_CONNECTED", this, "notiWifiConnected");

        return super.onCreateView(parent);
    }
}
