package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.ftp.FtpSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One FTP session: a thread reading commands from its control socket and running them one after
 * another. It keeps the session state the commands share: login, working directory, the pending
 * RNFR file, the REST offset and the data connection (passive or active).
 */
public class FtpConnection extends Thread {
    public static final int DATA_TIMEOUT_MS = 30000;

    protected Socket controlSocket;
    protected OutputStream out;
    protected File workingDirectory;
    protected File renameFrom = null;
    protected String userName = null;
    protected boolean loggedIn = false;
    protected long restartOffset = 0;
    protected boolean quitRequested = false;

    protected ServerSocket passiveSocket = null;
    protected InetSocketAddress activeAddress = null;
    protected Socket dataSocket = null;

    public FtpConnection(Socket controlSocket) {
        this.controlSocket = controlSocket;
        this.workingDirectory = FtpSettings.getRootDir();
    }

    @Override
    public void run() {
        try {
            out = controlSocket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), "UTF-8"), 8192);
            sendReply("220 FTP server ready\r\n");

            String line;
            while (!quitRequested && (line = in.readLine()) != null) {
                FtpCommand.dispatch(this, line);
            }
        } catch (IOException e) {
        } finally {
            closeConnection();
            releaseResources();
        }
    }

    /**
     * Writes the text as given; callers end each reply line with "\r\n".
     */
    public void sendReply(String reply) {
        try {
            synchronized (this) {
                out.write(reply.getBytes("UTF-8"));
                out.flush();
            }
        } catch (Exception e) {
            closeConnection();
        }
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(File dir) {
        workingDirectory = dir;
    }

    public File getRenameFrom() {
        return renameFrom;
    }

    public void setRenameFrom(File file) {
        renameFrom = file;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        userName = name;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public long getRestartOffset() {
        return restartOffset;
    }

    public void setRestartOffset(long offset) {
        restartOffset = offset;
    }

    public void quit() {
        quitRequested = true;
    }

    public InetAddress getLocalAddress() {
        return controlSocket.getLocalAddress();
    }

    public InetAddress getRemoteAddress() {
        return controlSocket.getInetAddress();
    }

    /**
     * Opens a listening data socket on the control connection's local address and returns its
     * port. A previous data setup is dropped.
     */
    public int openPassive() throws IOException {
        releaseResources();
        ServerSocket socket = new ServerSocket();
        socket.setSoTimeout(DATA_TIMEOUT_MS);
        socket.bind(new InetSocketAddress(controlSocket.getLocalAddress(), 0), 1);
        passiveSocket = socket;
        return socket.getLocalPort();
    }

    /**
     * PORT/EPRT: the next transfer connects to the client at this address.
     */
    public void setActiveAddress(InetSocketAddress address) {
        releaseResources();
        activeAddress = address;
    }

    /**
     * Returns the connected data socket (accepting the passive connection or connecting to the
     * active address), or throws when no PASV/PORT preceded the transfer. The data setup is used
     * once.
     */
    public Socket openDataSocket() throws IOException {
        Socket socket;
        if (passiveSocket != null) {
            try {
                socket = passiveSocket.accept();
            } finally {
                try {
                    passiveSocket.close();
                } catch (IOException e) {
                }
                passiveSocket = null;
            }
        } else if (activeAddress != null) {
            socket = new Socket();
            try {
                socket.connect(activeAddress, DATA_TIMEOUT_MS);
            } catch (IOException e) {
                socket.close();
                throw e;
            } finally {
                activeAddress = null;
            }
        } else {
            throw new IOException("No data connection");
        }
        socket.setSoTimeout(DATA_TIMEOUT_MS);
        dataSocket = socket;
        return socket;
    }

    public void closeDataSocket() {
        Socket socket = dataSocket;
        dataSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes the control socket, which also ends the command loop.
     */
    public void closeConnection() {
        try {
            if (controlSocket != null) {
                controlSocket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Closes the data sockets (passive listener, open data connection) and forgets an active
     * address.
     */
    public void releaseResources() {
        closeDataSocket();
        ServerSocket socket = passiveSocket;
        passiveSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        activeAddress = null;
    }
}
