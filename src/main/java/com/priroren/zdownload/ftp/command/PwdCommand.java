package com.priroren.zdownload.ftp.command;

/**
 * PWD: the working directory as a path inside the FTP root.
 */
public class PwdCommand extends FtpCommand implements Runnable {

    public PwdCommand(FtpConnection connection) {
        super(connection);
    }

    public void run() {
        connection.sendReply("257 \"" + toFtpPath(connection.getWorkingDirectory()) + "\" is the current directory\r\n");
    }
}
