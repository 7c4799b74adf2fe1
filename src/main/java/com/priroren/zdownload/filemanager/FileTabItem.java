/*
 * Holds the state of one file-browser tab: local or SMB, its current path, credentials, the active
 * sort type and a sort direction per sort type. Setters for path, user name, password, sort type
 * and sort order pass the tab to FileTabStore right away. The per-type directions in
 * _sortOrderType are changed without that call. showSortDialog lists the three sort choices and
 * hands clicks to SortItemClickListener along with the caller's listener.
 */
package com.priroren.zdownload.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

import com.priroren.zdownload.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class FileTabItem implements Serializable {
	public enum FileTabType {
		LOCAL,
		SMB,
	}

	/**
	 * These values index the label arrays in showSortDialog, so SORT_TYPE_COUNT must equal the
	 * length of sortStrId.
	 */
	public static int SORT_BY_NAME=0;
	public static int SORT_BY_SIZE=1;
	public static int SORT_BY_DATE=2;
	public static int SORT_TYPE_COUNT=3;
	
	public static int SORT_ASCENDING=0;
	public static int SORT_DESCENDING=1;
	
	private static final long serialVersionUID = 1832562328722042315L;
	
	private FileTabType type;
	private String path;
	private String userName;
	private String password;
	private String id;
	private int sortType = 0;
	private int sortOrder;
	/**
	 * Maps a sort type to SORT_ASCENDING or SORT_DESCENDING; a type with no entry reads as
	 * ascending.
	 */
	@SuppressLint("UseSparseArrays")
	Map _sortOrderType = new HashMap<Integer, Integer>();
	
	public FileTabItem(FileTabType type, String path, String username, String password) {
		// The id is fixed here, and copyFrom leaves it unchanged.
		id = UUID.randomUUID().toString();
		this.type = type;
		this.path = path;
		this.userName = username;
		this.password = password;
	}
	
	// Persists this tab after a change
	private void save() {
		FileTabStore.getInstance().save(this);
	}
	
	public String getId() {
		return id;
	}
	
	public void setSortType(int sortType) {
		this.sortType = sortType;
		save();
	}

	public void setSortOrderType(int sortType, int order) {
		_sortOrderType.put(sortType, order);
	}
	
	
	public void showSortDialog(Activity activity, SortChangeListener listener) {
		int sortStrId[] = new int[] { R.string.app_sort_by_name, R.string.app_sort_by_size, R.string.app_sort_by_date };
		String sortStr[] = new String[SORT_TYPE_COUNT];
		for (int i = 0; i < SORT_TYPE_COUNT; ++i) {
			// For sort type 1 set to descending while it is the active type, the row is "√ " plus
			// the size label, a space, then " ▼".
			sortStr[i] = (i == getSortType() ? "√ " : "  ") +
					activity.getString( sortStrId[i]) +
					" " + (getSortOrderType(i) == SORT_ASCENDING ? " ▲" : " ▼");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.setItems(sortStr, new SortItemClickListener(this, listener));
		builder.create().show();
	}
	
	public void copyFrom(FileTabItem data) {
		type = data.type;
		path = data.path;
		userName = data.userName;
		password = data.password;
		sortType = data.sortType;
		sortOrder = data.sortOrder;
	}
	
	public void setPath(String path) {
		this.path = path;
		save();
	}
	
	public FileTabType getType() {
		return type;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
		save();
	}

	public void setUserName(String userName) {
		this.userName = userName;
		save();
	}
	
	public int getSortOrderType(int sortType) {
		// The raw Map returns Object, so the value is cast back to Integer.
		Integer v = (Integer) _sortOrderType.get(sortType);
		if (v == null) {
			return SORT_ASCENDING;
		}
		return v;
	}

	public String getPath() {
		return path;
	}

	public void setPassword(String password) {
		this.password = password;
		save();
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void toggleSortOrderType(int sortType) {
		Integer v = getSortOrderType(sortType);
		// Ascending flips to descending, and anything else, including descending, flips to
		// ascending.
		_sortOrderType.put(sortType, (v == SORT_ASCENDING ? SORT_DESCENDING : SORT_ASCENDING));
	}	
	
	public String getPassword() {
		return password;
	}
	
	public int getSortType() {
		return sortType;
	}

	
	public int getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public String toString() {
		// getBaseName drops the folders and the extension, so "/sdcard/a/b.txt" shows as "b".
		return FilenameUtils.getBaseName(path);
	}
}
