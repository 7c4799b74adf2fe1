/*
 * Answers SIZE or MDTM for one regular file. The argument is resolved like the other path
 * commands, and folders get "550 No such file".
 */
package com.priroren.zdownload.ftp.command;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SIZE (bytes) and MDTM (last change, UTC yyyyMMddHHmmss) of a file.
 */
public class FileInfoCommand extends FtpCommand implements Runnable {
    protected String verb;
    protected String argument;

    public FileInfoCommand(FtpConnection connection, String verb, String argument) {
        super(connection);
        this.verb = verb;
        this.argument = argument;
    }

    public void run() {
        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        if (isInvalidPath(file)) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
        } else if (!file.isFile()) {
            connection.sendReply("550 No such file\r\n");
        } else if (verb.equals("SIZE")) {
            connection.sendReply("213 " + file.length() + "\r\n");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // The time is given in UTC whatever the device zone is; a lastModified of 0 gives "213
            // 19700101000000".
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            connection.sendReply("213 " + format.format(new Date(file.lastModified())) + "\r\n");
        }
    }
}
