/*
 * Parses the six comma-separated numbers into an IPv4 address and port, stores them as the
 * connection's active data address, and answers 200, or 501 on any parse or range error.
 */
package com.priroren.zdownload.ftp.command;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * PORT h1,h2,h3,h4,p1,p2: the next transfer connects to the client at that address.
 */
public class PortCommand extends FtpCommand implements Runnable {
    protected String argument;

    public PortCommand(FtpConnection connection, String argument) {
        super(connection);
        this.argument = argument;
    }

    public void run() {
        try {
            String[] parts = argument.trim().split(",");
            if (parts.length != 6) {
                throw new IllegalArgumentException();
            }
            byte[] ip = new byte[4];
            for (int i = 0; i < 4; i++) {
                ip[i] = (byte) Integer.parseInt(parts[i].trim());
            }
            // The last two numbers are the high and low port bytes: "4,1" gives 4*256+1 = 1025.
            int port = (Integer.parseInt(parts[4].trim()) << 8) | Integer.parseInt(parts[5].trim());

            // InetSocketAddress rejects ports outside 0 to 65535 with an IllegalArgumentException,
            // which the catch turns into 501. Setting an active address also drops any earlier
            // passive listener.
            connection.setActiveAddress(new InetSocketAddress(InetAddress.getByAddress(ip), port));
            connection.sendReply("200 PORT command successful\r\n");
        } catch (Exception e) {
            connection.sendReply("501 Syntax error in PORT arguments\r\n");
        }
    }
}
