/*
 * Keeps the app-wide list of file-browser tabs in one eagerly created instance, loaded from an
 * internal file when it is built. addTab, insertTab and removeTab each regroup the list by tab
 * type and write it back. updateTab, updateFromFtp and updateFromSmb also save, and the last two
 * post UPDATE_ITEM_NOTIFICATION so open views refresh. Static helpers build FTP URLs and add or
 * strip the user-info part of a URL. Most methods swallow exceptions, so callers get no signal
 * that a change or save failed.
 */
package com.priroren.zdownload.filemanager.model;

import android.net.Uri;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FileTabManager {

	/**
	 * The class's string form is appended so the key differs from notifications posted by other
	 * classes.
	 */
	public final static String UPDATE_ITEM_NOTIFICATION = "NOTI_UPDATE_ITEM" + String.valueOf(FileTabManager.class);

	/**
	 * Built when the class initialises, so load runs then and needs the app context to be
	 * available already.
	 */
	private static FileTabManager instance = new FileTabManager();

	List<FileTabItem> tabs;

	private static final String TAB_FILE_NAME = "file_list_tab.dat";

	private FileTabManager() {
		//init
		load();
	}

	public static String buildFtpUrl(String host, int port, String path, String username, String password) {
		try {
			String credentials = "";
			if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
				// The username is form-encoded, while the password only has its delimiter
				// characters escaped.
				credentials = URLEncoder.encode(username, "UTF-8") + ":" + escapeUserInfo(password) + "@";
				credentials = "ftp://" + credentials;
			} else {
				credentials = "ftp://" + credentials;
			}
			credentials += host;
			if (port != 21) credentials += ":" + port;
			credentials+= "/";

			if (path != null && !path.isEmpty()) credentials += path;
			return credentials;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Escapes the characters that would end the user info early. jcifs decodes each %XX as one
	 * ASCII byte and leaves "+" as it is, so spaces and other characters stay as typed.
	 */
	private static String escapeUserInfo(String text) {
		return text.replace("%", "%25").replace("@", "%40").replace("/", "%2F").replace("?", "%3F").replace("#", "%23");
	}

	public static String addCredentials(String urlString, String domain, String username, String password) {
		String credentials = urlString;
		if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
			try {
				Uri uri = Uri.parse(urlString);
				if (uri.getUserInfo() == null) {
					String host = uri.getHost();
					// The split point is the first place the host text occurs in the whole string.
					int pos = urlString.indexOf(host);
					if (pos >= 0) {
						String pre = urlString.substring(0, pos);
						String post = urlString.substring(pos, urlString.length());

						if (domain != null && !domain.isEmpty()) {
							credentials = pre + domain + ";" + URLEncoder.encode(username, "UTF-8") + ":" + escapeUserInfo(password) + "@" + post;
						} else {
							credentials = pre + URLEncoder.encode(username, "UTF-8") + ":" + escapeUserInfo(password) + "@" + post;
						}
					}

				}
			} catch (Exception ex) {
			}
		}
		return credentials;
	}

	public static String stripUserInfo(String urlString) {
		String newUrl = urlString;
		try {
			Uri uri = Uri.parse(urlString);
			String userInfo = uri.getEncodedUserInfo();
			if (userInfo != null) {
				newUrl = newUrl.replace(userInfo + "@", "");
			}
		} catch (Exception ex) {
		}

		return newUrl;
	}

	public static FileTabManager getInstance() {
		return instance;
	}

	/**
	 * Any read or cast failure leaves tabs null, which is then replaced by an empty list. An empty
	 * list is seeded with a local tab at the download path and saved at once through addTab.
	 */
	private void load() {
		try {
			tabs = (ArrayList<FileTabItem>) ObjectFileStore.loadInternal(AppUtils.getAppContext(), TAB_FILE_NAME);
		} catch (Exception e) {
		}

		if (tabs == null) tabs = new ArrayList<FileTabItem>();

		if (tabs.size() == 0) {
			FileTabItem home = new FileTabItem(FileTabItem.FileType.LOCAL, null, AppSettings.getInstance().getDownloadPath(), null, null, null);
			addTab(home);
		} else {
			sortByType();
		}
	}

	/**
	 * Rebuilds the list in the order LOCAL, SMB, FTP, GD, keeping the relative order inside each
	 * group; a tab of any other type would not be kept.
	 */
	private void sortByType() {
		if (tabs != null) {

			List<FileTabItem> newTabs = new ArrayList<FileTabItem>();

			//local file first
			for (FileTabItem item : tabs) {
				if (item.getType() == FileTabItem.FileType.LOCAL) newTabs.add(item);
			}

			//then smb
			for (FileTabItem item : tabs) {
				if (item.getType() == FileTabItem.FileType.SMB) newTabs.add(item);
			}

			//then ftp
			for (FileTabItem item : tabs) {
				if (item.getType() == FileTabItem.FileType.FTP) newTabs.add(item);
			}

			//google drive
			for (FileTabItem item : tabs) {
				if (item.getType() == FileTabItem.FileType.GD) newTabs.add(item);
			}

			tabs = newTabs;
		}
	}

	/**
	 * Returns 0 both when no tab matches and when counting throws.
	 */
	public int countOf(FileTabItem.FileType type) {
		try {
			int count = 0;
			for (FileTabItem i : tabs) {
				if (i.getType() == type) {
					count++;
				}
			}
			return count;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * A missing id, or a tab with a null id before the match, also yields 0, the same as a match
	 * on the first tab.
	 */
	public int indexOfId(String id) {
		int index = 0;
		try {
			for (FileTabItem i : tabs) {
				if (i.getId().equals(id)) return index;
				index++;
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public List<FileTabItem> getTabs() {
		return tabs;
	}

	/**
	 * The index refers to the list before regrouping; an out-of-range index is ignored without
	 * saving.
	 */
	public void removeTab(int index) {
		try {
			tabs.remove(index);
			sortByType();
			save();

		} catch (Exception ex) {
		}
	}

	/**
	 * Because the list is regrouped right after the insert, the index decides only the item's
	 * position among tabs of the same type.
	 */
	public void insertTab(int index, FileTabItem item) {
		try {
			tabs.add(index, item);
			sortByType();
			save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Every tab whose itemId matches is rebuilt from the FTP item. Its browsing path and sort
	 * settings are restored afterwards because copyFrom overwrites them. One notification goes out
	 * per tab, and a single save happens only if something matched.
	 */
	public void updateFromFtp(FtpItem ftpItem) {
		boolean changed = false;
		try {
			for (FileTabItem i : tabs) {
				if (i.itemId != null && i.itemId.equals(ftpItem.getId())) {
					String path = i.getPath();
					int sortType = i.getSortType();
					int sortOrder = i.getSortOrder();

					FileTabItem tmp = new FileTabItem(ftpItem);

					i.copyFrom(tmp);
					i.setPath(path);
					i.setSortType(sortType);
					i.setSortOrder(sortOrder);
					NotificationCenter.getInstance().postNotification(UPDATE_ITEM_NOTIFICATION, i);
					changed = true;
				}
			}
			if (changed) save();
		} catch (Exception ex) {
		}
	}

	public void addTab(FileTabItem item) {
		try {
			tabs.add(item);
			sortByType();
			save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Same flow as updateFromFtp, for tabs linked to an SMB item.
	 */
	public void updateFromSmb(SmbItem item) {
		boolean changed = false;
		try {
			for (FileTabItem i : tabs) {
				if (i.itemId != null && i.itemId.equals(item.getId())) {
					String path = i.getPath();
					int sortType = i.getSortType();
					int sortOrder = i.getSortOrder();

					FileTabItem tmp = new FileTabItem(item);

					i.copyFrom(tmp);
					i.setPath(path);
					i.setSortType(sortType);
					i.setSortOrder(sortOrder);
					NotificationCenter.getInstance().postNotification(UPDATE_ITEM_NOTIFICATION, i);
					changed = true;
				}
			}
			if (changed) save();
		} catch (Exception ex) {
		}
	}

	public void save() {
		try {
			ObjectFileStore.saveInternal(AppUtils.getAppContext(), tabs, TAB_FILE_NAME);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies into every tab with the same id, and saves even when no tab matched.
	 */
	public void updateTab(FileTabItem item) {
		try {
			for (FileTabItem i : tabs) {
				if (i.getId().equals(item.getId())) {
					i.copyFrom(item);
				}
			}
			save();
		} catch (Exception ex) {
		}
	}
}
