/*
 * Shows a torrent's files as a folder tree the user can browse. getItemCount, called from
 * readArguments, builds a FileNode tree from the sorted file list: each path is split on "/", each
 * segment becomes a folder node, and the last segment becomes a file leaf that carries the file's
 * index and checked = priority > 0. currentNode is the folder on screen. createHeaderView fills
 * displayItems with an optional ".." UpFileItem, then the folders, then the files, and
 * FileTreeAdapter draws those rows. Tapping a folder moves into it through updateTorrent, ".."
 * moves up through onFragmentReady, and a file opens in a viewer. Checkbox changes go through
 * onCheckClicked to Torrent priorities. While the fragment is resumed, a two-second timer reloads
 * fileInfos and redraws the rows.
 */
package com.priroren.zdownload.torrent;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.data.FileItem;
import com.priroren.zdownload.download.data.FileNode;
import com.priroren.zdownload.download.data.UpFileItem;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseFragment;
import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.mutable.MutableInt;

public class TorrentFileTreeFragment extends BaseFragment {
	FileTreeAdapter adapter3;
	ListView listView2;

	Timer refreshTimer;

	/**
	 * Rows of the current folder in display order; adapter positions and click positions index
	 * into this list.
	 */
	List<FileItem> displayItems;

	FileNode rootNode;
	FileNode currentNode;

	String hash;
	/**
	 * countFileStates looks entries up by a file's index used as a list position.
	 */
	List<Map<String, Object>> fileInfos;
	int storageMode;

	private int countFiles(FileNode node) {
		List<FileItem> list = new ArrayList<FileItem>();
		// Collects checked files anywhere below node, so the result counts nested files too.
		collectCheckedFiles(node, list);
		return list.size();
	}

	private void readArguments(@Nullable Bundle savedInstanceState) {
		storageMode = Torrent.getInstance().getStorageMode();
		try {
			if (savedInstanceState == null) {
				// The first creation reads the hash from the arguments; after a restore it comes
				// from the "hash" key written in onSaveInstanceState.
				hash = getArguments().getString("hash");
			} else {
				hash = savedInstanceState.getString("hash");
			}

			// builds the file tree from the torrent's file list
			getItemCount();
			// If building the tree failed, rootNode stays unset and so does currentNode.
			currentNode = rootNode;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void collectCheckedFiles(FileNode node, List<FileItem> outList) {
		if (!node.file.isDir && node.file.checked) {
			outList.add(node.file);
		}

		for (FileNode child : node.children) {
			if (child.file.isDir) {
				collectCheckedFiles(child, outList);
			} else if (child.file.checked) {
				outList.add(child.file);
			}
		}
	}

	/**
	 * Only levels below node are counted, not node itself. A null counter is skipped. Each file
	 * adds to numTotalFiles. Checked files go to numFilesSelected while progress < size, and to
	 * numFilesFinished otherwise. Example: a folder with one subfolder and three files, where two
	 * are checked and one of those is done, gives dirs 1, selected 1, finished 1, unselected 1,
	 * total 3.
	 */
	private void countFileStates(FileNode node, MutableInt numDirs, MutableInt numFilesUnSelected, MutableInt numFilesSelected, MutableInt numFilesFinished, MutableInt numTotalFiles) {
		for (FileNode child : node.children) {
			if (child.file.isDir) {
				if (numDirs != null) {
					numDirs.increment();
				}
				countFileStates(child, numDirs, numFilesUnSelected, numFilesSelected, numFilesFinished, numTotalFiles);

			} else {
				if (child.file.checked) {
					if (numFilesSelected != null) {
						try {
							// If the lookup fails, the file is left out of both selected and
							// finished but still counts toward the total.
							Map<String, Object> item = fileInfos.get(child.file.index);
							long progress = (Long) item.get("progress");
							long size = (Long) item.get("size");
							if (progress < size) {
								numFilesSelected.increment();
							} else {
								numFilesFinished.increment();
							}
						} catch (Exception ex) {

						}
					}
				} else {
					if (numFilesUnSelected != null) {
						numFilesUnSelected.increment();
					}
				}
				if (numTotalFiles != null) {
					numTotalFiles.increment();
				}
			}
		}
	}

	private void setFilePriority(FileNode node, boolean selected) {
		int priority;
		priority = selected ? 1 : 0;
		// checked changes only when Torrent reports success, so the row keeps showing the priority
		// the engine accepted.
		if (Torrent.getInstance().setTorrentFilePriority(hash, node.file.index, priority)) {
			node.file.checked = selected;
		}
	}

	private void onCheckClicked(FileNode node, boolean selected, CheckBox checkBox) {
		// storage mode 2 is the compact mode
		if (storageMode == 2) {
			// In compact mode the box is forced back to checked and a dialog explains why; the
			// early return skips the reload.
			if (checkBox != null) {
				checkBox.setChecked(true);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.app_select_all_not_allowed_on_compact_mode).setCancelable(true).setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
			return;

		} else if (node != null && !(node.file instanceof UpFileItem)) {
			FileItem fileItem = node.file;
			if (fileItem.isDir) {
				setCheckedRecursive(node, selected);
			} else {
				setFilePriority(node, selected);
			}
		} else if (currentNode != null) {
			setCheckedRecursive(currentNode, selected);
		}

		// fileInfos is reloaded before the redraw so the counts and progress reflect the new
		// priorities.
		reloadFileInfos();
		adapter3.notifyDataSetChanged();
	}

	// moves into the given sub-folder
	private void updateTorrent(String folderName) {
		// The child is found by name in the current folder; createHeaderView rebuilds displayItems
		// for the new folder before the adapter redraws.
		FileNode torrentNode = currentNode.findChild(folderName);
		currentNode = torrentNode;
		createHeaderView();
		adapter3.notifyDataSetChanged();
	}

	private void onItemOpen(FileNode node) {

		if (node != null && !(node.file instanceof UpFileItem)) {
			if (node.file.isDir) {
				updateTorrent(node.file.name);
			} else {
				try {
					Map<String, Object> torrentInfo = Torrent.getInstance().getTorrentFiles(hash);
					ArrayList<Map<String, Object>> files = (ArrayList<Map<String, Object>>) torrentInfo.get("files");
					String baseFolder = torrentInfo.get("save_path").toString() + "/";
					// The torrent's file list is indexed by the node's file index; the full path
					// is the save path plus the file's relative path.
					Map<String, Object> f = files.get(node.file.index);
					String path = baseFolder + (String) f.get("path");
					Torrent.openFileWithViewer(path);
				} catch (Exception ex) {

				}
			}
		} else {
			// The ".." row, or a tap that matched no node, moves up one level.
			onFragmentReady();
		}
	}

	private void setCheckedRecursive(FileNode node, boolean selected) {
		// Subfolders are handled first, then every child gets a priority call; a child's checked
		// flag changes only if that call succeeds.
		node.file.checked = selected;
		for (FileNode child : node.children) {
			if (child.file.isDir) {
				setCheckedRecursive(child, selected); // Recursively set children
			}

			int priority = selected ? 1 : 0;
			if (Torrent.getInstance().setTorrentFilePriority(hash, child.file.index, priority)) {
				child.file.checked = selected;
			}
		}
	}

	private void getItemCount() {
		try {
			List<Map<String, Object>> files = (List<Map<String, Object>>) Torrent.getInstance().getTorrentFiles(hash).get("files");
			if (files == null) {
				return;
			}

			// Files are sorted by name with leading dots trimmed, so each folder's children are
			// added in that order.
			Collections.sort(files, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {

					return StringUtils2.trimLeadingRepeats((String) lhs.get("name"), ".").compareTo(StringUtils2.trimLeadingRepeats((String) rhs.get("name"), "."));
				}
			});

			// The root is a directory with an empty name and index -1.
			rootNode = new FileNode(new FileItem("", "", 0, true, -1, true));

			for (int i = 0; i < files.size(); i++) {
				Map<String, Object> torrentFile = files.get(i);
				String path = (String) torrentFile.get("path");
				Long size = (Long) torrentFile.get("size");
				Integer priority = (Integer) torrentFile.get("priority");
				Integer fileIndex = (Integer) torrentFile.get("index");

				String parentPath = path;
				String filename = "";
				// Leading slashes are removed so split does not yield an empty first segment.
				// Example: "a/b/c.txt" splits into "a", "b" and "c.txt", which give folders with
				// paths "a/" and "a/b/" and a file holding the full path, size, index and checked
				// flag.
				parentPath = StringUtils2.trimLeadingRepeats(parentPath, "/");

				String[] list = parentPath.split("/");
				FileNode currentNode = rootNode;

				for (int pathIdx = 0; pathIdx < list.length; pathIdx++) {
					String filter = list[pathIdx];
					filename += filter;

					boolean isFile = pathIdx == list.length - 1 ? true : false;
					if (!isFile) {
						filename += "/";
					}
					FileItem fileItem = new FileItem(filter, isFile ? parentPath : filename, isFile ? size : 0, !isFile, fileIndex, priority > 0);

					// The node returned by addChild becomes the parent for the next segment.
					currentNode = currentNode.addChild(fileItem);
				}
			}

		} catch (Exception ex) {

		}

	}

	// moves up to the parent folder
	private void onFragmentReady() {
		// The root has no parent, so at the top this does nothing.
		if (currentNode.isRoot()) {
			return;
		}

		currentNode = currentNode.parent;
		createHeaderView();
		adapter3.notifyDataSetChanged();
	}

	// rebuilds the displayed list: folders first, then files
	private void createHeaderView() {
		try {

			reloadFileInfos();
			List<FileItem> newFileItems = new ArrayList<FileItem>();
			displayItems = new ArrayList<FileItem>();
			// The ".." row appears only below the root.
			if (!currentNode.isRoot()) {
				UpFileItem upfileItem = new UpFileItem("..", "", 0, true, -1);
				newFileItems.add(upfileItem);
			}
			for (FileNode node : currentNode.children) {
				newFileItems.add(node.file);
			}
			// Two passes put folders first while keeping the tree's order within each group.
			for (FileItem fileItem : newFileItems) {
				if (fileItem.isDir) {
					displayItems.add(fileItem);

				}
			}
			for (FileItem fileItem : newFileItems) {
				if (!fileItem.isDir) {
					displayItems.add(fileItem);
				}
			}
		} catch (Exception ex) {

		}
	}

	private void startPolling() {
		// The Handler binds to the calling thread's looper, so the refresh posted from the Timer
		// thread runs on that thread.
		final Handler handler = new Handler();
		// Cancelling any earlier timer keeps repeated onResume calls from stacking timers.
		stopPolling();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {

							// Throwing here jumps to the catch, so nothing refreshes while there
							// is no hash.
							if (hash == null) {
								throw new NullPointerException();
							}

							reloadFileInfos();

							adapter3.notifyDataSetChanged();
						} catch (Exception ex) {

						}
					}
				});
			}
		}, 0, 2000);
	}

	private void stopPolling() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void reloadFileInfos() {
		try {
			Map<String, Object> torrentInfo = Torrent.getInstance().getTorrentFiles(hash);
			// On failure, fileInfos keeps its previous contents.
			fileInfos = (List<Map<String, Object>>) torrentInfo.get("files");

		} catch (Exception ex) {

		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The tree must exist before createHeaderView builds the first rows below.
		readArguments(savedInstanceState);

		listView2 = new ListView(getActivity());
		AppUtils.applyTheme(listView2);
		adapter3 = new FileTreeAdapter();
		listView2.setAdapter(adapter3);

		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				try {
					// onItemOpen treats a null node or an UpFileItem as the ".." row.
					FileItem fileItem = displayItems.get(position);
					FileNode node = currentNode.findChild(fileItem.name);

					onItemOpen(node);

				} catch (Exception ex) {

				}

			}
		});

		createHeaderView();
		return listView2;
	}

	@Override
	public void onPause() {
		stopPolling();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startPolling();

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("hash", hash);
	}

	class FileTreeAdapter extends BaseAdapter {

		public int getCount() {
			return displayItems != null ? displayItems.size() : 0;
		}

		/**
		 * Clicks and getView read displayItems directly, so getItem and getItemId are not needed.
		 */
		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {

			try {
				if (convertView == null) {

					LayoutInflater inflater = LayoutInflater.from(getActivity());

					convertView = inflater.inflate(R.layout.app_torrent_file_list_cell, null);

					ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progBar);
					// The maximum is set once, at inflation; file rows then pass a percentage.
					progressBar.setMax(100);

				}

				FileItem fileItem = displayItems.get(position);
				String path = fileItem.name;
				Long size = fileItem.size;

				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.imageIcon);
				TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				TextView textSubtitle = (TextView) convertView.findViewById(R.id.textSubtitle);
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progBar);
				// Visibility is reset on every bind because a recycled view may come from a
				// different kind of row.
				imageView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				FileNode node = currentNode.findChild(path);

				String title = path;
				title = StringUtils2.trimLeadingRepeats(title, ".");
				String subtitle = "";
				int layoutPadding = 0;
				textTitle.setTextSize(14);

				if (fileItem instanceof UpFileItem) {

					imageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);
					title = getString(R.string.app_up_folder);
					MutableInt numDirs = new MutableInt(0);
					MutableInt numFilesUnSelected = new MutableInt(0);
					MutableInt numFilesSelected = new MutableInt(0);
					MutableInt numFilesFinished = new MutableInt(0);
					MutableInt numTotalFiles = new MutableInt(0);

					countFileStates(currentNode, numDirs, numFilesUnSelected, numFilesSelected, numFilesFinished, numTotalFiles);

					// When every file below is finished, the box is checked and locked. Otherwise
					// it is checked when any unfinished file is selected.
					if (numTotalFiles.intValue() > 0 && numTotalFiles.intValue() == numFilesFinished.intValue()) {
						checkBox.setChecked(true);
						checkBox.setEnabled(false);
					} else {
						checkBox.setChecked(numFilesSelected.intValue() > 0);
						checkBox.setEnabled(true);
					}

					// The denominator is selected plus unselected, so finished files are excluded.
					// Example: 1 selected, 1 unselected and 2 finished shows "1/2" with completed
					// 2.
					subtitle = getString(R.string.app_folders) + " " + numDirs + ", " + getString(R.string.app_selected_files) + " "
							+ numFilesSelected.intValue() + "/" + (numFilesSelected.intValue() + numFilesUnSelected.intValue()) + ", " + getString(R.string.app_completed) + " "
							+ numFilesFinished;

					layoutPadding = CommonUtils.dpToPx(getActivity(), 8);
				} else if (fileItem.isDir) {
					MutableInt numDirs = new MutableInt(0);
					MutableInt numFilesUnSelected = new MutableInt(0);
					MutableInt numFilesSelected = new MutableInt(0);
					MutableInt numFilesFinished = new MutableInt(0);
					MutableInt numTotalFiles = new MutableInt(0);

					countFileStates(node, numDirs, numFilesUnSelected, numFilesSelected, numFilesFinished, numTotalFiles);
					imageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);

					subtitle = getString(R.string.app_folders) + " " + numDirs + ", " + getString(R.string.app_selected_files) + " "
							+ numFilesSelected.intValue() + "/" + (numFilesSelected.intValue() + numFilesUnSelected.intValue()) + ", " + getString(R.string.app_completed) + " "
							+ numFilesFinished;

					if (numTotalFiles.intValue() > 0 && numTotalFiles.intValue() == numFilesFinished.intValue()) {
						checkBox.setChecked(true);
						checkBox.setEnabled(false);
					} else {
						checkBox.setChecked(numFilesSelected.intValue() > 0);
						checkBox.setEnabled(true);
					}

					layoutPadding = CommonUtils.dpToPx(getActivity(), 8);

				} else {
					textTitle.setTextSize(13);
					// File progress here comes from getTorrentFileInfo as an Integer percentage,
					// not as the byte counts in fileInfos.
					Map<String, Object> torrentFileInfo = Torrent.getInstance().getTorrentFileInfo(hash, fileItem.index);

					String baseName = FilenameUtils.getBaseName(path);
					String ext = FilenameUtils.getExtension(path);
					imageView.setVisibility(View.GONE);
					subtitle = SizeFormatter.formatSize((double) size.longValue());

					if (ext != null && ext.length() > 0) {
						// For example, an extension "mkv" gives "MKV, " followed by the formatted
						// size.
						subtitle = ext.toUpperCase() + ", " + subtitle;

					}
					checkBox.setChecked(fileItem.checked);
					progressBar.setVisibility(View.VISIBLE);

					int progress = (Integer) torrentFileInfo.get("progress");
					progressBar.setProgress(progress);
					// At 100 percent the file is complete, so its selection can no longer change.
					checkBox.setEnabled(progress < 100);

				}

				convertView.findViewById(R.id.layout).setPadding(0, layoutPadding, 0, layoutPadding);

				textTitle.setText(title);
				textSubtitle.setText(subtitle);

				// A non-focusable checkbox lets the ListView still receive row clicks.
				checkBox.setFocusable(false);
				checkBox.setFocusableInTouchMode(false);

				final FileNode finalNode = node;
				// Set again on each bind because rows are recycled; finalNode is the node for this
				// row.
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						boolean selected = checkBox.isChecked();
						onCheckClicked(finalNode, selected, checkBox);

					}
				});

			} catch (Exception ex) {

				// Any binding failure gives a blank row.
				return new View(getActivity());
			}

			return convertView;
		}

	}
}
