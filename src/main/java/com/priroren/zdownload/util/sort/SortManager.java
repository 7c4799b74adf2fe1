/*
 * Keeps sort preferences per key in memory and writes the whole map to an internal file after each
 * change. Each key maps to a SortItem that holds the chosen sort key and an ascending flag for
 * each sort key. The map is loaded once, when the eagerly created singleton is built; if loading
 * fails, it starts empty.
 */
package com.priroren.zdownload.util.sort;

import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SortManager {

	private static final String FILE_NAME = "sort_data.dat";
	private static SortManager INSTANCE = new SortManager();
	
	Map<String, SortItem> items;
	
	private SortManager() {
		load();
	}

	public static SortManager getInstance() {
		return INSTANCE;
	}
	
	private void load() {
		try {
			// Any load failure leaves items null, and the check below then replaces it with an
			// empty map.
			items = (Map<String, SortItem>) ObjectFileStore.loadInternal(AppUtils.getAppContext(), FILE_NAME);
		} catch (Exception e) {
		}
		if(items == null) {
			items = new HashMap<String, SortItem>();
		}
	}

	private void save() {		
		ObjectFileStore.saveInternal(AppUtils.getAppContext(), items, FILE_NAME);
	}
	
	public SortItem getItem(String key) {
		try {
			return items.get(key);
		} catch (Exception e) {
		}
		return null;
	}
	
	public void setSelectedKey(String key, String sortKey) {		
		try {
			
			SortItem si = getItem(key);			
			if(si != null) {
				si.selectedKey = sortKey;
				save();
			} else {
				si = new SortItem();
				si.selectedKey = sortKey;
				
				if(items  == null) {
					items = new HashMap<String, SortManager.SortItem>();
				}
				
				items.put(key, si);

				save();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts as a default: an existing item changes only if it has no selected key yet, so a choice
	 * already stored is kept.
	 */
	public void setSelectedKeyAndOrder(String key, String sortKey, boolean ascOrder) {		
		try {
			
			SortItem si = getItem(key);			
			if(si != null) {
				if(si.selectedKey == null || si.selectedKey.isEmpty()) {
					si.selectedKey = sortKey;
					si.putOrder(si.getSelectedKey(), ascOrder);
					
					save();
				}
			} else {
				si = new SortItem();
				si.selectedKey = sortKey;
				si.putOrder(si.getSelectedKey(), ascOrder);
				
				if(items  == null) {
					items = new HashMap<String, SortManager.SortItem>();
				}
				
				items.put(key, si);

				save();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setOrder(String key, boolean ascOrder) {
		try {
		
			SortItem si = getItem(key);
			if(si != null) {
				// The flag is stored under the current selected key. For a new item that key is
				// null, which HashMap accepts as a key.
				si.putOrder(si.getSelectedKey(), ascOrder);
				save();
			} else {
				si = new SortItem();
				si.putOrder(si.getSelectedKey(), ascOrder);
				
				if(items  == null) {
					items = new HashMap<String, SortManager.SortItem>();
				}
				
				items.put(key, si);

				save();
			}			
		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	public static class SortItem implements Serializable {
		private Map<String, Boolean> orders = new HashMap<String, Boolean>();
		
		/**
		 * The sort key whose flag getCurrentOrder reads; it stays null until set.
		 */
		String selectedKey;
		
		SortItem() {			
		}
		
		public String getSelectedKey() { return selectedKey; }
		
		public void putOrder(String key, boolean asc) {
			if(orders == null) {
				orders = new HashMap<String, Boolean>();
			}
			
			orders.put(key, asc);
		}
		
		/**
		 * A missing key yields null, and unboxing it throws. That is caught and reported as false,
		 * meaning not ascending.
		 */
		public boolean getOrder(String key) {
			try {
				return orders.get(key);
			} catch (Exception e) {
			}
			return false;
		}

		public boolean getCurrentOrder() {
			try {
				return orders.get(getSelectedKey());
			} catch (Exception e) {
			}
			return false;
		}
	}
}
