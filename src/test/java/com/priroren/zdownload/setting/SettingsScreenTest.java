/*
 * Taps each settings row through SettingsScreen and checks its effect where it lands: engine
 * values through the ShadowTorrent of the Torrent singleton, services started or stopped on the
 * shadow application, a scheduled RSS job, stored preferences, shown dialogs and activity
 * restarts. Pro-gated rows are checked by their pro message dialog and by their values staying
 * unchanged. Each test opens a fresh app through SettingsScreen.open, which rebuilds AppSettings,
 * while the engine and the other singletons carry over between tests.
 */
package com.priroren.zdownload.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.ShadowTorrent;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserActivity;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.service.FileWatcherService;
import com.priroren.zdownload.service.WebInterfaceService;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The settings tab (menu key "setting"): rows, their effects, the pro gates, reset, theme, language, info screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Extracts the shadow of the Torrent singleton; its setting(name) is read as the value the app
     * last applied under that name.
     */
    private static ShadowTorrent engine() {
        return Shadow.extract(Torrent.getInstance());
    }

    private static String proMessage() {
        return RuntimeEnvironment.getApplication().getString(R.string.app_pro_feature_message);
    }

    @Test
    public void rowsShowTheirValuesAndChangesReachTheEngine() {
        SettingsScreen screen = SettingsScreen.open();

        // A typed port reaches the engine as an int and also shows as the row summary.
        screen.enter("torrent_connection_listening_port", "7001");
        assertEquals(7001, engine().setting("Port"));
        assertEquals("7001", screen.pref("torrent_connection_listening_port").getSummary().toString());

        // Incoming encryption reaches the engine as an int pair under ProtocolEnc: entry 2 gives
        // {2, 1}, and the summary reads Disabled.
        screen.choose("torrent_torrent_encryption_in", 2);
        assertArrayEquals(new int[] { 2, 1 }, (int[]) engine().setting("ProtocolEnc"));
        assertEquals("Disabled", screen.pref("torrent_torrent_encryption_in").getSummary().toString());

        // Storage mode entry 1 gives engine mode 2, so list positions are not passed on unchanged.
        screen.choose("torrent_directories_storage_mode", 1);
        assertEquals(2, Torrent.getInstance().getStorageMode());

        // Each tap toggles the checkbox, and the engine's flag follows in both directions.
        screen.click("torrent_torrent_enable_peer_exchange");
        assertFalse(Torrent.getInstance().isEnabled("torrent_torrent_enable_peer_exchange"));
        screen.click("torrent_torrent_enable_peer_exchange");
        assertTrue(Torrent.getInstance().isEnabled("torrent_torrent_enable_peer_exchange"));

        // The proxy address is stored first, but the pro gate keeps the proxy off, so element 0 of
        // the engine's Proxy value stays 0.
        screen.enter("torrent_connection_proxy_server_address", "127.0.0.1");
        screen.click("torrent_connection_enable_proxy");
        assertTrue("pro-locked", SettingsScreen.texts(screen.lastDialog()).contains(proMessage()));
        assertFalse(((CheckBoxPreference) screen.pref("torrent_connection_enable_proxy")).isChecked());
        assertEquals("no proxy while it is off", 0, ((Object[]) engine().setting("Proxy"))[0]);

        // The I2P proxy has no gate: with its address set, enabling it gives the engine the
        // address joined with port 4444.
        screen.enter("torrent_connection_proxy_server_address_i2p", "127.0.0.1");
        screen.click("torrent_connection_enable_proxy_i2p");
        assertEquals("127.0.0.1:4444", engine().setting("I2PProxy"));
    }

    @Test
    public void webInterfaceAndWatchFoldersStartAndStop() {
        SettingsScreen screen = SettingsScreen.open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Each tap toggles the row. started and stopped consume the shadow's intent queues, so
        // each check sees only the intents recorded since the previous one.
        screen.click("torrent_web_interface_enable");
        assertTrue(started(app, WebInterfaceService.class));
        screen.click("torrent_web_interface_enable");
        assertTrue(stopped(app, WebInterfaceService.class));

        // Tapping the path row opens the file chooser under the tag "". Its OK button stores a
        // non-empty path, and this is done before the watch switch is turned on.
        screen.click("torrent_directories_watch_incoming_path");
        FileChooserDialog chooser = (FileChooserDialog) screen.activity.getSupportFragmentManager().findFragmentByTag("");
        chooser.getDialog().findViewById(R.id.btnOK).performClick();
        SettingsScreen.idle();
        assertFalse(AppSettings.getStringPref("torrent_directories_watch_incoming_path", "").isEmpty());
        screen.click("torrent_directories_enable_watch_incoming_path");
        assertTrue(started(app, FileWatcherService.class));
        screen.click("torrent_directories_enable_watch_incoming_path");
        assertTrue(stopped(app, FileWatcherService.class));
    }

    /**
     * Pops started intents until one targets the given service. The intents before it are
     * consumed, and a false result means the queue was emptied.
     */
    private static boolean started(ShadowApplication app, Class<?> service) {
        for (Intent intent; (intent = app.getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    /**
     * Does the same over the queue of stopped services.
     */
    private static boolean stopped(ShadowApplication app, Class<?> service) {
        for (Intent intent; (intent = app.getNextStoppedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    @Test
    public void feedChecksFollowThePeriod() {
        SettingsScreen screen = SettingsScreen.open();
        RssFeed feed = new RssFeed();
        feed.name = "Feed";
        // Stores one feed before the update rows are changed.
        RssFeedManager.getInstance().getFilterStore().insert("http://127.0.0.1:9/feed.xml", feed);
        JobScheduler jobs = (JobScheduler) screen.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Period entry 3 leads to job id 16 with a 15-minute interval in the JobScheduler, while
        // entry 0 cancels that job.
        screen.click("rss_feed_update_only_filter");
        screen.choose("rss_feed_update_period", 3);
        SettingsScreen.idle();
        JobInfo job = jobs.getPendingJob(16);
        assertNotNull(job);
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());

        screen.choose("rss_feed_update_period", 0);
        SettingsScreen.idle();
        assertNull(jobs.getPendingJob(16));
    }

    @Test
    public void resetAllReturnsTheDefaultsAndKeepsTheFolders() {
        SettingsScreen screen = SettingsScreen.open();
        // Progress 8 is stored as 9, and 3 is the fallback the read is later compared against.
        screen.seek("torrent_session_active_downloads", 8);
        assertEquals(9, AppSettings.getIntPref("torrent_session_active_downloads", 3));

        ((View) SettingsScreen.withText(screen.activity.getWindow().getDecorView(),
                screen.activity.getString(R.string.app_setting_reset_all)).getParent()).performClick();
        SettingsScreen.idle();
        // The reset row is found by its label text, and the label's parent is clicked. The
        // positive button of the confirm dialog then runs the reset.
        SettingsScreen.press(screen.lastDialog(), DialogInterface.BUTTON_POSITIVE);

        // After the reset the key is gone from the default shared preferences, so the read returns
        // its fallback of 3. download_path still matches AppSettings' download path, and a restart
        // notice is shown.
        assertEquals(3, AppSettings.getIntPref("torrent_session_active_downloads", 3));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen.activity).contains("torrent_session_active_downloads"));
        assertEquals(AppSettings.getInstance().getDownloadPath(), AppSettings.getStringPref("download_path", null));
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(screen.activity.getString(R.string.app_setting_changed_and_restart)));
    }

    @Test
    public void themeAndLanguageChangesRestartTheScreen() {
        SettingsScreen screen = SettingsScreen.open();
        // Language entry 1 is stored as en both in the default preferences and in second_pref, and
        // a restart notice is shown while the activity keeps running.
        screen.choose("preferred_language", 1);
        assertEquals("en", AppSettings.getStringPref("preferred_language", ""));
        assertEquals("en", screen.activity.getSharedPreferences("second_pref", Context.MODE_PRIVATE).getString("preferred_language", ""));
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(screen.activity.getString(R.string.app_setting_need_restart)));

        // Theme entry 1 finishes the activity at once. After one second of looper time a
        // MainActivity restart intent is found, and an activity built from it has ThemeDark and
        // the en locale, so both choices outlast the restart.
        screen.choose("general_theme", 1);
        assertTrue(screen.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        Activity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.ThemeDark, (int) shadowOf(again).callGetThemeResId());
        assertEquals(new Locale("en"), again.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void aboutLicenceAndPermissionScreensOpen() {
        SettingsScreen screen = SettingsScreen.open();
        String licence = CommonUtils.readAssetToString(screen.activity, "license.txt");
        // The licence must be non-blank, because an empty string would make the contains() check
        // below pass for any dialog.
        assertFalse(licence.trim().isEmpty());
        screen.click("app_info_license");
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(licence));

        // About starts BrowserActivity with a url extra that points at the app_about.html asset,
        // which must contain a body tag.
        screen.click("app_info_about");
        Intent about = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), about.getComponent().getClassName());
        String url = about.getStringExtra("url");
        assertTrue(url, url.startsWith("file:///android_asset/app_about.html"));
        assertTrue(CommonUtils.readAssetToString(screen.activity, "app_about.html").contains("<body>"));

        // Choosing the whitelist usage here also requests coarse location and enables the
        // whitelist row.
        screen.choose("download_network_usage", 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, request.requestedPermissions);
        assertTrue(screen.pref("wifi_white_list").isEnabled());
    }

    @Test
    public void proLockedRowsShowTheProMessage() {
        SettingsScreen screen = SettingsScreen.open();
        for (String key : new String[] { "start_at_boot", "torrent_use_ip_filter", "torrent_web_interface_enable_auth",
                "backup_restore_from_file" }) {
            // Each gated row shows the pro dialog, which is closed with its positive button before
            // the next row is tapped.
            screen.click(key);
            Dialog dialog = screen.lastDialog();
            assertTrue(key, SettingsScreen.texts(dialog).contains(proMessage()));
            SettingsScreen.press(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        // A gated list choice shows the pro message, and the read gives 1, whether that value is
        // stored or is the fallback.
        screen.choose("torrent_directories_action_completed", 0);
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(proMessage()));
        assertEquals("1", AppSettings.getStringPref("torrent_directories_action_completed", "1"));
        // The user agent row is disabled and uses the pro row layout, and start_at_boot is still
        // false after its gated tap above.
        assertFalse(screen.pref("torrent_user_agent").isEnabled());
        assertEquals(R.layout.app_setting_item_pro, screen.pref("torrent_user_agent").getLayoutResource());
        assertFalse(AppSettings.getBooleanPref("start_at_boot", false));
    }
}
