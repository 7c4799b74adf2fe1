/*
 * Resolves the target, checks that its folder exists, picks replace or append mode, opens the file
 * through FileUtil.openOutputStream3, and hands the stream to transferData to fill from the data
 * connection.
 */
package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.util.FileUtil;

import java.io.File;
import java.io.OutputStream;

/**
 * STOR (replace) and APPE (append): writes what arrives on the data connection into a file of an
 * existing folder. A REST offset equal to the file's length resumes the upload at its end.
 */
public class StoreCommand extends FtpCommand implements Runnable {
    protected String argument;
    protected boolean append;

    public StoreCommand(FtpConnection connection, String argument, boolean append) {
        super(connection);
        this.argument = argument;
        this.append = append;
    }

    public void run() {
        long offset = connection.getRestartOffset();
        // Cleared first so the offset never carries over to a later command, whatever the outcome
        // of this one.
        connection.setRestartOffset(0);

        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        if (isInvalidPath(file) || path.isEmpty()) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
            return;
        }
        // The parent folder must already exist; no folders are created here.
        if (file.isDirectory() || file.getParentFile() == null || !file.getParentFile().isDirectory()) {
            connection.sendReply("550 Cannot store a file there\r\n");
            return;
        }

        boolean appendMode = append;
        if (offset > 0) {
            // A file of 4096 bytes accepts REST 4096 and appends to it; REST 2048 is refused. A
            // missing file has length 0, so any positive offset is refused.
            if (offset != file.length()) {
                connection.sendReply("554 Restart offset must be the file's length\r\n");
                return;
            }
            appendMode = true;
        }

        OutputStream out;
        try {
            // The mode string follows appendMode so both arguments agree.
            out = FileUtil.openOutputStream3(file, appendMode, appendMode ? "wa" : "wt");
        } catch (Exception e) {
            out = null;
        }
        // A thrown exception and a null result both end in 550.
        if (out == null) {
            connection.sendReply("550 Cannot write file\r\n");
            return;
        }

        transferData(file.getName(), out, false);
    }
}
