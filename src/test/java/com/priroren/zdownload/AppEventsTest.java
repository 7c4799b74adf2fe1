/*
 * Drives three app behaviours under Robolectric through their real entry points. A finished
 * torrent raises a notification and a toast, then the engine stops. A BOOT_COMPLETED broadcast
 * starts the engine and the HTTP share service. An uncaught exception writes a crash file and
 * opens the report screen, which uploads the file and deletes it. Each test first sets the
 * preferences or system property it needs. It then advances the main looper, so posted work and
 * timers run.
 */
package com.priroren.zdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priroren.zdownload.share.ShareHTTPService;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the application does on its own: the download-complete alert, the boot start and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * idleFor moves the looper clock forward, so delayed tasks due within that span also run.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void completedDownloadAlertsAndShutsDownWhenAllIsDone() throws Exception {
        // commit stores the values synchronously, so they are in place before the engine is
        // started below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_notification_type", "3") // sound and vibration
                .putString("torrent_directories_action_completed", "2") // pause once complete
                .putBoolean("power_management_shutdown_when_completed", true).commit();
        Torrent torrent = Torrent.getInstance();
        // The engine is a singleton that other tests share, so it is stopped and then started anew
        // here.
        torrent.shutdown(false);
        torrent.start2();
        torrent.pauseAll();
        idle(11); // completions in the engine's first 10 s stay silent

        File dir = new File(app.getFilesDir(), "done");
        dir.mkdirs();
        // Five bytes, matching the length 5 in the metadata below, placed in the folder given as
        // the save path.
        Files.write(new File(dir, "done.txt").toPath(), "12345".getBytes(StandardCharsets.US_ASCII));
        File seed = new File(app.getFilesDir(), "done.torrent");
        // Bencoded metadata for one file named done.txt, 5 bytes long, with a piece length of
        // 16384.
        Files.write(seed.toPath(), ("d4:infod6:lengthi5e4:name8:done.txt12:piece lengthi16384e"
                + "6:pieces20:abcdefghijklmnopqrstee").getBytes(StandardCharsets.US_ASCII));
        assertTrue(torrent.addTorrentSimple(seed.getPath(), dir.getPath()));
        torrent.checkAlert(app); // what the engine's one-second timer calls
        idle(1);

        // Reads the notification posted under id 257. Its text must be the finished file's name.
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(257);
        assertEquals("done.txt", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // From API 26 on, the channel sets the sound and vibration.
        assertEquals("NOTI_CHANNEL_HIGH", alert.getChannelId());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n\ndone.txt"));

        // A few more seconds let the shutdown-when-completed setting stop the engine.
        idle(3);
        assertFalse("shut down once nothing is left", torrent.isStarted());
    }

    @Test
    public void bootStartsTheEngineAndTheSharesAsSet() {
        // Stopping the engine first means isStarted can only be true afterwards because of the
        // boot broadcast.
        Torrent.getInstance().shutdown(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("start_at_boot", true).putBoolean("start_at_boot_http", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Torrent.getInstance().isStarted());
        boolean share = false;
        // Each call removes one recorded service start, in order. The loop drains them all and
        // looks for the share service among them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            share |= started.getComponent().getClassName().equals(ShareHTTPService.class.getName());
        assertTrue("the HTTP share is started", share);
    }

    @Test
    public void crashIsWrittenThenSentAndDeletedByTheReportScreen() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("ok"));
        // Bound to loopback; port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Points the report upload at the mock server; the request checked below must arrive
        // there.
        System.setProperty("zdownload.report.url", server.url("/report").toString());
        // The crash file is expected in external storage, named after the package.
        File report = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "_crash.txt");

        // The handler ends the process once the report screen is started; the exit is refused here.
        SecurityManager system = System.getSecurityManager();
        // checkPermission is left empty so every other check passes, including putting back the
        // old manager later. Only exit throws, and the message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the installed default handler directly, with an exception made here, on the
            // current thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException exit) {
            // The handler asked to exit with status 1 after starting the report screen.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // Put back in finally, so later tests can exit normally even if an assertion above
            // fails.
            System.setSecurityManager(system);
        }
        // The file must hold the exception's text before the report screen runs.
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: boom"));

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("com.priroren.REPORT_EXCEPTION_LOG", screen.getAction());
        // Creating the activity starts the upload; takeRequest waits up to 10 s for it to reach
        // the server.
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, screen).create().get();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getBody().readUtf8().contains("IllegalStateException: boom"));
        // Once the report has been received, the crash file must be gone.
        assertFalse(report.exists());
        // Waits up to 100 rounds of 50 ms, idling the looper each round so the upload's result can
        // finish the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The property and server are cleared so they cannot affect later tests.
        System.clearProperty("zdownload.report.url");
        server.shutdown();
    }
}
