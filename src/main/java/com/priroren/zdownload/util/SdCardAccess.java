/*
 * Tracks storage trees the user has granted write access to through the system document-tree
 * picker and turns them into file paths. showGrantDialog explains the request and launches the
 * picker. saveTreeUri stores a chosen tree in preferences and rebuilds the singleton's cached
 * treeUris through loadTreeUris, which merges persisted write permissions with that stored URI.
 * isUnderGrantedTree, getGrantedPaths and getNonCachePaths all read that cached array and map each
 * URI to a path with FileUtils2.uriToPath.
 */
package com.priroren.zdownload.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class SdCardAccess {
	public static final String TREE_URI_KEY = "KEY_TREE_URI_INPUT";

	/**
	 * On API levels below 21 the method does nothing, and any exception while building or showing
	 * the dialog is swallowed.
	 */
	public static void showGrantDialog(final Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.app_grant_ext_dialog, null);
				int padding = CommonUtils.dpToPx(activity, 5);
				layout.setPadding(padding, padding, padding, padding);
				new AlertDialog.Builder(activity)
				.setTitle(R.string.app_grant_ext_sd_title)
				.setView(layout)
				.setPositiveButton(R.string.app_continue,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									// Request code 100 is what identifies this picker's result
									// when it returns to the activity.
									activity.startActivityForResult(intent, 100);
								}
								catch(ActivityNotFoundException e) {
									AppUtils.showToast(R.string.app_grant_ext_sd_provider_not_found, Toast.LENGTH_LONG, true);
								}
							}
						})
						.setNegativeButton(R.string.app_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).setCancelable(true)
								.show();
			}
		}
		catch(Exception e) {}
	}

	public static void saveTreeUri(Uri uri) {
		// The stored tree replaces any earlier one. treeUris is reloaded before FileUtils2 finds
		// the volumes again.
		PreferenceStore.putString(AppUtils.getAppContext(), TREE_URI_KEY, uri.toString());
		SdCardAccess.getInstance().treeUris = loadTreeUris();
		FileUtils2.refreshExternalStorage();
	}

	/**
	 * Prefix test of the path against each granted tree's path, for example tree "/storage/X"
	 * matches "/storage/X/Download/a.zip". Tree paths of length 0 or 1, such as "/", are skipped
	 * so they cannot match every path. Any exception, including a null treeUris, yields false.
	 */
	public static boolean isUnderGrantedTree(String path) {
		try {
			Uri[] treeUris = SdCardAccess.getInstance().getTreeUris();
			for(Uri treeUri : treeUris) {
				String treePath = FileUtils2.uriToPath(treeUri);
				if (treePath != null && treePath.length() > 1 && path.startsWith(treePath)) {
					return true;
				}
			}
		}
		catch(Exception e) {}

		return false;
	}

	@TargetApi(19)
	public static Uri[] loadTreeUris() {
		try {
			// Below API 19 the result is null rather than an empty array, so callers must handle
			// both.
			if (Build.VERSION.SDK_INT < 19) return null;

			List<Uri> uris = new ArrayList<Uri>();

			try {
				List<UriPermission> list = AppUtils.getAppContext().getContentResolver().getPersistedUriPermissions();
				for(UriPermission permission : list) {
					// Only write grants count; contains relies on Uri equality to drop duplicate
					// entries.
					if (permission.isWritePermission()) {
						Uri uri = permission.getUri();
						if (uri != null) {
							if (!uris.contains(uri)) {
								uris.add(uri);
							}
						}
					}
				}
			}
			catch(Exception e) {}

			try {
				// The preference URI is added last, and only if it isn't already among the
				// persisted permissions, so it is kept even when no persisted grant matches it.
				String uriString = PreferenceStore.getStringOrEmpty(AppUtils.getAppContext(), TREE_URI_KEY);
				Uri storeUri = (uriString != null && !uriString.isEmpty()) ? Uri.parse(uriString) : null;

				if (storeUri != null) {
					if(!uris.contains(storeUri)) {
						uris.add(storeUri);
					}
				}
			}
			catch(Exception e) {
			}

			return uris.toArray(new Uri[uris.size()]);
		}
		catch(Exception e) {
			return null;
		}
	}


	private static SdCardAccess instance = new SdCardAccess();

	public static SdCardAccess getInstance() {
		return instance;
	}

	/**
	 * Loaded once when the singleton is built and replaced only by saveTreeUri; it may be null.
	 */
	private Uri[] treeUris = null;

	private SdCardAccess() {
		treeUris = loadTreeUris();
	}

	/**
	 * Returns the tree paths with trailing slashes trimmed, skipping URIs that map to null or to
	 * an empty string; returns null if an exception occurs.
	 */
	public List<String> getGrantedPaths() {
		try {
			List<String> paths = new ArrayList<String>();
			Uri[] uris = getTreeUris();

			if (uris != null && uris.length > 0) {
				for(Uri uri : uris) {
					String tmp = FileUtils2.uriToPath(uri);
					if (tmp != null) {
						tmp = StringUtils2.trimTrailingRepeats(tmp, "/");
						if (!tmp.isEmpty()) {
							paths.add(tmp);
						}
					}
				}
			}

			return paths;
		}
		catch(Exception e) {
			return null;
		}
	}

	public List<String> getNonCachePaths() {
		String cachePath = null;
		try {
			cachePath = AppUtils.getAppContext().getExternalCacheDir().getAbsolutePath();
		}
		catch(Exception e) {}

		try {
			List<String> paths = new ArrayList<String>();
			Uri[] uris = getTreeUris();

			if (uris != null && uris.length > 0) {
				for(Uri uri : uris) {
					String tmp = FileUtils2.uriToPath(uri);
					if (tmp != null) {
						tmp = StringUtils2.trimTrailingRepeats(tmp, "/");
						if (!tmp.isEmpty()) {
							// A tree is dropped when the cache path starts with it, meaning the
							// tree contains the app's external cache dir; for example tree
							// "/storage/emulated/0" with cache
							// "/storage/emulated/0/Android/data/.../cache" is left out. If the
							// cache dir couldn't be read, every tree is kept.
							if (cachePath == null || !cachePath.startsWith(tmp)) {
								paths.add(tmp);
							}
						}
					}
				}
			}

			return paths;
		}
		catch(Exception e) {
			return null;
		}
	}

	public Uri[] getTreeUris() {
		return treeUris;
	}
}
