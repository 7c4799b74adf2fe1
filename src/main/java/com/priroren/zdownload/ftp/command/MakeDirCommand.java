/*
 * Resolves the argument against the working directory, rejects empty or invalid paths and entries
 * that already exist, and otherwise asks FileUtil.makeDirs to create the folder, treating any
 * nonzero result as failure.
 */
package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.util.FileUtil;

import java.io.File;

/**
 * MKD: creates a folder inside an existing one.
 */
public class MakeDirCommand extends FtpCommand implements Runnable {
    protected String argument;

    public MakeDirCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        String path = normalizePath(argument);
        File dir = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        // An empty argument names no new folder, so it gets the same 550 as an invalid path.
        if (isInvalidPath(dir) || path.isEmpty()) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
        } else if (dir.exists()) {
            connection.sendReply("550 Already exists\r\n");
        } else if (FileUtil.makeDirs(dir.getAbsolutePath()) != 0) {
            connection.sendReply("550 Cannot create directory\r\n");
        } else {
            connection.sendReply("257 \"" + toFtpPath(dir) + "\" created\r\n");
        }
    }
}
