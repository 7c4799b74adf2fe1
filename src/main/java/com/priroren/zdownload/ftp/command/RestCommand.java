/*
 * Parses a non-negative offset and stores it on the connection, where the next RETR or STOR reads
 * it and resets it to zero.
 */
package com.priroren.zdownload.ftp.command;

/**
 * REST: the offset the next RETR starts at (or the length an upload resumes from).
 */
public class RestCommand extends FtpCommand implements Runnable {
    protected String argument;

    public RestCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        try {
            long offset = Long.parseLong(argument.trim());
            // A negative value takes the same 501 path as text that is not a number.
            if (offset < 0) {
                throw new NumberFormatException();
            }
            connection.setRestartOffset(offset);
            connection.sendReply("350 Restarting at " + offset + ". Send STOR or RETR\r\n");
        } catch (NumberFormatException e) {
            connection.sendReply("501 Invalid restart offset\r\n");
        }
    }
}
