/*
 * Eagerly created singleton string list stored in wifi_white_list.dat; each saved change posts
 * UPDATED_NOTIFICATION through NotificationCenter with a null payload.
 */
package com.priroren.zdownload.setting.list;

import com.galnoto.util.NotificationCenter;

public class WifiWhiteList extends PersistentStringList {
    /**
     * Appending the Class object adds "class " plus the full class name, so this key differs from
     * WifiHistoryList's.
     */
    public static final String UPDATED_NOTIFICATION = "NOTI_UPDATED" + WifiWhiteList.class;
    private static WifiWhiteList INSTANCE;
    static {
        INSTANCE = new WifiWhiteList();
    }
    public static WifiWhiteList getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getFileName() {
        return "wifi_white_list.dat";
    }

    @Override
    protected void onChanged() {
        NotificationCenter.getInstance().postNotification(UPDATED_NOTIFICATION, null);
    }
}
