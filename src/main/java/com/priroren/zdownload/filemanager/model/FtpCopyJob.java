/*
 * Copies selected entries from an FTP source to an FTP target over two separate connections. The
 * base directory is listed once, and each listed entry whose full path is in the selection is
 * expanded by collectFiles. That fills entries with source paths and the inherited targetEntries
 * with destinations, in matching order. Each pair is then streamed through transferEntry. For a
 * move that was not cancelled, the sources are deleted. Both connections are closed in the finally
 * block whatever happened.
 */
package com.priroren.zdownload.filemanager.model;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.ftp.FtpDeleteHelper;
import com.priroren.zdownload.filemanager.model.handle.FtpFileHandle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpCopyJob extends BaseCopyJob {

	String basePath;

	/**
	 * Source side of the copy list; a directory entry comes before its contents, and index j
	 * matches targetEntries index j.
	 */
	ArrayList<FileCopyEntry> entries = new ArrayList<FileCopyEntry>();

	public FtpCopyJob(List<String> files, String sourcePath, String targetPath, String driveParentId, boolean keepSource,
	                  boolean overwrite, FileTabItem sourceTab, FileTabItem targetTab) {
		super(files, sourcePath, targetPath, driveParentId, keepSource, overwrite, false, sourceTab, targetTab);
		try {
			// Every relative target path is computed against this directory.
			basePath = sourcePath;
		} catch (Exception ex) {
		}
	}

	@Override
	protected Void doInBackground(List<String>... params) {
		FTPClient ftpClient = null;
		FTPClient ftpTargetClient = null;
		try {
			ftpClient = sourceItem.connectFtp(true);

			FTPFile[] objFiles = ftpClient.listFiles(basePath);
			for (FTPFile f : objFiles) {
				// With basePath "/pub" and a listed name "a.txt" this yields "/pub/a.txt"; only
				// exact string matches against the selected paths are copied.
				String f_name = StringUtils2.trimTrailingRepeats(basePath, "/") + "/" + f.getName();
				if (paths.contains(f_name)) {
					long totalSize = collectFiles(ftpClient, f_name, f.isDirectory());
					totalBytes += totalSize;
					// For a single file collectFiles returns 0, so its size is added here from the
					// listing.
					if (!f.isDirectory()) totalBytes += f.getSize();
				}
			}

			onScanFinished();

			setStatus(BaseCopyJob.Status.TRANSFER);

			ftpTargetClient = targetItem.connectFtp(true);

			for (int j = 0; j < entries.size() && !isCancelled(); j++) {
				if (fileFilter == null || fileFilter.accept(FilenameUtils.getName(entries.get(j).path))) {
					currentIndex = j;
					label = FilenameUtils.getName(entries.get(j).path);

					FileCopyEntry entry = targetEntries.get(j);
					ftpTargetClient = transferEntry(new FtpFileHandle(ftpClient, entries.get(j).path), entry, ftpTargetClient).second;
				}
			}

			setStatus(BaseCopyJob.Status.FINALIZE);

			if (!keepSource && !isCancelled()) {
				for (FileCopyEntry f : entries) {
					// Each delete has its own try, so one failure does not stop the rest.
					try {
						if (f.isDirectory) {
							// Folders are removed recursively only when no filter is set; with a
							// filter they stay, together with any files the filter left uncopied.
							if (fileFilter == null) FtpDeleteHelper.deleteRecursively(ftpClient, f.path, "");
						} else {
							ftpClient.deleteFile(f.path);
						}
					} catch (Exception ex1) {
					}
				}
			}

			if (isCancelled()) abortTransfer(ftpTargetClient);

		} catch (Exception ex) {
			error = ex;
			ex.printStackTrace();
		} finally {
			try {
				if (ftpTargetClient != null) {
					ftpTargetClient.disconnect();
				}
			} catch (Exception ex2) {
			}

			try {
				if (ftpClient != null) {
					ftpClient.disconnect();
				}
			} catch (Exception ex3) {
			}
		}

		return null;
	}

	/**
	 * Returns the bytes of the files kept under sourcePath, adding a directory entry for each
	 * folder and a file entry for each file that passes the filter.
	 */
	private long collectFiles(FTPClient ftpClient, String sourcePath, boolean isDirectory) {
		long totalSize = 0;

		try {
			if (isDirectory) {
				entries.add(new FileCopyEntry(true, sourcePath));

				String relativePath;

				relativePath = getRelativePath(sourcePath, basePath);
				targetEntries.add(new FileCopyEntry(true, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));

				FTPFile[] files = ftpClient.listFiles(sourcePath);

				if (files != null) {
					for (FTPFile f : files) {
						// Some servers list "." and ".."; following them would recurse into the
						// same directory or its parent without end.
						if (f.getName().equalsIgnoreCase(".") || f.getName().equalsIgnoreCase("..")) {
						} else {
							String sub_path = StringUtils2.trimTrailingRepeats(sourcePath, "/") + "/" + f.getName();
							if (f.isDirectory()) {
								long subTotal = collectFiles(ftpClient, sub_path, true);
								totalSize += subTotal;
							} else {
								if (fileFilter == null || fileFilter.accept(f.getName())) {
									totalSize += f.getSize();

									entries.add(new FileCopyEntry(false, sub_path));

									relativePath = getRelativePath(sub_path, basePath);
									targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));
								}
							}
						}
					}
				}
			} else {
				if (fileFilter == null || fileFilter.accept(FilenameUtils.getName(sourcePath))) {
					entries.add(new FileCopyEntry(false, sourcePath));

					// For a top-level file "/pub/a.txt" with basePath "/pub", the relative path is
					// derived from basePath and the target is targetDir joined with it.
					String targetBase = targetDir;
					String relativePath = getRelativePath(sourcePath, basePath);
					targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetBase, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return totalSize;
	}
}
