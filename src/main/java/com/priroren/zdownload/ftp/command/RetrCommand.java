package com.priroren.zdownload.ftp.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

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

        if (offset > file.length()) {
            connection.sendReply("554 Restart offset beyond the end of the file\r\n");
            return;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    throw new IOException("skip failed");
                }
                skipped += n;
            }
        } catch (IOException e) {
            closeQuietly(in);
            connection.sendReply("550 Cannot read file\r\n");
            return;
        }

        connection.sendReply("150 Opening data connection for " + file.getName() + "\r\n");
        Socket socket;
        try {
            socket = connection.openDataSocket();
        } catch (IOException e) {
            closeQuietly(in);
            connection.sendReply("425 Can't open data connection\r\n");
            return;
        }

        try {
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            connection.sendReply("226 Transfer complete\r\n");
        } catch (IOException e) {
            connection.sendReply("426 Connection closed; transfer aborted\r\n");
        } finally {
            closeQuietly(in);
            connection.closeDataSocket();
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }
}
