package com.priroren.zdownload.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes and SD-card access: which volumes the device has, whether a file lies on an
 * SD card, and the DocumentFile of a file under a tree that SdCardAccess holds a grant for.
 */
public class FileUtils2 {

	/** Roots of the SD-card volumes, found on first use and after refreshExternalStorage. */
	private static File[] sdCardRoots = null;

	/**
	 * Writes to SD cards go through document trees (the storage access framework) from Android
	 * 5.0 on.
	 */
	public static boolean useDocumentFile() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Whether the app holds the permission to write shared storage.
	 */
	public static boolean isStorageAccessGranted() {
		try {
			return ContextCompat.checkSelfPermission(AppUtils.getAppContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Roots of the SD-card volumes (never the primary storage), from the app folders that
	 * Context.getExternalFilesDirs reports on each volume. Empty below Android 4.4.
	 */
	public static synchronized File[] getExternalStorageDirs() {
		if (sdCardRoots == null) {
			List<File> roots = new ArrayList<File>();
			try {
				File[] dirs = ContextCompat.getExternalFilesDirs(AppUtils.getAppContext(), null);
				// index 0 is the primary storage
				for (int i = 1; i < dirs.length; i++) {
					if (dirs[i] == null)
						continue;
					String path = dirs[i].getAbsolutePath();
					int index = path.indexOf("/Android/data/");
					if (index > 0) {
						roots.add(new File(path.substring(0, index)));
					}
				}
			} catch (Exception e) {
			}
			sdCardRoots = roots.toArray(new File[roots.size()]);
		}
		return sdCardRoots;
	}

	/**
	 * Finds the volumes again, after a card was put in or taken out, or a tree was granted.
	 */
	public static synchronized void refreshExternalStorage() {
		sdCardRoots = null;
		getExternalStorageDirs();
	}

	/**
	 * True when file lies on an SD-card volume.
	 */
	public static boolean isExternalStorage(File file) {
		return getSdCardRoot(file) != null;
	}

	/**
	 * Whether the app can write into dir: the nearest existing folder of it is writable, or dir
	 * lies under a document tree granted to the app.
	 */
	public static boolean isWritableDir(File dir) {
		try {
			if (useDocumentFile() && SdCardAccess.isUnderGrantedTree(dir.getAbsolutePath()))
				return true;
			File existing = dir;
			while (existing != null && !existing.exists()) {
				existing = existing.getParentFile();
			}
			return existing != null && existing.isDirectory() && existing.canWrite();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Paths of the primary storage and the SD-card volumes.
	 */
	public static List<String> getVolumePaths(Context context) {
		List<String> paths = getDefaultFolders();
		for (File root : getExternalStorageDirs()) {
			paths.add(root.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * The primary storage folder, the only one when no volume can be found.
	 */
	public static List<String> getDefaultFolders() {
		List<String> paths = new ArrayList<String>();
		File primary = Environment.getExternalStorageDirectory();
		if (primary != null)
			paths.add(primary.getAbsolutePath());
		return paths;
	}

	/**
	 * The folder a document tree URI stands for ("primary:Download" on the primary storage,
	 * "1234-5678:" the root of the volume 1234-5678), or null when it is not known here.
	 */
	public static String uriToPath(Uri treeUri) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return null;
			String docId = DocumentsContract.getTreeDocumentId(treeUri);
			int colon = docId.indexOf(':');
			String volume = colon >= 0 ? docId.substring(0, colon) : docId;
			String relative = colon >= 0 ? docId.substring(colon + 1) : "";

			String root = null;
			if (volume.equalsIgnoreCase("primary")) {
				root = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				for (File sd : getExternalStorageDirs()) {
					if (sd.getName().equalsIgnoreCase(volume)) {
						root = sd.getAbsolutePath();
						break;
					}
				}
			}
			if (root == null)
				return null;
			return relative.isEmpty() ? root : root + "/" + relative;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The DocumentFile of file under the granted tree that holds it, or null when no granted
	 * tree does or a part of the path is missing. createParents makes missing folders on the way
	 * (and the folder itself when isDirectory); createFile makes a missing file.
	 */
	public static DocumentFile getDocumentFile(File file, boolean isDirectory, boolean createParents,
			boolean createFile) {
		try {
			if (!useDocumentFile())
				return null;
			String path = file.getAbsolutePath();
			Uri[] treeUris = SdCardAccess.getInstance().getTreeUris();
			if (treeUris == null)
				return null;

			Uri treeUri = null;
			String relative = null;
			for (Uri uri : treeUris) {
				String treePath = uriToPath(uri);
				if (treePath == null)
					continue;
				if (path.equals(treePath)) {
					treeUri = uri;
					relative = "";
					break;
				}
				if (path.startsWith(treePath.endsWith("/") ? treePath : treePath + "/")) {
					treeUri = uri;
					relative = path.substring(treePath.length());
					break;
				}
			}
			if (treeUri == null)
				return null;

			DocumentFile document = DocumentFile.fromTreeUri(AppUtils.getAppContext(), treeUri);
			String[] parts = relative.split("/");
			List<String> names = new ArrayList<String>();
			for (String part : parts) {
				if (!part.isEmpty())
					names.add(part);
			}
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				boolean last = i == names.size() - 1;
				DocumentFile next = document.findFile(name);
				if (next == null) {
					if (!last || isDirectory) {
						if (!createParents)
							return null;
						next = document.createDirectory(name);
					} else {
						if (!createFile)
							return null;
						String mime = SizeFormatter.getMimeType(name);
						next = document.createFile(mime.isEmpty() ? "application/octet-stream" : mime, name);
					}
					if (next == null)
						return null;
				}
				document = next;
			}
			return document;
		} catch (Exception e) {
			return null;
		}
	}

	private static File getSdCardRoot(File file) {
		try {
			String path = file.getAbsolutePath();
			for (File root : getExternalStorageDirs()) {
				String rootPath = root.getAbsolutePath();
				if (path.equals(rootPath) || path.startsWith(rootPath + "/"))
					return root;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
