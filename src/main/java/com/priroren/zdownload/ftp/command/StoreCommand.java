package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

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
        connection.setRestartOffset(0);

        String path = normalizePath(argument);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        if (isInvalidPath(file) || path.isEmpty()) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
            return;
        }
        if (file.isDirectory() || file.getParentFile() == null || !file.getParentFile().isDirectory()) {
            connection.sendReply("550 Cannot store a file there\r\n");
            return;
        }

        boolean appendMode = append;
        if (offset > 0) {
            if (offset != file.length()) {
                connection.sendReply("554 Restart offset must be the file's length\r\n");
                return;
            }
            appendMode = true;
        }

        OutputStream out;
        try {
            out = FileUtil.openOutputStream3(file, appendMode, appendMode ? "wa" : "wt");
        } catch (Exception e) {
            out = null;
        }
        if (out == null) {
            connection.sendReply("550 Cannot write file\r\n");
            return;
        }

        connection.sendReply("150 Opening data connection for " + file.getName() + "\r\n");
        Socket socket;
        try {
            socket = connection.openDataSocket();
        } catch (IOException e) {
            closeQuietly(out);
            connection.sendReply("425 Can't open data connection\r\n");
            return;
        }

        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            out = null;
            connection.sendReply("226 Transfer complete\r\n");
        } catch (IOException e) {
            connection.sendReply("426 Connection closed; transfer aborted\r\n");
        } finally {
            closeQuietly(out);
            connection.closeDataSocket();
        }
    }

    private static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
