/*
 * Shows a scrollable listing of one directory and lets the user open, rename, copy, move, delete,
 * share and bundle files into torrents. Path changes from the navigation bar, menus or
 * notifications all reach loadDirectory, which runs a background ListFilesTask. When that task
 * finishes, it swaps in currentPath and currentFiles and refreshes the adapter. The adapter, the
 * multi-choice action mode and every file action use positions into currentFiles as their shared
 * key. Sort type and per-type sort order are kept in fields that the comparator reads, and they
 * are persisted, so reordering only re-sorts the array in memory.
 */
package com.priroren.zdownload.filemanager.browser;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;

import com.galnoto.util.BitmapUtils;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.BaseFileListFragment;
import com.priroren.zdownload.filemanager.CreateTorrentDialog;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.filemanager.PathNavigationView;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.SdCardAccess;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.widget.EditDialog;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;

public class FileManagerFragment extends MenuFragment {
	/**
	 * Name of the synthetic entry put at the top of every non-root listing; several checks compare
	 * file names against it to treat the up-entry specially.
	 */
	private static final String PARENT_DIR = "..";
	private static final String SORT_ORDER_FILE = "filemanager_sort_order_type.dat";
	private static final String SORT_TYPE_KEY = "filemanager_sort_type";
	static final int MENU_SD_CARD = 39168;
	static final int MENU_CURRENT_DIR = MENU_SD_CARD + 1;
	static final int MENU_TORRENTS_DIR = MENU_SD_CARD + 2;
	static final int MENU_GROUP_BASE = MENU_SD_CARD + 3;
	/**
	 * Group shortcuts in the "go" menu get ids starting here, one per group index, and the click
	 * handler subtracts it again to find the group.
	 */
	static final int MENU_GROUP_OFFSET = MENU_SD_CARD + 80;
	private static final boolean DEBUG = false;
	public static final String ACTION_RELOAD_FILELIST = BaseFileListFragment.FRAGMENT_RELOAD_KEY;
	public static final String ACTION_MOVE_PATH = "NOTI_MOVE_PATH" + String.valueOf(FileManagerFragment.class);

	public class FileOnlyFilter implements FileFilter
	{
		public boolean accept(File file) {
			return file.isFile();
		}
		
	}


	public class DirectoryOnlyFilter implements FileFilter
	{
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	/**
	 * Lists a directory off the UI thread. atRoot is read from the navigation view in the
	 * constructor, which runs on the calling thread, so doInBackground never touches the view.
	 */
	class ListFilesTask extends AsyncTask<String, Void, File[]>
	{
		boolean scrollToTop = false;
		boolean showHidden = false;
		boolean atRoot = false;
		String path;
		public ListFilesTask(boolean scrollToTop, boolean showHidden)
		{
			super();
			this.scrollToTop = scrollToTop;
			this.showHidden = showHidden;
			atRoot = pathNavigation.isAtRoot();
		}
		
		@Override
		protected void onPostExecute(File[] result) {
			super.onPostExecute(result);
			try {
				if (isCancelled()) return;
				hideLoading();
				currentPath = path;
				// result is null when listing threw; the adapter then reports zero rows.
				currentFiles = result;
				adapter.notifyDataSetChanged();
				if (scrollToTop)
					listView.setSelection(0);
				updateGrantVisibility();
			} catch (Exception e) {
			}
		}

		@Override
		protected File[] doInBackground(String... params) {
			try {
				path = params[0];
				File dir = new File(path);
				File[] allFiles;
				
				// At the root no up-entry is added, so the list holds only the real children.
				if (atRoot)
				{
					if (showHidden)
						allFiles = dir.listFiles();
					else 
						allFiles = dir.listFiles(new VisibleFileFilter());
				}
				else
				{

					if (showHidden)
						allFiles = dir.listFiles();
					else 
						allFiles = dir.listFiles(new VisibleFileFilter());
					
					// An empty or unreadable directory still shows the up-entry, so the user can
					// always leave it. For example, three children become a four-element array
					// with ".." at index 0.
					if (allFiles == null || allFiles.length <= 0) {
						allFiles = new File[] { new File(PARENT_DIR) };
					}
					else
					{
						File[] temp = new File[allFiles.length+1];
						temp[0] = new File(PARENT_DIR);
						int count = allFiles.length;
						for (int i=0; i<count; i++) {
							temp[i+1] = allFiles[i];
						}
						allFiles = temp;
					}
				}
				
				if (allFiles != null) {
					// Sorting also reorders the up-entry; the comparator's name checks keep it
					// ahead of its group.
					Arrays.sort(allFiles, fileComparator);
				}
				return allFiles;
			} catch (Exception e) {
				return null;
			}
		}
		@Override
		protected void onPreExecute() {
			// Old checks would point at positions of the previous listing, so they are cleared
			// before the new data arrives.
			listView.clearChoices();
			FileManagerFragment.this.showLoading();
			super.onPreExecute();
		}
	}

	class VisibleFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return !file.isHidden();
		}
		
	}
	public static int SORT_BY_NAME = 0;
	public static int SORT_BY_SIZE = SORT_BY_NAME + 1;
	public static int SORT_BY_DATE = SORT_BY_NAME + 2;
	public static int SORT_TYPE_COUNT = SORT_BY_NAME + 3;
	int sortType = SORT_BY_NAME;
	
	public static int ORDER_ASCENDING = 0;
	public static int ORDER_DESCENDING = ORDER_ASCENDING + 1;
	
	@SuppressLint("UseSparseArrays")
	Map<Integer, Integer> sortOrders = new HashMap<Integer, Integer>();
	
	ProgressBar progressBar;

	View infoLayout;
	TextView infoText;
	Button grantButton;
	PathNavigationView pathNavigation;
	ListView listView;
	FileListAdapter adapter;
	/**
	 * True while the multi-choice action mode is open; the adapter reads it to show check marks,
	 * hide per-row buttons and disable the up-entry.
	 */
	boolean selectionMode;
	
	String currentPath;
	File[] currentFiles;

	ActionMode actionMode;
	SwipeRefreshLayout refreshLayout;
	ListFilesTask listTask;

	
	private final class MultiChoiceListener implements AbsListView.MultiChoiceModeListener 
	{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			try {
				// The adapter returns each position as its id and declares stable ids, so these
				// ids are indices into currentFiles.
				long[] ids = listView.getCheckedItemIds();
				ArrayList<File> list = new ArrayList<File>();
				for (int i=0; i<ids.length; i++) {
					list.add(currentFiles[(int) ids[i]]);
				}
				int id = item.getItemId();
				if (id == R.id.menu_action_selectall) {
					selectAll(mode, list);
					return true;
				}
				else if (id == R.id.menu_action_edit) {
					renameFile(mode, list);
					return true;
				}
				else if (id == R.id.menu_action_copy) {
					copyFiles(mode, list);
					return true;
				}
				else if (id == R.id.menu_action_move) {
					moveFiles(mode, list);
					return true;
				}
				else if (id == R.id.menu_action_delete) {
					deleteFiles(mode, list);
					return true;
				}
				else if (id == R.id.menu_action_create_torrent) {
					createTorrent(mode, list);
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			selectionMode = true;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(AppUtils.isDarkTheme() ? R.menu.app_file_manager_menu_dark : R.menu.app_file_manager_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectionMode = false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Checking the up-entry closes the whole action mode instead of selecting it.
			if (currentFiles[position].isDirectory() && currentFiles[position].getName().equals(PARENT_DIR)) {
				mode.finish();
				return;
			}
			updateActionMode(position, mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
	}
	
	
	private void updateActionMode(int position, ActionMode mode) {
		int checkCount = listView.getCheckedItemCount();
		// For example, with three rows checked the title reads "3" plus the selected label, rename
		// is disabled because it needs exactly one item, and copy, move and delete stay enabled.
		mode.setTitle(checkCount > 0 ? checkCount + " " + getString(R.string.app_selected) : "");
		mode.getMenu().findItem(R.id.menu_action_edit).setEnabled(checkCount == 1);
		mode.getMenu().findItem(R.id.menu_action_copy).setEnabled(checkCount > 0);
		mode.getMenu().findItem(R.id.menu_action_move).setEnabled(checkCount > 0);
		mode.getMenu().findItem(R.id.menu_action_delete).setEnabled(checkCount > 0);
		adapter.notifyDataSetChanged();
		updateGrantVisibility();
	}

	/**
	 * Opens a folder picker starting at the current directory. Picking the directory the files
	 * already live in copies nothing, but the picker and any action mode are still closed.
	 */
	private void copyFiles(final ActionMode mode, final ArrayList<File> selectedItems) {
		if (selectedItems.size() == 0) return;
		final FileChooserDialog dialog = FileChooserDialog.create(getString(R.string.app_select_folder), currentPath, true, false, false);
		dialog.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
			
			@Override
			public void onCancel() {
				dialog.dismiss();
			}

			@Override
			public void onPathSelected(String toDir) {
				if (!currentPath.equals(toDir)) {
					FileCopyDialog copyDiag = new FileCopyDialog(FileManagerFragment.this.getActivity(), selectedItems, new File(toDir), false);
					copyDiag.setTitle(getString(R.string.app_copying_files));
					copyDiag.show();
				}
				dialog.dismiss();
				if (mode != null)
					mode.finish();
			}
		});
		dialog.show(getChildFragmentManager(), null);
	}
	
	private void showMoreMenu(View but) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), but);
		Menu menu = popupMenu.getMenu();
		File[] dirs = FileUtils2.getExternalStorageDirs();
		// The SD-card shortcut is offered only when at least one external storage directory is
		// reported.
		if (dirs != null && dirs.length > 0) {
			menu.add(0, MENU_SD_CARD, 0, R.string.app_menu_filemanager_go_sdcard);
		}
		menu.add(0, MENU_CURRENT_DIR, 0, R.string.app_menu_filemanager_current_dir);
		menu.add(0, MENU_TORRENTS_DIR, 0, R.string.app_menu_filemanager_go_torrents_dir);
		List<GroupItem> groups = GroupManager.getInstance().getGroups();
		for (int i=0; i<groups.size(); i++) {
			// For example, the third group gets id MENU_GROUP_OFFSET + 2, and the click handler
			// maps it back to index 2.
			menu.addSubMenu(0, MENU_GROUP_OFFSET + i, 0, groups.get(i).toString());
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int item_id = item.getItemId();
				switch (item_id) {
					case MENU_SD_CARD: {
						AppSettings.chooseSdCard(getActivity(), new AppSettings.FolderSelectListener() {
							
							@Override
							public void onFolderSelected(File folder) {
								try {
									pathNavigation.setPath(folder.getAbsolutePath());
								} catch (Exception e) {
								}
							}
						});
						return true;
					}
					case MENU_CURRENT_DIR: {
						Torrent.checkDownloadPath();
						pathNavigation.setPath(AppSettings.getInstance().getDownloadPath());
						return true;
					}
					case MENU_TORRENTS_DIR: {
						pathNavigation.setPath(AppSettings.getInstance().getTorrentSavePath());
						return true;
					}
				}
				// Any id that is not one of the fixed shortcuts is taken as a group index. An
				// index outside the current group list throws, the exception is swallowed, and the
				// click is still consumed.
				try {
					GroupItem g = GroupManager.getInstance().getGroups().get(item.getItemId() - MENU_GROUP_OFFSET);
					pathNavigation.setPath(g.getDisplayPath());
				} catch (Exception e) {
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private void shareMagnetLink(File file) {
		try {
			// The magnet link is built from the .torrent file and sent as plain text through a
			// chooser; any failure is swallowed and nothing is shown.
			String ml = Torrent.getInstance().getMagnetLinkFromFile(file.getAbsolutePath());
			Intent i=new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, ml);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(i, getString(R.string.app_filenamager_menu_send)));
		} catch (Exception e) {
		}
	}
	
	private void showFileMenu(final File file, View but) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), but);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.app_file_manager_context_menu_old, popupMenu.getMenu());
		Menu menu = popupMenu.getMenu();
		MenuItem menuItemSendMagnet = menu.findItem(R.id.menu_action_send_torrent_magnet);
		MenuItem menuItemOpen = menu.findItem(R.id.menu_action_open);
		MenuItem menuItemSend = menu.findItem(R.id.menu_action_send);
		// The magnet item stays only for files whose extension maps to the BitTorrent MIME type.
		// If the lookup throws, the item is removed as well.
		try {
			if (menuItemSendMagnet != null) {
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils
						.getExtension(file.getAbsolutePath()));
				if (!mime.equalsIgnoreCase("application/x-bittorrent"))
					menu.removeItem(R.id.menu_action_send_torrent_magnet);
			}
		} catch (Exception e) {
			menu.removeItem(R.id.menu_action_send_torrent_magnet);
		}
		if (menuItemOpen != null) 
		{
			// Open and send are removed rather than left disabled when no installed activity
			// accepts the matching intent, so the menu never lists an action that cannot run.
			boolean canView = canHandleIntent(Intent.ACTION_VIEW, file);
			menuItemOpen.setEnabled(canView);
			if (!canView)
				menu.removeItem(R.id.menu_action_open);
		}
		if (menuItemSend != null) 
		{
			boolean canSend = canHandleIntent(Intent.ACTION_SEND, file);
			menuItemSend.setEnabled(canSend);
			if (!canSend)
				menu.removeItem(R.id.menu_action_send);
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Single-file actions reuse the multi-select handlers with a one-element list and
				// a null action mode; each handler checks for null before finishing the mode.
				ArrayList<File> list = new ArrayList<File>();
				list.add(file);
				int id = item.getItemId();
				if (id == R.id.menu_action_edit) {
					renameFile(null, list);
				}
				else if (id == R.id.menu_action_copy) {
					copyFiles(null, list);
				}
				else if (id == R.id.menu_action_move) {
					moveFiles(null, list);
				}
				else if (id == R.id.menu_action_delete) {
					deleteFiles(null, list);
				}
				else if (id == R.id.menu_action_open) {
					createTorrentFile(Intent.ACTION_VIEW, file);
				}
				else if (id == R.id.menu_action_send) {
					createTorrentFile(Intent.ACTION_SEND, file);
				}
				else if (id == R.id.menu_action_send_torrent_magnet) {
					shareMagnetLink(file);
				}
				else if (id == R.id.menu_action_create_torrent) {
					createTorrent(null, list);
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private void createTorrentFile(String action, File file) {
		try {
			Torrent.openFileWith(action, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a string resource id for a toast rather than a boolean. A new name that does not
	 * exist is created through FileUtil.makeDirs, where 0 means success. An existing name yields
	 * the "already exists" message. A null name yields the no-write-access message when the
	 * current directory is not writable, and the generic error otherwise.
	 */
	private int validateNewFolder(String folderName) {
		int ret = 0;
		File file = new File(currentPath);

		if (folderName != null) {
			file = new File(file, folderName);
			if (!file.exists()) {
				if (FileUtil.makeDirs(file.getAbsolutePath()) == 0)
					ret = R.string.app_create_folder_success;
				else {
					ret = R.string.app_create_folder_error;
					notifyPermissionError();
				}
			} else {
				ret = R.string.app_create_folder_error_already_exists;
			}
		} else {
			if (!file.canWrite()) {
				ret = R.string.app_create_folder_error_no_write_access;
			} else {
				ret = R.string.app_create_folder_error;
			}
		}
		
		return ret;
	}
	
	private void createTorrent(final ActionMode mode, final ArrayList<File> selectedItems) {
		if (selectedItems.size() == 0) return;
		CreateTorrentDialog dialog = new CreateTorrentDialog(getActivity(), selectedItems);
		dialog.show();
	}
	
	private boolean canHandleIntent(String action, File file) {
		try {
			// Directories are never offered open or send.
			if (file.isDirectory()) return false;
			Intent intent = Torrent.createFileIntent(action, file, false);
			List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
			return activities != null && activities.size() > 0;
		} catch (Exception e) {
		}
		// The second query with the other createFileIntent flag runs only when the first attempt
		// threw. A first attempt that finds no activity returns false directly.
		try {
			Intent intent = Torrent.createFileIntent(action, file, true);
			List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
			return activities != null && activities.size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void openItem(int index) {
		try {
			File file = currentFiles[index];
			if (file.isDirectory()) {
				// The up-entry goes through navigateToIndex(0), while other folders pass only
				// their name, so navigateToPath works relative to the navigation view's own path.
				if (file.getName().equals(PARENT_DIR)) {
					pathNavigation.navigateToIndex(0);
				}
				else
					pathNavigation.navigateToPath(file.getName());
				return;
			}
			// Unreadable files are ignored silently.
			if (file.canRead()) {
				String mime = SizeFormatter.getMimeType(file.getName());
				if (mime == null || mime.length() == 0) 
					mime = "*/*";
				AppUtils.recordMimeType(mime);
				if (mime.equalsIgnoreCase("application/x-bittorrent"))
					TorrentAddDialog.showDialog(getChildFragmentManager(), file.getAbsolutePath(), null, false);
				else
					Torrent.openFileWithViewer(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteFiles(final ActionMode mode, final ArrayList<File> selectedItems) {
		if (selectedItems.size() == 0) return;
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(R.string.app_filenamager_menu_delete);
		build.setMessage(R.string.app_filenamager_delete_confirm);
		build.setNegativeButton(R.string.app_cancel, null);
		build.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each path is removed even after earlier failures; a nonzero result from
				// FileUtil.removeFile counts as a failure. The list is reloaded whatever the
				// outcome.
				int errorCount = 0;
				int count = selectedItems.size();
				for (int i=0; i<count; i++) {
					if (FileUtil.removeFile(selectedItems.get(i).getAbsolutePath()) != 0)
						errorCount++;
				}
				if (errorCount > 0) {
					notifyPermissionError();
				}
				if (mode != null)
					mode.finish();
				refresh(false);
			}
		});
		build.create().show();
	}


	private void renameFile(final ActionMode mode, final ArrayList<File> selectedItems) {
		if (selectedItems.size() == 0) return;
		// Only the first selected item is renamed; the action-mode menu enables rename only when
		// exactly one row is checked.
		final File file = selectedItems.get(0);
		
		EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_edit), file.getName(), null, null,
				true, true, 1024, 1, new EditDialog.EditDialogCallback() {
			
			@Override
			public void onEditReady(EditText editView) {
			}

			@Override
			public void onConfirm(String text) {
				String dir = FilenameUtils.getFullPathNoEndSeparator(file.getAbsolutePath());
				// The new name is joined to the old parent directory, so the file stays in place;
				// a name containing "/" would place it under a subpath of that directory.
				if (!file.renameTo(new File(dir + "/" + text))) {
					try {
						// fall back to the storage access framework when a plain rename fails
						if (FileUtils2.useDocumentFile()) {
							DocumentFile document = FileUtils2.getDocumentFile(file, false, false, false);
							if (document == null || !document.renameTo(text)) {
								notifyPermissionError();
							}
						}
					} catch (Exception e) {
					}
				}
				// The mode is finished and the list reloaded even when both rename attempts
				// failed.
				if (mode != null)
					mode.finish();
				refresh(false);
			}

			@Override
			public void onCancel2(String text) {
				
			}
			
		});

		dialog.show();
	}

	private boolean canLongPress(int position) {
		return false;
	}

	private void moveFiles(final ActionMode mode, final ArrayList<File> selectedItems) {
		if (selectedItems.size() == 0) return;
		final FileChooserDialog dialog = FileChooserDialog.create(getString(R.string.app_select_folder), currentPath, true, false, false);
		dialog.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
			
			@Override
			public void onCancel() {
				dialog.dismiss();
			}

			@Override
			public void onPathSelected(String toDir) {
				// Same guard as copyFiles: choosing the source directory moves nothing.
				if (!currentPath.equals(toDir)) {
					FileCopyDialog moveDiag = new FileCopyDialog(FileManagerFragment.this.getActivity(), selectedItems, new File(toDir), true);
					moveDiag.setTitle(getString(R.string.app_moving_files));
					moveDiag.show();
				}
				if (mode != null)
					mode.finish();
				dialog.dismiss();
			}
		});
		dialog.show(getChildFragmentManager(), null);
	}
	
	/**
	 * Positions run over listView.getCount(), which equals currentFiles.length through the
	 * adapter. The passed list is not used.
	 */
	private void selectAll(ActionMode mode, ArrayList<File> selectedItems) {
		for (int i=0; i<listView.getCount(); i++) {
			// checking ".." would end the action mode
			if (currentFiles[i].getName().equals(PARENT_DIR))
				continue;
			listView.setItemChecked(i, true);
		}
	}

	class FileListAdapter extends BaseAdapter
	{	
		/**
		 * Holds video thumbnails only; image thumbnails go through BitmapUtils.loadThumbnail.
		 */
		ThumbnailCache thumbnailCache = new ThumbnailCache();
		
		class ThumbnailCache 
		{
			 /**
			  * A plain list searched linearly and evicted in insertion order; a cache hit does not
			  * move an entry.
			  */
			 List<CacheEntry> entries = new ArrayList<CacheEntry>();
			 
			 class CacheEntry
			 {
				 public CacheEntry(String key,Bitmap bitmap) {
					this.key = key;
					this.bitmap = bitmap;
				}
				public String key;
				 public Bitmap bitmap;
			 }
			 
			 public ThumbnailCache() {
			}
			 
			 
			 public Bitmap getBitmap(String path)
			 {
			    for(CacheEntry entry:entries)
			    {
			    	if(entry.key.equals(path))
			    	{
			    		return entry.bitmap;
			    	}
			    }
			    // On a memory miss the key is treated as a file name inside the app cache
			    // directory, where the video branch of getView saves thumbnails under the same md5
			    // key. A bitmap found there is added to memory.
			    Bitmap bitmap = BitmapUtils.loadBitmap(getActivity().getCacheDir().getAbsolutePath() + "/" + path, 100);
			    if (bitmap != null)
			    	putBitmap(path, bitmap);
			    return bitmap;
			 }
			 public void putBitmap(String path,Bitmap bitmap)
			 {
				 try {
					// Removing the oldest entry only once the list exceeds 20 keeps it at no more
					// than 21 entries. For example, at 21 one entry is dropped and the new one
					// brings it back to 21.
					if(entries.size()>20)
					 {
						 entries.remove(0);
					 }  
				} catch (Exception e) {
				}
			   entries.add(new CacheEntry(path,bitmap));
			 }
		 }

		@Override
		public int getCount()
		{
			return currentFiles != null ? currentFiles.length : 0;
		}

		@Override
		public Object getItem(int i)
		{
			// Rows are read from currentFiles by position, so no item object is needed; getItemId
			// and hasStableIds make positions the ids used by selection.
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			try {
				View v = convertView;
				if (v == null)
				{
					LayoutInflater vi = getActivity().getLayoutInflater();
					v = vi.inflate(R.layout.app_file_list_cell, null);
				}
				View layoutLabel = v.findViewById(R.id.layoutLabel);
				ImageView checkImage = (ImageView)v.findViewById(R.id.imageCheck);
				ImageView thumbImage = (ImageView)v.findViewById(R.id.imageFileType);
				TextView titleText = (TextView)v.findViewById(R.id.textTitle);
				TextView subtitleText = (TextView)v.findViewById(R.id.textSubtitle);
				TextView rightText = (TextView)v.findViewById(R.id.textRight);
				View controlButton = v.findViewById(R.id.btnControl);
				
				
				checkImage.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark : R.drawable.app_icon_check);

				controlButton.setVisibility(View.GONE);
				// Outside selection mode the check column is removed (GONE); inside it, unchecked
				// rows keep the space (INVISIBLE) so titles stay aligned.
				checkImage.setVisibility(selectionMode ? (listView.isItemChecked(position) ? View.VISIBLE : View.INVISIBLE) : View.GONE);
				
				File file = currentFiles[position];
				// The tag holds the path of the file this recycled view currently shows. Each
				// asynchronous thumbnail callback compares against it and drops its bitmap if the
				// row now shows another file.
				thumbImage.setTag(file.getAbsolutePath());
				titleText.setText(file.getName());
				Date date = new Date(file.lastModified());
				String dateString = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,Locale.getDefault()).format(date);
				String sizeStr = "-";
				String perm = "";
				if (file.isDirectory())
				{
					thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					thumbImage.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);
					if (!file.getName().equals(PARENT_DIR))
					{
						if (!selectionMode) controlButton.setVisibility(View.VISIBLE);
						// Child counts are read on the UI thread for every visible folder row. For
						// example, two subfolders and five files give "2 folders, 5 files" with
						// the localised words.
						File[] ls1 = file.listFiles(new DirectoryOnlyFilter());
						File[] ls2 = file.listFiles(new FileOnlyFilter());
						int dirCount = ls1 != null ? ls1.length : 0;
						int fileCount = ls2 != null ? ls2.length : 0;
						sizeStr = dirCount + " " + getString(R.string.app_folders) + ", " + fileCount + " " + getString(R.string.app_files);
						// The permission column starts with "d" for folders and "-" for files,
						// followed by r, w and x flags, e.g. "drwx" or "-rw-". The up-entry gets
						// only the three flags and has its column blanked below.
						perm += "d";
					}
					else
					{
						sizeStr = getString(R.string.app_up_folder);
					}
					
				}
				else
				{
					if (!selectionMode) controlButton.setVisibility(View.VISIBLE);
					String mime = SizeFormatter.getMimeType(file.getName());
					if (mime.startsWith("image")) {
						BitmapUtils.loadThumbnail(getActivity(), file.getAbsolutePath(), 64, new BitmapUtils.ImageLoadCallback() {
							
							@Override
							public void onStart() {					
							}
							
							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								if (!file.getAbsolutePath().equals(thumbImage.getTag())) return;
								if (bitmap != null) {
									thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
									thumbImage.setImageBitmap(bitmap);
								}
								else {
									thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									thumbImage.setImageResource(SizeFormatter.getFileIconRes(file.getName()));
								}
							}
						});
					}
					else if (mime.startsWith("video")) {
						final String filePath = file.getAbsolutePath();
						// The md5 of the absolute path is both the memory-cache key and the
						// thumbnail's file name in the cache directory.
						final String fileId = CommonUtils.md5(filePath);
						final File cacheDir = getActivity().getCacheDir();
						final String fullPath = cacheDir.getAbsolutePath() + "/" + fileId;
						final Bitmap thumbBitmap = thumbnailCache.getBitmap(fileId);
						if (thumbBitmap ==null){
							// Until the background thumbnail is ready, the row shows the generic
							// type icon.
							thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							thumbImage.setImageResource(SizeFormatter.getFileIconRes(file.getName()));
							CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
								
								@Override
								public void onResult(Object result) {
									try {
										Bitmap bitmap = (Bitmap) result;
										if (bitmap != null) {
											thumbnailCache.putBitmap(fileId, bitmap);
											if (!filePath.equals(thumbImage.getTag())) return;
											thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
											thumbImage.setImageBitmap(bitmap);
										}
									} catch (Exception e) {
									}
								}

								@Override
								public Object run() {
									// Throwable is caught because extracting a frame from a
									// damaged or huge video can fail in ways beyond ordinary
									// exceptions. A null result leaves the type icon in place.
									try {
										Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, 
												Thumbnails.MINI_KIND);
										if (bitmap != null) {
											BitmapUtils.saveBitmap(bitmap, fullPath);
										}
										return bitmap;
									} catch (Throwable e) {
									}
									return null;
								}
							});
						}
						else {
							// A cached bitmap is applied on a later message-loop pass, still
							// guarded by the tag check.
							new Handler().post(new Runnable() {
								
								@Override
								public void run() {
									if (!filePath.equals(thumbImage.getTag())) return;
									thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
									thumbImage.setImageBitmap(thumbBitmap);
								}
							});
						}
					}
					else if (mime.equals("application/x-bittorrent")) {
						thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						thumbImage.setImageResource(R.drawable.app_icon);
					}
					else {
						thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						thumbImage.setImageResource(SizeFormatter.getFileIconRes(file.getName()));
					}
					// The size is wrapped in a font tag because the subtitle is rendered through
					// Html.fromHtml below.
					sizeStr = String.format(Locale.ENGLISH, "<font color='#885511'>%s</font>", SizeFormatter.formatSize(file.length()));
					perm += "-";
				}

				perm += file.canRead() ? "r" : "-";
				perm += file.canWrite() ? "w" : "-";
				perm += file.canExecute() ? "x" : "-";

				subtitleText.setText(Html.fromHtml(sizeStr));

				if (file.isDirectory() && file.getName().equals(PARENT_DIR)) {
					rightText.setText("");
				}
				else {
					rightText.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<font color='#%s'>%s</font>  %s", 
							AppUtils.isDarkTheme() ? "80CBC4" : "115588", dateString, perm)));
				}
				
				controlButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						showFileMenu(file, view);
						
					}
				});

				boolean showLabel = false;
				long delta = System.currentTimeMillis() - file.lastModified();
				// The "new" label appears for items modified within this many minutes. With the
				// default 360, the window is 360 * 60 * 1000 = 21,600,000 ms, so a file changed
				// two hours ago is labelled. A value of 0 or less turns the label off.
				long periodMinute = AppSettings.getLongPref("filemanager_show_label_new_file", 360);
				
				if (periodMinute > 0 && delta < periodMinute * 60*1000) {
					showLabel = true;
				}
				if (file.getName().equals(PARENT_DIR)) {
					showLabel = false;
				}
				else {
					// The torrent save folder is excluded from the "new" label.
					if (showLabel && file.isDirectory()) {
						String torrentPath = AppSettings.getInstance().getTorrentSavePath();
						if (file.getAbsolutePath().equals(torrentPath))
							showLabel = false;
					}
				}
				layoutLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);

				return v;
			} catch (Exception e) {
				return new View(getActivity());
			}
			
		}
		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// In selection mode the up-entry cannot be clicked, which keeps it from being checked
			// by a tap.
			if (selectionMode) {
				File file = currentFiles[position];
				if (file.isDirectory() && file.getName().equals(PARENT_DIR))
					return false;
			}
			return super.isEnabled(position);
		}
	}
	
	private void showSortDialog() {
		int sortTypes[] = new int[] {
				R.string.app_sort_by_name, R.string.app_sort_by_size, 
				R.string.app_sort_by_date
		};
		
		String types[] = new String[SORT_TYPE_COUNT];
	
		for (int i=0; i<SORT_TYPE_COUNT; i++) {
			// Each row shows a check mark on the active type and an arrow for that type's stored
			// order, e.g. "√ Name ▲".
			types[i] = (i == sortType ? "√ " : "  ") + getActivity().getString(sortTypes[i]) +" " + (getSortOrder(i) == ORDER_ASCENDING ? " ▲" : " ▼"); 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.setItems(types, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				int order = getSortOrder(which);
				// Tapping the active type flips its order; tapping another type switches to it and
				// keeps the order stored for it. Both values are persisted before the list is
				// re-sorted in memory.
				if (which == sortType) {
					if (order == ORDER_ASCENDING)
						order = ORDER_DESCENDING;
					else
						order = ORDER_ASCENDING;
				}
				sortType = which;
				PreferenceStore.putInt(getActivity(), SORT_TYPE_KEY, sortType);
				saveSortOrder(sortType, order);
				refreshList();
			}
		});
		builder.create().show();

	}
	
	private void grantStorageAccess() {
		SdCardAccess.showGrantDialog(getActivity());
	}
	
	private Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {
			// Folders always come before files, whatever the sort type or order.
			if (object1.isDirectory()) {
				if (!object2.isDirectory()) return -1;
			} else {
				if (object2.isDirectory()) return 1;
			}
			
			// Within the same group the up-entry is placed first.
			if (object1.getName().equals(PARENT_DIR)) return -1;
			if (object2.getName().equals(PARENT_DIR)) return 1;
			
			int result = 0;
			if (sortType == SORT_BY_NAME) {
				// String.compareTo compares character codes, so upper-case names sort before
				// lower-case ones.
				result = object1.getName().compareTo(object2.getName());
			}
			else if (sortType == SORT_BY_SIZE) {
				long size1 = object1.length();
				long size2 = object2.length();
				if (size1 < size2)
					result = -1;
				else if (size1 > size2)
					result = 1;
				else 
					return object1.getName().compareTo(object2.getName());
			}
			else if (sortType == SORT_BY_DATE) {
				long mod1 = object1.lastModified();
				long mod2 = object2.lastModified();
				if (mod1 < mod2)
					result = -1;
				else if (mod1 > mod2)
					result = 1;
				else 
					return object1.getName().compareTo(object2.getName());
			}

			// Descending order negates the result. For example, sizes 10 and 20 give -1, which
			// becomes 1 and puts the larger file first.
			if (getSortOrder(FileManagerFragment.this.sortType) != ORDER_ASCENDING) {
				result = -result;
			}
			return result;
		}
	};

	private boolean isLoading() {
		return this.loading;
	}

	private void showCreateFolderDialog()
	{
		EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_create_folder_label), null, null, getActivity().getString(R.string.app_create_folder_msg), true, true, 100, 1, new EditDialog.EditDialogCallback() {
			
			@Override
			public void onEditReady(EditText editView) {
			}

			@Override
			public void onConfirm(String text) {
				int messageId = validateNewFolder(text);
				AppUtils.showToast(getActivity(), messageId, Toast.LENGTH_SHORT);
				// The reload notification reaches notiReload, registered in onCreate, which
				// reloads the listing so the new folder appears.
				NotificationCenter.getInstance().postNotification(FileManagerFragment.ACTION_RELOAD_FILELIST, null);
			}

			@Override
			public void onCancel2(String text) {
			}
			
		});

		dialog.show();
	}
	
	private void notifyPermissionError() {
		// permission errors are not reported to the user
	}
	
	private boolean loading = false; 
	
	private void showLoading() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}
	private void hideLoading() {
		loading = false;
		progressBar.setVisibility(View.GONE);
		// Also stops the swipe-to-refresh spinner, since a pull-down refresh ends through the same
		// list task.
		refreshLayout.setRefreshing(false);
	}
	
	private void updateGrantVisibility() {
		File file = new File(currentPath);
		// The grant bar is shown only when document-file access is in use, the current path is on
		// external storage, and that path is not under a tree the user has already granted.
		boolean visible = FileUtils2.useDocumentFile() && 
				FileUtils2.isExternalStorage(file) && (!SdCardAccess.isUnderGrantedTree(currentPath)); 
		infoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	int getSortOrder(int type) {
		Integer n = sortOrders.get(type);
		if (n == null) return ORDER_ASCENDING;
		return n;
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.app_file_manager_old, null);
		AppUtils.applyTheme(view);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progBar); 
		
		// The persisted map replaces the field's initial empty map; with no saved file a new empty
		// map is used, so every type starts ascending.
		sortOrders = (Map<Integer, Integer>) ObjectFileStore.loadInternal(getActivity(), SORT_ORDER_FILE);
		if (sortOrders == null)
			sortOrders = new HashMap<Integer, Integer>();
		
		sortType = PreferenceStore.getInt(getActivity(), SORT_TYPE_KEY, SORT_BY_NAME);

		pathNavigation = (PathNavigationView) view.findViewById(R.id.naviView);
		pathNavigation.setOnSelectListener(new PathNavigationView.PathSelectListener() {
			
			@Override
			public void onPathChanged(String path, Stack<String> items, boolean scrollToTop) {
				// Every path change from the navigation view, whatever its source, ends up here
				// and starts a fresh listing.
				loadDirectory(path, scrollToTop);
			}
		});

		infoLayout = view.findViewById(R.id.layoutInfo); 
		infoText = (TextView) view.findViewById(R.id.textInfo); 
		grantButton = (Button) view.findViewById(R.id.btnGrant); 
		grantButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				grantStorageAccess();
			}
		});
		
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position 
					,long id) {
				if (!selectionMode) {
					openItem(position);
				}
				else {
					// In selection mode a tap toggles the row's check by hand, which fires
					// onItemCheckedStateChanged and updates the title and menu.
					if (actionMode != null)
						listView.setItemChecked(position, !listView.isItemChecked(position));
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (!selectionMode) {
					return canLongPress(position);
				}
				return false;
			}
		});
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	refresh(false);
		    }
		});
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_purple, 
                R.color.holo_blue_light);
		// The initial listing starts from the init_dir argument if given, otherwise from the
		// download path, as soon as the view is built.
		String startPath = AppSettings.getInstance().getDownloadPath();
		try {
			String init_dir = getArguments().getString("init_dir");
			if (init_dir != null && !init_dir.isEmpty())
				startPath = init_dir;
		} catch (Exception e) {
		}
		pathNavigation.setPath(startPath);

		return view;
	}

	public void saveSortOrder(int type, int order) {
		sortOrders.put(type, order);
		ObjectFileStore.saveInternal(getActivity(), sortOrders, SORT_ORDER_FILE);
	}
	
	public void loadDirectory(String dir, boolean scrollToTop) {
		try {
			// Cancelling the running task makes its onPostExecute return early, so only the latest
			// request updates the list.
			if (listTask != null)
				listTask.cancel(true);
			final boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
			listTask = new ListFilesTask(scrollToTop, showHidden);
			listTask.execute(dir);
		} catch (Exception e) {
		}
	}
	
	public void refresh(boolean scrollToTop) {
		// The grant bar is hidden during reload and re-evaluated by updateGrantVisibility when the
		// task finishes.
		infoLayout.setVisibility(View.GONE);
		loadDirectory(currentPath, scrollToTop);
	}
	

	public void toggleSortOrder(int type) {
		Integer n = getSortOrder(type);
		// Flips the stored order for one type and persists it; it does not re-sort the list, so a
		// caller needs refreshList to show the change.
		sortOrders.put(type, (n == ORDER_ASCENDING) ? ORDER_DESCENDING : ORDER_ASCENDING);
		ObjectFileStore.saveInternal(getActivity(), sortOrders, SORT_ORDER_FILE);
	}

	
	@Override
	protected void onRightButtonClick(View view, int index) {
		
		// the edit button is not shown, so indices above zero skip its slot
		if (index > 0)
			index++;
		
		if (index == 0) {
			showSortDialog();
		}
		else if (index == 1) {
		}
		else if (index == 2) {
			showCreateFolderDialog();
		}
		else if (index == 3) {
			showMoreMenu(view);
		}
		
	}
	
	@Override
	protected int getRootId() {
		return R.id.file_manager_tab_fragment;
	}
	
	@Override
	protected String getTitleText() {
		return "";
	}

	/**
	 * Any of the four handlers is registered by its method name as a string in onCreate, so
	 * renaming a handler requires changing that string too.
	 */
	@NotificationCenter.NotificationHandler
	public void notiCompleteFileDown(Object param) {
		refresh(false);
	}
	
	@NotificationCenter.NotificationHandler
	public void notiMovePath(Object param) {
		try {
			pathNavigation.setPath(param.toString());
		} catch (Exception e) {
		}
	}

	@NotificationCenter.NotificationHandler
	public void notiReload(Object param) {
		refresh(false);
	}
	
	@NotificationCenter.NotificationHandler
	public void noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED(Object param) {
		updateGrantVisibility();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens in onCreate and removal in onDestroy, so notifications can arrive
		// before the view exists or after it is gone.
		NotificationCenter.getInstance().addObserver(ACTION_MOVE_PATH, this, "notiMovePath");
		NotificationCenter.getInstance().addObserver(ACTION_RELOAD_FILELIST, this, "notiReload");
		NotificationCenter.getInstance().addObserver("NOTI_COMPLETE_FILE_DOWN", this, "notiCompleteFileDown");
		NotificationCenter.getInstance().addObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", this, "noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(ACTION_MOVE_PATH, this);
		NotificationCenter.getInstance().removeObserver(ACTION_RELOAD_FILELIST, this);
		NotificationCenter.getInstance().removeObserver("NOTI_COMPLETE_FILE_DOWN", this);
		NotificationCenter.getInstance().removeObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", this);
	}
	
	@Override
	protected View[] createRightButtons() {
		TextView sortButton = new TextView(getActivity());
		sortButton.setTextColor(-986892);
		sortButton.setText(R.string.app_sort);
		
		TextView editButton = new TextView(getActivity());
		editButton.setTextColor(-986892);
		editButton.setText(R.string.app_edit);
		
		TextView createFolderButton = new TextView(getActivity());
		createFolderButton.setTextColor(-986892);
		createFolderButton.setText(R.string.app_new_folder);
		
		TextView moreButton = new TextView(getActivity());
		moreButton.setTextColor(-986892);
		moreButton.setText(R.string.app_go);
		
		// The returned order (sort, new folder, go) is the index order that onRightButtonClick
		// receives.
		return new View[] { sortButton, createFolderButton, moreButton };
	}

	public void refreshList()
	{
		// Re-sorts the array already in memory with the current comparator settings; nothing is
		// read from disk.
		if (currentFiles != null)
			Arrays.sort(currentFiles, fileComparator);
		adapter.notifyDataSetChanged();
		updateGrantVisibility();
	}
}
