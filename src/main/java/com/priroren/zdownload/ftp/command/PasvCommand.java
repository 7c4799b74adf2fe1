/*
 * Asks the connection for a listening port and reports it, EPSV as "|||port|" and PASV as four
 * address bytes plus two port bytes.
 */
package com.priroren.zdownload.ftp.command;

import java.io.IOException;
import java.net.InetAddress;

/**
 * PASV and EPSV: opens a listening data socket for the next transfer and tells the client where.
 */
public class PasvCommand extends FtpCommand implements Runnable {
    protected boolean extended;

    public PasvCommand(FtpConnection connection, boolean extended) {
        super(connection);
        this.extended = extended;
    }

    public void run() {
        int port;
        try {
            port = connection.openPassive();
        } catch (IOException e) {
            connection.sendReply("425 Can't open passive connection\r\n");
            return;
        }

        // EPSV sends only the port, so it works whatever the address family.
        if (extended) {
            connection.sendReply("229 Entering Extended Passive Mode (|||" + port + "|)\r\n");
            return;
        }

        InetAddress address = connection.getLocalAddress();
        byte[] ip = address.getAddress();
        // A 16-byte IPv6 address cannot be written in the PASV form, so the listener just opened
        // is closed again.
        if (ip.length != 4) {
            connection.releaseResources();
            connection.sendReply("425 PASV needs IPv4, use EPSV\r\n");
            return;
        }
        // Bytes are signed in Java, so & 0xff turns -64 back into 192; port 50000 becomes 195,80
        // since 195*256+80 = 50000.
        connection.sendReply("227 Entering Passive Mode (" + (ip[0] & 0xff) + "," + (ip[1] & 0xff) + ","
                + (ip[2] & 0xff) + "," + (ip[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff) + ")\r\n");
    }
}
