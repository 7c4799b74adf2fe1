/*
 * Drives the app's own FTP share end to end with commons-net's FTPClient. Setup writes the root
 * path, user, password and a free port into PreferenceStore and calls ShareFTPService.start. It
 * then builds the service from the intent that start queued and retries connecting until the
 * server listens. Each test sends high-level or raw commands and checks the reply codes and the
 * files under the share root. The tests cover a normal session, escapes from the root by "..", by
 * "/" or by a symlink, RNFR and RNTO pairing, and login.
 */
package com.priroren.zdownload.ftp.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.share.ShareFTPService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app's own FTP share (ShareFTPService and its server) driven by commons-net's FTPClient on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpShareServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<ShareFTPService> service;
    private File root;
    private int port;
    private final FTPClient client = new FTPClient();

    @Before
    public void startShare() throws Exception {
        root = tmp.newFolder("share");
        PreferenceStore.putString(app, "wifi_ftproot_path", root.getPath());
        PreferenceStore.putString(app, "wifi_ftp_username", "joe");
        PreferenceStore.putString(app, "wifi_ftp_password", "pw");
        // A ServerSocket on port 0 gets a port the system calls free; it is closed at once so the
        // share can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The port is stored as a string preference.
        PreferenceStore.putString(app, "wifi_ftp_port_v2", "" + port);
        ShareFTPService.start();
        // Under Robolectric, ShareFTPService.start only records a start intent; the service is
        // built from that intent and driven through create and startCommand here.
        service = Robolectric.buildService(ShareFTPService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Up to 500 tries 10 ms apart, about five seconds; connect fails until the server socket
        // is listening.
        for (int i = 0; i < 500 && !client.isConnected(); i++) {
            try {
                client.connect("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
    }

    @After
    public void stopShare() throws Exception {
        client.disconnect();
        service.destroy();
    }

    private void login() throws IOException {
        assertTrue(client.login("joe", "pw"));
        // In passive mode the client opens each data connection to the address the server gives,
        // instead of the server connecting back.
        client.enterLocalPassiveMode();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aClientLogsInBrowsesTransfersAndChangesFilesInsideTheShareRoot() throws Exception {
        Files.write(new File(root, "a.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        login();
        assertEquals("/", client.printWorkingDirectory());
        assertTrue(client.makeDirectory("sub"));
        assertTrue(client.changeWorkingDirectory("sub"));
        assertEquals("/sub", client.printWorkingDirectory());
        // The working directory is /sub, so the upload lands in root/sub.
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertEquals("hello", read(new File(root, "sub/up.txt")));
        assertEquals("5", client.getSize("up.txt"));
        // The target "/down.txt" is absolute, so the file moves from /sub up to the share root.
        assertTrue(client.rename("up.txt", "/down.txt"));
        assertTrue(client.changeToParentDirectory());
        FTPFile[] files = client.listFiles();
        // The root now holds a.txt, sub and down.txt: three entries.
        assertEquals(3, files.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("a.txt", bytes));
        assertEquals("abc", bytes.toString("UTF-8"));
        assertTrue(client.deleteFile("down.txt"));
        assertTrue(client.removeDirectory("sub"));
        assertArrayEquals(new String[] {"a.txt"}, root.list());
        // 221 is the FTP reply that closes the session after QUIT.
        assertEquals(221, client.sendCommand("QUIT"));
    }

    @Test
    public void pathsThatLeaveTheShareRootAreRefused() throws Exception {
        File secret = tmp.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // A symlink "out" inside the root points at the temp folder above it, so "out/secret.txt"
        // names a file outside the share.
        Files.createSymbolicLink(new File(root, "out").toPath(), tmp.getRoot().toPath());
        login();
        // Each command tries to leave the root by "..", by the symlink, or by acting on "/"
        // itself. Every one must answer 550.
        for (String command : new String[] {"CWD ..", "CWD /../..", "CWD out", "CDUP", "RETR ../secret.txt", "RETR out/secret.txt",
                "STOR ../x.txt", "DELE ../secret.txt", "RMD /", "MKD ../x", "LIST ../", "SIZE /../secret.txt", "RNFR ../secret.txt"})
            assertEquals(command, 550, client.sendCommand(command));
        // The refused CWD and CDUP left the working directory at the root.
        assertEquals("/", client.printWorkingDirectory());
        assertTrue(secret.exists());
        assertFalse(new File(tmp.getRoot(), "x.txt").exists() || new File(tmp.getRoot(), "x").exists());
        assertTrue(client.changeWorkingDirectory("/"));
    }

    @Test
    public void renameAnswersEachStepAndForgetsAnInterruptedRename() throws Exception {
        Files.write(new File(root, "a.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        login();
        // RNTO with no RNFR before it answers 550.
        assertEquals(550, client.sendCommand("RNTO b.txt"));
        // RNFR answers 450 for a missing file and 350 for one that exists, which then waits for
        // RNTO.
        assertEquals(450, client.sendCommand("RNFR missing.txt"));
        assertEquals(350, client.sendCommand("RNFR a.txt"));
        // Any other command between RNFR and RNTO drops the pending rename, so the RNTO after NOOP
        // fails.
        assertEquals(200, client.sendCommand("NOOP"));
        assertEquals(550, client.sendCommand("RNTO b.txt"));
        assertEquals(350, client.sendCommand("RNFR a.txt"));
        // An RNTO refused for leaving the root also ends the pending rename, so a proper RNTO
        // right after it fails too.
        assertEquals(550, client.sendCommand("RNTO ../b.txt"));
        assertEquals(550, client.sendCommand("RNTO b.txt"));
        assertEquals(350, client.sendCommand("RNFR a.txt"));
        assertEquals(250, client.sendCommand("RNTO b.txt"));
        assertArrayEquals(new String[] {"b.txt"}, root.list());
        assertEquals("abc", read(new File(root, "b.txt")));
    }

    @Test
    public void loginIsRefusedForAWrongPasswordAndCommandsWaitForIt() throws Exception {
        // Before login, LIST answers 530, and PASS without a USER first answers 503.
        assertEquals(530, client.sendCommand("LIST"));
        assertEquals(503, client.sendCommand("PASS pw"));
        assertFalse(client.login("joe", "wrong"));
        // A user name other than the stored one is refused even with the right password.
        assertFalse(client.login("ann", "pw"));
        assertEquals(530, client.sendCommand("PWD"));
        // With an empty stored password, logging in with an empty password is refused.
        PreferenceStore.putString(app, "wifi_ftp_password", "");
        assertFalse(client.login("joe", ""));
        PreferenceStore.putString(app, "wifi_ftp_password", "pw");
        login();
        assertEquals(257, client.sendCommand("PWD"));
    }
}
