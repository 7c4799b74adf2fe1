/*
 * Static shortcuts that read and write string preferences, and read asset files as text, always
 * through the application context from AppUtils, so callers need no Context of their own.
 */
package com.priroren.zdownload.setting;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.util.AppUtils;

public class CommonPref {

    public static String getString(String key) {
        String value = PreferenceStore.getStringOrEmpty(AppUtils.getAppContext(), key);
        return value;
    }
    public static String getStringFromAsset(String key) {
        String value = CommonUtils.readAssetToString(AppUtils.getAppContext(), key);
        return value;
    }
    public static void setString(String key, String value) {
        PreferenceStore.putString(AppUtils.getAppContext(), key, value);
    }

}
