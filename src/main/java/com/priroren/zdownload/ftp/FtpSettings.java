package com.priroren.zdownload.ftp;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * Settings of the FTP share, read from the share screen's preferences ("CommonPreferences"): the
 * port (stored as a string by PortEditPreference), the login and the root folder every session is
 * kept inside.
 */
public class FtpSettings {
    public static final int DEFAULT_PORT = 2121;

    /**
     * A missing, unreadable or out-of-range value gives DEFAULT_PORT.
     */
    public static int getPort() {
        int port = PreferenceStore.getInt(AppUtils.getAppContext(), "wifi_ftp_port_v2", DEFAULT_PORT);
        if (port <= 0 || port > 65535) {
            return DEFAULT_PORT;
        }
        return port;
    }

    public static String getUserName() {
        return PreferenceStore.getString(AppUtils.getAppContext(), "wifi_ftp_username", "");
    }

    public static String getPassword() {
        return PreferenceStore.getString(AppUtils.getAppContext(), "wifi_ftp_password", "");
    }

    /**
     * The FTP root folder (pref wifi_ftproot_path), canonical so that paths resolved from it can be
     * compared by prefix.
     */
    public static File getRootDir() {
        File root = new File(AppSettings.getInstance().getFtpRootPath());
        try {
            return root.getCanonicalFile();
        } catch (IOException e) {
            return root.getAbsoluteFile();
        }
    }

    /**
     * True asks the share service for a full wake lock instead of a partial one. Off unless the
     * pref is set.
     */
    public static boolean shouldKeepCpuAwake() {
        return PreferenceStore.getBoolean(AppUtils.getAppContext(), "wifi_ftp_keep_cpu_awake", false);
    }
}
