/*
 * Drives the app through SettingsScreen to check when downloads are held back. Network changes
 * come from SettingsScreen.connect and battery changes from battery(), and both flip the engine's
 * session pause, which paused() reads back. Each test starts the app fresh through
 * SettingsScreen.start or open, which rebuilds AppSettings so it hears the preference writes the
 * test makes. Settings change either by tapping rows or by writing preferences directly. The
 * checks read the pause flag, the block reason, the wake lock, or
 * NetworkStateMonitor.isDownloadAllowed for each usage value.
 */
package com.priroren.zdownload.setting;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.ConnectivityManager.TYPE_WIMAX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.DownloadStatusFragment;
import com.priroren.zdownload.setting.list.WifiHistoryList;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When downloads may run: the network usage policy with the Wi-Fi history, and the power policy. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPolicyTest {

    /**
     * Reads the engine's pause flag, which is the effect of the network and power policies that
     * these tests observe.
     */
    private static boolean paused() {
        return Torrent.getInstance().isSessionPaused();
    }

    @Test
    public void networkChangesStopAndAllowDownloads() {
        SettingsScreen.start("downloads");
        // Mobile with an empty SSID and no VPN; under the default usage the session must be paused
        // once this broadcast has been handled.
        SettingsScreen.connect(TYPE_MOBILE, "", false);
        assertTrue("Wi-Fi or Ethernet only, by default", paused());

        SettingsScreen.connect(TYPE_WIFI, "policy-home", false);
        assertFalse(paused());
        // The Wi-Fi history is checked for the SSID wrapped in quotes, not for the bare name.
        assertTrue(WifiHistoryList.getInstance().contains("\"policy-home\""));

        // Usage 3 is the whitelist choice (see the table in eachNetworkUsageAllowsItsOwnNetworks).
        // The stored list string holds the two quoted names policy-home and policy-office.
        AppSettings.setStringPref("download_network_usage", "3");
        AppSettings.setStringPref("wifi_white_list", "\"policy-home\"V=I=X\"policy-office\"");
        // A Wi-Fi name missing from the list pauses the session, although plain Wi-Fi was enough
        // under usage 0 above.
        SettingsScreen.connect(TYPE_WIFI, "policy-cafe", false);
        assertTrue("not on the whitelist", paused());
        SettingsScreen.connect(TYPE_WIFI, "policy-office", false);
        assertFalse(paused());
    }

    @Test
    public void powerPolicyStopsAndAllowsDownloads() {
        SettingsScreen screen = SettingsScreen.open();
        SettingsScreen.connect(TYPE_WIFI, "power-net", false);
        // Discharging at 50% with the default power settings does not block, which gives a
        // baseline before any power row is touched.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        assertFalse(paused());

        // Turning on power-supplied-only while discharging pauses the session and sets the block
        // reason to the no-power text. Charging then lifts the block.
        screen.click("power_management_power_supplied_only");
        assertTrue(paused());
        assertEquals(screen.activity.getString(R.string.app_no_power_supplied_desc), AppSettings.getInstance().getDownloadBlockReason());
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
        assertFalse(paused());

        // The second tap turns power-supplied-only off again, so only the battery minimum is in
        // play. The level of 50 is below the minimum of 60, so the session pauses with the
        // battery-level reason.
        screen.click("power_management_power_supplied_only");
        screen.seek("power_management_min_battery_level", 60);
        assertTrue(paused());
        assertEquals(screen.activity.getString(R.string.app_battery_level_row_policy_desc), AppSettings.getInstance().getDownloadBlockReason());
        // A level of 60 equals the minimum and lifts the block even while discharging, so the
        // threshold is inclusive. The reason then reads null.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 60);
        assertFalse(paused());
        assertNull(AppSettings.getInstance().getDownloadBlockReason());
    }

    @Test
    public void theScreenLockIsReleasedWhenItsSettingIsTurnedOffWhileTorrentsRun() throws Exception {
        SettingsScreen screen = SettingsScreen.open();
        // Writes a test torrent to the cache dir and adds it so that a torrent is running. Posting
        // the status-changed notification and idling come before the check that the dim wake lock
        // is held.
        File torrent = TestTorrents.write(RuntimeEnvironment.getApplication().getCacheDir(), "awake", 100);
        Torrent.getInstance().addTorrentSimple(torrent.getPath(), torrent.getParent());
        NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
        SettingsScreen.idle();
        assertTrue(AppSettings.getInstance().dimWakeLock.isHeld());

        // Tapping the wake-lock row while the torrent still runs must release the lock at once and
        // clear FLAG_KEEP_SCREEN_ON from the activity window.
        screen.click("power_management_enable_wakelock");
        assertFalse(AppSettings.getInstance().dimWakeLock.isHeld());
        assertEquals(0, screen.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clears the added torrent, because the engine singleton carries over to later tests.
        TestTorrents.reset();
    }

    /**
     * Uses a scale of 100 so that level reads directly as a percent, then idles so the app's
     * receivers have run before the caller checks.
     */
    private static void battery(int status, int level) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        SettingsScreen.idle();
    }

    @Test
    public void quickSettingsOfTheDownloadListHoldTheNetworkChoices() {
        // Opens the downloads tab and reaches its quick settings through the list toolbar's menu
        // action. It then wraps the child TorrentSettingFragment in a SettingsScreen, so its rows
        // are tapped just like those of the main settings.
        MainActivity activity = SettingsScreen.start("downloads");
        DownloadStatusFragment list = TestTorrents.find(activity, DownloadStatusFragment.class);
        Toolbar toolbar = (Toolbar) list.getView().findViewById(R.id.toolbarNormal);
        toolbar.getMenu().performIdentifierAction(R.id.menu_download_status_toolbar_simple_settings, 0);
        SettingsScreen.idle();

        SettingsScreen quick = new SettingsScreen(activity,
                TestTorrents.find(list.getChildFragmentManager().getFragments(), TorrentSettingFragment.class));
        assertArrayEquals(activity.getResources().getStringArray(R.array.app_setting_entries_download_network_usage),
                ((ListPreference) quick.pref("download_network_usage")).getEntries());
        // The whitelist row stays disabled until usage 3 is chosen. Choosing it stores 3, enables
        // the row, and makes coarse location the last permission requested.
        assertFalse(quick.pref("wifi_white_list").isEnabled());
        quick.choose("download_network_usage", 3);
        assertEquals(3, AppSettings.getIntPref("download_network_usage", 0));
        assertTrue(quick.pref("wifi_white_list").isEnabled());
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachNetworkUsageAllowsItsOwnNetworks() {
        // A null menu key leaves out the extra, so the app opens on its default tab; only the
        // static policy check is used after this.
        SettingsScreen.start(null);
        // usage: 0 Wi-Fi/Ethernet, 1 + WiMAX, 2 any, 3 whitelist, 4 Wi-Fi/Ethernet through a VPN, 5 VPN
        assertAllowed(TYPE_ETHERNET, false, true, true, true, false, false, false);
        // WiMAX passes under usages 1 and 2 but not under usage 0, the whitelist, or either VPN
        // usage.
        assertAllowed(TYPE_WIMAX, false, false, true, true, false, false, false);
        assertAllowed(TYPE_MOBILE, false, false, false, true, false, false, false);
        // Mobile with a VPN beside it also passes usage 5, but not usage 4, which needs Wi-Fi or
        // Ethernet under the VPN.
        assertAllowed(TYPE_MOBILE, true, false, false, true, false, false, true);
        // Wi-Fi with a VPN passes every usage except 3, because no whitelist holds rule-net yet.
        assertAllowed(TYPE_WIFI, true, true, true, true, false, true, true);
        // With rule-net in the list, plain Wi-Fi passes usage 3. The list at the next write holds
        // only rule-net-2, and usage 3 then fails, so names match whole and quoted rather than by
        // prefix.
        AppSettings.setStringPref("wifi_white_list", "\"rule-a\"V=I=X\"rule-net\"");
        assertAllowed(TYPE_WIFI, false, true, true, true, true, false, false);
        AppSettings.setStringPref("wifi_white_list", "\"rule-net-2\"");
        assertAllowed(TYPE_WIFI, false, true, true, true, false, false, false);
    }

    /**
     * Connects once with SSID rule-net and the given VPN flag, then writes each usage index as a
     * string preference and compares the result with the expected flag. The failure message names
     * the type, the VPN and the usage, so a mismatch points at one cell of the table.
     */
    private static void assertAllowed(int type, boolean vpn, boolean... byUsage) {
        SettingsScreen.connect(type, "rule-net", vpn);
        // The usage preference is rewritten in each round without a new connectivity broadcast.
        // This relies on isDownloadAllowed reading the stored usage when it is called.
        for (int usage = 0; usage < byUsage.length; usage++) {
            AppSettings.setStringPref("download_network_usage", "" + usage);
            assertEquals("type " + type + (vpn ? " + VPN" : "") + ", usage " + usage, byUsage[usage],
                    NetworkStateMonitor.isDownloadAllowed());
        }
    }
}
