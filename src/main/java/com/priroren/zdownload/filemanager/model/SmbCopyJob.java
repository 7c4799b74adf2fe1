/*
 * Copies files and folders from an SMB share to an FTP target. In the constructor, the parent of
 * the first selected path becomes basePath. The scan then recursively fills entries with SmbFile
 * objects and the inherited targetEntries with destinations relative to that base, at matching
 * indexes. Each pair goes through transferEntry on a single FTP connection. A move that was not
 * cancelled then deletes the top-level selections. The connection is closed on the normal path and
 * again, if still open, in the error handler.
 */
package com.priroren.zdownload.filemanager.model;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.model.handle.SmbFileHandle;

import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPClient;

public class SmbCopyJob extends BaseCopyJob {

	String basePath;

	/**
	 * Flattened SMB scan result; a folder precedes its contents, and positions match
	 * targetEntries.
	 */
	ArrayList<SmbFile> entries = new ArrayList<SmbFile>();

	public SmbCopyJob(List<String> files, String sourcePath, String targetPath, String driveParentId, boolean keepSource,
	                  boolean overwrite, FileTabItem sourceTab, FileTabItem targetTab) {
		super(files, sourcePath, targetPath, driveParentId, keepSource, overwrite, false, sourceTab, targetTab);

		try {
			// Every selection's target path is made relative to this one parent; if opening the
			// file fails, basePath stays null.
			SmbFile objFile = sourceTab.openSmbFile(files.get(0));
			basePath = objFile.getParent();
		} catch (Exception ex) {

		}
	}

	@Override
	protected Void doInBackground(List<String>... params) {
		FTPClient ftpTargetClient = null;
		try {
			for (String f : paths) {
				SmbFile objFile = sourceItem.openSmbFile(f);
				// Each selected path is resolved against the source tab's share before the scan.
				totalBytes += collectSmbFiles(objFile);
			}

			onScanFinished();

			setStatus(BaseCopyJob.Status.TRANSFER);

			ftpTargetClient = targetItem.connectFtp(true);

			for (int j = 0; j < entries.size() && !isCancelled(); j++) {
				if (fileFilter == null || fileFilter.accept(entries.get(j).getName())) {
					currentIndex = j;
					label = entries.get(j).getName();

					FileCopyEntry entry = targetEntries.get(j);
					// The client passed in is replaced by the second value of the returned pair,
					// and later entries and the disconnect use that value.
					ftpTargetClient = transferEntry(new SmbFileHandle(entries.get(j), null), entry, ftpTargetClient).second;
				}
			}

			setStatus(BaseCopyJob.Status.FINALIZE);

			if (!keepSource && !isCancelled()) {
				// Deletes each selected top-level path rather than each collected entry; a failing
				// delete is ignored and the next path is tried.
				for (String f : paths) {
					try {
						sourceItem.openSmbFile(f).delete();
					} catch (Exception ex) {
					}
				}
			}

			if (isCancelled()) abortTransfer(ftpTargetClient);

			if (ftpTargetClient != null) {
				ftpTargetClient.disconnect();
			}
		} catch (Exception ex) {
			error = ex;
			ex.printStackTrace();
			// Only reached on an exception; the normal path disconnects above, so there is no
			// finally block here.
			if (ftpTargetClient != null && ftpTargetClient.isConnected()) {
				try {
					ftpTargetClient.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the summed length of kept files under smbFile. Folders always become directory
	 * entries, while files must pass the filter. Target paths come from getRelativePath of the SMB
	 * path against basePath.
	 */
	private long collectSmbFiles(SmbFile smbFile) {
		long totalSize = 0;

		try {
			if (smbFile.isDirectory()) {
				entries.add(smbFile);

				String relativePath;
				relativePath = getRelativePath(smbFile.getPath(), basePath);
				targetEntries.add(new FileCopyEntry(true, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));

				SmbFile[] files = smbFile.listFiles();

				if (files != null) {
					for (SmbFile f : files) {
						if (f.isDirectory()) {
							long subTotal = collectSmbFiles(f);
							totalSize += subTotal;
						} else {
							if (fileFilter == null || fileFilter.accept(f.getName())) {
								totalSize += f.length();

								entries.add(f);

								relativePath = getRelativePath(f.getPath(), basePath);
								targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));
							}
						}
					}
				}
			} else {
				if (fileFilter == null || fileFilter.accept(smbFile.getName())) {
					totalSize += smbFile.length();

					entries.add(smbFile);

					String relativePath = getRelativePath(smbFile.getPath(), basePath);
					targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));
				}
			}

		} catch (Exception ex) {
			// A failure ends this subtree's scan but keeps the entries already added, and the
			// partial size is still returned.
			ex.printStackTrace();
		}

		return totalSize;
	}
}
