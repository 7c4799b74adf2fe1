/*
 * Preference screen for download-related torrent settings, loaded from its XML and wired in
 * setupPreferences. Choosing network usage 3 enables the Wi-Fi white list and asks for location
 * permission, and the white list offers the SSIDs gathered in WifiHistoryList. The fragment
 * observes NOTI_REFRESH_SETTING from creation until onDestroy.
 */
package com.priroren.zdownload.setting;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.list.WifiHistoryList;
import com.priroren.zdownload.setting.preference.WifiWhiteListPreference;
import com.priroren.zdownload.util.AppUtils;

import java.util.List;

public class TorrentSettingFragment extends PermissionPreferenceFragment {

    /**
     * Must run after addPreferencesFromResource, since every findPreference here expects its key
     * to be loaded.
     */
    private void setupPreferences() {
        final ListPreference networkList = (ListPreference)findPreference("download_network_usage");
        networkList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    WifiWhiteListPreference listPref = (WifiWhiteListPreference)findPreference("wifi_white_list");
                    // Values are stored as strings such as "3"; a value that does not parse throws
                    // and leaves the white list state unchanged, while the change is still
                    // accepted by returning true.
                    int index = Integer.valueOf((String)newValue);
                    listPref.setEnabled((index == 3));

                    if (index==3) {
                        // The result of the request is not waited for here; the answer comes back
                        // through onRequestPermissionsResult.
                        checkAndRequestPermissions();
                    }
                } catch (Exception e) {

                }

                return true;
            }
        });

        // Below API 21 the last two entries and values are dropped, e.g. six choices become the
        // first four; isDownloadAllowed likewise refuses modes 4 and 5 there, as they need the VPN
        // type.
        if (Build.VERSION.SDK_INT < 21) {

            try {
                CharSequence[] entries = networkList.getEntries();
                CharSequence[] values = networkList.getEntryValues();

                CharSequence[] newEntries = new CharSequence[entries.length - 2];
                CharSequence[] newValues = new CharSequence[entries.length - 2];
                for(int i=0; i<entries.length-2;i++) {
                    newEntries[i] = entries[i];
                    newValues[i] = values[i];
                }
                networkList.setEntries(newEntries);
                networkList.setEntryValues(newValues);
            } catch (Exception e) {

            }
        }

        WifiWhiteListPreference listPref = (WifiWhiteListPreference)findPreference("wifi_white_list");
        // Enabled state follows the stored usage at creation; later changes go through the
        // listener above.
        int index = AppSettings.getIntPref("download_network_usage", 0);
        listPref.setEnabled(index == 3);
        listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkAndRequestPermissions();
                // Returning false lets the preference open its own selection dialog after the
                // permission request starts.
                return false;
            }
        });
        // Entries and values are the same SSID strings, so the stored white list holds SSIDs that
        // isDownloadAllowed compares with the current one.
        List<String> items = WifiHistoryList.getInstance().getItems();
        String[] array = new String[items.size()];
        array = items.toArray(array);
        listPref.setEntries(array);
        listPref.setEntryValues(array);

        new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean)newValue) {
                    if (AppUtils.isProLocked()) {
                        AppUtils.showProDialog();
                        return false;
                    }
                }

                return true;
            }
        };

    }

    /**
     * Refuses to switch the preference on while the pro lock is active, showing the pro dialog
     * instead; switching off is always accepted.
     */
    Preference.OnPreferenceChangeListener wifiChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((boolean)newValue) {
                if (AppUtils.isProLocked()) {
                    AppUtils.showProDialog();
                    return false;
                }
            }

            return true;
        }
    };

    /**
     * Returning true while locked marks the click handled, so the preference's own action, such as
     * opening its dialog, does not run.
     */
    Preference.OnPreferenceClickListener networkUsageClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (AppUtils.isProLocked()) {
                AppUtils.showProDialog();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_torrent_download_related);
        NotificationCenter.getInstance().addObserver("NOTI_REFRESH_SETTING", this, "notiRefreshSetting");

        setupPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver("NOTI_REFRESH_SETTING", this);
    }
}
