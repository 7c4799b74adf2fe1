/*
 * Copies or moves local java.io.File sources to the target tab's location as a background
 * BaseCopyJob. doInBackground first scans the sources into two index-aligned lists, filesToCopy
 * and the inherited targetEntries, and adds their sizes to totalBytes. It then opens the target
 * FTP connection if there is one, passes each pair to transferEntry, deletes the sources for a
 * move and disconnects in finally. Each target path is targetDir joined to the source's path
 * relative to baseDirectory. Any exception ends the job and is stored in error rather than thrown.
 */
package com.priroren.zdownload.filemanager.model;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.model.handle.LocalFileHandle;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;

public class FileCopyJob extends BaseCopyJob {
    ArrayList<File> filesToCopy;
    boolean flatten;
    String baseDirectory;

    public FileCopyJob(List<String> files, String sourcePath,
            String targetPath, String driveParentId, boolean keepSource,
            boolean overwrite, boolean resume,
            FileTabItem sourceTab, FileTabItem targetTab) {
        this(files, sourcePath, targetPath, driveParentId, keepSource,
                overwrite, resume, sourceTab, targetTab, false);
    }

    public FileCopyJob(List<String> files, String sourcePath,
            String targetPath, String driveParentId, boolean keepSource,
            boolean overwrite, boolean resume,
            FileTabItem sourceTab, FileTabItem targetTab, boolean flatten) {
        super(files, sourcePath, targetPath, driveParentId, keepSource,
                overwrite, resume, sourceTab, targetTab);

        this.flatten = flatten;
        this.filesToCopy = new ArrayList<File>();

        // The parent of the first path is the base for every relative target path; an empty list
        // throws here.
        File file = new File(files.get(0));

        this.baseDirectory = file.getParent();
    }

    @Override
    protected Void doInBackground(List<String>... files) {
        FTPClient targetFtpCli = null;
        try {

            // Without flatten, directories are walked recursively and each is queued as a
            // directory entry ahead of its contents.
            if (!flatten) {
                for (String filePath : this.paths) {
                    File fileToCopy = new File(filePath);

                    this.totalBytes += collectFiles(fileToCopy);
                }
            } else {
                for (String filePath : this.paths) {
                    File file = new File(filePath);
                    // With flatten, each given path becomes one non-directory entry without
                    // descending, filtered by name. Trailing '/' repeats of targetDir and leading
                    // ones of the relative part are trimmed so that a single '/' joins them.
                    if (this.fileFilter != null
                            && !this.fileFilter.accept(file.getName())) {
                        continue;
                    }
                    this.totalBytes += file.length();
                    this.filesToCopy.add(file);

                    String relativePath = getRelativePath(
                            file.getAbsolutePath(), this.baseDirectory);
                    targetEntries.add(new FileCopyEntry(false, StringUtils2
                            .trimTrailingRepeats(this.targetDir, "/")
                            + "/"
                            + StringUtils2.trimLeadingRepeats(relativePath, "/")));

                }
            }

            this.onScanFinished();

            this.setStatus(BaseCopyJob.Status.TRANSFER);

            boolean secureDelete = FileUtils2.useDocumentFile();

            // connectFtp returns null when the target tab has no FtpItem, so non-FTP targets start
            // with a null client. A refused connection or login throws and ends the job through
            // the catch.
            targetFtpCli = this.targetItem.connectFtp(true);

            for (int i = 0; i < this.filesToCopy.size(); i++) {

                if (isCancelled()) {
                    break;
                }

                // Directories always pass, so their entries reach transferEntry even when every
                // file inside them was filtered out.
                if (this.fileFilter != null
                        && !this.filesToCopy.get(i).isDirectory()
                        && !this.fileFilter.accept(this.filesToCopy.get(i).getName())) {
                    continue;
                }

                // currentIndex and label record the item now being transferred.
                this.currentIndex = i;

                this.label = this.filesToCopy.get(i).getName();
                // Uses the same index as filesToCopy, because the scan adds to both lists in the
                // same order.
                FileCopyEntry entry = this.targetEntries.get(i);

                // transferEntry hands back a client in the pair's second slot. That client is kept
                // for the next entry and is the one disconnected in finally.
                targetFtpCli = transferEntry(
                        new LocalFileHandle(this.filesToCopy.get(i)), entry, targetFtpCli).second;

            }

            this.setStatus(BaseCopyJob.Status.FINALIZE);

            // Runs only for a move that was not cancelled. It deletes the original given paths,
            // whole directories included, rather than the filtered list. secureDelete picks the
            // FileUtil helpers over commons-io and File.delete.
            if (!this.keepSource && !isCancelled()) {

                for (String filePath : this.paths) {
                    File file = new File(filePath);

                    if (file.isDirectory()) {
                        if (secureDelete) {
                            FileUtil.deleteRecursive(file);
                        } else {
                            FileUtils.deleteDirectory(file);
                        }
                    } else {
                        if (secureDelete) {
                            FileUtil.deleteFile(file.getAbsolutePath());
                        } else {
                            file.delete();
                        }
                    }
                }
            }

            if (this.isCancelled()) {

                // A cancelled run breaks out of the loop above and hands the partial transfer to
                // abortTransfer with the current client.
                abortTransfer(targetFtpCli);

            }

        } catch (Exception ex) {
            error = ex;
            ex.printStackTrace();
        } finally {
            // Disconnect failures are only printed, so they cannot replace an earlier stored
            // error.
            if (targetFtpCli != null) {
                try {
                    targetFtpCli.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    // walks the tree, queues every accepted file and returns the total size
    private long collectFiles(File fileToCopy) {
        // Directories add no bytes of their own; only accepted files count toward the total.
        long fileSize = 0;

        if (fileToCopy.isDirectory()) {

            // The directory entry is queued before its children, which gives a pre-order list in
            // which each folder comes before what goes into it.
            this.filesToCopy.add(fileToCopy);

            String relativePath = getRelativePath(
                    fileToCopy.getAbsolutePath(), this.baseDirectory);
            targetEntries.add(new FileCopyEntry(true, StringUtils2
                    .trimTrailingRepeats(this.targetDir, "/")
                    + "/"
                    + StringUtils2.trimLeadingRepeats(relativePath, "/")));

            // listFiles returns null for an unreadable directory, which is then queued with no
            // contents.
            File[] files = fileToCopy.listFiles();
            if (files != null) {
                for (File file : files) {

                    if (file.isDirectory()) {
                        fileSize += collectFiles(file);
                    } else {
                        if (this.fileFilter == null
                                || this.fileFilter.accept(file.getName())) {

                            fileSize += file.length();

                            this.filesToCopy.add(file);

                            relativePath = getRelativePath(
                                    file.getAbsolutePath(), this.baseDirectory);
                            targetEntries.add(new FileCopyEntry(false,
                                    StringUtils2.trimTrailingRepeats(
                                            this.targetDir, "/")
                                            + "/"
                                            + StringUtils2
                                                    .trimLeadingRepeats(
                                                            relativePath, "/")));
                        }
                    }
                }
            }
        } else {
            // A file given directly is filtered the same way as files found inside directories.
            if (this.fileFilter == null || this.fileFilter.accept(fileToCopy.getName())) {

                fileSize += fileToCopy.length();

                this.filesToCopy.add(fileToCopy);

                String relativePath = getRelativePath(
                        fileToCopy.getAbsolutePath(), this.baseDirectory);
                targetEntries.add(new FileCopyEntry(false, StringUtils2
                        .trimTrailingRepeats(this.targetDir, "/")
                        + "/"
                        + StringUtils2.trimLeadingRepeats(relativePath, "/")));
            }
        }

        return fileSize;
    }

}
