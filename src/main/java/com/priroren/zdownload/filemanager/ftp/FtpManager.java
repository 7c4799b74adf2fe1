/*
 * Holds the saved FTP entries in one process-wide list, loaded from an internal file when the
 * singleton is created. Each change method edits the list, writes the whole list back with
 * persist, and posts ACTION_ITEM_CHANGED so screens such as FtpListFragment redraw. Errors are
 * swallowed in every method, and a failing step skips the steps after it.
 */
package com.priroren.zdownload.filemanager.ftp;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Management of ftp item list
 *
 */
public class FtpManager {
    /**
     * Appending the class makes the action name specific to this manager.
     */
    public static final String ACTION_ITEM_CHANGED = "NOTI_REMOTE_ITEM_CHANGED" + FtpManager.class;
    private static final String LIST_FILE_NAME = "ftp_list_v2.dat";
    /**
     * Created eagerly, so the file is read the first time the class is used.
     */
    private static FtpManager instance = new FtpManager();
    /**
     * list of ftp items
     */
    List<FtpItem> items;

    protected FtpManager() {
        this.loadItems();
    }

    /**
     * singleton
     */
    public static FtpManager getInstance() {
        return FtpManager.instance;
    }

    public FtpItem findItem(String itemId) {
        for (FtpItem item : this.items) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public List<FtpItem> getItems() {
        // Returns the live list, not a copy; callers index into it directly.
        return this.items;
    }

    public void removeAt(int index) {
        try {
            // An out-of-range index throws, which skips both saving and notifying.
            this.items.remove(index);
            this.persist();
            NotificationCenter.getInstance().postNotification(
                    ACTION_ITEM_CHANGED, null);
        } catch (Exception e) {
        }
    }

    public void saveItem(FtpItem saveItem) {
        try {
            boolean found = false;
            for (FtpItem item : this.items) {
                // Matching is by id: a matching entry is updated in place and passed to
                // FileTabManager; otherwise the item is appended.
                if (saveItem.id.equals(item.id)) {
                    item.copyFrom(saveItem);
                    found = true;
                    FileTabManager.getInstance().updateFromFtp(item);
                    break;
                }
            }
            if (!found) {
                this.items.add(saveItem);
            }
            this.persist();
            NotificationCenter.getInstance().postNotification(ACTION_ITEM_CHANGED,
                    null);
        } catch (Exception e) {
        }

    }

    public void importItems(JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                try {
                    FtpItem item = new FtpItem(items.getJSONObject(i));
                    // Entries whose id already exists and entries that fail to parse are skipped,
                    // and the list is saved once at the end.
                    if (findItem(item.getId()) == null) {
                        this.items.add(item);
                    }
                } catch (Exception e) {
                }
            }
            persist();
            NotificationCenter.getInstance().postNotification(ACTION_ITEM_CHANGED, null);
        } catch (Exception e) {
        }
    }

    public void loadItems() {
        try {
            this.items = (List) ObjectFileStore.loadInternal(AppUtils.getAppContext(), LIST_FILE_NAME);
        } catch (Exception e) {
        }
        // A missing or unreadable file gives an empty list, so items is not null after loading.
        if (this.items == null) {
            this.items = new ArrayList<FtpItem>();
        }
    }

    public void removeItem(FtpItem item) {
        try {
            this.items.remove(item);
            this.persist();
            NotificationCenter.getInstance().postNotification(ACTION_ITEM_CHANGED, null);
        } catch (Exception e) {
        }
    }

    public void removeItemById(String itemId) {
        try {
            for (FtpItem item : this.items) {
                if (item.id.equals(itemId)) {
                    // Removing inside the for-each loop only works because break follows at once;
                    // an unknown id still persists and notifies.
                    this.items.remove(item);
                    break;
                }
            }
            this.persist();
            NotificationCenter.getInstance().postNotification(ACTION_ITEM_CHANGED, null);
        } catch (Exception e) {
        }
    }

    public void persist() {
        try {
            ObjectFileStore.saveInternal(AppUtils.getAppContext(), this.items, LIST_FILE_NAME);
        } catch (Exception e) {
        }
    }

    public JSONArray toJsonArray() {
        JSONArray array = null;
        try {
            array = new JSONArray();
            for (FtpItem item : this.items) {
                array.put(item.toJson());
            }
            return array;
        } catch (Exception e) {
            // Any failure returns null rather than a partial array.
            return null;
        }
    }

}
