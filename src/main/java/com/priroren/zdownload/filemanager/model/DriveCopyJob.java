/*
 * Copies Google Drive files and folders to an FTP target in two phases. First, collectDriveFiles
 * walks each selected item, recursing through folder pages, and appends every kept item to
 * driveFiles and its destination to the inherited targetEntries. The two lists grow in lockstep,
 * so index j in one always pairs with index j in the other. Then doInBackground streams each pair
 * through transferEntry on one FTP connection. It deletes the Drive originals only for a move that
 * was not cancelled, and it always disconnects the target client at the end.
 */
package com.priroren.zdownload.filemanager.model;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.DriveUtils;
import com.priroren.zdownload.filemanager.model.handle.DriveFileHandle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class DriveCopyJob extends BaseCopyJob {

	/**
	 * Top-level Drive items chosen by the caller; only doInBackground reads them, as the roots of
	 * the scan.
	 */
	List<File> sourceFiles;

	/**
	 * Flattened scan result; a folder is appended before its children, and positions match
	 * targetEntries one to one.
	 */
	ArrayList<File> driveFiles = new ArrayList<File>();

	public DriveCopyJob(List<File> files, String destination, String rootId, boolean keepSource,
	                    boolean overwrite, FileTabItem sourceTab, FileTabItem targetTab) {
		// No path list or source path goes to the base class, because Drive items arrive as File
		// objects in sourceFiles.
		super(null, null, destination, rootId, keepSource, overwrite, false, sourceTab, targetTab);

		sourceFiles = files;
	}

	@Override
	protected Void doInBackground(List<String>... params) {
		FTPClient ftpTargetClient = null;
		try {
			Drive service = getSourceDrive();

			for (File f : sourceFiles) {
				// Each root adds the bytes of the files kept under it, so the progress total is
				// known before any transfer starts.
				totalBytes += collectDriveFiles(service, f, "");
			}

			onScanFinished();

			setStatus(BaseCopyJob.Status.TRANSFER);

			ftpTargetClient = targetItem.connectFtp(true);

			for (int j = 0; j < driveFiles.size() && !isCancelled(); j++) {
				// The filter is tested again here by name, so folders are skipped too when their
				// own names fail it.
				if (fileFilter == null || fileFilter.accept(driveFiles.get(j).getName())) {
					currentIndex = j;
					label = driveFiles.get(j).getName();

					FileCopyEntry entry = targetEntries.get(j);
					// The client passed in is replaced by the second value of the returned pair,
					// and later entries and the final disconnect use that value.
					ftpTargetClient = transferEntry(new DriveFileHandle(service, driveFiles.get(j), sourceItem), entry, ftpTargetClient).second;
				}
			}

			setStatus(BaseCopyJob.Status.FINALIZE);

			// Deletion runs over every collected item, folders included, and only when the job is
			// a move that was not cancelled.
			if (!keepSource && !isCancelled()) {
				for (File f : driveFiles) {
					DriveUtils.deleteFile(service, f.getId());
				}
			}

			if (isCancelled()) abortTransfer(ftpTargetClient);

		} catch (Exception ex) {
			error = ex;
		} finally {
			// Runs on success, error and cancel alike; a failing disconnect is ignored so it
			// cannot replace the recorded error.
			if (ftpTargetClient != null) {
				try {
					ftpTargetClient.disconnect();
				} catch (Exception ignored) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns the total size of the files kept under driveFile. Folders are added as directory
	 * entries, files pass through fileFilter, and target paths are built by joining targetDir with
	 * basePath and the item name.
	 */
	private long collectDriveFiles(Drive service, File driveFile, String basePath) {
		long totalSize = 0;

		try {
			if (DriveUtils.canListChildren(driveFile)) {
				driveFiles.add(driveFile);

				// With basePath "" and a folder named "Photos", the relative path becomes
				// "/Photos"; its children then use "/Photos" as their base.
				String relativePath = StringUtils2.trimTrailingRepeats(basePath, "/") + "/" + driveFile.getName();
				targetEntries.add(new FileCopyEntry(true, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));


				Drive.Files.List request = service.files().list()
						.setFields("nextPageToken, files(id, name, capabilities, modifiedTime, mimeType, size, videoMediaMetadata)");
				// Only direct children that were not explicitly trashed are listed; deeper levels
				// come from the recursion below.
				request.setQ("'" + driveFile.getId() + "' in parents and explicitlyTrashed = false");

				String pageToken = null;
				// Results come in pages; the loop repeats until the response carries no
				// nextPageToken.
				do {
				request.setPageToken(pageToken);
				FileList result = request.execute();
				List<File> files = result.getFiles();

				if (files != null) {

					for (File f : files) {
						if (DriveUtils.canListChildren(f)) {
							long subTotal = collectDriveFiles(service, f, relativePath);
							totalSize += subTotal;
						} else {
							if (fileFilter == null || fileFilter.accept(f.getName())) {
								// Files without a reported size still get copied but add nothing
								// to the byte total.
								if (f.getSize() != null) totalSize += f.getSize();
								driveFiles.add(f);

								String filePath = StringUtils2.trimTrailingRepeats(relativePath, "/") + "/" + f.getName();
								targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(filePath, "/")));

							}
						}
					}
				}
				pageToken = result.getNextPageToken();
				} while (pageToken != null);
			} else {
				if (fileFilter == null || fileFilter.accept(driveFile.getName())) {
					totalSize += driveFile.getSize();

					driveFiles.add(driveFile);

					String relativePath = StringUtils2.trimTrailingRepeats(basePath, "/") + "/" + driveFile.getName();
					targetEntries.add(new FileCopyEntry(false, StringUtils2.trimTrailingRepeats(targetDir, "/") + "/" + StringUtils2.trimLeadingRepeats(relativePath, "/")));
				}
			}

		} catch (Exception ex) {
			// A failure stops the scan of this subtree only; entries already added stay, and the
			// size gathered so far is returned.
			ex.printStackTrace();
		}

		return totalSize;
	}
}
