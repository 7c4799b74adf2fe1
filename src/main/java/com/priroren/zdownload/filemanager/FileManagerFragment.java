/*
 * Browses one folder at a time as a list. FileListLoader reads the folder off the UI thread,
 * fileComparator orders the result, and FileListAdapter draws each row from the shared fileList
 * array. A row's list position is also its item id, so the multi-select action mode, the per-row
 * popup menu and openItem all look up files in fileList by position, and each load clears the
 * checked rows before the array is replaced. Selected files can be renamed, copied or cut into
 * ClipboardManager2, deleted after confirmation, or turned into a torrent, and subfolders are
 * entered through pathNavigation. An observer registered in onViewReady and removed in onDestroy
 * refreshes the SD-card write-access hint.
 */
package com.priroren.zdownload.filemanager;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.galnoto.util.BitmapUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.model.ClipboardManager2;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.SdCardAccess;
import com.priroren.zdownload.widget.EditDialog;

import com.priroren.zdownload.R;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;

public class FileManagerFragment extends BaseFileListFragment {

	/**
	 * Rows of the current listing, indexed by list position; it stays null until the first load
	 * finishes and is then replaced as a whole by FileListLoader.onPostExecute, while loadContent
	 * re-sorts it in place.
	 */
	File[] fileList;
	/**
	 * Only the newest load is kept; navigateTo cancels the previous one, so a slower earlier
	 * listing cannot overwrite a newer one, because onPostExecute returns early when cancelled.
	 */
	FileListLoader loadTask;
	/**
	 * Item ids for the Go popup built in showGoMenu; its click handler compares the clicked id
	 * against these.
	 */
	static final int MENU_ID_SDCARD = 39168;
	static final int MENU_ID_CURRENT_DIR = 39169;
	static final int MENU_ID_TORRENTS_DIR = 39170;
	static final int MENU_ID_EXTRA = 39171;
	/**
	 * Each group entry gets this base plus its index in GroupManager's list, so the group at index
	 * 2 gets 39250, and the click handler subtracts the base to find it again.
	 */
	static final int MENU_ID_GROUP_BASE = 39248;

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
		super.onViewReady(savedInstanceState);

		NotificationCenter.getInstance().addObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", this,
				"noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED");

		String downloadPath = AppSettings.getInstance().getDownloadPath();

		try {
			File bookmarkPath = new File(fileTabItem.getPath());
			if (bookmarkPath.isDirectory()
					&& bookmarkPath.exists()) {
				downloadPath = bookmarkPath.getAbsolutePath();
			}
		} catch (Exception err) {

		}

		try {
			String senderPath = getArguments().getString("init_dir");
			if (senderPath != null && !senderPath.isEmpty()) {
				downloadPath = senderPath;
			}
		} catch (Exception err) {

		}

		// The last argument tells the base class whether a listing is already held, for example
		// after the view is rebuilt while the fragment instance keeps its fileList.
		navigateTo(downloadPath, null, true, fileList != null);
	}

	@Override
	protected void setupToolbar(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.app_file_manager_toolbar);
		// As the folder chooser (FileChooserDialog) the page offers navigation only, and folder
		// creation when the chooser allows it.
		if (isSelectMode()) {
			toolbar.getMenu().removeItem(R.id.menu_action_edit);
			toolbar.getMenu().removeItem(R.id.menu_action_paste);
			if (!getArguments().getBoolean("allow_create")) {
				toolbar.getMenu().removeItem(R.id.menu_action_new_folder);
			}
		}
	}

	@Override
	protected void onMenuItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.menu_action_paste) {

			confirmPaste(null);

		} else if (itemId == R.id.menu_action_sort) {

			fileTabItem.showSortDialog(getActivity(), new FileTabItem.SortChangeListener() {

				@Override
				public void onSortChanged() {
					loadContent();
				}
			});

		} else if (itemId == R.id.menu_action_edit) {

			actionMode = getActivity().startActionMode(new ActionModeCallback());

		} else if (itemId == R.id.menu_action_new_folder) {

			showCreateFolderDialog();

		} else if (itemId == R.id.menu_action_go) {

			// The toolbar item's own view anchors the popup; when the item has no view of its own,
			// findViewById returns null and the whole toolbar is used.
			View btn = toolbar.findViewById(R.id.menu_action_go);
			showGoMenu((btn == null) ? toolbar : btn);

		}
	}

	@Override
	protected void navigateTo(String path, Stack<String> pathInfo, boolean scrollToTop) {
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
			loadTask = new FileListLoader(scrollToTop, showHidden);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		} catch (Exception err) {
		}

	}

	@Override
	protected boolean onItemLongClick(int position) {
		return false;
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new FileListAdapter();
	}

	@Override
	protected AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
		return new ActionModeCallback();
	}

	@Override
	protected void onGrantClick() {
		SdCardAccess.showGrantDialog(getActivity());
	}

	/**
	 * Small in-memory cache of video thumbnails keyed by the MD5 of the file path. Lookups scan
	 * the list linearly, and eviction drops the oldest insertion, since reads never reorder
	 * entries.
	 */
	class ThumbnailCache {
		List<CacheEntry> entries = new ArrayList<CacheEntry>();

		public Bitmap getThumbnail(String key) {
			for (CacheEntry e : entries) {
				if (e.key.equals(key)) {
					return e.bitmap;
				}
			}
			// On a miss it falls back to the file with the same key in the cache directory, which
			// the video thumbnail task in getView writes, so thumbnails survive after this
			// in-memory list is gone.
			Bitmap b = BitmapUtils.loadBitmap(getActivity().getCacheDir().getAbsolutePath() + "/" + key, 100);
			if (b != null) {
				putThumbnail(key, b);
			}
			return b;
		}

		public void putThumbnail(String key, Bitmap bitmap) {
			try {
				// The check runs before adding, so the list settles at 21 entries: at size 21 one
				// entry is removed and one added.
				if (entries.size() > 20) {
					entries.remove(0);
				}
			} catch (Exception err) {
			}
			entries.add(new CacheEntry(key, bitmap));
		}

		private class CacheEntry {
			public String key;
			public Bitmap bitmap;

			CacheEntry(String key, Bitmap bitmap) {
				this.key = key;
				this.bitmap = bitmap;
			}
		};
	}

	/**
	 * Lists one folder in the background. Its flags are captured on the UI thread at construction;
	 * useDocumentTree is true only at the navigation root, and that branch adds no ".." row.
	 */
	class FileListLoader extends AsyncTask<String, Void, File[]> {

		String path;
		boolean scrollToTop = false;
		boolean showHidden = false;
		boolean useDocumentTree = false;

		public FileListLoader(boolean scrollToTop, boolean showHidden) {
			this.scrollToTop = scrollToTop;
			this.showHidden = showHidden;
			// Read here rather than in doInBackground because pathNavigation belongs to the UI
			// thread.
			this.useDocumentTree = pathNavigation.isAtRoot();
		}

		@Override
		protected void onPostExecute(File[] result) {
			super.onPostExecute(result);
			try {
				if (isCancelled()) {
					return;
				}

				// The progress indicator stays on for a cancelled task because the newer task that
				// replaced it showed its own.
				hideProgress();
				// A null result leaves the list empty, since getCount returns 0 for a null array.
				fileList = result;
				adapter.notifyDataSetChanged();
				if (scrollToTop) {
					listView.setSelection(0);
				}

				showError();
			} catch (Exception err) {
			}

		}

		@Override
		protected File[] doInBackground(String... params) {
			try {
				path = params[0];
				File dir = new File(path);
				File[] files = null;

				if (useDocumentTree) {
					if (showHidden) {
						files = dir.listFiles();
					} else {
						files = dir.listFiles(new VisibleFileFilter());
					}
				} else {
					File[] tempFiles;
					if (showHidden) {
						tempFiles = dir.listFiles();
					} else {
						tempFiles = dir.listFiles(new VisibleFileFilter());
					}
					// prepend the ".." entry for going up one level
					if (tempFiles != null && tempFiles.length > 0) {
						int count = tempFiles.length;
						files = new File[tempFiles.length + 1];
						// The ".." entry is a marker recognised by its name only; openItem
						// navigates up through pathNavigation and never uses this File's path.
						files[0] = new File(PARENT_DIR_NAME2);
						for (int i = 0; i < count; i++) {
							files[i + 1] = tempFiles[i];
						}
					} else {
						// Example: a non-root folder with three visible files gives a four-element
						// array with ".." at index 0, and the comparator keeps it first after
						// sorting.
						files = new File[] { new File(PARENT_DIR_NAME2) };
					}
				}
				// Applies only when the fragment runs as the chooser and the "folders_only"
				// argument is set; without arguments getArguments returns null and the catch below
				// returns null.
				if (files != null && isSelectMode() && getArguments().getBoolean("folders_only")) {
					// The folder chooser can list folders only; ".." stays.
					ArrayList<File> dirs = new ArrayList<File>();
					for (File file : files) {
						if (file.isDirectory() || file.getName().equals(PARENT_DIR_NAME2)) {
							dirs.add(file);
						}
					}
					files = dirs.toArray(new File[0]);
				}
				if (files != null) {
					// Sorting happens on the background thread, so large folders do not stall the
					// UI.
					Arrays.sort(files, fileComparator);
				}
				return files;
			} catch (Exception err) {

			}
			// Any failure yields null, which onPostExecute shows as an empty list.
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Checked positions refer to the old array, so they are cleared before the array is
			// replaced.
			listView.clearChoices();
			showProgress();
			super.onPreExecute();
		}

	}

	/**
	 * Serves both as the callback for the toolbar's edit action and as the list's multi-choice
	 * listener. It turns checked positions into files and sends them to the file actions, each of
	 * which ends the mode itself where needed.
	 */
	private final class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			try {
				long[] ids = listView.getCheckedItemIds();
				ArrayList<File> fileList = new ArrayList<File>();
				for (int i = 0; i < ids.length; i++) {
					// Checked ids are list positions because getItemId returns the position and
					// hasStableIds is true; the cast back to int indexes fileList directly.
					fileList.add(FileManagerFragment.this.fileList[(int) ids[i]]);
				}

				int actionId = item.getItemId();
				if (actionId == R.id.menu_action_selectall) {
					selectAllItems(mode, fileList);
					return true;
				} else if (actionId == R.id.menu_action_edit) {
					renameFile(mode, fileList);
					return true;
				} else if (actionId == R.id.menu_action_copy) {
					copyFiles(mode, fileList);
					return true;
				} else if (actionId == R.id.menu_action_cut) {
					cutFiles(mode, fileList);
					return true;
				} else if (actionId == R.id.menu_action_delete) {
					confirmDeleteFiles(mode, fileList);
					return true;
				} else if (actionId == R.id.menu_action_create_torrent) {
					createTorrentFromFiles(mode, fileList);
					return true;
				}
			} catch (Exception err) {

			}
			return false;

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			// selecting is read by FileListAdapter to show check marks, hide row buttons and
			// disable the ".." row.
			setSelecting(true);
			mode.getMenuInflater().inflate(R.menu.app_file_manager_toolbar_edit, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			setSelecting(false);
			actionMode = null;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			File selectedFile = fileList[position];
			if (selectedFile.isDirectory()) {
				if (selectedFile.getName().equals(PARENT_DIR_NAME2)) {
					mode.finish();
					return;
				}
			}
			updateSelectionMode(position, mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	private static final String PARENT_DIR_NAME2 = "..";

	/**
	 * Used by getView to count a folder's files for its subtitle; hidden files count only when
	 * showHidden is true.
	 */
	public class FileOnlyFilter implements FileFilter {
		boolean showHidden=false;

		FileOnlyFilter(boolean showHidden){
			this.showHidden=showHidden;
		}

		@Override
		public boolean accept(File file) {
			if (showHidden) {
				return file.isFile();
			}
			return file.isFile() && !file.isHidden();
		}
	}

	/**
	 * Used by getView to count subfolders; getView always passes false, so hidden subfolders are
	 * never counted.
	 */
	public class DirectoryFilter implements FileFilter {
		boolean showHidden=false;

		DirectoryFilter(boolean showHidden){
			this.showHidden=showHidden;
		}

		@Override
		public boolean accept(File file) {
			if (showHidden) {
				return file.isDirectory();
			}
			return file.isDirectory() && !file.isHidden();
		}
	}

	/**
	 * Drops hidden entries from a listing when the hidden-files setting is off.
	 */
	public static class VisibleFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return !file.isHidden();
		}
	}

	/**
	 * Orders directories before files, then ".." before everything else, then by the tab's sort
	 * type and order. Name comparison uses String.compareTo, which is case-sensitive, so "B" sorts
	 * before "a". An unknown sort type leaves result at 0, and flipping 0 keeps it 0.
	 */
	Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {

			if (f1.isDirectory()) {
				if (!f2.isDirectory()) {
					return -1;
				}
			} else {
				if (f2.isDirectory()) {
					return 1;
				}
			}

			// put .. on the top
			if (f1.getName().equals(PARENT_DIR_NAME2)) {
				return -1;
			}
			if (f2.getName().equals(PARENT_DIR_NAME2)) {
				return 1;
			}

			// When two values are equal, the name comparison is returned directly and skips the
			// order flip below. With sortByName, the name comparison is flipped like any other
			// result.
			int sortType = fileTabItem.getSortType();
			int result = 0;
			if (sortType == FileTabItem.sortByName) {
				result = f1.getName().compareTo(f2.getName());
			} else if (sortType == FileTabItem.sortBySize) {
				if (f1.length() < f2.length()) {
					result = -1;
				} else if (f1.length() > f2.length()) {
					result = 1;
				} else {
					return f1.getName().compareTo(f2.getName());
				}
			} else if (sortType == FileTabItem.sortByDate) {
				if (f1.lastModified() < f2.lastModified()) {
					result = -1;
				} else if (f1.lastModified() > f2.lastModified()) {
					result = 1;
				} else {
					return f1.getName().compareTo(f2.getName());
				}
			}

			// Example: sorting by size in descending order, with f1 at 10 bytes and f2 at 20
			// bytes, gives result -1, which is flipped to 1, so f2 comes first.
			int sortOrder = fileTabItem.getSortOrderForType(sortType);

			// Any order other than sortOrderAscending reverses the result, for example -1 becomes 1.
			if (sortOrder != FileTabItem.sortOrderAscending) {
				result = -result;
			}

			return result;
		}

	};

	class FileListAdapter extends BaseAdapter {

		ThumbnailCache thumbnailCache = new ThumbnailCache();

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// While selecting, the ".." row is disabled, so it cannot be tapped or checked.
			if (selecting) {
				File file = fileList[position];
				if (file.isDirectory()) {
					if (file.getName().equals(PARENT_DIR_NAME2)) {
						return false;
					}
				}
			}
			return super.isEnabled(position);
		}

		@Override
		public int getCount() {
			return (fileList != null) ? fileList.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// Callers read fileList directly by position instead of going through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				View view;
				if (convertView == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.app_file_list_cell, null);
				} else {
					view = convertView;
				}

				View labelLayout = view.findViewById(R.id.layoutLabel);
				ImageView checkView = (ImageView) view.findViewById(R.id.imageCheck);
				final ImageView iconView = (ImageView) view.findViewById(R.id.imageFileType);
				TextView textView = (TextView) view.findViewById(R.id.textTitle);
				TextView subtextView = (TextView) view.findViewById(R.id.textSubtitle);
				TextView dateView = (TextView) view.findViewById(R.id.textRight);

				View controlView = view.findViewById(R.id.btnControl);

				checkView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark : R.drawable.app_icon_check);
				controlView.setVisibility(View.GONE);
				checkView.setVisibility(selecting ? (listView.isItemChecked(position) ? View.VISIBLE : View.INVISIBLE) : View.GONE);

				final File file = fileList[position];
				textView.setText(file.getName());

				Date date = new Date(file.lastModified());

				// DateFormat.SHORT has the value 3, so both date and time use the short locale
				// style.
				String fileDate = DateFormat.getDateTimeInstance(3, 3, Locale.getDefault()).format(date);
				String fileRights = "";
				iconView.setTag(null);
				iconView.setImageBitmap(null);

				if (file.isDirectory()) {

					iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iconView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);

					if (!file.getName().equals(PARENT_DIR_NAME2)) {
						if (!selecting) {
							controlView.setVisibility(View.VISIBLE);
						}

						boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
						// Each folder row lists that folder twice on the UI thread to count it.
						// Example: 2 visible subfolders, 1 hidden subfolder and 3 files give "2
						// <folders>, 3 <files>", using the two string resources.
						File[] fileList = file.listFiles(new DirectoryFilter(false));
						File[] subFileList = file.listFiles(new FileOnlyFilter(showHidden));
						int folderCount = 0, fileCount = 0;
						if (fileList != null) {
							folderCount = fileList.length;
						}
						if (subFileList != null) {
							fileCount = subFileList.length;
						}
						String fsize = folderCount + " " + getString(R.string.app_folders) + ", " + fileCount + " " + getString(R.string.app_files);
						subtextView.setText(Html.fromHtml(fsize));

						// fileRights builds a four-character string: "d" or "-" for folder or
						// file, then r, w and x from canRead, canWrite and canExecute, for example
						// "-rw-" for a readable, writable, non-executable file.
						fileRights = fileRights + "d";
					} else {
						subtextView.setText(Html.fromHtml(getString(R.string.app_up_folder)));
					}
				} else {
					if (!selecting) {
						controlView.setVisibility(View.VISIBLE);
					}
					String mimetype = SizeFormatter.getMimeType(file.getName());
					if (mimetype.startsWith("image")) {
						// The tag records which file this row currently shows; the callback
						// applies the bitmap only when the tag still matches, because the row may
						// have been recycled while loading.
						iconView.setTag(file.getAbsolutePath());
						BitmapUtils.loadThumbnail(getActivity(), file.getAbsolutePath(), 64, new BitmapUtils.ImageLoadCallback() {

							@Override
							public void onBitmapLoaded(Bitmap data) {
								String viewTag = (String) iconView.getTag();
								if (viewTag != null && viewTag.equals(file.getAbsolutePath())) {
									if (data != null) {
										iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
										iconView.setImageBitmap(data);
									} else {
										iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										iconView.setImageResource(SizeFormatter.getFileIconRes(file.getName()));
									}
								}
							}

							@Override
							public void onStart() {

							}

						});
					} else if (mimetype.startsWith("video")) {
						String filePath = file.getAbsolutePath();
						// The MD5 of the path is the key both for the in-memory cache and for the
						// thumbnail file name in the cache directory.
						final String fileKey = CommonUtils.md5(filePath);
						final String fileSource = getActivity().getCacheDir().getAbsolutePath() + "/" + fileKey;
						Bitmap b = this.thumbnailCache.getThumbnail(fileKey);
						if (b == null) {
							iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							iconView.setImageResource(SizeFormatter.getFileIconRes(file.getName()));

							// The fallback icon shows at once, and the tag lets onResult drop the
							// thumbnail when this view has since been bound to another file.
							iconView.setTag(fileKey);
							final String absolutePath = file.getAbsolutePath();
							final ImageView finalImageView = iconView;
							// create the video thumbnail in the background and store it in the cache dir
							CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
								@Override
								public Object run() {
									try {
										// Throwable is caught so that a failure decoding the video
										// only leaves the generic icon. The saved file is what
										// ThumbnailCache.getThumbnail reads back on a later miss.
										Bitmap b = ThumbnailUtils.createVideoThumbnail(absolutePath, MediaStore.Images.Thumbnails.MINI_KIND);
										if (b != null) {
											BitmapUtils.saveBitmap(b, fileSource);
										}
										return b;
									} catch (Throwable error) {
									}
									return null;
								}

								@Override
								public void onResult(Object result) {
									try {
										Bitmap b = (Bitmap) result;
										if (b != null) {
											// The bitmap is cached before the tag check, so it is
											// reused when the file's row is bound again even if
											// this view has moved on.
											thumbnailCache.putThumbnail(fileKey, b);
											String key = (String) finalImageView.getTag();
											if (key != null && key.equals(fileKey)) {
												finalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
												finalImageView.setImageBitmap(b);
											}
										}
									} catch (Exception err) {
									}
								}
							});
						} else {
							iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							iconView.setImageBitmap(b);
						}
					} else if (mimetype.equals("application/x-bittorrent")) {
						iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iconView.setImageResource(R.drawable.app_icon);
					} else {
						iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iconView.setImageResource(SizeFormatter.getFileIconRes(file.getName()));
					}

					subtextView.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<font color='#885511'>%s</font>", SizeFormatter.formatSize(file.length()))));
					fileRights = fileRights + "-";
				}

				fileRights = fileRights + (file.canRead() ? "r" : "-");
				fileRights = fileRights + (file.canWrite() ? "w" : "-");
				fileRights = fileRights + (file.canExecute() ? "x" : "-");

				// The ".." row shows no date or rights.
				if (file.isDirectory() && file.getName().equals(PARENT_DIR_NAME2)) {
					dateView.setText("");
				} else {
					dateView.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<font color='#%s'>%s</font>  %s", AppUtils.isDarkTheme() ? "80CBC4" : "115588", fileDate, fileRights)));
				}

				controlView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the per-file popup built by showContextMenu, anchored on the row's
						// button.
						showContextMenu(file, v);
					}
				});

				boolean newShow = false;
				// The "new" label uses a threshold in minutes, default 360, against an age in
				// milliseconds. Example: a file changed 2 hours ago has an age of 7,200,000 ms,
				// below 360 × 60 × 1000 = 21,600,000 ms, so it is labelled. A threshold of 0 or
				// less turns the label off.
				long diff = System.currentTimeMillis() - file.lastModified();

				// threshold in minutes; files changed within it get the "new" label
				long showNewFileThreshold = AppSettings.getLongPref("filemanager_show_label_new_file", 360L);
				if (showNewFileThreshold > 0 && diff < showNewFileThreshold * 60 * 1000) {
					newShow = true;
				}

				if (file.getName().equals(PARENT_DIR_NAME2)) {
					newShow = false;
				} else {
					// The torrent save folder is left unlabelled even when recently changed.
					if (newShow && file.isDirectory()) {
						String torrentPath = AppSettings.getInstance().getTorrentSavePath();
						if (file.getAbsolutePath().equals(torrentPath)) {
							newShow = false;
						}
					}

				}

				labelLayout.setVisibility(newShow ? View.VISIBLE : View.GONE);
				return view;
			} catch (Exception err) {
				// A failure while binding yields a blank view, so one bad entry does not stop the
				// whole list from drawing.
				return new View(getActivity());
			}
		}

	}

	/**
	 * Builds an intent with the MIME type taken from the file extension: ACTION_VIEW carries the
	 * file URI as data, ACTION_SEND carries it as EXTRA_STREAM, and any other action returns an
	 * intent with nothing set.
	 */
	private Intent createFileIntent(String action, File file) {
		String ext = FilenameUtils.getExtension(file.getAbsolutePath());
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		Intent intent = new Intent();
		if (action.equals(Intent.ACTION_VIEW)) {
			intent.setAction(Intent.ACTION_VIEW);
			Uri data = CommonUtils.getFileUri(AppUtils.getAppContext(), file, null);
			intent.setDataAndType(data, mime);
		} else if (action.equals(Intent.ACTION_SEND)) {

			intent.setAction(Intent.ACTION_SEND);
			intent.setType(mime);
			Uri data = CommonUtils.getFileUri(AppUtils.getAppContext(), file, null);
			intent.putExtra(Intent.EXTRA_STREAM, data);
		}

		return intent;
	}

	/**
	 * Reports whether any installed activity resolves the intent for this file; folders always
	 * report false. If building or querying the first intent throws, it retries once with the flag
	 * set to true, and false is returned when both attempts fail.
	 */
	private boolean canHandleAction(String action, File file) {

		boolean canHandle = false;

		try {
			if (file.isDirectory()) {
				return false;
			}

			Intent intent = Torrent.createFileIntent(action, file, false);

			List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(intent, 0);

			if (apps != null && apps.size() > 0) {
				canHandle = true;
			} else {
				canHandle = false;
			}
		} catch (Exception err) {
			try {
				Intent intent = Torrent.createFileIntent(action, file, true);
				List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
				if (apps != null && apps.size() > 0) {
					canHandle = true;
				} else {
					canHandle = false;
				}
			} catch (Exception err1) {
				err1.printStackTrace();
			}
		}

		return canHandle;
	}

	/**
	 * An empty or null list opens nothing; the action mode is left open while the dialog is shown.
	 */
	private void createTorrentFromFiles(ActionMode actionMode, ArrayList<File> fileList) {

		if (fileList == null || fileList.size() == 0) {
			return;
		}
		new CreateTorrentDialog(getActivity(), fileList).show();


	}

	/**
	 * Asks once for the whole selection, then removes each path, ends the action mode when one is
	 * given and reloads. An empty or null list shows no dialog.
	 */
	private void confirmDeleteFiles(final ActionMode actionMode, final ArrayList<File> fileList) {
		if (fileList == null || fileList.size() == 0) {
			return;
		}

		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.app_filenamager_menu_delete);
		alert.setMessage(R.string.app_filenamager_delete_confirm);

		alert.setNegativeButton(R.string.app_cancel, null);

		alert.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				for (int i = 0; i < fileList.size(); i++) {
					File file = fileList.get(i);
					FileUtil.removeFile(file.getAbsolutePath());
				}
				if (actionMode != null) {
					actionMode.finish();
				}
				reload(false);
			}
		});
		alert.create().show();

	}

	private void renameFile(final ActionMode actionMode, ArrayList<File> fileList) {
		if (fileList == null || fileList.size() == 0) {
			return;
		}
		// Only the first file is renamed; in selection mode updateSelectionMode enables this
		// action only when exactly one row is checked.
		final File file = fileList.get(0);
		EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_edit), file.getName(), null, null, true, true, 1024, InputType.TYPE_CLASS_TEXT,
				new EditDialog.EditDialogCallback() {

					@Override
					public void onEditReady(EditText editText) {

					}

					@Override
					public void onConfirm(String value) {
						// The new name is placed in the same parent folder: "/sdcard/a/b.txt"
						// renamed to "c.txt" moves to "/sdcard/a/c.txt".
						String path = FilenameUtils.getFullPathNoEndSeparator(file.getAbsolutePath());
						FileUtil.move(file, new File(path + "/" + value));
						if (actionMode != null) {
							actionMode.finish();
						}
						reload(false);
					}

					@Override
					public void onCancel2(String value) {

					}
				});
		dialog.show();
	}

	private void copyFiles(ActionMode actionMode, ArrayList<File> fileList) {
		if (fileList == null || fileList.size() == 0) {
			return;
		}

		ArrayList<String> pathList = new ArrayList<String>();
		for (File file : fileList) {
			pathList.add(file.getAbsolutePath());
		}

		// Only the paths, the source folder and the tab are recorded here; the files themselves
		// are copied later when the paste is confirmed.
		ClipboardManager2.getInstance().copyPaths(getCurrentPath(), fileTabItem, pathList);

		if (actionMode != null) {
			actionMode.finish();
		}
		showPasteHint();
	}

	private void cutFiles(ActionMode actionMode, ArrayList<File> fileList) {
		if (fileList == null || fileList.size() == 0) {
			return;
		}

		ArrayList<String> pathList = new ArrayList<String>();
		for (File file : fileList) {
			pathList.add(file.getAbsolutePath());
		}

		// Same as copyFiles but marked as a cut in the clipboard, with the move happening on
		// paste.
		ClipboardManager2.getInstance().cutPaths(getCurrentPath(), fileTabItem, pathList);

		showPasteHint();

		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * Checks every row except "..", whose check would end selection mode through
	 * onItemCheckedStateChanged.
	 */
	private void selectAllItems(ActionMode actionMode, ArrayList<File> fileList) {
		for (int i = 0; i < listView.getCount(); i++) {
			if (FileManagerFragment.this.fileList[i].getName().equals(PARENT_DIR_NAME2))
				continue;
			listView.setItemChecked(i, true);
		}
	}

	private void updateSelectionMode(int position, ActionMode mode) {
		// The title reads "N <selected>" and is empty at zero. Rename needs exactly one checked
		// row; copy, cut and delete need at least one. notifyDataSetChanged redraws the check
		// marks.
		int checked = listView.getCheckedItemCount();
		String info = (checked > 0) ? checked + " " + getString(R.string.app_selected) : "";
		mode.setTitle(info);

		Menu menu = mode.getMenu();
		menu.findItem(R.id.menu_action_edit).setEnabled(checked == 1);
		menu.findItem(R.id.menu_action_copy).setEnabled(checked > 0);
		menu.findItem(R.id.menu_action_cut).setEnabled(checked > 0);
		menu.findItem(R.id.menu_action_delete).setEnabled(checked > 0);

		adapter.notifyDataSetChanged();
		showError();
	}

	private void launchFileAction(String action, File file) {
		try {
			Torrent.openFileWith(action, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the string resource to show in a toast rather than throwing. FileUtil.makeDirs
	 * returning 0 is treated as success; a name that already exists gives the "already exists"
	 * message. A null name never creates anything and only distinguishes a folder without write
	 * access.
	 */
	private int createFolder(String folderName) {
		File dir = new File(getCurrentPath());

		if (folderName != null) {
			File f = new File(dir, folderName);
			if (!f.exists()) {
				return FileUtil.makeDirs(f.getAbsolutePath()) == 0 ? R.string.app_create_folder_success : R.string.app_create_folder_error;
			} else {
				return R.string.app_create_folder_error_already_exists;
			}
		} else {
			// check if dir can be used for storage
			boolean canWrite = dir.canWrite();
			if (!canWrite) {
				return R.string.app_create_folder_error_no_write_access;
			} else {
				return R.string.app_create_folder_error;
			}
		}
	}

	/**
	 * The SD card entry appears only when external storage folders are found. The click handler
	 * returns true for every item, and a group lookup that fails, for example because the group
	 * list changed while the popup was open, is ignored.
	 */
	private void showGoMenu(View view) {

		PopupMenu popup = new PopupMenu(getActivity(), view);
		Menu menu = popup.getMenu();
		File[] fileList = FileUtils2.getExternalStorageDirs();
		if (fileList != null && fileList.length > 0) {
			menu.add(0, MENU_ID_SDCARD, 0, R.string.app_menu_filemanager_go_sdcard);
		}
		menu.add(0, MENU_ID_CURRENT_DIR, 0, R.string.app_menu_filemanager_current_dir);
		menu.add(0, MENU_ID_TORRENTS_DIR, 0, R.string.app_menu_filemanager_go_torrents_dir);
		List<GroupItem> groups = GroupManager.getInstance().getGroups();
		for (int i = 0; i < groups.size(); i++) {
			GroupItem g = groups.get(i);
			menu.addSubMenu(0, MENU_ID_GROUP_BASE + i, 0, g.toString());
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int menuId = item.getItemId();

				if (menuId == MENU_ID_SDCARD) {
					AppSettings.chooseSdCard(getActivity(), new AppSettings.FolderSelectListener() {
						@Override
						public void onFolderSelected(File file) {
							navigateTo(file.getAbsolutePath());
						}
					});
					return true;
				}

				if (menuId == MENU_ID_CURRENT_DIR) {
					Torrent.checkDownloadPath();
					navigateTo(AppSettings.getInstance().getDownloadPath());
					return true;
				}

				if (menuId == MENU_ID_TORRENTS_DIR) {
					navigateTo(AppSettings.getInstance().getTorrentSavePath());
					return true;
				}

				try {
					GroupItem g = GroupManager.getInstance().getGroups().get(menuId - MENU_ID_GROUP_BASE);
					navigateTo(g.getDisplayPath());
					return true;
				} catch (Exception err) {

				}

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Sends the magnet link read from the torrent file as plain text through a chooser. Any
	 * failure, for example while reading the torrent, is swallowed and nothing is shown.
	 */
	private void sendMagnetLink(File file) {
		try {
			String info = Torrent.getInstance().getMagnetLinkFromFile(file.getAbsolutePath());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, info);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getString(R.string.app_filenamager_menu_send)));
		} catch (Exception err) {

		}

	}

	/**
	 * Removes the items that do not apply to this file before showing the popup. Every action gets
	 * a one-element list and a null action mode, so no selection mode is ended.
	 */
	private void showContextMenu(final File file, View view) {

		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.app_file_manager_context_menu, popup.getMenu());

		Menu menu = popup.getMenu();
		MenuItem menuSendTorrent = menu.findItem(R.id.menu_action_send_torrent_magnet);
		MenuItem menuOpen = menu.findItem(R.id.menu_action_open);
		MenuItem menuSend = menu.findItem(R.id.menu_action_send);

		if (menuSendTorrent != null) {
			boolean canSend = false;
			try {
				String ext = FilenameUtils.getExtension(file.getAbsolutePath());
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				// getMimeTypeFromExtension returns null for unknown extensions; the resulting
				// exception is caught and leaves canSend false, so the magnet item is removed.
				if (mime.equalsIgnoreCase("application/x-bittorrent")) {
					canSend = true;
				}
			} catch (Exception err) {

			}

			if (!canSend) {
				menu.removeItem(R.id.menu_action_send_torrent_magnet);
			}
		}
		if (menuOpen != null) {

			// Open and send are removed when no installed app resolves them, and they are always
			// removed for folders.
			boolean canOpen = canHandleAction(Intent.ACTION_VIEW, file);
			menuOpen.setEnabled(canOpen);
			if (!canOpen) {
				menu.removeItem(R.id.menu_action_open);
			}
		}
		if (menuSend != null) {

			boolean canSend = canHandleAction(Intent.ACTION_SEND, file);
			menuSend.setEnabled(canSend);
			if (!canSend) {
				menu.removeItem(R.id.menu_action_send);
			}
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ArrayList<File> fileList = new ArrayList<File>();
				fileList.add(file);

				int actionId = item.getItemId();
				if (actionId == R.id.menu_action_edit) {
					renameFile(null, fileList);
					return true;
				} else if (actionId == R.id.menu_action_copy) {
					copyFiles(null, fileList);
					return true;
				} else if (actionId == R.id.menu_action_cut) {
					cutFiles(null, fileList);
					return true;
				} else if (actionId == R.id.menu_action_delete) {
					confirmDeleteFiles(null, fileList);
					return true;
				} else if (actionId == R.id.menu_action_open) {
					launchFileAction(Intent.ACTION_VIEW, file);
					return true;
				} else if (actionId == R.id.menu_action_send) {
					launchFileAction(Intent.ACTION_SEND, file);
					return true;
				} else if (actionId == R.id.menu_action_send_torrent_magnet) {
					sendMagnetLink(file);
					return true;
				} else if (actionId == R.id.menu_action_create_torrent) {
					createTorrentFromFiles(null, fileList);
					return true;
				}
				return true;
			}
		});

		popup.show();
	}

	/**
	 * Same mapping from checked ids to files as in onActionItemClicked; it relies on ids being
	 * list positions.
	 */
	private ArrayList<File> getCheckedFiles() {
		long[] ids = listView.getCheckedItemIds();
		ArrayList<File> fileList = new ArrayList<File>();
		for (int i = 0; i < ids.length; i++) {
			fileList.add(this.fileList[(int) ids[i]]);
		}
		return fileList;
	}

	private void showCreateFolderDialog() {
		EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_create_folder_label), null, null, getActivity().getString(R.string.app_create_folder_msg), true,
				true, 100, InputType.TYPE_CLASS_TEXT, new EditDialog.EditDialogCallback() {

					@Override
					public void onEditReady(EditText editText) {

					}

					@Override
					public void onConfirm(String value) {
						// The toast shows success or the reason for failure, and the reload shows
						// the new folder.
						int errStringId = createFolder(value);
						AppUtils.showToast(getActivity(), errStringId, Toast.LENGTH_SHORT);
						reload(false);
					}

					@Override
					public void onCancel2(String value) {

					}
				});
		dialog.show();
	}

	@Override
	public void loadContent() {
		if (fileList != null) {
			Arrays.sort(fileList, fileComparator);
		}

		adapter.notifyDataSetChanged();
		showError();
	}

	@Override
	protected void openItem(int position) {
		try {
			File file = fileList[position];

			if (file.isDirectory()) {
				boolean isUp = file.getName().equals(PARENT_DIR_NAME2);
				if (isUp) {
					// ".." moves up through pathNavigation; a subfolder is entered by its name
					// relative to the current path.
					pathNavigation.navigateToIndex(0);
				} else {
					pathNavigation.navigateToPath(file.getName());
				}
			} else {
				if (file.canRead()) {
					String mimeType = SizeFormatter.getMimeType(file.getName());
					if (mimeType == null || mimeType.length() == 0) {
						mimeType = "*/*";
					}
					AppUtils.recordMimeType(mimeType);
					if (mimeType.equalsIgnoreCase("application/x-bittorrent")) {
						TorrentAddDialog.showDialog(getChildFragmentManager(), file.getAbsolutePath(), null, false);
					} else {

						Torrent.openFileWithViewer(file.getAbsolutePath());
					}
				}
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	@NotificationCenter.NotificationHandler
	public void noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED(Object obj) {
		showError();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		NotificationCenter.getInstance().removeObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", this);
	}

	@Override
	protected void showError() {
		File currentFile = new File(getCurrentPath());
		// the hint is shown for a folder on an SD card that is not covered by a granted document tree
		boolean show = FileUtils2.useDocumentFile() && FileUtils2.isExternalStorage(currentFile) && !SdCardAccess.isUnderGrantedTree(getCurrentPath());

		if (show) {
			try {
				// probe write access with a temporary file, then restore the folder's modification time
				long oriModifiedDate = currentFile.lastModified();
				File temp = new File(currentFile.getAbsolutePath() + "/temp.tmp");
				boolean written = CommonUtils.writeTextToFile(getActivity(), "0", temp);
				show = !written;
				try {
					temp.delete();

					if (oriModifiedDate > 0) {
						currentFile.setLastModified(oriModifiedDate);
					}
				} catch (Exception err) {

				}
			} catch (Exception err) {
				// Any failure while probing is taken as no write access, so the hint is shown.
				show = true;
			}
		}

		infoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
