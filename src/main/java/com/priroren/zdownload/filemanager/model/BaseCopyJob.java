/*
 * Copies or moves files as a background AsyncTask from a source location to a local, SMB, FTP or
 * Google Drive target. Subclasses fill targetEntries and hand each entry to transferEntry, which
 * switches on the target type. Local, SMB and FTP file entries go through copyFile, which chooses
 * between skipping, resuming, overwriting or renaming, then streams bytes with copyFromFile or
 * copyStream; Drive entries go through uploadToDrive instead. Every byte path adds to
 * bytesTransferred, which the speed methods read, while failures travel back through the error
 * field and cancel(false). Notifications are posted when the task begins, completes or is
 * cancelled.
 */
package com.priroren.zdownload.filemanager.model;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.Drive;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.DriveUtils;
import com.priroren.zdownload.filemanager.ftp.FtpDeleteHelper;
import com.priroren.zdownload.filemanager.model.handle.FileHandle;
import com.priroren.zdownload.filemanager.model.handle.FtpFileHandle;
import com.priroren.zdownload.filemanager.model.handle.LocalFileHandle;
import com.priroren.zdownload.filemanager.model.handle.SmbFileHandle;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;

public abstract class BaseCopyJob extends AsyncTask<List<String>, Long, Void>{
	
	/**
	 * String.valueOf of the class is appended to each key, so observers must register with these
	 * same constants rather than the bare prefixes.
	 */
	public static final String BEGIN_NOTIFICATION = "NOTI_BEGIN_JOB" + String.valueOf(BaseCopyJob.class);
	public static final String COMPLETE_NOTIFICATION = "NOTI_COMPLETE_JOB" + String.valueOf(BaseCopyJob.class);

    public static final long SPEED_THRESHOLD_BPS = 512000L;   // 500 KB/sec
    /**
     * Each copy loop allocates its own buffer of this size per call.
     */
    private final static int BUFFER_SIZE = 327680; // 320KB
    public static enum Status {
		PREPARE,
		TRANSFER,
		FINALIZE
	}
	
	PathCallback fileFilter;
	Status status;
	/**
	 * Set by I/O failures; the FTP retry loop in transferEntry reads and clears it to decide
	 * whether to reconnect, and onCancelled clears it.
	 */
	Throwable error;
	String title;
	String label;
	long totalBytes;
	/**
	 * Running total across all files of the job, seeded with the existing target length when a
	 * resume starts before anything is counted.
	 */
	long bytesTransferred;
	int fileCount;
	int currentIndex;
	
	//
	// speed
	//
	long startTime;
    /**
     * Baseline for getCurrentSpeed only, reset on each of its calls.
     */
    long lastPeriodicTime;
    long lastPeriodicBytes;
    
    /**
     * Baseline for updateRate, which refreshes it at most every 500 ms.
     */
    long lastRateTime;
    long lastRateBytes;
    double rate; // bytes/sec, if < 0 means "unknown"

    long lastUpdateTime;

    boolean resume;
    boolean remote; // source or target is not local
    /**
     * Grows or shrinks by 1 ms on each sleepIfNeed call and never goes below zero.
     */
    long throttleDelay; // ms
    
    boolean overwrite;
    boolean keepSource;
    String targetDir;
    String driveParentId;
    /**
     * Entries to create at the target; findParentEntry, deleteEntries and assignDriveParents walk
     * this list, and onScanFinished takes fileCount from its size.
     */
    ArrayList<FileCopyEntry> targetEntries;
    List<String> paths;
    FileTree tree;
    FileTabItem sourceItem;
    FileTabItem targetItem;
    Drive sourceDrive;
    Drive targetDrive;

	public BaseCopyJob(List<String> paths, String sourcePath, String targetPath, String driveParentId, boolean keepSource, boolean overwrite, boolean resume, FileTabItem sourceItem, FileTabItem targetItem) {
		super();
 
		this.resume = false;
		this.status = Status.PREPARE;
		
		this.totalBytes = 0;
		this.fileCount = 0;
		this.startTime = 0;
		this.lastPeriodicTime = 0;
		this.lastPeriodicBytes = 0;
		this.lastRateTime = 0;
		this.lastRateBytes = 0;
		this.rate = -1.0;
		this.lastUpdateTime = 0;
		this.remote = false;
		this.throttleDelay = 0;
		this.sourceDrive = null;
		this.targetDrive = null;
		
		this.keepSource = keepSource;
		this.overwrite = overwrite;
		this.resume = resume;
		
		this.title = sourcePath;
		// A null target becomes "", so assignDriveParents can trim it and get a base path of "/".
		this.targetDir = targetPath != null ? targetPath : "";
		this.driveParentId = driveParentId;
		this.paths = paths;
		this.sourceItem = sourceItem;
		this.targetItem = targetItem;
		
		this.targetEntries = new ArrayList<FileCopyEntry>();
		this.tree = new FileTree();

        // remote stays false unless the check is enabled and at least one side is not local.
        if (AppUtils.isRemoteCheckEnabled()) {
            if (this.sourceItem.getType() != FileTabItem.FileType.LOCAL || this.targetItem.getType() != FileTabItem.FileType.LOCAL) {
                this.remote = true;
            }
        }
    }
	
	/**
	 * Adaptive throttle: for example at a rate of 600,000 B/s the delay goes 0, 1, 2 ms over
	 * successive calls, and once the rate drops below 512,000 B/s it falls by 1 ms per call. While
	 * the rate is still unknown (-1) nothing sleeps.
	 */
	private void sleepIfNeed() {
		updateRate();
		double rate = this.rate;
		if (rate < 0) {
			return;
		}
		// slow down while above the threshold, speed up again below it
		throttleDelay = rate > SPEED_THRESHOLD_BPS ? throttleDelay + 1 : throttleDelay - 1;
		if (throttleDelay < 0) {
			throttleDelay = 0;
		}
		try {
			Thread.sleep(throttleDelay);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns success together with the FTP client, which may have been created or replaced here,
	 * so the caller should keep using the returned client for the next entry.
	 */
	protected Pair<Boolean, FTPClient> transferEntry(FileHandle source, FileCopyEntry entry, FTPClient ftpClient) throws SmbException {
		if (targetItem.getType() == FileTabItem.FileType.LOCAL) {
			File file = new File(entry.path);
			if (entry.isDirectory) {
				FileUtil.makeDirs(file.getAbsolutePath());
			}
			else if (!copyFile(source, new LocalFileHandle(file))) {
				return new Pair<Boolean, FTPClient>(false, ftpClient);
			}
		}
		else if (targetItem.getType() == FileTabItem.FileType.SMB) {
			SmbFile file = targetItem.openSmbFile(entry.path);
			if (entry.isDirectory) {
				file.mkdirs();
			}
			else if (!copyFile(source, new SmbFileHandle(file, targetItem))) {
				return new Pair<Boolean, FTPClient>(false, ftpClient);
			}
		}
		else if (targetItem.getType() == FileTabItem.FileType.FTP) {
			// keep retrying until the transfer is done or the job is cancelled
			while (!isCancelled()) {
				try {
					// With no client, the loop waits 5 s and tries again while the network is down
					// or connecting fails.
					if (ftpClient == null) {
						try {
							if (!AppSettings.getInstance().isNetworkAvailable()) {
								Thread.sleep(5000L);
								continue;
							}
							ftpClient = targetItem.connectFtp(true);
							if (ftpClient == null) {
								Thread.sleep(5000L);
								continue;
							}
						} catch (Exception e) {
							Thread.sleep(5000L);
							continue;
						}
					}
					// A directory ends the loop even if makeDirectory fails.
					if (entry.isDirectory) {
						try {
							ftpClient.makeDirectory(entry.path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					// A false result with no recorded error (an empty file, a cancel, or a non-I/O
					// exception) also ends the loop; only a recorded IOException leads to a
					// disconnect, a 10 s pause and a fresh attempt on a new connection.
					if (copyFile(source, new FtpFileHandle(ftpClient, entry.path)) || error == null) {
						break;
					}
					error = null;
					try {
						ftpClient.disconnect();
					} catch (Exception e) {
					}
					ftpClient = null;
					Thread.sleep(10000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (targetItem.getType() == FileTabItem.FileType.GD && !uploadToDrive(source, entry)) {
			return new Pair<Boolean, FTPClient>(false, ftpClient);
		}
		
		return new Pair<Boolean, FTPClient>(true, ftpClient);
	}
	
	/**
	 * Finds the entry for the parent folder of path, matching it with or without a trailing slash;
	 * for "/a/b/c.txt" the parent is "/a/b". Returns null for a path with no parent or when no
	 * entry matches.
	 */
	public FileCopyEntry findParentEntry(String path) {
		String parent = new File(path).getParent();
		if (parent != null) {
			String parentPath = StringUtils2.trimTrailingRepeats("/" + StringUtils2.trimLeadingRepeats(parent, "/"), "/");
			for (FileCopyEntry entry : targetEntries) {
				if (entry.path.equals(parentPath) || entry.path.equals(parentPath + "/")) {
					return entry;
				}
			}
		}
		return null;
	}
	
	/**
	 * For ("/x/y", "/x") this gives "/y"; text without the prefix is returned unchanged.
	 */
	public String getRelativePath(String text, String prefix) {
		return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
	}
	
	/**
	 * Recomputes rate at most every 500 ms. The first call only records a baseline, leaving rate
	 * at -1. Later, 1,000,000 new bytes over 800 ms give 1,250,000 B/s.
	 */
	public void updateRate() {
		long now = System.currentTimeMillis();
		if (now - lastUpdateTime < 500L) {
			return;
		}
		lastUpdateTime = now;
		if (lastRateTime > 0) {
			long elapsed = now - lastRateTime;
			if (elapsed > 0) {
				rate = (double) (bytesTransferred - lastRateBytes) / (elapsed / 1000.0);
			}
		}
		lastRateTime = now;
		lastRateBytes = bytesTransferred;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public void setPathCallback(PathCallback callback) {
		this.fileFilter = callback;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		notifyComplete();
	}
	
	/**
	 * Removes every target entry and ignores per-entry failures. For FTP it connects only when no
	 * client is passed and disconnects only a client it created. If that connect returns null, the
	 * call throws, is caught, and the next entry tries again. Drive entries without a driveId are
	 * left alone.
	 */
	public void deleteEntries(FTPClient ftpClient) {
		boolean useStorageAccess = FileUtils2.useDocumentFile();
		FTPClient createdClient = null;
		for (FileCopyEntry entry : targetEntries) {
			try {
				if (targetItem.getType() == FileTabItem.FileType.LOCAL) {
					File file = new File(entry.path);
					if (entry.isDirectory) {
						if (useStorageAccess) {
							FileUtil.deleteRecursive(file);
						}
						else {
							FileUtils.deleteDirectory(file);
						}
					}
					else {
						if (useStorageAccess) {
							FileUtil.deleteFile(file.getAbsolutePath());
						}
						else {
							file.delete();
						}
					}
				}
				else if (targetItem.getType() == FileTabItem.FileType.SMB) {
					targetItem.openSmbFile(entry.path).delete();
				}
				else if (targetItem.getType() == FileTabItem.FileType.FTP) {
					if (ftpClient == null) {
						ftpClient = createdClient = targetItem.connectFtp(true);
					}
					if (entry.isDirectory) {
						FtpDeleteHelper.deleteRecursively(ftpClient, entry.path, "");
					}
					else {
						ftpClient.deleteFile(entry.path);
					}
				}
				else if (targetItem.getType() == FileTabItem.FileType.GD && entry.driveId != null) {
					DriveUtils.deleteFile(getTargetDrive(), entry.driveId);
				}
			} catch (Exception e) {
			}
		}
		if (createdClient != null) {
			try {
				createdClient.disconnect();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The parent folder id comes from the entry itself, or else from the driveId recorded on the
	 * parent entry, and is cached on the entry. If no parent entry exists, the null access throws
	 * and is recorded as the error. Folders reuse an existing folder of the same name, and
	 * existing files are kept as a success when overwrite is off.
	 */
	protected boolean uploadToDrive(FileHandle source, FileCopyEntry entry) {
		com.google.api.services.drive.model.File uploaded;
		try {
			Drive drive = getTargetDrive();
			String parentId = entry.driveParentId;
			String path = StringUtils2.trimTrailingRepeats(entry.path, "/");
			String name = FilenameUtils.getName(path);
			if (parentId == null || parentId.isEmpty()) {
				parentId = findParentEntry(path).driveId;
				entry.driveParentId = parentId;
			}
			if (parentId == null || parentId.isEmpty()) {
				return false;
			}
			if (entry.isDirectory) {
				com.google.api.services.drive.model.File folder = DriveUtils.findFile(drive, parentId, name, true);
				entry.driveId = (folder == null ? DriveUtils.createFolder(drive, parentId, name) : folder).getId();
				return true;
			}
			com.google.api.services.drive.model.File existing = DriveUtils.findFile(drive, parentId, name, false);
			if (existing != null) {
				if (!overwrite) {
					return true;
				}
				DriveUtils.deleteFile(drive, existing.getId());
			}
			final InputStream in = source.openInputStream();
			try {
			uploaded = DriveUtils.uploadFile(drive, parentId, name, 0L, in, new MediaHttpUploaderProgressListener() {
				long lastUploaded = 0L;

				@Override
				public void progressChanged(MediaHttpUploader uploader) {
					// Closing the stream on cancel makes the running upload fail instead of
					// finishing.
					if (isCancelled()) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					switch (uploader.getUploadState()) {
						case MEDIA_IN_PROGRESS:
							// Only the growth since the last callback is added; for example
							// reports of 1 MB and then 3 MB add 1 MB and then 2 MB.
							bytesTransferred += uploader.getNumBytesUploaded() - lastUploaded;
							lastUploaded = uploader.getNumBytesUploaded();
							break;
						default:
							break;
					}
				}
			});
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
			return false;
		}
		// A null upload result still counts as success but leaves driveId unset.
		if (uploaded != null) {
			try {
				entry.driveId = uploaded.getId();
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
				completeTransfer(source);
				return false;
			}
			completeTransfer(source);
		}
		return true;
	}
	
	/**
	 * A source that opens as a RandomAccessFile can be resumed from an offset; otherwise the
	 * stream path copies from the start. When resuming a 10 MB source with 4 MB already at the
	 * target, the handle's setOffset picks the offset, and progress starts at 4 MB if nothing was
	 * counted yet. A target at least as long as the source is treated as done.
	 */
	public boolean copyFile(FileHandle source, FileHandle target) {
		RandomAccessFile file = null;
		try {
			file = source.openRandomAccessFile();
		} catch (Exception e) {
		}
		long offset = 0L;
		boolean partial = false;
		if (file != null) {
			long targetLength = target.getSize();
			if (targetLength > 0L) {
				if (resume) {
					if (targetLength >= source.getSize()) {
						return closeAndReturn(file, true);
					}
					partial = true;
					offset = target.setOffset(targetLength);
					if (bytesTransferred <= 0L) {
						bytesTransferred = offset;
					}
				}
				else if (!overwrite) {
					return closeAndReturn(file, true);
				}
			}
		}
		// With overwrite off, an existing target that is not being resumed is skipped and still
		// reported as success.
		if (!partial && !overwrite && target.exists()) {
			return closeAndReturn(file, true);
		}
		// A partial target whose handle cannot continue at an offset is written again from the start.
		if ((overwrite || partial) && offset == 0L) {
			target.delete();
		}
		target.makeDirs();
		// A move between handles of one kind is first tried as a rename; if it succeeds, no bytes
		// are copied or added to the progress.
		if (!keepSource && source.getClass() == target.getClass() && source.renameTo(target)) {
			return closeAndReturn(file, true);
		}
		try {
			if (file != null) {
				// Seeking skips the bytes already present at the target, so the two stay aligned.
				file.seek(offset);
				return copyFromFile(file, target.openOutputStream(), null);
			}
			return copyStream(source.openInputStream(), target.openOutputStream());
		} catch (IOException e) {
			error = e;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The pending completion runs on both handles whatever the outcome; the file may
			// already be closed by copyFromFile, and a second close is ignored.
			completeTransfer(source);
			completeTransfer(target);
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns true only when the end of input is reached without a cancel and at least one byte
	 * was copied, so an empty source reports false. Cancellation is checked after each buffer is
	 * written.
	 */
	public boolean copyStream(InputStream in, OutputStream out) {
		boolean success = false;
		boolean failed = false;
		try {
			markStarted();
			byte[] buffer = new byte[BUFFER_SIZE];
			int total = 0;
			while (true) {
				int read = in.read(buffer);
				if (read == -1) {
					success = !isCancelled() && total > 0;
					break;
				}
				out.write(buffer, 0, read);
				bytesTransferred += read;
				total += read;
				if (isCancelled()) {
					break;
				}
			}
		} catch (IOException e) {
			error = e;
			e.printStackTrace();
			// An FTP target retries the entry in transferEntry; any other target stops the job here,
			// so a move keeps its sources.
			failed = targetItem.getType() != FileTabItem.FileType.FTP;
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// cancel(false) does not interrupt the thread, but isCancelled becomes true, so the copy
		// loops and the FTP retry loop stop.
		if (failed) {
			cancel(false);
		}
		return success;
	}
	
	/**
	 * Same loop as copyStream, but reading from the seeked file. An IOException here records the
	 * error without cancelling the job; only other exceptions cancel it.
	 */
	public boolean copyFromFile(RandomAccessFile file, OutputStream out, Long position) {
		boolean success = false;
		boolean failed = false;
		try {
			markStarted();
			byte[] buffer = new byte[BUFFER_SIZE];
			Long current = position;
			int total = 0;
			while (true) {
				int read = file.read(buffer);
				if (read == -1) {
					success = !isCancelled() && total > 0;
					break;
				}
				out.write(buffer, 0, read);
				bytesTransferred += read;
				total += read;
				if (current != null) {
					current = current + read;
				}
				if (isCancelled()) {
					break;
				}
			}
		} catch (IOException e) {
			error = e;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		if (failed) {
			cancel(false);
		}
		return success;
	}
	
	/**
	 * Posts the job itself under the completion key, then the two reload keys with no payload so
	 * file lists refresh.
	 */
	public void notifyComplete() {
		NotificationCenter.getInstance().postNotification(COMPLETE_NOTIFICATION, this);
		NotificationCenter.getInstance().postNotification("NOTI_RELOAD_FILELISTBaseFileListFragment", null);
		NotificationCenter.getInstance().postNotification("NOTI_RELOAD_FILELISTGDFileListFragment", null);
	}
	
	/**
	 * Bytes per second since startTime, including any resume offset seeded into bytesTransferred;
	 * 5,000,000 bytes in 2,500 ms give 2,000,000 B/s.
	 */
	public double getAverageSpeed() {
		if (startTime > 0L) {
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > 0L) {
				return (double) bytesTransferred / (elapsed / 1000.0);
			}
		}
		return 0.0;
	}
	
	/**
	 * Resets its baseline on each call, so the first call returns 0 and two callers would each see
	 * part of the interval.
	 */
	public double getCurrentSpeed() {
		long now = System.currentTimeMillis();
		double speed;
		long elapsed = now - lastPeriodicTime;
		if (lastPeriodicTime > 0L && elapsed > 0L) {
			speed = (double) (bytesTransferred - lastPeriodicBytes) / (elapsed / 1000.0);
		}
		else {
			speed = 0.0;
		}
		lastPeriodicTime = now;
		lastPeriodicBytes = bytesTransferred;
		return speed;
	}
	
	public String getLabel() {
		return label == null ? "" : label;
	}
	
	public int getFileCount() {
		return fileCount;
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	/**
	 * Created lazily for a Drive target only; otherwise this stays null.
	 */
	public Drive getTargetDrive() {
		if (targetDrive == null && targetItem.getType() == FileTabItem.FileType.GD) {
			targetDrive = DriveUtils.createDriveForAccount(targetItem.getUserName());
		}
		return targetDrive;
	}
	
	public Throwable getError() {
		return error;
	}
	
	public Drive getSourceDrive() {
		if (sourceDrive == null && sourceItem.getType() == FileTabItem.FileType.GD) {
			sourceDrive = DriveUtils.createDriveForAccount(sourceItem.getUserName());
		}
		return sourceDrive;
	}
	
	public long getTotalSize() {
		return totalBytes;
	}
	
	public Status getJobStatus() {
		return status;
	}
	
	public boolean isKeepSource() {
		return keepSource;
	}
	
	// entries directly inside the source folder go into the target drive folder (or root)
	protected void assignDriveParents() {
		// Entries directly under targetDir get the configured folder id or "root"; deeper entries
		// get null, so uploadToDrive looks the id up from their parent entry. Each folder
		// therefore has to be uploaded before its children.
		if (targetItem.getType() == FileTabItem.FileType.GD && targetEntries != null) {
			String parentId = driveParentId != null && !driveParentId.isEmpty() ? driveParentId : "root";
			String basePath = "/" + StringUtils2.trimLeadingRepeats(StringUtils2.trimTrailingRepeats(targetDir, "/"), "/");
			for (int i = 0; i < targetEntries.size(); i++) {
				FileCopyEntry entry = targetEntries.get(i);
				String path = StringUtils2.trimTrailingRepeats(entry.path, "/");
				String parent = new File(path).getParent();
				if (parent != null) {
					if (basePath.equals("/" + StringUtils2.trimLeadingRepeats(parent, "/"))) {
						entry.driveParentId = parentId;
					}
					else {
						entry.driveParentId = null;
					}
				}
			}
		}
	}
	
	/**
	 * Called by the subclasses once every entry is collected, before the transfer starts.
	 */
	protected void onScanFinished() {
		// fileCount is taken from targetEntries here, so entries added later are not counted.
		fileCount = targetEntries.size();
		assignDriveParents();
	}

	/**
	 * Stops the FTP transfer still running on a cancelled job. Errors are ignored.
	 */
	protected void abortTransfer(FTPClient ftpClient) {
		try {
			if (ftpClient != null) {
				ftpClient.abort();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Finishes a handle after its stream is closed: an FTP transfer leaves a reply pending.
	 */
	private static void completeTransfer(FileHandle handle) {
		if (handle.needsCompletion()) {
			handle.completePending();
		}
	}

	/**
	 * Closes the file quietly and passes the result through for copyFile's early exits.
	 */
	private static boolean closeAndReturn(RandomAccessFile file, boolean result) {
		if (file != null) {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	/**
	 * Records startTime here so markStarted keeps it, and passes an empty parameter array; the job
	 * works from the paths field instead.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		status = Status.PREPARE;
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[0]);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		error = null;
		notifyComplete();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		NotificationCenter.getInstance().postNotification(BEGIN_NOTIFICATION, this);
	}
	
	/**
	 * Sets startTime only if start has not already set it.
	 */
	public void markStarted() {
		if (startTime <= 0L) {
			startTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Receives a name and returns whether to accept it; it is stored in fileFilter by
	 * setPathCallback.
	 */
	public interface PathCallback {
		boolean accept(String name);
	}
}
