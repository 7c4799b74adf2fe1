/*
 * Checks the PASS argument against the configured credentials for the name an earlier USER stored,
 * and sets the connection's logged-in flag either way.
 */
package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.ftp.FtpSettings;

/**
 * PASS: logs in when the user name and password match the share's settings (wifi_ftp_username,
 * wifi_ftp_password). An empty setting never matches.
 */
public class PassCommand extends FtpCommand implements Runnable {
    protected String argument;

    public PassCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        String userName = connection.getUserName();
        // No USER has been sent yet in this session.
        if (userName == null) {
            connection.sendReply("503 Login with USER first\r\n");
            return;
        }

        String expectedUser = FtpSettings.getUserName();
        String expectedPassword = FtpSettings.getPassword();

        // The emptiness tests keep a blank configuration from admitting a client that sends an
        // empty name and password. The password is compared untrimmed.
        if (!expectedUser.isEmpty() && !expectedPassword.isEmpty()
                && expectedUser.equals(userName) && expectedPassword.equals(argument)) {
            connection.setLoggedIn(true);
            connection.sendReply("230 Login successful\r\n");
        } else {
            // A wrong password also ends a login that had succeeded before.
            connection.setLoggedIn(false);
            connection.sendReply("530 Login incorrect\r\n");
        }
    }
}
