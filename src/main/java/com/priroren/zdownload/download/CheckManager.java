/*
 * A single shared holder for the download list's checked paths, its edit-mode flag and a
 * select-all flag. Posts EDIT_MODE_NOTI only when edit mode actually changes. UPDATE_CHECK_NOTI is
 * posted only when a caller asks for it.
 */
package com.priroren.zdownload.download;

import com.galnoto.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CheckManager {

    public static final String UPDATE_CHECK_NOTI = "NOTI_UPDATE_CHECK_CHECK_MANAGER";
    public static final String EDIT_MODE_NOTI = "NOTI_EDIT_MODE_CHECK_MANAGER";
    private static final CheckManager INSTANCE = new CheckManager();
    private Set<String> checkedItems;
    private boolean editMode = false;
    private boolean selectAll = false;

    private CheckManager() {
        checkedItems = new HashSet<>();
    }

    public static void notifyEditMode(boolean editMode) {
        NotificationCenter.getInstance().postNotification(EDIT_MODE_NOTI, editMode);
    }

    public static CheckManager getInstance() {
        return INSTANCE;
    }

    public static void notifyUpdateCheck() {
        NotificationCenter.getInstance().postNotification(UPDATE_CHECK_NOTI, null);
    }

    /**
     * Counts how many of the given paths are in the checked set. A null list raises an exception
     * that is caught, so the result is 0.
     */
    public int countChecked(ArrayList<String> paths) {
        try {
            int count = 0;
            for (String path : paths) {
                if (checkedItems.contains(path)) count++;
            }
            return count;
        } catch (Exception e) {
        }
        return 0;
    }

    public void clearChecked() {
        checkedItems.clear();
    }

    public void checkItem(String path) {
        checkedItems.add(path);
    }

    public void uncheckAll(Collection<?> removedFolders) {
        // A null collection is ignored. Elements that aren't checked paths are skipped.
        if (removedFolders != null) checkedItems.removeAll(removedFolders);
    }

    public void setEditMode(boolean editMode) {
        // The notification fires only on a real change, so setting the same value twice posts
        // nothing.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyEditMode(this.editMode);
        }
    }

    /**
     * Returns the live set, so changes made by the caller alter the shared checked state.
     */
    public Set<String> getCheckedItems() {
        return checkedItems;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isChecked(String key) {
        return checkedItems.contains(key);
    }

    public void uncheckItem(String key) {
        checkedItems.remove(key);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    public void toggleEditMode() {
        setEditMode(!editMode);
    }
}
