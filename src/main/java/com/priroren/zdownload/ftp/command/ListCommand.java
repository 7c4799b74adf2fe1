/*
 * Builds the whole listing in memory from the resolved path, then sends 150, writes the listing
 * over the data connection that an earlier PASV or PORT prepared, and answers 226 or 425. Path
 * errors are answered with 550 before the data connection is touched, and once the transfer is
 * reached the data socket is closed whether it succeeds or fails.
 */
package com.priroren.zdownload.ftp.command;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LIST (Unix "ls -l" lines) and NLST (names only) of a directory, or of one file, over the data
 * connection. Options such as "-la" are skipped.
 */
public class ListCommand extends FtpCommand implements Runnable {
    /**
     * 182 days in milliseconds, 15,724,800,000; the long literal keeps the product from
     * overflowing int.
     */
    private static final long HALF_YEAR_MS = 182L * 24 * 60 * 60 * 1000;

    protected String argument;
    protected boolean namesOnly;

    public ListCommand(FtpConnection connection, String argument, boolean namesOnly) {
        super(connection);
        this.argument = argument;
        this.namesOnly = namesOnly;
    }

    public void run() {
        String arg = argument.trim();
        // Strips leading option words: "-la /docs" becomes "/docs", "-l -a x" loops twice to reach
        // "x", and a lone "-la" leaves an empty argument.
        while (arg.startsWith("-")) {
            int space = arg.indexOf(' ');
            arg = space < 0 ? "" : arg.substring(space + 1).trim();
        }

        String path = normalizePath(arg);
        File file = FtpCommand.resolveFile(connection.getWorkingDirectory(), path);

        if (isInvalidPath(file)) {
            connection.sendReply("550 Invalid name or chroot violation\r\n");
            return;
        }
        if (!file.exists()) {
            connection.sendReply("550 No such file or directory\r\n");
            return;
        }

        StringBuilder listing = new StringBuilder();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles can return null, for instance on an I/O error; an empty listing is then
            // still sent.
            if (files != null) {
                for (File f : files) {
                    appendEntry(listing, f);
                }
            }
        } else {
            appendEntry(listing, file);
        }

        connection.sendReply("150 Opening data connection for file list\r\n");
        try {
            // Throws when no PASV or PORT came first, which ends in the 425 reply.
            Socket socket = connection.openDataSocket();
            OutputStream out = socket.getOutputStream();
            out.write(listing.toString().getBytes("UTF-8"));
            out.flush();
            connection.sendReply("226 Transfer complete\r\n");
        } catch (IOException e) {
            connection.sendReply("425 Can't open data connection\r\n");
        } finally {
            connection.closeDataSocket();
        }
    }

    private void appendEntry(StringBuilder listing, File f) {
        if (namesOnly) {
            listing.append(f.getName()).append("\r\n");
            return;
        }

        boolean dir = f.isDirectory();
        long modified = f.lastModified();
        // abs makes files dated up to half a year in the future also show a time instead of a
        // year; the double space in the year pattern gives both forms the same 12-character width.
        String datePattern = Math.abs(System.currentTimeMillis() - modified) < HALF_YEAR_MS ? "MMM dd HH:mm" : "MMM dd  yyyy";
        String date = new SimpleDateFormat(datePattern, Locale.US).format(new Date(modified));

        // Size is right-aligned in 13 columns, and directories report 0.
        listing.append(dir ? "drwxr-xr-x" : "-rw-r--r--")
                .append(" 1 ftp ftp ")
                .append(String.format(Locale.US, "%13d", dir ? 0 : f.length()))
                .append(' ').append(date)
                .append(' ').append(f.getName())
                .append("\r\n");
    }
}
