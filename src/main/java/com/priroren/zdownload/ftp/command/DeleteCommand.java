/*
 * Removes one file (DELE) or one empty folder (RMD) inside the FTP root. Checks run in order and
 * stop at the first failure; the delete is tried only when all of them pass, and exactly one reply
 * is sent.
 */
package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.ftp.FtpSettings;
import com.priroren.zdownload.util.FileUtil;

import java.io.File;

/**
 * DELE (a file) and RMD (an empty folder). The FTP root itself is never removed.
 */
public class DeleteCommand extends FtpCommand implements Runnable {
    protected String argument;
    protected boolean directory;

    public DeleteCommand(FtpConnection connection, String argument, boolean directory) {
        super(connection);
        this.argument = argument;
        this.directory = directory;
    }

    public void run() {
        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        String errorMsg = null;
        // isInvalidPath accepts the root itself, so the root needs its own check; both sides are
        // canonical, so "/." or "sub/.." still match the root.
        if (isInvalidPath(file) || file.equals(FtpSettings.getRootDir())) {
            errorMsg = "550 Invalid name or chroot violation\r\n";
        } else if (directory && !file.isDirectory()) {
            errorMsg = "550 No such directory\r\n";
        } else if (!directory && !file.isFile()) {
            errorMsg = "550 No such file\r\n";
        } else if (directory) {
            // A null list (folder unreadable) is not counted as non-empty, so the delete is still
            // tried.
            String[] children = file.list();
            if (children != null && children.length > 0) {
                errorMsg = "550 Directory not empty\r\n";
            }
        }

        // A nonzero result from FileUtil.deleteFile is taken as failure and answered with 450
        // naming only the file.
        if (errorMsg == null && FileUtil.deleteFile(file.getAbsolutePath()) != 0) {
            errorMsg = "450 Cannot delete " + file.getName() + "\r\n";
        }

        if (errorMsg != null) {
            connection.sendReply(errorMsg);
        } else {
            connection.sendReply(directory ? "250 Directory removed\r\n" : "250 File deleted\r\n");
        }
    }
}
