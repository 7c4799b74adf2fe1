package com.priroren.zdownload.filemanager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Debian's samba on 127.0.0.1 for the SMB tests: smbd speaking SMB1 (jcifs 1.3.17 knows no other)
 * on a free port, with a private smb.conf, passdb and state under one temp folder, and one share
 * "data" for the user running the tests (smbpasswd -a and smbd take root).
 */
final class Smbd {

    static {
        // Names are looked up nowhere but in jcifs's (absent) lmhosts: no query leaves this machine.
        System.setProperty("jcifs.resolveOrder", "LMHOSTS");
    }

    static final String USER = System.getProperty("user.name");
    static final String PASSWORD = "secret";

    final File home;
    final File share;
    final int port;
    private final Process process;

    Smbd() throws Exception {
        home = Files.createTempDirectory("smbd").toFile();
        share = new File(home, "share");
        for (String dir : new String[] {"share", "private", "lock", "state", "cache", "pid"})
            new File(home, dir).mkdirs();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = new File(home, "smb.conf");
        String h = home.getPath();
        FileUtils.writeStringToFile(conf, "[global]\n server min protocol = NT1\n ntlm auth = yes\n"
                + " smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
                + " disable netbios = yes\n load printers = no\n disable spoolss = yes\n"
                + " private dir = " + h + "/private\n lock directory = " + h + "/lock\n"
                + " state directory = " + h + "/state\n cache directory = " + h + "/cache\n"
                + " pid directory = " + h + "/pid\n log file = " + h + "/log.%m\n"
                + " passdb backend = tdbsam:" + h + "/private/passdb.tdb\n"
                + "[data]\n path = " + share.getPath() + "\n read only = no\n", StandardCharsets.UTF_8);
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER)
                .redirectErrorStream(true).start();
        try (OutputStream in = add.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String said = IOUtils.toString(add.getInputStream(), StandardCharsets.UTF_8);
        if (add.waitFor() != 0)
            throw new IOException("smbpasswd: " + said);
        // smbd kills its process group when it stops: setsid gives it a group of its own.
        process = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(home, "smbd.out")).start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return;
            } catch (IOException notYet) {
                if (!process.isAlive())
                    break;
                Thread.sleep(50);
            }
        }
        String log = FileUtils.readFileToString(new File(home, "smbd.out"), StandardCharsets.UTF_8)
                + (new File(home, "log.smbd").exists() ? FileUtils.readFileToString(new File(home, "log.smbd"), StandardCharsets.UTF_8) : "");
        stop();
        throw new IOException("smbd did not start: " + log);
    }

    /** The server's address as a user types it in the server dialog. */
    String address() {
        return "127.0.0.1:" + port;
    }

    void file(String name, String text) throws IOException {
        FileUtils.writeStringToFile(new File(share, name), text, StandardCharsets.UTF_8);
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
        FileUtils.deleteQuietly(home);
    }
}
