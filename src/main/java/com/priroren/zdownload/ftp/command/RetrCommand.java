/*
 * Resolves the file, checks it, opens it, skips to the restart offset, and hands the stream to
 * transferData for sending over the data connection.
 */
package com.priroren.zdownload.ftp.command;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RETR: sends a file over the data connection, from the REST offset if one was given.
 */
public class RetrCommand extends FtpCommand implements Runnable {
    protected String argument;

    public RetrCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        // The offset is cleared at once, so it applies only to this command, even when it ends in
        // 550 or 554.
        long offset = connection.getRestartOffset();
        connection.setRestartOffset(0);

        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        if (isInvalidPath(file)) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
            return;
        }
        if (!file.isFile()) {
            connection.sendReply("550 No such file\r\n");
            return;
        }

        // An offset equal to the length is allowed and sends no bytes.
        if (offset > file.length()) {
            connection.sendReply("554 Restart offset beyond the end of the file\r\n");
            return;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            long skipped = 0;
            // skip may move less than asked; with offset 1000 it may return 600 and then 400. A
            // result of 0 or less means no progress, so the loop stops with an error instead of
            // spinning.
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    throw new IOException("skip failed");
                }
                skipped += n;
            }
        } catch (IOException e) {
            // The stream is closed only here; on success it is passed on to transferData.
            IOUtils.closeQuietly(in);
            connection.sendReply("550 Cannot read file\r\n");
            return;
        }

        transferData(file.getName(), in, true);
    }
}
