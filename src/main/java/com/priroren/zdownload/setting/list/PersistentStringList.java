/*
 * Keeps an in-memory list of distinct, non-empty strings that is loaded once at construction from
 * the file named by the subclass's getFileName(). Each change is written back through
 * ObjectFileStore. Each successful add or remove saves the whole list and then calls onChanged(),
 * which subclasses override to announce the update.
 */
package com.priroren.zdownload.setting.list;

import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.util.ArrayList;
import java.util.List;

public abstract class PersistentStringList {
    List<String> items;
    /**
     * Java calls the abstract getFileName() here, before any subclass field is initialised, so
     * overrides must not rely on subclass fields. A load that throws or returns null leaves an
     * empty list.
     */
    PersistentStringList() {
        try {
            items = (List<String>) ObjectFileStore.loadInternal(AppUtils.getAppContext(), getFileName());
        } catch (Exception e) {

        }

        if (items == null) {
            items = new ArrayList<>();
        }
    }

    protected abstract String getFileName();

    protected void onChanged() {

    }

    private void save() {
        ObjectFileStore.saveInternal(AppUtils.getAppContext(), items, getFileName());
    }

    public void removeAt(int index) {
        try {
            // An out-of-range index throws before save(), so nothing is written and no change is
            // announced.
            items.remove(index);
            save();
            onChanged();
        } catch (Exception e) {

        }
    }

    public boolean addItem(String item) {
        if (item == null || item.isEmpty()) return false;
        // Duplicates are refused, so each string appears at most once, and a refused add neither
        // saves nor notifies.
        if (items.contains(item)) return false;
        items.add(item);
        save();
        onChanged();

        return true;
    }

    public List<String> getItems() {
        return items;
    }

    public boolean contains(String item) {
        return items.contains(item);
    }

    public void removeItem(String item) {
        try {
            items.remove(item);
            save();
            onChanged();
        } catch (Exception e) {

        }
    }
}
