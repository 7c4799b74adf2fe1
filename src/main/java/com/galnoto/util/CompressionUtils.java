/*
 * Decompresses files on disk. gunzipFile inflates a gzip file into a destination file, and
 * unzipFirstFile writes the contents of the first non-directory zip entry to one output path. Both
 * return true on success and false on any exception instead of throwing.
 */
package com.galnoto.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompressionUtils
{
	public static boolean gunzipFile(String srcPath, String dstPath) {

		byte[] buffer = new byte[32768];
		try (FileInputStream fis = new FileInputStream(srcPath);
				GZIPInputStream gzis = new GZIPInputStream(fis);
				FileOutputStream out = new FileOutputStream(dstPath)) {

			int len;
			// Copies in 32 KB chunks until read reports no more bytes.
			while ((len = gzis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}

			gzis.close();
			out.close();

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean unzipFirstFile(String zipSrc, String to) {
		try (FileInputStream fin = new FileInputStream(zipSrc);
				ZipInputStream zin = new ZipInputStream(fin)) {
			ZipEntry ze = null;
			boolean extracted = false;
			while ((ze = zin.getNextEntry()) != null) {
				if(ze.isDirectory()) {
					// The folder path is built by plain concatenation, so directory entries land
					// inside to only if it ends with a separator.
					File folder = new File(to+ze.getName());
					if(!folder.isDirectory()) {
						folder.mkdirs();
					}
				}
				else {
					try (FileOutputStream fout = new FileOutputStream(to)) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						for (int c = zin.read(); c != -1; c = zin.read()) {
							bout.write(c);
						}
						fout.write(bout.toByteArray());
						zin.closeEntry();
						fout.close();
						extracted = true;
						// Stops after the first file entry, so later entries are never read.
						break;
					}
				}
			}
			zin.close();
			// false when the archive holds no file entry
			return extracted;
		} catch(Exception e) {
			return false;
		}
	}

}
