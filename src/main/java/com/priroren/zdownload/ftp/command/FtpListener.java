package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.share.ShareFTPService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts control connections on the share's server socket and starts one FtpConnection thread
 * for each, handing it to the service. It ends when the socket fails or is closed.
 */
public class FtpListener extends Thread {
    private final ServerSocket listenSocket;
    private final ShareFTPService service;

    public FtpListener(ServerSocket listenSocket, ShareFTPService service) {
        this.listenSocket = listenSocket;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket clientSocket = listenSocket.accept();
                FtpConnection conn = new FtpConnection(clientSocket);
                conn.start();
                service.addClient(conn);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the server socket so a blocked accept() returns and run() ends.
     */
    public void stopListening() {
        try {
            listenSocket.close();
        } catch (IOException e) {
        }
    }
}
