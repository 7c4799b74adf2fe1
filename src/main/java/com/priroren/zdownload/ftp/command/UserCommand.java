package com.priroren.zdownload.ftp.command;

/**
 * USER: notes the user name and asks for the password. A new USER ends a previous login.
 */
public class UserCommand extends FtpCommand implements Runnable {
    protected String argument;

    public UserCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        connection.setLoggedIn(false);
        connection.setUserName(argument.trim());
        connection.sendReply("331 Password required\r\n");
    }
}
