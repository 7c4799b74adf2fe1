/*
 * Keeps one process-wide clipboard for the file manager's copy and cut commands. A copy or cut
 * call stores either a list of path strings or a list of Drive API File objects, along with the
 * source directory, the source tab, an optional source file id and whether the operation is a
 * copy. It then posts changedNotification with a null payload and shows a toast with the item
 * count. Paste code reads this state through the getters and asks canPasteInto whether a given
 * target differs from the source. clear drops both lists but keeps the source fields, and isEmpty
 * does not look at those fields.
 */
package com.priroren.zdownload.filemanager.model;

import com.priroren.zdownload.R;

import android.net.Uri;

import com.google.api.services.drive.model.File;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.util.AppUtils;

import java.util.List;

public class ClipboardManager2 {

    /**
     * Notification key posted after every change; appending the class's string form makes the key
     * specific to this class.
     */
    public static final String changedNotification = "NOTI_CHANGED_CLIPBOARD"
            + String.valueOf(ClipboardManager2.class);

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static ClipboardManager2 instance = new ClipboardManager2();
    List<File> driveFiles;
    String sourceFileId;
    List<String> filePaths;
    String sourcePath;
    FileTabItem sourceTab;
    boolean isCopy;

    private ClipboardManager2() {

    }

    public static ClipboardManager2 getInstance() {
        return instance;
    }

    public void clear() {
        this.filePaths = null;
        this.driveFiles = null;

        NotificationCenter.getInstance().postNotification(changedNotification,
                null);
    }

    public void copyPaths(String sourcePath, FileTabItem sourceTab,
                          List<String> filePaths) {
        try {

            // An empty source path or list leaves the clipboard untouched. A null one throws
            // inside the try and is swallowed, so the call also does nothing. A failure while
            // building the toast comes after the state and the notification, which then stay in
            // effect.
            if (sourcePath.isEmpty() || filePaths.size() == 0) {
                return;
            }
            this.isCopy = true;
            this.sourcePath = sourcePath;
            this.filePaths = filePaths;
            // Setting driveFiles to null makes hasDriveFiles false, so readers treat this as a
            // path clipboard.
            this.driveFiles = null;
            this.sourceTab = sourceTab;

            NotificationCenter.getInstance().postNotification(changedNotification,
                    null);

            String msg = AppUtils.getAppContext().getString(R.string.app_filenamager_copy_format, filePaths.size());
            AppUtils.showToast(AppUtils.getAppContext(), msg, android.widget.Toast.LENGTH_SHORT);
        } catch (Exception ignored) {

        }
    }

    public void copyFiles(String sourcePath, FileTabItem sourceTab,
                          List<File> files, String fileId) {
        try {

            if (sourcePath.isEmpty() || files.size() == 0) {
                return;
            }
            // Unlike the path variants, this method leaves filePaths as it was; hasDriveFiles is
            // what marks the clipboard as holding Drive files.
            this.sourceFileId = fileId;
            this.isCopy = true;
            this.sourcePath = sourcePath;
            this.driveFiles = files;
            this.sourceTab = sourceTab;

            NotificationCenter.getInstance().postNotification(changedNotification,
                    null);

            String msg = AppUtils.getAppContext().getString(R.string.app_filenamager_copy_format, files.size());
            AppUtils.showToast(AppUtils.getAppContext(), msg, android.widget.Toast.LENGTH_SHORT);
        } catch (Exception ignored) {

        }
    }

    /**
     * Passes a null file id, so only the tab-type and directory comparisons decide.
     */
    public boolean canPaste(String targetPath, FileTabItem targetTab) {

        return canPasteInto(targetPath, targetTab, null);
    }

    public boolean canPasteInto(String targetPath, FileTabItem targetTab, String fileId) {
        // The checks run in order and the first that applies decides. Nothing stored or a missing
        // path refuses, an SMB root refuses, a different tab type allows, and a differing file id
        // allows. Otherwise the paste is allowed only into a different directory.
        if (isEmpty()) {
            return false;
        }

        if (sourcePath == null || targetPath == null) {
            return false;
        }

        // an SMB server or share root is not a paste target
        if (targetTab.getType() == FileTabItem.FileType.SMB) {
            try {
                Uri targetUri = Uri.parse(targetPath);
                String pathSegment = targetUri.getPath();

                if (pathSegment.isEmpty() || pathSegment.equals("/")
                        || pathSegment.equals("//")) {
                    return false;
                }
            } catch (Exception ex) {

            }
        }

        if (this.sourceTab.getType() != targetTab.getType()) {
            return true;
        }

        // When a file id is given, an id that differs from the one recorded at copy time, or no
        // recorded id at all, is enough to allow pasting whatever the path.
        if (fileId != null) {
            if (sourceFileId == null || !fileId.equals(sourceFileId))
                return true;
        }

        // Trailing slashes are stripped first, so '/sdcard/Download/' and '/sdcard/Download' count
        // as the same directory and the paste is refused.
        return !StringUtils2.trimTrailingRepeats(this.sourcePath, "/")
                .equals(StringUtils2.trimTrailingRepeats(targetPath, "/"));
    }

    public String getSourceFileId() {
        return sourceFileId;
    }

    public void cutPaths(String sourcePath, FileTabItem sourceTab,
                         List<String> filePaths) {
        try {
            if (sourcePath.isEmpty() || filePaths.size() == 0) {
                return;
            }
            // Setting isCopy to false marks the clipboard as a cut, which isCopyOperation reports.
            this.isCopy = false;
            this.sourcePath = sourcePath;
            this.filePaths = filePaths;
            this.driveFiles = null;
            this.sourceTab = sourceTab;

            NotificationCenter.getInstance().postNotification(changedNotification,
                    null);

            String msg = AppUtils.getAppContext().getString(R.string.app_filenamager_cut_format, filePaths.size());
            AppUtils.showToast(AppUtils.getAppContext(), msg, android.widget.Toast.LENGTH_SHORT);
        } catch (Exception ignored) {

        }
    }

    public void cutFiles(String sourcePath, FileTabItem sourceTab,
                         List<File> files, String fileId) {
        try {
            if (sourcePath.isEmpty() || files.size() == 0) {
                return;
            }

            this.sourceFileId = fileId;
            this.isCopy = false;
            this.sourcePath = sourcePath;
            this.driveFiles = files;
            this.sourceTab = sourceTab;

            NotificationCenter.getInstance().postNotification(changedNotification,
                    null);
            String msg = AppUtils.getAppContext().getString(R.string.app_filenamager_cut_format, files.size());
            AppUtils.showToast(AppUtils.getAppContext(), msg, android.widget.Toast.LENGTH_SHORT);
        } catch (Exception ignored) {

        }
    }

    public List<File> getDriveFiles() {
        return driveFiles;
    }

    public List<String> getPaths() {
        return filePaths;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public FileTabItem getSourceTab() {
        return this.sourceTab;
    }

    public boolean isCopyOperation() {
        return this.isCopy;
    }

    /**
     * True for any non-null list, even an empty one.
     */
    public boolean hasDriveFiles() {
        return !(driveFiles == null);
    }

    /**
     * Only the two lists count. A clipboard with a source path but empty lists is still empty, and
     * canPasteInto then refuses.
     */
    public boolean isEmpty() {
        return (filePaths == null || filePaths.size() == 0)
                && (driveFiles == null || driveFiles.size() == 0);
    }
}
