/*
 * Changes the session's working directory. The argument is normalized, then resolved against the
 * current directory (or against the FTP root when it starts with '/') to a canonical path, and
 * checked before the directory is changed.
 */
package com.priroren.zdownload.ftp.command;

import java.io.File;

/**
 * CWD (and CDUP as CWD ".."): changes the working directory; it never leaves the FTP root.
 */
public class CwdCommand extends FtpCommand implements Runnable {
    protected String argument;

    public CwdCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        String path = normalizePath(argument);
        File dir = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        // Also catches a null result from resolveFile; because the path is canonical, CDUP at the
        // root lands on the root's parent and is refused here.
        if (isInvalidPath(dir)) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
        } else if (!dir.isDirectory()) {
            connection.sendReply("550 No such directory\r\n");
        } else {
            connection.setWorkingDirectory(dir);
            connection.sendReply("250 Directory changed to " + toFtpPath(dir) + "\r\n");
        }
    }
}
