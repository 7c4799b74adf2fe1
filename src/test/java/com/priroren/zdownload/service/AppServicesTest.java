/*
 * Checks the engine's foreground service and the watch-folder service under Robolectric. The first
 * test puts one HTTP download and one magnet torrent into the shared managers, then builds
 * TorrentService and reads its last foreground notification. It then sends actions by title
 * through tap and checks that the torrent and the download pause and resume, and that shutdown
 * stops both the engine and the service. The second test turns on a watched folder through the
 * preferences and starts FileWatcherService from the intent that applyWatchFolders sent. It then
 * hands the service's observer a write event for a torrent file dropped into the folder.
 */
package com.priroren.zdownload.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The engine's foreground service with its notification actions, and the watch-folder service. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock, so that posted and delayed work due in that time runs.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Object paused(String hash) {
        // Reads the is_paused entry of the engine's status map for one torrent.
        return Torrent.getInstance().getTorrentStatusWithHash(hash).get("is_paused");
    }

    private boolean stopped(Class<?> service) {
        // Drains the recorded stopped-service intents, so a later call sees only services stopped
        // after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName()))
                return true;
        }
        return false;
    }

    /** Taps the notification's action with this title. */
    private void tap(TorrentService service, int title) throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            // Each action whose title matches the string is sent, and two looper seconds then let
            // the service act on it.
            if (action.title.toString().equals(app.getString(title)))
                action.actionIntent.send();
        }
        idle(2);
    }

    @Test
    public void ongoingNotificationListsTorrentsAndItsActionsPauseResumeAndShutDown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_network_usage", "2").commit();
        MockWebServer server = new MockWebServer();
        // The server accepts the request but never answers, so the download stays in progress for
        // the whole test.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // Port 0 lets the system choose a free port; server.url then builds the address on that
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        DownloadItem download = new DownloadItem(null, server.url("/file.bin").toString(), "file.bin", null, null);
        DownloadManager.getInstance().addItem(download);
        String hash = Torrent.getInstance().openMagnetLink(
                "magnet:?xt=urn:btih:5a8ce26e8a19a877d8ccc927fcc18e34e1f5ff67&dn=notified", app.getFilesDir().getPath(), false);
        idle(2); // the engine's counts are cached for a second

        TorrentService service = Robolectric.buildService(TorrentService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The summary must count at least one download; [1-9]\d* rejects zero and leading zeros.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Downloading: [1-9]\\d*, Seeding: \\d+"));
        List<CharSequence> lines = Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Each line is the torrent's status text, a dash, and its display name from the dn
        // parameter.
        assertTrue(lines.toString(), lines.contains(app.getString(R.string.app_torrent_status_downloading_metadata) + " - notified"));

        tap(service, R.string.app_pause_all);
        assertEquals(true, paused(hash));
        assertTrue(download.isStopped());
        tap(service, R.string.app_resume_all);
        assertEquals(false, paused(hash));
        assertTrue(download.isDownloading());
        // The download and the server are removed before shutdown so they do not stay in the
        // shared DownloadManager after this test.
        DownloadManager.getInstance().removeItem(download);
        server.shutdown();
        tap(service, R.string.app_shutdown);
        assertFalse(Torrent.getInstance().isStarted());
        assertTrue("the service is stopped", stopped(TorrentService.class));
    }

    @Test
    public void torrentPutIntoAWatchedFolderIsAddedAndDeleted() throws Exception {
        File folder = new File(app.getFilesDir(), "watched");
        folder.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("torrent_directories_enable_watch_incoming_path", true)
                .putString("torrent_directories_watch_incoming_path", folder.getPath())
                .putBoolean("torrent_directories_watch_auto_delete_seed", true).commit();
        AppSettings.getInstance().applyWatchFolders(); // what a change of these settings runs
        // applyWatchFolders starts the watcher with a startService intent, which the shadow
        // records; the same intent is used to build the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FileWatcherService.class.getName(), start.getComponent().getClassName());
        // startCommand passes no flags and start id 1; observers[0], used below, is the watch on
        // the one folder enabled here.
        FileWatcherService service = Robolectric.buildService(FileWatcherService.class, start).create().startCommand(0, 1).get();

        int count = Torrent.getInstance().count();
        File seed = new File(folder, "watched.torrent");
        // A minimal bencoded single-file torrent: an info dictionary with a length, the name
        // watched.txt, a piece length and one 20-byte piece hash.
        Files.write(seed.toPath(), ("d4:infod6:lengthi5e4:name11:watched.txt12:piece lengthi16384e"
                + "6:pieces20:abcdefghijklmnopqrstee").getBytes(StandardCharsets.US_ASCII));
        // What the kernel reports once the file is written (Robolectric's observer reports no CLOSE_WRITE).
        service.observers[0].onEvent(FileObserver.CLOSE_WRITE, seed.getName());
        // One looper second lets the service add the torrent and post its toast.
        idle(1);

        // The count rises by one, the toast names the file from the torrent's info, and the file
        // is gone because auto delete is on.
        assertEquals(count + 1, Torrent.getInstance().count());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_name) + " - "
                + app.getString(R.string.app_torrent_added) + "\r\n\r\nwatched.txt"));
        assertFalse(seed.exists());
    }
}
