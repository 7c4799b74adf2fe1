/*
 * Process-wide store for download groups: one shared instance loads the list from an internal file
 * when created. Each add, replace, remove or JSON import rewrites that file, and the first three
 * also post ITEM_CHANGED_NOTI so list screens refresh. toJson and loadFromJson carry the list to
 * and from JSON.
 */
package com.priroren.zdownload.download.group;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupManager {
    private static final String FILE_NAME = "download_path_group.dat";

    /**
     * Appending the class's string form gives a key specific to this class.
     */
    public static final String ITEM_CHANGED_NOTI = "NOTI_ITEM_CHANGED" + String.valueOf(GroupManager.class);

    private List<GroupItem> groups;

    public GroupItem findByUuid(String uuid) {
        try {
            for (GroupItem item : groups) {
                // Returns null when no group matches or when iteration fails.
                if (item.uuid.equals(uuid)) {
                    return item;
                }
            }
        } catch (Exception e) { }

        return null;
    }

    /**
     * Returns the live list, so callers see the stored state directly and can change it.
     */
    public List<GroupItem> getGroups() {
        if (this.groups == null) {
            this.groups = new ArrayList<GroupItem>();
        }
        return groups;
    }

    public void removeGroup(int pos) {
        if (groups == null) return;

        // ArrayList.remove throws on an out-of-range index, and the exception reaches the caller
        // before any save or notification.
        groups.remove(pos);
        save();

        NotificationCenter.getInstance().postNotification(ITEM_CHANGED_NOTI, null);
    }

    public void addGroup(GroupItem item) {
        if (groups == null) {
            this.groups = new ArrayList<GroupItem>();
        }
        groups.add(item);
        save();

        NotificationCenter.getInstance().postNotification(ITEM_CHANGED_NOTI, null);
    }

    public void replaceGroup(String uuid, GroupItem item) {
        if (groups == null) {
            this.groups = new ArrayList<GroupItem>();
        }
        // A uuid with no match leaves the list unchanged, but the file is still rewritten and
        // observers are still notified.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).uuid.equals(uuid)) {
                groups.set(i, item);
                break;
            }
        }
        save();

        NotificationCenter.getInstance().postNotification(ITEM_CHANGED_NOTI, null);
    }

    /**
     * Built at class load, so AppUtils.getAppContext() must be ready before first access.
     */
    private static GroupManager INSTANCE = new GroupManager();

    public static GroupManager getInstance() {
        return INSTANCE;
    }

    public GroupManager() {
        // restore the groups saved by save()
        try {
            // A missing or unreadable file leaves groups null, which the next step turns into an
            // empty list.
            groups = (List<GroupItem>)ObjectFileStore.loadInternal(AppUtils.getAppContext(), FILE_NAME);
        } catch (Exception e) {
        }
        if (this.groups == null) {
            this.groups = new ArrayList<GroupItem>();
        }
    }

    public void loadFromJson(JSONArray arr) {
        try {
            if (this.groups == null) {
                this.groups = new ArrayList<GroupItem>();
            }

            // Entries are appended, not merged; a bad entry stops the loop, but earlier entries
            // are kept and saved.
            for (int i = 0; i < arr.length(); i++) {
                groups.add(new GroupItem(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
        }

        this.save();
    }

    public void save() {
        try {
            ObjectFileStore.saveInternal(AppUtils.getAppContext(), this.groups, FILE_NAME);
        } catch (Exception e) { }
    }

    public JSONArray toJson() {
        try {
            JSONArray arr = new JSONArray();
            for (GroupItem item : this.groups) {
                arr.put(item.toJson());
            }
            return arr;
        } catch (Exception e) {
            return null;
        }
    }
}
