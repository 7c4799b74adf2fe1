package com.priroren.zdownload.ftp.command;

import java.io.File;

/**
 * This command specifies the old pathname of the file which is to be renamed.
 * This command must be immediately followed by a "rename to" command specifying the new file pathname.
 */
public class RenameFromCommand extends FtpCommand implements Runnable {
    protected String argument;

    /**
     * Constructor.
     *
     * @param connection       the connection object associated with the current user.
     * @param argument         the pathname of the original file.
     */
    public RenameFromCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        String errorMsg = null;
        if (isInvalidPath(file)) {
            errorMsg = "550 Invalid name or chroot violation\r\n";
        } else if (! file.exists()) {
            errorMsg = "450 Cannot rename nonexistent file\r\n";
        }

        if (errorMsg != null) {
            connection.sendReply(errorMsg);
            connection.setRenameFrom((File)null);
        } else {
            connection.sendReply("350 Filename noted, now send RNTO\r\n");
            connection.setRenameFrom(file);
        }
    }
}
