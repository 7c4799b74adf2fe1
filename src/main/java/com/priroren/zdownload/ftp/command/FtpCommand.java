package com.priroren.zdownload.ftp.command;

import com.priroren.zdownload.ftp.FtpSettings;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * Base of the FTP commands. A command runs on its session's thread and answers through
 * connection.sendReply. Paths are kept inside the FTP root folder (FtpSettings.getRootDir()).
 */
public abstract class FtpCommand implements Runnable {
    protected FtpConnection connection;

    public FtpCommand(FtpConnection connection) {
        this.connection = connection;
    }

    /**
     * Trims the argument, strips surrounding quotes and turns '\' into '/'. Null gives "".
     */
    protected String normalizePath(String arg) {
        if (arg == null) {
            return "";
        }
        String path = arg.trim();
        if (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            path = path.substring(1, path.length() - 1);
        }
        return path.replace('\\', '/');
    }

    /**
     * "/x" resolves under the FTP root, anything else under workingDir; an empty path is
     * workingDir. The result is canonical, or null when it cannot be canonicalized.
     */
    public static File resolveFile(File workingDir, String path) {
        File file;
        if (path == null || path.isEmpty()) {
            file = workingDir;
        } else if (path.startsWith("/")) {
            file = new File(FtpSettings.getRootDir(), path.substring(1));
        } else {
            file = new File(workingDir, path);
        }
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the file is null or lies outside the FTP root.
     */
    protected boolean isInvalidPath(File file) {
        if (file == null) {
            return true;
        }
        String root = FtpSettings.getRootDir().getPath();
        String path = file.getPath();
        if (path.equals(root)) {
            return false;
        }
        return !path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    /**
     * Sends 150, copies the file's stream to the data connection (toClient, RETR) or the data
     * connection into it (STOR/APPE), and answers 226, or 425 / 426 when the data connection
     * can't be opened or breaks. The file's stream and the data connection are closed in the end.
     */
    protected void transferData(String name, Closeable fileStream, boolean toClient) {
        connection.sendReply("150 Opening data connection for " + name + "\r\n");
        try {
            Socket socket;
            try {
                socket = connection.openDataSocket();
            } catch (IOException e) {
                connection.sendReply("425 Can't open data connection\r\n");
                return;
            }
            try {
                InputStream in = toClient ? (InputStream) fileStream : socket.getInputStream();
                OutputStream out = toClient ? socket.getOutputStream() : (OutputStream) fileStream;
                IOUtils.copy(in, out);
                out.flush();
                fileStream.close();
                connection.sendReply("226 Transfer complete\r\n");
            } catch (IOException e) {
                connection.sendReply("426 Connection closed; transfer aborted\r\n");
            } finally {
                connection.closeDataSocket();
            }
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
    }

    /**
     * The path of a file inside the root as the client sees it, e.g. "/movies/a.mp4".
     */
    protected static String toFtpPath(File file) {
        String root = FtpSettings.getRootDir().getPath();
        String path = file.getPath();
        if (path.length() <= root.length()) {
            return "/";
        }
        String rest = path.substring(root.length());
        return rest.startsWith("/") ? rest : "/" + rest;
    }

    /**
     * Runs one command line. Before login only USER, PASS, QUIT, SYST, FEAT, OPTS and NOOP are
     * taken. A RNFR not followed by RNTO is forgotten.
     */
    public static void dispatch(FtpConnection connection, String line) {
        String verb;
        String argument;
        int space = line.indexOf(' ');
        if (space < 0) {
            verb = line.trim();
            argument = "";
        } else {
            verb = line.substring(0, space).trim();
            argument = line.substring(space + 1);
        }
        verb = verb.toUpperCase(Locale.US);

        if (verb.isEmpty()) {
            return;
        }
        if (!verb.equals("RNTO")) {
            if (!verb.equals("RNFR")) {
                connection.setRenameFrom((File) null);
            }
        }

        // replies that depend on no state
        if (verb.equals("SYST")) {
            connection.sendReply("215 UNIX Type: L8\r\n");
            return;
        } else if (verb.equals("NOOP")) {
            connection.sendReply("200 NOOP ok\r\n");
            return;
        } else if (verb.equals("FEAT")) {
            connection.sendReply("211-Features:\r\n UTF8\r\n SIZE\r\n MDTM\r\n REST STREAM\r\n PASV\r\n EPSV\r\n211 End\r\n");
            return;
        } else if (verb.equals("OPTS")) {
            if (argument.trim().toUpperCase(Locale.US).startsWith("UTF8")) {
                connection.sendReply("200 UTF8 always on\r\n");
            } else {
                connection.sendReply("501 Option not understood\r\n");
            }
            return;
        } else if (verb.equals("QUIT")) {
            connection.sendReply("221 Goodbye\r\n");
            connection.quit();
            return;
        }

        FtpCommand command = null;
        if (verb.equals("USER")) {
            command = new UserCommand(connection, argument);
        } else if (verb.equals("PASS")) {
            command = new PassCommand(connection, argument);
        } else if (!connection.isLoggedIn()) {
            connection.sendReply("530 Please login with USER and PASS\r\n");
            return;
        } else if (verb.equals("TYPE") || verb.equals("MODE") || verb.equals("STRU")) {
            command = new TypeCommand(connection, verb, argument);
        } else if (verb.equals("PWD") || verb.equals("XPWD")) {
            command = new PwdCommand(connection);
        } else if (verb.equals("CWD") || verb.equals("XCWD")) {
            command = new CwdCommand(connection, argument);
        } else if (verb.equals("CDUP") || verb.equals("XCUP")) {
            command = new CwdCommand(connection, "..");
        } else if (verb.equals("PASV")) {
            command = new PasvCommand(connection, false);
        } else if (verb.equals("EPSV")) {
            command = new PasvCommand(connection, true);
        } else if (verb.equals("PORT")) {
            command = new PortCommand(connection, argument);
        } else if (verb.equals("LIST")) {
            command = new ListCommand(connection, argument, false);
        } else if (verb.equals("NLST")) {
            command = new ListCommand(connection, argument, true);
        } else if (verb.equals("RETR")) {
            command = new RetrCommand(connection, argument);
        } else if (verb.equals("STOR")) {
            command = new StoreCommand(connection, argument, false);
        } else if (verb.equals("APPE")) {
            command = new StoreCommand(connection, argument, true);
        } else if (verb.equals("REST")) {
            command = new RestCommand(connection, argument);
        } else if (verb.equals("DELE")) {
            command = new DeleteCommand(connection, argument, false);
        } else if (verb.equals("RMD") || verb.equals("XRMD")) {
            command = new DeleteCommand(connection, argument, true);
        } else if (verb.equals("MKD") || verb.equals("XMKD")) {
            command = new MakeDirCommand(connection, argument);
        } else if (verb.equals("RNFR")) {
            command = new RenameFromCommand(connection, argument);
        } else if (verb.equals("RNTO")) {
            command = new RenameToCommand(connection, argument);
        } else if (verb.equals("SIZE") || verb.equals("MDTM")) {
            command = new FileInfoCommand(connection, verb, argument);
        } else if (verb.equals("ABOR")) {
            connection.releaseResources();
            connection.sendReply("226 No transfer to abort\r\n");
            return;
        } else if (verb.equals("ALLO")) {
            connection.sendReply("202 ALLO not needed\r\n");
            return;
        }

        if (command == null) {
            connection.sendReply("502 Command not implemented\r\n");
            return;
        }
        command.run();
    }
}
