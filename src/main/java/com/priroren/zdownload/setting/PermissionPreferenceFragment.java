/*
 * Base preference fragment that asks at run time for the permissions in REQUIRED_PERMISSIONS and,
 * once the user answers, re-reads the current Wi-Fi SSID through WifiConnectionReceiver.
 */
package com.priroren.zdownload.setting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.BaseAdapter;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionPreferenceFragment extends PreferenceFragment {
    private final static String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Returns true when nothing needs asking; otherwise it starts the system request with code 99
     * and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    protected boolean checkAndRequestPermissions() {


        // Runtime permissions start at API 23; below it, permissions declared in the manifest are
        // already granted.
        if (Build.VERSION.SDK_INT < 23)
            return true;

        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String permissionName : REQUIRED_PERMISSIONS) {

            // coarse location is only requested from Android P on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                continue;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), permissionName) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permissionName);
            }
        }
        if (listPermissionsNeeded.size() > 0) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 99);
            return false;
        }

        return true;
    }

    /**
     * Redraws the rows of the root screen, e.g. after a sub-screen's summary changed.
     */
    protected void refreshList() {
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    /**
     * Runs for every request code and whether or not access was granted, so the SSID is read again
     * and NOTI_WIFI_CONNECTED posted after any answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WifiConnectionReceiver.notifyWifiConnected(getActivity().getApplicationContext());
    }
}
