/*
 * Copies, moves, deletes, sizes and creates files and directories on device storage. Most
 * operations try the java.io call first and, when it fails or FileUtils2 asks for it, retry
 * through a DocumentFile from FileUtils2 opened with the app's ContentResolver. moveFile builds on
 * copyFile, collectFiles and removeFile when a rename fails, and removeFile hands directories to
 * deleteRecursive. Nearly all methods are static, and most catch their exceptions and report
 * failure only through the return value.
 */
package com.priroren.zdownload.util;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.galnoto.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * File operations that try plain java.io first and fall back to a DocumentFile when
 * FileUtils2.useDocumentFile() or a failed plain call calls for it. Integer results use 0 for
 * success and -1 for failure unless a method says otherwise.
 */
@SuppressWarnings({ "ResultOfMethodCallIgnored", "StatementWithEmptyBody" })
public class FileUtil {

	// Single shared instance; it carries no data because the methods are static.
	private static final FileUtil instance = new FileUtil();
	public static FileUtil getInstance() {
		return instance;
	}

	// Returns 0 when the directory already exists or was created. mkdir creates only the last path
	// element, so the parent must already exist. Any exception, including a null DocumentFile from
	// the fallback, ends in -1.
	public static int makeDirs(String path) {

		try {
			File targetDir = new File(path);

			if (targetDir.exists()) {
				return 0;
			}
			// Without document-file mode, the plain mkdir result is final.
			if(!FileUtils2.useDocumentFile()) {
				return targetDir.mkdir() ? 0 : -1;
			}

			// first try to create direct
			if(targetDir.mkdir()) {
				return 0;
			}

			// fall back to the document tree
			DocumentFile df = FileUtils2.getDocumentFile(targetDir, true, true, false);
			// Success is judged only by whether the returned document exists.
			if(df.exists()) {
				return 0;
			}
		} catch (Exception e) {
		}

		return -1;
	}

	// Returns 0 after copying a regular file. For a directory source it also returns 0, after only
	// trying to create the destination directory, whatever that attempt returns. It returns -1 if
	// the destination already exists or if opening, reading or writing fails.
	public static int copyFile(File source, File destination) {

		if(source.isDirectory()) {
			try {
				makeDirs(destination.getAbsolutePath());
			} catch (Exception e) {
			}

			return 0;
		}
		// An existing destination is never overwritten, and moveFile counts this case as a failed
		// item.
		if(destination.exists()) {
			return -1;
		}

		try {
			// A failure to create the parent is ignored here; opening the output stream then fails
			// and yields -1.
			makeDirs(destination.getParent());
		} catch (Exception e) {
		}
		InputStream in = null;
		try {
			in = new FileInputStream(source);

			OutputStream out = null;
			if(!FileUtils2.useDocumentFile()) {
				out = new FileOutputStream(destination);
			} else {
				// When no document is found, the plain stream is used instead.
				DocumentFile document = FileUtils2.getDocumentFile(destination, false, true, true);
				if(document==null) {
					out = new FileOutputStream(destination);
				} else {
					out = AppUtils.getAppContext().getContentResolver().openOutputStream(document.getUri());
				}
			}

			try {

				byte[] buffer = new byte[4096];
				int length;
				// Each pass reads at most 1024 bytes into the 4096-byte buffer, and -1 marks the
				// end of input.
				while ((length = in.read(buffer, 0, 1024)) != -1) {
					out.write(buffer, 0, length);
				}

			} catch (Exception e) {

				// The finally block still closes the output, and whatever was written before the
				// failure stays in place.
				return -1;
			} finally {
				try { out.close(); } catch (Exception e){}
			}
		} catch (Exception e) {
			return -1;
		} finally {
			// The input is closed on every path, including the early returns.
			try { if(in != null) in.close(); } catch (Exception e){}

		}

		return 0;
	}

	// Callback contract for per-file copy progress, completion and failure.
	interface CopyListener {
		public void onProgress(File source, File destination, long sourceSize, long writtenSize);
		public void onFinish(File source, File destination);
		public void onError(File source, File destination, Throwable e);
	}

	// Opens the file's content URI when document-file mode is on, the file is on external storage
	// and a document is found; otherwise it opens a FileOutputStream. mode affects only the
	// content-resolver path, and append affects only the plain path.
	public static OutputStream openOutputStream3(File file, boolean append, String mode) throws FileNotFoundException {

		if(FileUtils2.useDocumentFile()) {
			if(FileUtils2.isExternalStorage(file)) {
				DocumentFile document = FileUtils2.getDocumentFile(file, false, true, true);
				if(document != null) {
					return AppUtils.getAppContext().getContentResolver().openOutputStream(document.getUri(), mode);
				}
			}
		}

		return new FileOutputStream(file, append);
	}

	// Returns a raw descriptor opened read-write through the content resolver, or -1. When saf is
	// false the file must already exist, and absolute paths must lie under the first external
	// storage directory. The caller owns the detached descriptor, because closing pfd after
	// detachFd leaves it open.
	public static int openFileDescriptor2(String path, boolean saf) {

		try {
			File file = new File(path);
			if(!saf) {
				if(!file.exists()) {
					return -1;
				}
			}
			if(!FileUtils2.useDocumentFile()) {
				return -1;
			}

			File[] extsdcard = FileUtils2.getExternalStorageDirs();

			if(path.trim().startsWith("/")) {
				if(!path.startsWith(extsdcard[0].getAbsolutePath())) {
					return -1;
				}
			}
			DocumentFile document = FileUtils2.getDocumentFile(file, false, false, saf);
			ParcelFileDescriptor pfd = AppUtils.getAppContext().getContentResolver().
					openFileDescriptor(document.getUri(), "rw");
			int fd = pfd.detachFd();
			pfd.close();
			return fd;
		} catch (Exception e) {
			return -1;
		}
	}

	// Returns 0 when a plain or document rename succeeds, 1 when the data was copied and the
	// source removed, and -1 otherwise. The copy fallback runs only when copy is true.
	public static int moveFile(File src, File dst, boolean saf, boolean copy) {

		int res = -1;

		try {
			if(src.renameTo(dst)) {
				return 0;
			}

			DocumentFile document = FileUtils2.getDocumentFile(src, src.isDirectory(), saf, false);
			if (document != null) {
				// Only dst's name is used, so this branch renames the entry inside src's current
				// directory.
				if (document.renameTo(dst.getName())) {
					return 0;
				}
			}

			if(copy) {
				if(src.isDirectory()) {
					ArrayList<File> sourceList = new ArrayList<File>();
					collectFiles(src, sourceList);
					int copySuccessedCount = 0;

					for (File f : sourceList) {
						// Maps each collected path onto dst by stripping the src prefix. For src
						// /a/b and file /a/b/c/d.txt, restName is /c/d.txt and dstNew is
						// dst/c/d.txt. The root itself gives an empty rest, so dstNew is dst, and
						// copyFile creates it as a directory.
						int index = f.getAbsolutePath().indexOf(src.getAbsolutePath());
						if(index == 0) {
							String restName = f.getAbsolutePath().substring(
									index + src.getAbsolutePath().length());

							File dstNew = new File(dst, restName);
							res = copyFile(f, dstNew);
							if(res == 0) {
								copySuccessedCount++;
							}
						}
					}

					// Sources are deleted only if every item copied. The list starts with the
					// root, so removeFile deletes the whole tree on the first pass; later entries
					// no longer exist and return 0.
					if(copySuccessedCount == sourceList.size()) {
						for (File f : sourceList) {
							removeFile(f.getAbsolutePath());
						}
						return 1;
					}

				} else {
					res = copyFile(src, dst);
					if(res == 0) {
						removeFile(src.getAbsolutePath());
						return 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static boolean move(File src, File dst) {
		// Moves by rename only, because copy is false.
		return moveSafely(src, dst, true, false);
	}

	public static boolean moveSafely(File src, File dst, boolean saf, boolean copy) {
		int res = moveFile(src, dst, saf, copy);
		// Both 0 (renamed) and 1 (copied) count as success.
		return res >= 0;
	}

	public static void deleteAll(final Context context, final ArrayList<File> items, final File folderInfo) {

		CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

			@Override
			public Object run() {

				for (File item : items) {
					FileUtil.getSize(item);
				}

				for(File n : items) {
				}

				return null;
			}

			@Override
			public void onResult(Object result) {

			}
		});

	}

	// Adds root and then walks its children depth first, so every directory comes before its
	// contents. A directory whose listing is null contributes only itself.
	private static void collectFiles(File root, List<File> list) {
		list.add(root);
		File children[] = root.listFiles();

		if(children!=null) {
			for(int l = 0; l < children.length; l++){
				File file = children[l];
				if(file.isDirectory()){
					collectFiles(file, list);
				}else{
					list.add(file);
				}
			}
		}

	}

	// Sums regular file lengths recursively. A directory whose listing fails adds 0, and a missing
	// file has length 0.
	public static long getSize(File file) {
		long size = 0;

		if(file.isDirectory())
		{
			File[] files = file.listFiles();
			if(files != null)
			{
				for(File f : files)
				{
					size += f.isDirectory() ? getSize(f) : f.length();
				}
			}
		}
		else
		{
			size += file.length();
		}

		return size;
	}

	// Deletes one file or empty directory, and a missing path counts as success. Below API 21 a
	// failed delete stays -1; from API 21 the document delete is tried as well.
	public static int deleteFile(String fName) {

		int res = -1;
		try {
			File fileinfo = new File(fName);
			if (!fileinfo.exists()) {
				return 0;
			}

			// general delete
			boolean deleted = fileinfo.delete();
			res = (deleted) ? 0 : -1;

			if (res != 0) {
				if (Build.VERSION.SDK_INT < 21) {
				} else {
					boolean dirMode = fileinfo.isDirectory();
					DocumentFile df = FileUtils2.getDocumentFile(fileinfo, dirMode, false, false);

					if (df.delete()) {
						return 0;
					}

				}
			}
		} catch (Exception ex) {
		}

		return res;
	}

	// commons-io deleteDirectory throws for a path that is not a directory, so plain files always
	// reach the document fallback. The method returns false if both attempts throw.
	public static boolean deleteRecursive(File file) {

		try {
			FileUtils.deleteDirectory(file);
			return true;
		} catch (Exception e) {
		}

		try {
			DocumentFile document = FileUtils2.getDocumentFile(file, file.isDirectory(), false, false);
			return document.delete();
		} catch (Exception e) {
		}

		return false;
	}

	// Works like deleteFile, except that directories are deleted with their contents and the
	// document fallback runs on every API level.
	public static int removeFile(String fName) {

		int res = -1;
		try {
			File fileinfo = new File(fName);

			if (fileinfo.exists() == false) {
				return 0;
			}

			// general delete
			boolean deleted = false;
			if (fileinfo.isDirectory()) {
				deleted = deleteRecursive(fileinfo);
			} else {
				deleted = fileinfo.delete();
			}

			res = (deleted) ? 0 : -1;

			if (res == 0) {
				return res;
			}

			try {
				boolean dirMode = fileinfo.isDirectory();
				DocumentFile df = FileUtils2.getDocumentFile(fileinfo, dirMode, false, false);
				return df.delete() ? 0 : -1;
			} catch (Exception ex) {
			}

		} catch (Exception ex) {
		}

		return res;
	}
}
