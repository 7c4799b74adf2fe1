/*
 * Checks the IP filter. In the screen, a tap on its switch only shows the pro message, so the
 * tests set the preference directly and load rules either through a file picker result or through
 * a download from a MockWebServer. Loading finishes off the main thread, so each check polls with
 * SettingsScreen.waitUntil until Torrent reports the rule count and AppSettings is no longer busy.
 * The download test also checks that the fetched zip is kept and that a later fetch sends
 * If-Modified-Since and loads the kept copy on a 304.
 */
package com.priroren.zdownload.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;

import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IP filter: pro-locked in the screen; behind the lock, loaded from a picked file or downloaded and kept. */
@RunWith(RobolectricTestRunner.class)
public class IpFilterTest {

    @Test
    public void filterFromAPickedFileReachesTheEngine() throws Exception {
        SettingsScreen screen = SettingsScreen.open();
        // The pro gate shows a dialog with the pro message and leaves the box unchecked.
        screen.click("torrent_use_ip_filter");
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(screen.activity.getString(R.string.app_pro_feature_message)));
        assertFalse(((CheckBoxPreference) screen.pref("torrent_use_ip_filter")).isChecked());

        // behind the lock: the filter is on and the file picker gives its result
        AppSettings.setBooleanPref("torrent_use_ip_filter", true);
        // The file holds three ranges, while the checks below expect the engine to count 2 rules.
        File rules = new File(screen.activity.getFilesDir(), "rules.dat");
        Files.write(rules.toPath(), ("1.2.3.0 - 1.2.3.255 , 000 , one\n5.6.7.8 - 5.6.7.9 , 100 , two\n"
                + "9.9.9.9 - 9.9.9.9 , 200 , allowed\n").getBytes("UTF-8"));
        // Delivers a picker result carrying the file's Uri under
        // SettingsFragment.ipFilterRequestCode, as though the user had chosen rules.dat.
        shadowOf(screen.activity).callOnActivityResult(SettingsFragment.ipFilterRequestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(rules)));
        // Polls for up to about 5 s. Also requiring the busy flag to be clear keeps the following
        // assertions from racing a load that is still running.
        SettingsScreen.waitUntil(() -> Torrent.getInstance().getIPFilterCount() == 2 && !AppSettings.getInstance().isIpFilterBusy());
        assertEquals(2, Torrent.getInstance().getIPFilterCount());
        assertEquals(rules.getAbsolutePath(), AppSettings.getStringPref("torrent_ip_filter_path", ""));
        assertEquals(rules.getAbsolutePath(), screen.pref("torrent_ip_filter_path").getSummary().toString());

        // Turning the filter off with a direct preference write, without any row tap, is enough to
        // drop the engine's rules.
        AppSettings.setBooleanPref("torrent_use_ip_filter", false);
        assertEquals("off clears the rules", 0, Torrent.getInstance().getIPFilterCount());
    }

    @Test
    public void downloadedFilterIsKeptAndAskedForAgainWithIfModifiedSince() throws Exception {
        SettingsScreen screen = SettingsScreen.open();
        // The first request is answered with a zipped filter and the second with 304 Not Modified,
        // in that order. The server binds to loopback on a free port.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("a:10.0.0.0-10.0.0.255\nb:11.0.0.0-11.0.0.9\n"))));
        server.enqueue(new MockResponse().setResponseCode(304));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            AppSettings.setBooleanPref("torrent_use_ip_filter", true);
            // The custom URL is entered through its row before autoload is switched on, so the
            // download that autoload triggers goes to this server.
            screen.enter("torrent_ip_filter_autoload_custom_url", server.url("/level1.zip").toString());
            AppSettings.setBooleanPref("torrent_ip_filter_autoload", true);
            RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
            // On the first fetch no copy is kept yet, so no If-Modified-Since header is sent.
            assertNull(first.getHeader("If-Modified-Since"));
            SettingsScreen.waitUntil(() -> Torrent.getInstance().getIPFilterCount() == 2 && !AppSettings.getInstance().isIpFilterBusy());
            assertEquals(2, Torrent.getInstance().getIPFilterCount());
            assertTrue(new File(screen.activity.getFilesDir(), "bt_filter_custom.zip").exists());

            // A forced update right after the download makes no request within 200 ms, because the
            // stored last update time is recent.
            AppSettings.getInstance().updateIpFilter(true);
            assertNull("a copy younger than 15 days is used as it is", server.takeRequest(200, TimeUnit.MILLISECONDS));

            // Clearing the engine's rules and zeroing the last update time make the kept copy
            // count as stale. The next update then asks the server again with If-Modified-Since,
            // and the queued 304 must lead to the kept zip being loaded, so the count returns to
            // 2.
            Torrent.getInstance().setIPFilter(null);
            AppSettings.setLongPref("torrent_ip_filter_last_update_time", 0);
            AppSettings.getInstance().updateIpFilter(true);
            RecordedRequest again = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(again.getHeader("If-Modified-Since"));
            SettingsScreen.waitUntil(() -> Torrent.getInstance().getIPFilterCount() == 2 && !AppSettings.getInstance().isIpFilterBusy());
            assertEquals("not modified: the kept copy is loaded", 2, Torrent.getInstance().getIPFilterCount());
        } finally {
            // Shut down in finally so that a failed assertion does not leave the server running.
            server.shutdown();
        }
    }

    /**
     * Packs text as the single entry level1.p2p of an in-memory zip. Closing the stream before
     * toByteArray writes the zip's closing records, without which the archive would be incomplete.
     */
    private static byte[] zip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("level1.p2p"));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }
}
