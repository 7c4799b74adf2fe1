package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.util.FileUtil;

import java.io.File;

/**
 * This command specifies the new pathname of the file specified in the immediately preceding "rename from" command.
 * Together the two commands cause a file to be renamed.
 */
public class RenameToCommand extends FtpCommand implements Runnable {
    protected String argument;

    /**
     * Constructor.
     *
     * @param connection       the connection object associated with the current user.
     * @param argument         the new pathname of the file.
     */
    public RenameToCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        String errorMsg = null;
        boolean failedToMove = false;

        if (isInvalidPath(file)) {
            errorMsg = "550 Invalid name or chroot violation\r\n";
        } else {
            File renameFrom = connection.getRenameFrom();
            if (renameFrom == null) {
                errorMsg = "550 Rename error, maybe RNFR not sent\r\n";
            } else {
                int moveResult = FileUtil.moveFile(renameFrom, file, true, true);
                
                // 1: the file could not be moved and was copied instead
                if (moveResult == 1) {
                	failedToMove = true;
                }
        		
        		if (moveResult < 0) {
                	errorMsg = "550 Error during rename operation\r\n";
        		}
            }
        }

        if (errorMsg != null) {
        	connection.sendReply(errorMsg);
        } else {
        	connection.sendReply(failedToMove? "250 rename successful - Failed to move - The files are copied. This file system does not support the file move.\r\n" : "250 rename successful\r\n");
        }
        
        connection.setRenameFrom((File)null);
    }
}
