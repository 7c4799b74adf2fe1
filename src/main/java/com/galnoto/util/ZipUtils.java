/*
 * Extracts zip archives, read either from the app's assets or from a file path, into a destination
 * directory, and checks an asset archive for an entry by name and size. Both extractors walk the
 * entries in stream order. They skip any entry whose path has a ".." segment, create directory
 * entries and copy file entries. Errors are printed and end the extraction without being rethrown.
 */
package com.galnoto.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	private static boolean escapesTarget(String filename) {
		// Splits on both '/' and '\' so "a/../b" and "a\..\b" are caught alike; a name like
		// "..foo" is a single segment and passes.
		for (String segment : filename.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * dest is joined to each entry name by plain concatenation, so it must end with a separator:
	 * dest "/x/out" and entry "a.txt" give "/x/outa.txt". File entries do not create their parent
	 * folders, so a file whose folder entry has not come earlier fails to open, and the outer
	 * catch stops the rest of the extraction.
	 */
	public static void unzipFromAssets(Context context, String src, String dest) {
		try {
			File targetDir = new File(dest);

			if (targetDir.isDirectory() == false) {
				targetDir.mkdirs();
			}

			InputStream is = context.getAssets().open(src);
			ZipInputStream zis = new ZipInputStream(is);

			try {
				ZipEntry ze = null;
				int count;
				byte[] buffer = new byte[1024 * 4];
				while ((ze = zis.getNextEntry()) != null) {
					String filename = ze.getName();

					if (escapesTarget(filename)) {
						continue;
					}

					if (ze.isDirectory()) {
						File fmd = new File(dest + filename);
						if (fmd.isDirectory() == false) {
							fmd.mkdirs();
						}

						continue;
					}

					FileOutputStream fout = new FileOutputStream(dest + filename, false);

					try {
						// read returns -1 at the end of the current entry, which ends the loop.
						while ((count = zis.read(buffer)) > 0) {
							fout.write(buffer, 0, count);
						}

						zis.closeEntry();
					} finally {
						fout.close();
					}
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void unzipFromFile(String src, String dest) {
		try {
			File targetDir = new File(dest);

			if (targetDir.isDirectory() == false) {
				targetDir.mkdirs();
			}

			ZipInputStream zis = new ZipInputStream(new FileInputStream(src));

			try {
				ZipEntry ze = null;
				int count;
				while ((ze = zis.getNextEntry()) != null) {
					String filename = ze.getName();

					if (escapesTarget(filename)) {
						continue;
					}

					if (ze.isDirectory()) {
						File fmd = new File(dest + filename);
						if (fmd.isDirectory() == false) {
							fmd.mkdirs();
						}

						continue;
					}

					FileOutputStream fout = new FileOutputStream(dest + filename, false);

					try {
						// Copies one byte per call, unlike the 4 KB buffer used for assets.
						while ((count = zis.read()) != -1) {
							fout.write(count);
						}

						zis.closeEntry();
					} finally {
						fout.close();
					}
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasAssetEntry(Context context, String src, String name, long size) {
		try {
			InputStream is = context.getAssets().open(src);

			ZipInputStream zis = new ZipInputStream(is);

			try {
				ZipEntry ze = null;

				while ((ze = zis.getNextEntry()) != null) {
					// getSize is -1 when the entry header records no size, so such an entry never
					// matches a non-negative size.
					if (name.equals(ze.getName()) && ze.getSize() == size)
						return true;
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
		}

		return false;
	}

}
