/*
 * Provides the single shared store for saved SMB servers. SmbItemStore does the storage work, and
 * this subclass supplies only the storage key and the name of the change notification.
 */
package com.priroren.zdownload.filemanager.samba;

import com.priroren.zdownload.filemanager.model.SmbItemStore;

public class SmbItemRepository extends SmbItemStore {
    private static final String FILE_NAME = "smb_list.dat";

    /**
     * String.valueOf on a class gives "class " plus the full class name, which is appended to the
     * prefix to form the action.
     */
    public static final String CHANGE_ACTION = "NOTI_REMOTE_ITEM_CHANGED" + String.valueOf(SmbItemRepository.class);

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SmbItemRepository instance = new SmbItemRepository();

    public static SmbItemRepository getInstance() {
        return instance;
    }

    @Override
    protected String getNotificationName() {
        return CHANGE_ACTION;
    }

    @Override
    protected String getStorageKey() {
        return FILE_NAME;
    }
}
