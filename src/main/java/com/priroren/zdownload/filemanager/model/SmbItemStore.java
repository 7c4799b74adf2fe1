/*
 * Keeps a persisted list of SmbItem records, with each subclass supplying the storage key and the
 * notification name. The constructor calls load, which calls getStorageKey before any subclass
 * fields are initialised, so that key must not depend on instance state. Each mutating method
 * saves and then posts the subclass notification with a null payload. upsert also pushes edits
 * into matching file tabs through FileTabManager.
 */
package com.priroren.zdownload.filemanager.model;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class SmbItemStore {

	List<SmbItem> items;

	protected SmbItemStore() {
		//init
		load();
	}

	/**
	 * Returns the first item with an equal id, or null when none matches.
	 */
	public SmbItem findByKey(String key) {
		for (SmbItem i : items) {
			if (i.getId().equals(key)) return i;
		}
		return null;
	}

	public List<SmbItem> getItems() {
		return items;
	}

	public void removeAt(int index) {
		try {
			items.remove(index);
			save();

			NotificationCenter.getInstance().postNotification(getNotificationName(), null);

		} catch (Exception ex) {
		}
	}

	/**
	 * A match is updated in place, so references held elsewhere see the change, and tabs built
	 * from it are refreshed. An unknown id is appended.
	 */
	public void upsert(SmbItem item) {
		try {
			boolean found = false;
			for (SmbItem i : items) {
				if (item.id.equals(i.id)) {
					i.copyFrom(item);
					found = true;
					FileTabManager.getInstance().updateFromSmb(i);
					break;
				}
			}

			if (!found) {
				items.add(item);
			}

			save();

			NotificationCenter.getInstance().postNotification(getNotificationName(), null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Entries whose id already exists, or that fail to parse, are skipped; existing items are
	 * never overwritten. The list is saved once at the end.
	 */
	public void importFromJson(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					SmbItem smbItem = new SmbItem(jsonArray.getJSONObject(i));
					if (findByKey(smbItem.getId()) == null) {
						items.add(smbItem);
					}
				} catch (Exception ex) {
				}
			}

			save();

			NotificationCenter.getInstance().postNotification(getNotificationName(), null);
		} catch (Exception ex) {

		}
	}

	protected abstract String getNotificationName();

	public void remove(SmbItem item) {
		try {
			items.remove(item);
			save();

			NotificationCenter.getInstance().postNotification(getNotificationName(), null);
		} catch (Exception ex) {
		}
	}

	/**
	 * The break is needed because removing inside a for-each and then continuing would throw a
	 * ConcurrentModificationException. The list is saved and listeners notified even when no id
	 * matched.
	 */
	public void removeById(String id) {
		try {
			for (SmbItem i : items) {
				if (i.id.equals(id)) {
					items.remove(i);
					break;
				}
			}
			save();

			NotificationCenter.getInstance().postNotification(getNotificationName(), null);

		} catch (Exception ex) {
		}
	}

	protected abstract String getStorageKey();

	/**
	 * A missing or unreadable file leaves items null, which is replaced by an empty list, so items
	 * is never null afterwards.
	 */
	public void load() {
		try {
			items = (List<SmbItem>) ObjectFileStore.loadInternal(AppUtils.getAppContext(), getStorageKey());
		} catch (Exception e) {
		}

		if (items == null) items = new ArrayList<SmbItem>();
	}

	public void save() {
		try {
			ObjectFileStore.saveInternal(AppUtils.getAppContext(), items, getStorageKey());
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns null instead of a partial array if any item fails to serialise.
	 */
	public JSONArray toJson() {
		try {
			JSONArray jsonArray = new JSONArray();
			for (SmbItem item : items) {
				jsonArray.put(item.toJson());
			}

			return jsonArray;
		} catch (Exception ex) {
			return null;
		}
	}

}
