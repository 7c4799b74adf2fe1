/*
 * Shows and edits the contents of one Google Drive folder for the account stored in the tab's
 * FileTabItem. onViewReady registers notification observers and obtains the shared credential,
 * then either lists at once or runs checkAndLoad, which checks Play Services, then the account,
 * then the network, before listing. navigateTo cancels any running ListLoadTask and starts a new
 * one; that task pages through files.list, wraps each result in a FileItem2, sorts, and on the UI
 * thread stores the array in items and refreshes the adapter and trash count. Row 0 of the list is
 * a ".." row or a credentials view, and row n maps to items[n - 1]; getCheckedItems relies on
 * this. Rename, trash, create-folder and trash-count calls run on background threads and reload
 * the list when they finish.
 */
package com.priroren.zdownload.filemanager;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.widget.AsyncImageView;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.filemanager.model.ClipboardManager2;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.common.drive.DriveActivityResult;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.EditDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GDFileListFragment extends BaseFileListFragment {

	/**
	 * Notification names observed from onViewReady until onDestroy; the list and trash handlers
	 * act only when the posted account name equals this tab's user name.
	 */
	public static final String RELOAD_NOTI = "NOTI_RELOAD_FILELISTGDFileListFragment";
	public static final String LIST_UPDATE_NOTI = "NOTI_GD_LIST_UPDATE";
	public static final String TRASH_UPDATE_NOTI = "NOTI_GD_TRASH_UPDATE";

	/**
	 * Partial-response mask for listing; the request prepends "nextPageToken, " so paging still
	 * works. FileItem2 reads capabilities, modifiedTime and size, and the adapter reads mimeType,
	 * thumbnailLink and videoMediaMetadata.
	 */
	private static final String FILE_LIST_FIELDS = "files(id, name, capabilities, modifiedTime, mimeType, size, trashed, thumbnailLink, videoMediaMetadata)";

	/**
	 * Folders always come before files, whatever the sort order. Within a group the tab's sort
	 * type decides; size and date ties fall back to name and return early, so the tie-break stays
	 * ascending even in descending order. Example: descending by size, 10 bytes vs 20 bytes gives
	 * res = -1, negated to 1, so the 20-byte file comes first. An unrecognised sort type leaves
	 * res at 0, and any exception (such as a null name) also yields 0.
	 */
	Comparator<FileItem2> sortComparator = new Comparator<FileItem2>() {
		@Override
		public int compare(FileItem2 arg0, FileItem2 arg1) {
			try {
				if (arg0.isFolder) {
					if (!arg1.isFolder) {
						return -1;
					}
				} else {
					if (arg1.isFolder) {
						return 1;
					}
				}

				int res = 0;
				int type = fileTabItem.getSortType();
				if (type == FileTabItem.sortByName) {
					res = arg0.name.compareTo(arg1.name);
				} else if (type == FileTabItem.sortBySize) {
					if (arg0.size < arg1.size) {
						res = -1;
					} else if (arg0.size > arg1.size) {
						res = 1;
					} else {
						// Returned before the order check below, so equal sizes are ordered by
						// name ascending in both directions.
						return arg0.name.compareTo(arg1.name);
					}
				} else if (type == FileTabItem.sortByDate) {
					if (arg0.modifiedTime < arg1.modifiedTime) {
						res = -1;
					} else if (arg0.modifiedTime > arg1.modifiedTime) {
						res = 1;
					} else {
						return arg0.name.compareTo(arg1.name);
					}
				}

				// Any order value other than ascending reverses the result.
				if (fileTabItem.getSortOrderForType(type) != FileTabItem.sortOrderAscending) {
					return -res;
				} else {
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}
	};

	/**
	 * The single listing in flight; navigateTo cancels it before replacing it, and onPostExecute
	 * of a cancelled task leaves the list alone.
	 */
	ListLoadTask loadTask;
	TextView trashCountView;

	/**
	 * Set in onViewReady from DriveUtils; getDriveService builds a Drive service from it on each
	 * call, so an account change through DriveUtils.setAccount affects later calls.
	 */
	GoogleAccountCredential credential;
	/**
	 * Null until a listing completes, and set back to null when one fails; adapter row i shows
	 * items[i - 1].
	 */
	FileItem2[] items;
	/**
	 * True while this fragment waits for a result it started (account picker, auth recovery, Play
	 * Services dialog); RESOLVE_GD_CONNECTION_REQUEST_CODE forwards a result only while it is set.
	 */
	boolean awaitingResult;

	/**
	 * Request codes dispatched in onActivityResult; REQUEST_PERMISSIONS also ties EasyPermissions
	 * to pickAccount.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 233;
	public static final int REQUEST_RECOVER_AUTH = 234;
	public static final int REQUEST_PLAY_SERVICES = 235;
	public static final int REQUEST_PERMISSIONS = 236;

	@Override
	protected BaseAdapter createAdapter() {
		return new FileAdapter();
	}

	@Override
	protected AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
		// In select mode no multi-choice listener is installed, so null is returned.
		if (!isSelectMode()) {
			return new MultiChoiceListener();
		}
		return null;
	}

	@Override
	protected void updatePasteMenu(Toolbar toolbar) {
		try {
			if (!isSelectMode()) {
				// Paste is enabled only when the clipboard accepts the current folder of this tab
				// and account; any exception leaves the item in its previous state.
				boolean enable = ClipboardManager2.getInstance().canPasteInto(getCurrentPath(), fileTabItem,
						fileTabItem.getUserName());
				toolbar.getMenu().findItem(R.id.menu_action_paste).setEnabled(enable);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void navigateTo(String appName, Stack<String> fileIdStack, boolean resetScroll) {
		try {
			if (loadTask != null) {
				// Cancelling with interruption stops the old task's paging loop early, and its
				// onPostExecute then leaves items, the progress indicator and the trash count to
				// the new task.
				loadTask.cancel(true);
			}

			boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
			loadTask = new ListLoadTask(resetScroll, showHidden, this.fileTabItem);

			String fileId = null;
			try {
				fileId = fileIdStack.peek();
			} catch (Exception ex) {

			}

			// Runs on the thread pool rather than the default serial executor, so a new listing
			// does not wait behind a cancelled one.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileId);
		} catch (Exception e) {
		}
	}

	@Override
	protected void setupToolbar(Toolbar toolbar) {

		// Go is always removed; select mode also drops edit, paste and sort, while normal mode
		// turns the left toolbar button into a trash shortcut whose label updateTrashCount later
		// extends with a count.
		toolbar.inflateMenu(R.menu.app_file_manager_toolbar);
		toolbar.getMenu().removeItem(R.id.menu_action_go); // Hide Go

		if (isSelectMode()) {
			toolbar.getMenu().removeItem(R.id.menu_action_edit); // Hide Edit
			toolbar.getMenu().removeItem(R.id.menu_action_paste);
			toolbar.getMenu().removeItem(R.id.menu_action_sort);
		} else {
			trashCountView = (TextView) toolbar.findViewById(R.id.btnLeftItem);
			trashCountView.setVisibility(View.VISIBLE);
			trashCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_white_24dp, 0, 0, 0);
			trashCountView.setText(R.string.app_trash);
			trashCountView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openTrash();
				}
			});
		}
	}

	@Override
	protected void onMenuItemSelected(MenuItem item) {
		// Paste runs without an action mode; a sort change only re-sorts the held items through
		// loadContent, with no new request; edit opens a multi-choice action mode.
		int id = item.getItemId();

		if (id == R.id.menu_action_paste) {
			confirmPaste((ActionMode) null);
		} else if (id == R.id.menu_action_sort) {
			fileTabItem.showSortDialog(getActivity(), new FileTabItem.SortChangeListener() {
				@Override
				public void onSortChanged() {
					loadContent();
				}
			});
		} else if (id == R.id.menu_action_edit) {
			actionMode = getActivity().startActionMode(new MultiChoiceListener());
		} else if (id == R.id.menu_action_new_folder) {
			showCreateFolderDialog();
		}
	}

	private void showCreateFolderDialog() {
		// On confirm, createFolder runs on a background thread and returns a string resource id;
		// onResult reloads in both success and error cases and then shows that id as a toast.
		EditDialog dlg = new EditDialog(getActivity(),
				getActivity().getString(R.string.app_create_folder_label), null, null,
				getActivity().getString(R.string.app_create_folder_msg), true, true, 100,
				1, new EditDialog.EditDialogCallback() {

					@Override
					public void onEditReady(EditText editDialog) {

					}

					@Override
					public void onConfirm(final String folderName) {
						CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

							@Override
							public Object run() {
								return createFolder(folderName);
							}

							@Override
							public void onResult(Object result) {
								try {
									reload(false);
									// Unboxes the resource id from createFolder; the catch also
									// covers a detached fragment when getActivity is used.
									int res = (Integer) result;
									AppUtils.showToast(getActivity(), res, Toast.LENGTH_SHORT);
								} catch (Exception e) {

								}
							}
						});
					}

					@Override
					public void onCancel2(String msg) {

					}
				});
		dlg.show();
	}

	private void onSelectionChanged(int position, ActionMode modeIn) {
		// Title reads "n selected", or is empty at zero. Edit needs exactly one checked row; copy,
		// cut and delete need at least one.
		int count = listView.getCheckedItemCount();
		modeIn.setTitle(count > 0 ? (count + " " + getString(R.string.app_selected)) : "");

		Menu menu = modeIn.getMenu();

		menu.findItem(R.id.menu_action_edit).setEnabled(count == 1);
		menu.findItem(R.id.menu_action_copy).setEnabled(count > 0);
		menu.findItem(R.id.menu_action_cut).setEnabled(count > 0);
		menu.findItem(R.id.menu_action_delete).setEnabled(count > 0);

		// Redraws the rows so each check icon matches the new checked state.
		adapter.notifyDataSetChanged();

		showError();
	}

	// Menu

	private final class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		/**
		 * Checked items are collected before dispatch; an unknown id or any exception returns
		 * false, so the click is not handled.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode arg0, MenuItem item) {
			try {
				ArrayList<FileItem2> items = getCheckedItems();
				int id = item.getItemId();
				if (id == R.id.menu_action_selectall) {
					selectAllItems(arg0, items);
					return true;
				} else if (id == R.id.menu_action_edit) {
					renameItem(arg0, items);
					return true;
				} else if (id == R.id.menu_action_copy) {
					copyItems(arg0, items);
					return true;
				} else if (id == R.id.menu_action_cut) {
					cutItems(arg0, items);
					return true;
				} else if (id == R.id.menu_action_delete) {
					deleteItems(arg0, items);
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Keeps the mode so other code can finish it, and sets selecting so the adapter shows
			// check icons and disables row 0.
			actionMode = mode;
			setSelecting(true);
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.app_file_manager_toolbar_edit, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
			setSelecting(false);
			actionMode = null;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode arg0, int position, long arg2, boolean arg3) {
			// Row 0 is the ".." row; checking it ends the action mode rather than selecting it.
			if (position == 0) {
				arg0.finish();
			} else {
				onSelectionChanged(position, arg0);
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
			// Menu enablement is updated in onSelectionChanged, so nothing changes here.
			return false;
		}
	}

	@Override
	protected boolean onItemLongClick(int position) {
		return false;
	}

	private void updateTrashCount() {
		// Counts explicitly trashed files by paging through files.list with only id fields
		// requested. Example: pages of 100 and 37 files give 137, shown as the trash label
		// followed by "(137)". Any failure returns null; the Integer cast then throws inside
		// onResult and the label stays as it was.
		CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

			@Override
			public Object run() {
				try {
					Drive.Files.List req = getDriveService().files().list().setFields("nextPageToken, files(id,explicitlyTrashed)");
					req.setQ("trashed = true and explicitlyTrashed = true");
					int count = 0;
					FileList list;
					do {
						list = req.execute();
						count += list.getFiles().size();
						req.setPageToken(list.getNextPageToken());
					} while (list.getNextPageToken() != null);
					return count;
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			public void onResult(Object result) {
				try {
					int count = (Integer) result;
					if (trashCountView != null) {
						trashCountView.setText(getString(R.string.app_trash) + "(" + count + ")");
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void copyItems(ActionMode actionMode, ArrayList<FileItem2> items) {
		// An empty or null selection does nothing, so the clipboard keeps its earlier contents.
		if (items == null || items.size() == 0) {
			return;
		}

		ArrayList<File> gfiles = new ArrayList<>();
		for (FileItem2 f : items) {
			gfiles.add(f.file);
		}
		// The clipboard records the source folder, tab and account along with the Drive File
		// objects, which canPasteInto later checks.
		ClipboardManager2.getInstance().copyFiles(getCurrentPath(), fileTabItem, gfiles, fileTabItem.getUserName());
		if (actionMode != null) {
			actionMode.finish();
		}

		showPasteHint();
	}

	/**
	 * Same flow as copyItems, but the clipboard marks the files as cut.
	 */
	private void cutItems(ActionMode actionMode, final ArrayList<FileItem2> items) {
		if (items == null || items.size() == 0) {
			return;
		}

		ArrayList<File> gfiles = new ArrayList<>();
		for (FileItem2 f : items) {
			gfiles.add(f.file);
		}
		ClipboardManager2.getInstance().cutFiles(getCurrentPath(), fileTabItem, gfiles, fileTabItem.getUserName());
		if (actionMode != null) {
			actionMode.finish();
		}
		showPasteHint();
	}

	/**
	 * Moves the selected files to the trash by setting trashed = true on each; nothing is deleted
	 * permanently. All updates are queued into one batch and sent on a background thread, after
	 * which the list reloads on success or the exception text is shown on failure.
	 */
	private void deleteItems(ActionMode actionMode, final ArrayList<FileItem2> gfiles) {
		if (gfiles == null || gfiles.size() == 0) {
			return;
		}

		if (actionMode != null) {
			actionMode.finish();
		}

		showProgress();

		try {
			JsonBatchCallback callback = new JsonBatchCallback<File>() {
				@Override
				public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
					// Throwing here makes batch.execute fail, so run returns the exception and
					// onResult shows it instead of reloading.
					throw new IOException(e.getMessage());
				}

				@Override
				public void onSuccess(File t, HttpHeaders responseHeaders) throws IOException {
				}
			};

			final BatchRequest batch = getDriveService().batch();
			int size = gfiles.size();
			for (int i = 0; i < size; i++) {
				try {
					File file = new File();
					file.setTrashed(true);
					getDriveService().files()
							.update(gfiles.get(i).file.getId(), file)
							.queue(batch, callback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

				@Override
				public Object run() {
					try {
						batch.execute();
					} catch (Exception e) {
						return e;
					}
					return null;
				}

				@Override
				public void onResult(Object result) {
					try {
						hideProgress();

						if (result == null) {
							reload(false);
						} else {
							AppUtils.showToast(getActivity(), result.toString(), Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
					}
				}
			});

		} catch (Exception e) {
			// Only reached when building the batch fails before the background task starts, so the
			// progress indicator is hidden here instead.
			hideProgress();
		}
	}

	/**
	 * Renames only the first item; the dialog is pre-filled with the name without trailing
	 * slashes. The update sends metadata with only the name set, and a failure returns its
	 * localized message, which is shown instead of reloading.
	 */
	private void renameItem(final ActionMode actionMode, final ArrayList<FileItem2> items) {
		if (items == null || items.size() == 0) {
			return;
		}

		final FileItem2 item = items.get(0);

		EditDialog dlg = new EditDialog(getActivity(),
				getActivity().getString(R.string.app_edit),
				com.galnoto.util.StringUtils2.trimTrailingRepeats(item.name, "/"), null, null,
				true, true, 1024, 1,
				new EditDialog.EditDialogCallback() {

					@Override
					public void onEditReady(EditText editDialog) {

					}

					@Override
					public void onConfirm(final String newName) {
						if (actionMode != null) {
							actionMode.finish();
						}

						showProgress();

						CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

							@Override
							public Object run() {
								try {
									File file = new File();
									file.setName(newName);

									getDriveService()
											.files()
											.update(item.file.getId(), file)
											.execute();
								} catch (Exception e) {
									e.printStackTrace();
									return e.getLocalizedMessage();
								}
								return null;
							}

							@Override
							public void onResult(Object result) {
								try {
									hideProgress();

									if (result == null) {
										reload(false);
									} else {
										AppUtils.showToast(getActivity(), result.toString(), Toast.LENGTH_SHORT);
									}
								} catch (Exception e) {
								}
							}
						});
					}

					@Override
					public void onCancel2(String msg) {

					}

				});
		dlg.show();
	}

	private void selectAllItems(ActionMode m, ArrayList<FileItem2> items) {
		// Starts at 1 so the ".." row is never checked, since checking it would end the action
		// mode.
		for (int i = 1; i < listView.getCount(); i++) {
			listView.setItemChecked(i, true);
		}
	}

	private void refreshList() {
		// The fourth argument tells the navigation call whether a listing is already held.
		pathNavigation.setTitle(fileTabItem.getDisplayTitle());
		navigateTo(fileTabItem.getPath(), fileTabItem.getFileId(), false, items != null);
	}

	private Drive getDriveService() {
		// DriveUtils builds the service from credential; ListLoadTask takes one in its
		// constructor, on the UI thread.
		return DriveUtils.buildDriveService(credential);
	}

	private void checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
		// Only errors that can be resolved by the user get a dialog; other failures show nothing
		// here.
		if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
			showPlayServicesError(connectionStatusCode);
		}
	}

	void showPlayServicesError(final int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// Set before the dialog is shown so the result that comes back is accepted by
		// RESOLVE_GD_CONNECTION_REQUEST_CODE.
		awaitingResult = true;
		apiAvailability.getErrorDialog(getActivity(), connectionStatusCode, REQUEST_PLAY_SERVICES).show();
	}

	@AfterPermissionGranted(REQUEST_PERMISSIONS)
	private void pickAccount() {
		Intent intent = AccountPicker.newChooseAccountIntent(
				null,
				null,
				new String[]{"com.google"},
				false,
				null,
				null,
				null,
				null);
		try {
			// Started from the activity, so the result reaches the activity first; awaitingResult
			// is set only once the start succeeded.
			getActivity().startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
			awaitingResult = true;
		} catch (ActivityNotFoundException e) {
			AppUtils.showToast(getActivity(), R.string.app_require_google_play_service, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Used as row 0 when there is no listing. When credential.getSelectedAccountName() is null it shows a button that
	 * starts checkAndLoad; otherwise it returns an empty placeholder.
	 */
	private View createCredentialsView() {
		if (credential.getSelectedAccountName() == null) {
			RelativeLayout content = new RelativeLayout(getActivity());

			RelativeLayout layout = new RelativeLayout(getActivity());

			Button v = new Button(getActivity());
			v.setText(R.string.app_google_drive_credentials_setting);
			RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param2.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(v, param2);

			content.addView(layout, RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(getActivity(), 100));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkAndLoad();
				}
			});

			return content;
		} else {
			return new View(getActivity());
		}
	}

	/**
	 * Each check that fails starts its own fix and stops; the result of that fix arrives in
	 * onActivityResult, which calls checkAndLoad again to resume the chain. With no network
	 * nothing happens and the current view stays.
	 */
	private void checkAndLoad() {
		if (!isPlayServicesAvailable()) {
			checkPlayServices();
		} else if (credential.getSelectedAccountName() == null) {
			pickAccount();
		} else if (!isNetworkAvailable()) {
		} else {
			refreshList();
		}
	}

	private ArrayList<FileItem2> getCheckedItems() {
		// Relies on getItemId returning the row position and hasStableIds being true; subtracting
		// one skips the ".." row. Example: checked rows 1 and 3 give items[0] and items[2].
		long[] ids = listView.getCheckedItemIds();

		ArrayList<FileItem2> items = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			items.add(this.items[(int) ids[i] - 1]);
		}
		return items;
	}

	private void openTrash() {
		Intent intent = new Intent(getActivity(), GDTrashActivity.class);
		// The trash screen is given this tab's account name.
		intent.putExtra("account_name", fileTabItem.getUserName());
		FragmentUtil.startActivityWithTransition(getActivity(), intent);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return (networkInfo != null && networkInfo.isConnected());
	}

	private boolean isPlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
		return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	// Notification

	@NotificationCenter.NotificationHandler
	public void NOTI_GD_LIST_UPDATE(Object accountName) {
		try {
			// Reloads only for this tab's account; a null user name throws and the notification is
			// ignored.
			if (fileTabItem.getUserName().equals(accountName)) {
				reload(false);
			}
		} catch (Exception ex) {
		}
	}

	@NotificationCenter.NotificationHandler
	public void NOTI_GD_TRASH_UPDATE(Object accountName) {
		try {
			// Same account check as the list handler, but only the trash count is refreshed.
			if (fileTabItem.getUserName().equals(accountName)) {
				updateTrashCount();
			}
		} catch (Exception ex) {
		}
	}

	@NotificationCenter.NotificationHandler
	public void RESOLVE_GD_CONNECTION_REQUEST_CODE(Object obj) {
		try {
			// Results arriving while this fragment is not waiting are dropped, and the flag is
			// cleared in either case so each wait accepts one result.
			if (awaitingResult) {
				DriveActivityResult res = (DriveActivityResult) obj;
				onActivityResult(res.requestCode, res.resultCode, res.data);
			}

			awaitingResult = false;
		} catch (Exception e) {
		}
	}

	// Item open/send

	private Intent createFileIntent(String intent, FileItem2 file) {
		// The MIME type comes from Drive, or else from the file name. The data URI is DriveUtils'
		// download URL for this account and file. VIEW carries it as data and SEND as
		// EXTRA_STREAM; any other action returns an Intent with neither, and any exception returns
		// null.
		try {
			String type = null;
			if (file.file.getMimeType() != null) {
				type = file.file.getMimeType();
			} else {
				type = SizeFormatter.getMimeType(file.name);
			}

			String downloadUrl = DriveUtils.buildDownloadUrl(credential.getSelectedAccountName(), file.file.getId(),
					file.name, file.size);

			Intent newIntent = new Intent();
			if (intent.equals(Intent.ACTION_VIEW)) {
				newIntent.setAction(Intent.ACTION_VIEW);
				newIntent.setDataAndType(Uri.parse(downloadUrl), type);
			} else if (intent.equals(Intent.ACTION_SEND)) {
				newIntent.setAction(Intent.ACTION_SEND);
				newIntent.setType(type);
				newIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(downloadUrl));
			}
			return newIntent;
		} catch (Exception e) {

		}
		return null;
	}

	private void openOrSendItem(String intentAction, FileItem2 item) {
		try {
			// A null intent from createFileIntent throws at setFlags and is only logged.
			Intent i = createFileIntent(intentAction, item);
			if (intentAction.equals(Intent.ACTION_VIEW)) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(
						Intent.createChooser(i, getString(R.string.app_filenamager_menu_open)));
				// Recorded only for opening, not for sending.
				AppUtils.onOpenFile(item.size);
			} else if (intentAction.equals(Intent.ACTION_SEND)) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(
						Intent.createChooser(i, getString(R.string.app_filenamager_menu_send)));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean canHandleItem(String intentAction, FileItem2 item) {
		try {
			// Folders never get an open or send action.
			if (item.isFolder) {
				return false;
			}

			Intent m = createFileIntent(intentAction, item);

			PackageManager pkgManager = getActivity().getPackageManager();
			List<ResolveInfo> packages = pkgManager.queryIntentActivities(m, 0); // 만약 크기가 0보다 크다면 이 기기에서 현재 인텐트를 처리할 수
			// 있다.
			return (packages != null && packages.size() > 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Item menu

	private void showItemMenu(final FileItem2 fileItem, View button) {
		// The two torrent entries and send are always removed, open is removed when no activity
		// can view the file, and copy and cut are removed in select mode. Each click wraps this
		// one item in a list and passes no action mode.
		PopupMenu popup = new PopupMenu(getActivity(), button);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.app_file_manager_context_menu, popup.getMenu());

		Menu menu = popup.getMenu();

		MenuItem sendMenu = menu.findItem(R.id.menu_action_send_torrent_magnet);
		MenuItem openMenu = menu.findItem(R.id.menu_action_open);
		menu.findItem(R.id.menu_action_send);
		if (sendMenu != null) {
			menu.removeItem(R.id.menu_action_send_torrent_magnet);
		}
		menu.removeItem(R.id.menu_action_create_torrent);

		if (openMenu != null) {
			boolean enable = canHandleItem(Intent.ACTION_VIEW, fileItem);
			openMenu.setEnabled(enable);
			if (!enable) {
				menu.removeItem(R.id.menu_action_open);
			}
		}

		menu.removeItem(R.id.menu_action_send);

		if (isSelectMode()) {
			menu.removeItem(R.id.menu_action_copy);
			menu.removeItem(R.id.menu_action_cut);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ArrayList<FileItem2> fileItems = new ArrayList<>();
				fileItems.add(fileItem);

				int id = item.getItemId();
				if (id == R.id.menu_action_edit) {
					renameItem(null, fileItems);
					return true;
				} else if (id == R.id.menu_action_copy) {
					copyItems(null, fileItems);
					return true;
				} else if (id == R.id.menu_action_cut) {
					cutItems(null, fileItems);
					return true;
				} else if (id == R.id.menu_action_delete) {
					deleteItems(null, fileItems);
					return true;
				} else if (id == R.id.menu_action_open) {
					openOrSendItem(Intent.ACTION_VIEW, fileItem);
					return true;
				} else if (id == R.id.menu_action_send) {
					openOrSendItem(Intent.ACTION_SEND, fileItem);
					return true;
				}
				return true;
			}
		});
		popup.show();
	}

	// Util

	@Override
	protected void openItem(int position) {
		// Row 0 goes to navigation index 0; a folder pushes its trimmed name and id; a file is
		// opened only when FileItem2 finished reading all its fields.
		try {
			if (position == 0) {
				pathNavigation.navigateToIndex(0);
			} else {
				final FileItem2 item = items[position - 1];
				String name = com.galnoto.util.StringUtils2.trimTrailingRepeats(item.name, "/");
				if (item.isFolder) {
					// folder
					pathNavigation.addPath(name, item.file.getId());
				} else {
					if (item.loaded) {
						String mime = null;
						if (item.file.getMimeType() != null) {
							mime = item.file.getMimeType();
						} else {
							mime = SizeFormatter.getMimeType(name);
						}
						if (mime == null || mime.length() == 0) {
							mime = "*/*";
						}
						AppUtils.recordMimeType(mime);

						// Torrent files are not opened in another app; their download URL goes to
						// TorrentAddDialog instead.
						if (mime.equalsIgnoreCase("application/x-bittorrent")) {
							String downloadUrl = DriveUtils.buildDownloadUrl(credential.getSelectedAccountName(),
									item.file.getId(), item.name, item.size);
							boolean openAfterDownload = false;
							TorrentAddDialog.showDialog(getChildFragmentManager(),
									downloadUrl, null, openAfterDownload);
						} else {
							// Unlike the item menu's open action, this starts the viewer directly
							// without a chooser.
							startActivity(createFileIntent(Intent.ACTION_VIEW, item));
							AppUtils.onOpenFile(item.size);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
		super.onViewReady(savedInstanceState);

		// Swaps the base class's reload observer for this fragment's own name, and adds the Drive
		// handlers removed again in onDestroy.
		NotificationCenter.getInstance().removeObserver("NOTI_RELOAD_FILELISTBaseFileListFragment", this);
		NotificationCenter.getInstance().addObserver(RELOAD_NOTI, this, "notiReload");
		NotificationCenter.getInstance().addObserver("NOTI_RESOLVE_GD_CONNECTION_REQUEST_CODE", this, "RESOLVE_GD_CONNECTION_REQUEST_CODE");
		NotificationCenter.getInstance().addObserver(LIST_UPDATE_NOTI, this, "NOTI_GD_LIST_UPDATE");
		NotificationCenter.getInstance().addObserver(TRASH_UPDATE_NOTI, this, "NOTI_GD_TRASH_UPDATE");

		credential = DriveUtils.getCredential();

		try {
			Bundle param = getArguments();
			// A missing "launch_setting" reads as false. If DriveUtils holds no current tab or a
			// different one, this tab's account is set and the list loads at once, skipping the
			// checks; if it holds this tab, it is cleared and checkAndLoad runs.
			if (!param.getBoolean("launch_setting")) {
				if (DriveUtils.getCurrentItem() == null || !DriveUtils.getCurrentItem().getId().equals(fileTabItem.getId())) {
					String userName = fileTabItem.getUserName();
					DriveUtils.setAccount(credential, userName);
					refreshList();
					return;
				} else {
					DriveUtils.setCurrentItem((FileTabItem) null);
				}
			}

			// Null arguments throw above and land in the catch, so checkAndLoad is skipped in that
			// case.
			checkAndLoad();
		} catch (Exception ex) {
		}
	}

	@Override
	public void loadContent() {
		// Re-sorts the held items in place with the current sort settings, without a network
		// request.
		if (items != null) {
			Arrays.sort(items, sortComparator);
		}
		this.adapter.notifyDataSetChanged();
		showError();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Auth consent that is not approved stops here; approval restarts the check chain, which
		// lists again.
		case REQUEST_RECOVER_AUTH:
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			checkAndLoad();
			break;
		case REQUEST_ACCOUNT_PICKER:
			// A picked account becomes the tab's title and user name and is set on the shared
			// credential before the checks run again.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				try {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						fileTabItem.setTitle(accountName);
						fileTabItem.setUserName(accountName);
						pathNavigation.setTitle(fileTabItem.getDisplayTitle());
						DriveUtils.setAccount(credential, accountName);
						checkAndLoad();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case REQUEST_PLAY_SERVICES:
			// The error is kept in loadError so showError can report that Play Services are
			// required.
			if (resultCode != Activity.RESULT_OK) {
				loadError = new Exception(getString(R.string.app_require_google_play_service));
			} else {
				checkAndLoad();
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Removes the four observers added in onViewReady.
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(RELOAD_NOTI, this);
		NotificationCenter.getInstance().removeObserver("NOTI_RESOLVE_GD_CONNECTION_REQUEST_CODE", this);
		NotificationCenter.getInstance().removeObserver(LIST_UPDATE_NOTI, this);
		NotificationCenter.getInstance().removeObserver(TRASH_UPDATE_NOTI, this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Passes results to EasyPermissions, which calls pickAccount once REQUEST_PERMISSIONS is
		// granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Creates a folder under the top of the navigation stack; with an empty stack the parent is
	 * skipped and the Drive API places the folder in the root. Only the id is requested back. The
	 * result is a string resource id for success or failure, which the caller shows as a toast.
	 */
	private int createFolder(String name) {
		try {
			File fileMetadata = new File();
			fileMetadata.setName(name);
			try {
				fileMetadata.setParents(Collections.singletonList(pathNavigation.getCurrentFileId().peek()));
			} catch (Exception ex) {
			}
			fileMetadata.setMimeType("application/vnd.google-apps.folder");

			getDriveService().files().create(fileMetadata)
					.setFields("id")
					.execute();
			return R.string.app_create_folder_success;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return R.string.app_create_folder_error;
	}

	class FileAdapter extends BaseAdapter {

		@Override
		@SuppressLint({"SimpleDateFormat", "InflateParams"})
		public View getView(int position, View convertView, ViewGroup parent) {
			// With no listing, row 0 is the credentials view instead of the ".." row.
			if (items == null) {
				if (position == 0) {
					return createCredentialsView();
				}
			}
			try {
				View view = convertView;
				// Placeholder views carry no tag, so only inflated cells, tagged at the end, are
				// reused.
				if (view == null || view.getTag() == null) {
					LayoutInflater layoutInflater = getActivity().getLayoutInflater();
					view = layoutInflater.inflate(R.layout.app_file_list_cell, null);
				}

				View layoutLabel = view.findViewById(R.id.layoutLabel);
				ImageView imageCheck = (ImageView) view.findViewById(R.id.imageCheck);
				AsyncImageView imageFileType = (AsyncImageView) view.findViewById(R.id.imageFileType);
				TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
				TextView textSubtitle = (TextView) view.findViewById(R.id.textSubtitle);
				TextView textRight = (TextView) view.findViewById(R.id.textRight);
				View btnControl = view.findViewById(R.id.btnControl);

				imageCheck.setImageResource(
						AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark :
								R.drawable.app_icon_check);

				btnControl.setVisibility(View.GONE);
				// Check icons are hidden outside selection and shown only on checked rows while
				// selecting.
				imageCheck.setVisibility(selecting == false ? View.GONE : (listView.isItemChecked(position) ? View.VISIBLE : View.INVISIBLE));

				// Resets the image view with a null source before this row is bound.
				imageFileType.loadImage(null, 0);

				if (position == 0) {
					// At the root the ".." row is an empty view.
					if (pathNavigation.isAtRoot()) {
						return new View(getActivity());
					}

					imageFileType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageFileType.setImageResource(
							AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark :
									R.drawable.app_icon_folder_light);
					textTitle.setText("..");
					textSubtitle.setText(Html.fromHtml(getString(R.string.app_up_folder)));
					textRight.setText("");
					layoutLabel.setVisibility(View.GONE);
				} else {
					final FileItem2 item = items[position - 1];
					String name = com.galnoto.util.StringUtils2.trimTrailingRepeats(item.name, "/");
					textTitle.setText(name);

					// A zero modified time shows the root label at the root and nothing elsewhere.
					if (item.modifiedTime > 0) {
						Date modifiedDate = new Date(item.modifiedTime);
						textRight.setText((DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())).format(modifiedDate));
					} else if (pathNavigation.isAtRoot()) {
						textRight.setText(R.string.app_smb_root);
					} else {
						textRight.setText("");
					}

					if (item.isFolder) {
						imageFileType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageFileType.setImageResource(
								AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark :
										R.drawable.app_icon_folder_light);

						if (!selecting) {
							btnControl.setVisibility(View.VISIBLE);
						}
						textSubtitle.setText(Html.fromHtml(getString(R.string.app_folders)));
					} else {
						if (!selecting) {
							btnControl.setVisibility(View.VISIBLE);
						}

						String mimeType;
						if (item.file.getMimeType() != null) {
							mimeType = item.file.getMimeType();
						} else {
							mimeType = SizeFormatter.getMimeType(name);
						}

						if (mimeType.equals("application/x-bittorrent")) {
							imageFileType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageFileType.setImageResource(R.drawable.app_icon);
						} else {
							imageFileType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageFileType.setImageResource(SizeFormatter.getFileIconRes(name));

							String thumbnailLink = item.file.getThumbnailLink();
							if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
								imageFileType.loadImage(thumbnailLink, 0);
							}
						}

						String subText = SizeFormatter.formatSize(item.size);
						try {
							File.VideoMediaMetadata videoMetadata = item.file.getVideoMediaMetadata();
							if (videoMetadata != null) {
								// Drive reports duration in milliseconds; dividing by 1000 gives
								// whole seconds, so 95,500 ms is formatted as 95 seconds.
								subText += ", " + SizeFormatter.formatDuration(videoMetadata.getDurationMillis() / 1000);
							}
						} catch (Exception ex) {
						}
						textSubtitle.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<font color='#885511'>%s</font>", subText)));
					}

					btnControl.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showItemMenu(item, v);
						}
					});

					// New label
					{
						// Default 360 minutes: 1000 * 60 * 360 = 21,600,000 ms, so a file changed
						// two hours ago (7,200,000 ms) gets the new label. A setting of 0 turns
						// the label off.
						long diff = System.currentTimeMillis() - item.modifiedTime;
						boolean show = false;
						{
							long minutes = AppSettings.getLongPref("filemanager_show_label_new_file", 60 * 6); // 6 hour, 0 - disable
							if (minutes > 0) {
								long newFileTimeValue = 1000 * 60 * minutes;
								if (diff < newFileTimeValue) {
									show = true;
								}
							}
						}
						layoutLabel.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				}

				// Marks the view as a reusable cell for the tag check above.
				view.setTag("");
				return view;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A row that fails to bind is returned as an empty view.
			return new View(getActivity());
		}

		@Override
		public int getCount() {
			// One extra row for ".." or the credentials view, so an empty or failed listing still
			// has one row.
			int count = 1;
			if (items != null) {
				count += items.length;
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			// The id is the row position; getCheckedItems depends on this.
			return (long) arg0;
		}

		@Override
		public boolean hasStableIds() {
			// Stable ids are needed for ListView.getCheckedItemIds to return the checked ids.
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// Row 0 cannot be chosen while selecting.
			if (selecting && position == 0) {
				return false;
			}
			return super.isEnabled(position);
		}
	};

	class ListLoadTask extends AsyncTask<String, Void, FileItem2[]> {

		String currentPath;
		boolean resetScroll = false;
		boolean showHidden = false;
		Exception error;
		private boolean inSmbRoot;
		private FileTabItem tabItem;
		private Drive drive = null;

		/**
		 * Runs on the UI thread, so the root flag and the Drive service are captured before the
		 * background work starts.
		 */
		public ListLoadTask(boolean resetScr, boolean showH, FileTabItem arg0) {
			resetScroll = resetScr;
			showHidden = showH;

			inSmbRoot = pathNavigation.isAtRoot();
			tabItem = arg0;
			drive = getDriveService();
		}

		@Override
		protected void onPreExecute() {
			// Clears old checks because row positions will point to new items.
			listView.clearChoices();
			showProgress();

			super.onPreExecute();
		}

		@Override
		protected FileItem2[] doInBackground(String... param) {
			try {
				String fileId = param[0];
				// A null or empty id means the root folder, which Drive addresses by the alias
				// "root".
				if (fileId == null || fileId.isEmpty()) {
					fileId = "root";
				}

				Drive.Files.List req = drive.files()
						.list()
						.setFields("nextPageToken, " + FILE_LIST_FIELDS);

				// Select mode lists only folders; both queries leave out explicitly trashed files.
				if (isSelectMode()) {
					req.setQ("'" + fileId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and explicitlyTrashed = false");
				} else {
					req.setQ("'" + fileId + "' in parents and explicitlyTrashed = false");
				}

				List<File> files = new ArrayList<>();
				FileList page;
				do {
					page = req.execute();
					files.addAll(page.getFiles());
					req.setPageToken(page.getNextPageToken());
				} while (page.getNextPageToken() != null && !isCancelled());
				FileItem2[] tfiles = new FileItem2[files.size()];
				for (int i = 0; i < files.size(); i++) {
					tfiles[i] = new FileItem2(files.get(i));
				}

				// Sorted here on the background thread, so onPostExecute only swaps the array in.
				Arrays.sort(tfiles, sortComparator);
				return tfiles;
			} catch (final UserRecoverableAuthIOException e) {
				// The consent screen must be started on the main thread. error stays null here, so
				// loadError is cleared and items become null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						awaitingResult = true;
						getActivity().startActivityForResult(e.getIntent(), REQUEST_RECOVER_AUTH);
					}
				});
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(FileItem2[] result) {
			super.onPostExecute(result);

			try {
				loadError = error;

				// A cancelled task still copies its error into loadError, but it leaves items,
				// the progress indicator and the trash count alone. The newer task from navigateTo
				// owns them.
				if (isCancelled()) {
					return;
				}

				hideProgress();

				// A failed load stores null, and the adapter then shows only the credentials row.
				items = result;
				adapter.notifyDataSetChanged();
				if (resetScroll) {
					listView.setSelection(0);
				}

				showError();

				updateTrashCount();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * A list row's view of one Drive file; name is read first, the other fields come from the
	 * file's metadata.
	 */
	public static class FileItem2 {
		public File file;
		public String name;
		public boolean isFolder;
		public long modifiedTime;
		public long size;
		public boolean loaded;
		public boolean canEdit;

		FileItem2(File arg0) {
			file = arg0;
			name = arg0.getName();

			try {
				File.Capabilities capabilities = arg0.getCapabilities();

				// isFolder is set before size, so a folder whose later fields fail still sorts and
				// opens as a folder.
				isFolder = DriveUtils.canListChildren(arg0);
				// The steps share one try: a null modifiedTime or size makes unboxing or
				// dereferencing throw, leaving the later fields at their defaults, with loaded
				// false and canEdit false.
				modifiedTime = arg0.getModifiedTime().getValue();
				size = arg0.getSize();
				loaded = true;
				// True only when delete, rename, trash and remove-children are all allowed.
				canEdit = capabilities.getCanDelete() && capabilities.getCanRename() && capabilities.getCanTrash() && capabilities.getCanRemoveChildren();
			} catch (Exception e) {
			}
		}
	}

}
