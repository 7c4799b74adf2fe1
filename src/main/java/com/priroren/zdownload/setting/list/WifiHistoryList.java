/*
 * Eagerly created singleton string list stored in wifi_history_list.dat; each saved change posts
 * UPDATED_NOTIFICATION through NotificationCenter with a null payload.
 */
package com.priroren.zdownload.setting.list;

import com.galnoto.util.NotificationCenter;

public class WifiHistoryList extends PersistentStringList {
    /**
     * The key ends with the Class's toString, "class " plus the full class name, which keeps it
     * distinct from WifiWhiteList's key.
     */
    public static final String UPDATED_NOTIFICATION = "NOTI_UPDATED" + WifiHistoryList.class;

    private static WifiHistoryList INSTANCE;
    static {
        INSTANCE = new WifiHistoryList();
    }
    public static WifiHistoryList getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getFileName() {
        return "wifi_history_list.dat";
    }

    @Override
    protected void onChanged() {
        NotificationCenter.getInstance().postNotification(UPDATED_NOTIFICATION, null);
    }
}
