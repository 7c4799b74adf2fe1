/*
 * Shows the add-torrent dialog, where the user chooses a save location, either a folder group or a
 * directory path, and sets the sequential-download and start-paused options. show passes the
 * source list as arguments. onCreateView reads them, inflates the layout into rootView, wires the
 * buttons and check boxes, then calls refreshGroups and updateStorageInfo, which look up views
 * through rootView and so need it set first. selectedGroup is the shared state: the group picker
 * sets it, and updateFolderControls and getSavePath read it to choose between the group's path and
 * the typed folder. While the fragment lives, group changes arrive through NotificationCenter and
 * re-run refreshGroups.
 */
package com.priroren.zdownload.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.data.FileNode;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupListActivity;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.BaseDialogFragment;
import com.priroren.zdownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TorrentAddFilesDialog extends BaseDialogFragment {

	public class FileSelection {
		public FileNode rootNode;
		public List<Map<String, Object>> entries;
		public SparseIntArray indexMap;
	}

	ArrayList<String> sources;
	String savePath;
	boolean darkTheme = false;

	View rootView;
	ViewPager pager;
	TextView groupText;

	/**
	 * A null value, or a group whose name is null or empty, means no group is chosen, and the
	 * folder field decides the save path instead.
	 */
	GroupItem selectedGroup;

	/**
	 * A group with a non-empty name wins and yields its display path. Otherwise the folder field
	 * is used, but only if it names an existing directory. For example, a field holding a real
	 * directory returns that text, while an empty field or a path to a plain file returns null.
	 */
	private String getSavePath() {
		if (selectedGroup != null
				&& selectedGroup.name != null
				&& (!selectedGroup.name.isEmpty())) {
			return selectedGroup.getDisplayPath();
		}
		else {
			TextView textSavePath = rootView.findViewById(R.id.textSavePath);
			String downloadPath = textSavePath.getText().toString();
			if (downloadPath != null && downloadPath.length() > 0 && (new File(downloadPath)).isDirectory()) {
				return downloadPath;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Passes the sources list and the add-message flag through fragment arguments, so they are
	 * read back in onCreateView rather than held as constructor state.
	 */
	public static void show(FragmentManager fm, ArrayList<String> sources, boolean showAddMessage) {
		try {
			TorrentAddFilesDialog f = new TorrentAddFilesDialog();
			Bundle args = new Bundle();
			args.putStringArrayList("sources", sources);
			args.putBoolean("show_add_message", showAddMessage);
			f.setArguments(args);
			f.show(fm, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPager(View view) {
		ViewPager viewPager = view.findViewById(R.id.viewPager);
		// Keeps one offscreen page per source, so every page stays alive. This reads sources, so
		// readArguments must have run first.
		viewPager.setOffscreenPageLimit(sources.size());
	}

	/**
	 * Any exception while looking up or disabling these four views is ignored. enableButtons below
	 * mirrors this for the same views.
	 */
	private void disableButtons() {
		try {
			rootView.findViewById(R.id.btnOK).setEnabled(false);
			rootView.findViewById(R.id.btnSelectFolder).setEnabled(false);
			rootView.findViewById(R.id.textCount).setEnabled(false);
			rootView.findViewById(R.id.textFreeSpace).setEnabled(false);
		}
		catch (Exception e) {}
	}

	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			sources = args.getStringArrayList("sources");
		}

		darkTheme = AppUtils.isDarkTheme();
	}

	private void chooseDownloadPath() {
		try {
			// Opens the directory chooser at the current download path from AppSettings.
			final FileChooserDialog fcd = FileChooserDialog.create("", AppSettings.getInstance().getDownloadPath(), true, false, false);
			FileChooserDialog.DirectoryPickerListener listener = new FileChooserDialog.DirectoryPickerListener() {
				@Override
				public void onCancel() {
					fcd.dismiss();
				}

				@Override
				public void onPathSelected(String s) {
					// Saves the chosen directory under the download_path key in default
					// preferences and broadcasts the change before the storage line is refreshed.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
					prefs.edit().putString("download_path", s).apply();
					NotificationCenter.getInstance().postNotification("NOTI_UPDATE_DOWNLOAD_PATH", null);

					// updateStorageInfo re-reads both the path text and the free-space figures
					// from AppSettings.
					TorrentAddFilesDialog.this.updateStorageInfo();

					fcd.dismiss();

				}
			};
			fcd.setDirectoryPickerListener(listener);
			// Shown through the child fragment manager, so the chooser belongs to this dialog
			// rather than to the activity.
			fcd.show(getChildFragmentManager(), "");
		}
		catch (Exception e) {}
	}

	private void enableButtons() {
		try {
			rootView.findViewById(R.id.btnOK).setEnabled(true);
			rootView.findViewById(R.id.btnSelectFolder).setEnabled(true);
			rootView.findViewById(R.id.textCount).setEnabled(true);
			rootView.findViewById(R.id.textFreeSpace).setEnabled(true);
		}
		catch (Exception e) {}
	}

	private void updateFolderControls() {
		TextView textSavePath = rootView.findViewById(R.id.textSavePath);
		View btnSelectFolder = rootView.findViewById(R.id.btnSelectFolder);
		// The folder field and its button are editable only when no named group is selected,
		// matching the branch getSavePath takes.
		boolean enabled = (selectedGroup == null || selectedGroup.name == null || selectedGroup.name.isEmpty());
		textSavePath.setEnabled(enabled);
		btnSelectFolder.setEnabled(enabled);
	}

	private void refreshGroups() {
		View folderGroupLayout = rootView.findViewById(R.id.layoutFolderGroup);
		groupText = rootView.findViewById(R.id.textGroup);
		ImageView imageDropArrow = rootView.findViewById(R.id.imageDropdownArrow);
		imageDropArrow.setImageResource(AppUtils.isDarkTheme() ? R.drawable.ic_arrow_drop_down_white_18dp : R.drawable.ic_arrow_drop_down_black_18dp);

		rootView.findViewById(R.id.btnFolderGroupSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				do {
					try {
						Intent intent = new Intent(getActivity(), GroupListActivity.class);
						FragmentUtil.startActivityWithTransition(getActivity(), intent);
					}
					catch (Exception e) {}

				} while (false);
			}
		});

		List<GroupItem> groups = GroupManager.getInstance().getGroups();
		// Drops a selection whose group is no longer in the manager's list, for example after it
		// was deleted in the group settings screen.
		if (selectedGroup != null && !groups.contains(selectedGroup)) {
			selectedGroup = null;
		}

		// With no groups, the default label is shown and no picker click listener is attached
		// here.
		if (groups == null || groups.size() == 0) {
			groupText.setText(R.string.app_torrent_picker_group_default);
		}
		else {
			if (selectedGroup != null) {
				groupText.setText(selectedGroup.toString());
			}
			else {
				groupText.setText(R.string.app_torrent_picker_group_default);
			}

			folderGroupLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					do {
						try {
							// Works on a fresh copy with a placeholder at index 0, so each dialog
							// index is one more than the same group's index in the manager's list.
							List<GroupItem> groups = new ArrayList<>(GroupManager.getInstance().getGroups());
							// Empty entry first, standing for no group
							groups.add(0, new GroupItem(null, 0, null, null, false));
							ArrayAdapter<GroupItem> adapter = new ArrayAdapter<GroupItem>(getActivity(), R.layout.app_search_site_cell, android.R.id.text1, groups);
							int checkedItem = 0;
							// Pre-checks the row whose uuid matches the current selection. Without
							// a selection, the placeholder at index 0 stays checked.
							if (selectedGroup != null) {
								for (int i = 0; i < groups.size(); ++i) {
									GroupItem item = groups.get(i);
									if (item.uuid.equals(selectedGroup.uuid)) {
										checkedItem = i;
										break;
									}
								}
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									try {
										dialogInterface.dismiss();
									}
									catch (Exception e) { }

									try {
										// Index i refers to the copied list, so choosing row 0
										// stores the placeholder entry as selectedGroup.
										GroupItem item = groups.get(i);
										if (item != null) {
											selectedGroup = item;
											groupText.setText(item.toString());

											// Re-evaluates whether the folder controls apply now
											// that the selection changed.
											updateFolderControls();
										}
										else {

											groupText.setText(R.string.app_torrent_picker_group_default);
										}
									}
									catch (Exception e) {
									}
								}
							};
							builder.setSingleChoiceItems(adapter, checkedItem, listener);
							builder.setCancelable(true);
							Dialog dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
						catch (Exception e) {}

					} while (false);
				}
			});
		}

		// Runs on every refresh so the folder controls follow a selection that was cleared above.
		updateFolderControls();
	}

	private void updateStorageInfo() {
		TextView textSavePath = rootView.findViewById(R.id.textSavePath);
		textSavePath.setText(AppSettings.getInstance().getDownloadPath());

		TextView textFreeSpace = rootView.findViewById(R.id.textFreeSpace);
		AppSettings.StorageInfo storageInfo = AppSettings.getInstance().getStorageInfo();
		long total = storageInfo.totalBytes;
		long free = storageInfo.freeBytes;

		// The percentage stays 0 when total is 0, which avoids dividing by zero. For example, 15
		// free of 100 total gives 15.0, below 20, so the second color is used. 25 of 100 gives the
		// first.
		double percent = 0;
		if (total > 0 ) {
			percent = free * 100.0 / total;
		}

		String freeColor = percent >= 20 ? "b0f5a0" : "ffa0a0";

		String colorFree = String.format(Locale.ENGLISH, "<font color='#%s'>%s</font>", freeColor, SizeFormatter.formatSize((double) free));
		// The format receives the colored free size, the formatted total and the raw percentage.
		// The result is parsed as HTML so the font tag takes effect.
		String text = getString(R.string.app_storage_free_format, colorFree, SizeFormatter.formatSize((double) total), percent);
		textFreeSpace.setText(Html.fromHtml(getString(R.string.app_storage) + ": " + text));
	}

	@NotificationCenter.NotificationHandler
	public void notiGroupItemChanged(Object obj) {
		// Called when the group list changes. It rebuilds the label and the selection against the
		// current groups.
		refreshGroups();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks the dialog style to match the app's dark or light theme.
		int theme = AppUtils.isDarkTheme() ? R.style.AppThemeDialogNoTitle : R.style.AppThemeDialogNoTitleLight;
		setStyle(STYLE_NO_TITLE, theme);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		readArguments();

		View view = inflater.inflate(R.layout.app_torrent_add_files_fragment, null);
		rootView = view;

		// The handler is registered by its method name as a string, so that string and
		// notiGroupItemChanged must stay the same. The observer is removed in onDestroy.
		NotificationCenter.getInstance().addObserver(GroupManager.ITEM_CHANGED_NOTI, this, "notiGroupItemChanged");

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		// Replaces the window attributes with fresh parameters that only dim what is behind the
		// dialog, at 0.8.
		getDialog().getWindow().setAttributes(params);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.app_add_torrent);
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			 @Override
			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				 // On a back key release that was not canceled, a non-empty child back stack is
				 // popped first. Returning false otherwise lets the dialog handle back as usual.
				 if (keyCode == KeyEvent.KEYCODE_BACK) {
					 if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						 int backCount = getChildFragmentManager().getBackStackEntryCount();
						 if (backCount > 0) {
							 getChildFragmentManager().popBackStack();
							 return true;
						 }
					 }
				 }
				 return false;
			}
		});

		View btnSelectFolder = view.findViewById(R.id.btnSelectFolder);
		View btnCancel = view.findViewById(R.id.btnCancel);
		View btnOK = view.findViewById(R.id.btnOK);
		CheckBox checkSequenceDownload = view.findViewById(R.id.checkSequenceDownload);
		CheckBox checkPause = view.findViewById(R.id.checkPause);

		btnSelectFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				do {
					chooseDownloadPath();
				} while (false);
			}
		});

		// A stored 1, which is also the default when nothing is saved, means sequential download
		// is on.
		int enableSeqDown = PreferenceStore.getInt(getContext(), "sequential_download", 1);
		checkSequenceDownload.setChecked(enableSeqDown != 0 ? true : false);
		checkSequenceDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				int v = b ? 1 : 0;
				PreferenceStore.putInt(getContext(), "sequential_download", v);
				// The value is read back from the store after writing, then pushed to Torrent as
				// the global sequential-download setting.
				Torrent.getInstance().setSeqDownloadGlobalSet(PreferenceStore.getInt(getContext(), "sequential_download", 1) != 0 ? true : false);
			}
		});

		// Defaults to 0, so new torrents are not paused unless the user chose that before.
		int pauseVal = PreferenceStore.getInt(getContext(), "init_pause_state", 0);
		checkPause.setChecked(pauseVal != 0 ? true : false);
		checkPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				PreferenceStore.putInt(getContext(), "init_pause_state", b ? 1 : 0);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				do {
					// cancel, unlike dismiss, also runs the dialog's cancel handling.
					getDialog().cancel();
				} while (false);
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				do {
					try {
						// The dialog is dismissed before the save path is read. rootView remains
						// referenced, so its views can still be looked up.
						dismiss();
						String savePath = getSavePath();
						CheckBox checkSequenceDownload = rootView.findViewById(R.id.checkSequenceDownload);
						CheckBox checkPause = rootView.findViewById(R.id.checkPause);
					}
					catch (Exception e) { }

				} while (false);
			}
		});

		setupPager(view);

		// Both calls find their views through rootView, which is assigned above, so they must come
		// after the inflate.
		refreshGroups();
		updateStorageInfo();

		return view;
	}

	@Override
	public void onDestroy() {
		NotificationCenter.getInstance().removeObserver(GroupManager.ITEM_CHANGED_NOTI, this);
		super.onDestroy();
	}
}
