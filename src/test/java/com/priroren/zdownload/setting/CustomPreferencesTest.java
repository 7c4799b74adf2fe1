/*
 * Exercises the settings rows built on the app's own preference classes through SettingsScreen.
 * For each row it checks where the value lands, either the AppSettings preferences or the engine
 * as recorded by ShadowTorrent, and the summary the row shows. Seek-bar rows turn their position
 * into the stored unit and the summary's form. The schedule rows write the "enabled:hour:minute"
 * and weekday strings and set the start alarm. The Wi-Fi whitelist offers networks from the Wi-Fi
 * history, the port and tracker rows check and tidy their text, and the path rows go through the
 * app's file chooser.
 */
package com.priroren.zdownload.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.priroren.zdownload.R;
import com.priroren.zdownload.ShadowTorrent;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.setting.list.WifiHistoryList;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings rows of the app's own preference classes: seek bars, time and days, lists, ports, trackers, paths. */
@RunWith(RobolectricTestRunner.class)
public class CustomPreferencesTest {

    private static ShadowTorrent engine() {
        // Shadow.extract returns the Robolectric shadow bound to the Torrent singleton, through
        // which the tests read what was set for a named engine setting.
        return Shadow.extract(Torrent.getInstance());
    }

    @Test
    public void seekBarRowsStoreTheirValueAndShowItInTheirOwnForm() {
        SettingsScreen screen = SettingsScreen.open();
        screen.seek("torrent_bandwidth_max_download_rate", 100);
        // The row works in KB/s and the engine gets bytes: 100 becomes 102400, and the summary
        // prints the rate with one decimal.
        assertEquals(100 * 1024, engine().setting("DownloadLimit"));
        assertEquals("100.0 KB/s", screen.pref("torrent_bandwidth_max_download_rate").getSummary().toString());

        // Zero connections shows the unlimited text instead of a number.
        screen.seek("torrent_bandwidth_max_number_of_connections_v2", 0);
        assertEquals(0, engine().setting("MaxConnection"));
        assertEquals(screen.activity.getString(R.string.app_setting_unlimited),
                screen.pref("torrent_bandwidth_max_number_of_connections_v2").getSummary().toString());

        // The share ratio bar steps in tenths: position 25 stores 2.5.
        screen.seek("torrent_share_ratio_limit", 25);
        assertEquals(2.5f, engine().setting("ShareRatioLimit"));
        assertEquals("2.5", screen.pref("torrent_share_ratio_limit").getSummary().toString());
        screen.seek("torrent_share_ratio_limit", 0);
        // Position 0 sends 1000000 to the engine instead of 0.
        assertEquals("0 is no limit", 1000000f, engine().setting("ShareRatioLimit"));

        // Battery level goes to AppSettings, not to the engine, and its summary adds a percent
        // sign.
        screen.seek("power_management_min_battery_level", 30);
        assertEquals(30, AppSettings.getIntPref("power_management_min_battery_level", 0));
        assertEquals("30 %", screen.pref("power_management_min_battery_level").getSummary().toString());

        // a tap on the value takes a typed number; one outside minValue..max is ignored
        screen.click("torrent_session_auto_manage_interval");
        Dialog dialog = screen.dialogOf("torrent_session_auto_manage_interval");
        // Tapping the shown value "30 s" opens a dialog for a typed number.
        SettingsScreen.withText(dialog.getWindow().getDecorView(), "30 s").performClick();
        // 4 lies below this row's minimum, so it is ignored and the 45 typed next is the one that
        // counts.
        typeInLastEditDialog("4");
        typeInLastEditDialog("45");
        // Progress counts from the row's minimum of 5, so 45 shows as 40.
        assertEquals(40, ((SeekBar) SettingsScreen.find(dialog.getWindow().getDecorView(), SeekBar.class)).getProgress());
        SettingsScreen.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK sends the typed 45 on to the engine.
        assertEquals(45, engine().setting("AutoManageInterval"));
    }

    @Test
    public void seekBarOkWithoutMovingKeepsTheShownValue() {
        // 0..100 at 0: opening the dialog moves neither the bar's max nor its progress
        SettingsScreen screen = SettingsScreen.open();
        screen.click("power_management_min_battery_level");
        Dialog dialog = screen.dialogOf("power_management_min_battery_level");
        ((SeekBar) SettingsScreen.find(dialog.getWindow().getDecorView(), SeekBar.class)).setProgress(30);
        // Cancelling after moving the bar to 30 discards the move.
        SettingsScreen.press(dialog, DialogInterface.BUTTON_NEGATIVE);

        screen.click("power_management_min_battery_level");
        // OK on a freshly opened dialog stores what the dialog shows, still 0 and not the
        // cancelled 30.
        SettingsScreen.press(screen.dialogOf("power_management_min_battery_level"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AppSettings.getIntPref("power_management_min_battery_level", -1));
        // 0 on this row shows the disabled text rather than "0 %".
        assertEquals(screen.activity.getString(R.string.app_setting_disabled),
                screen.pref("power_management_min_battery_level").getSummary().toString());
    }

    /**
     * Fills the most recent number dialog and confirms it with its own OK button, then idles so
     * the value reaches the seek-bar dialog.
     */
    private static void typeInLastEditDialog(String text) {
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText(text);
        edit.findViewById(R.id.btnOK).performClick();
        SettingsScreen.idle();
    }

    @Test
    public void timeAndDaysSetTheSchedule() {
        SettingsScreen screen = SettingsScreen.open();
        screen.click("scheduling_start_time");
        Dialog dialog = screen.dialogOf("scheduling_start_time");
        ((CheckBox) SettingsScreen.find(dialog.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        TimePicker picker = (TimePicker) SettingsScreen.find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(5);
        SettingsScreen.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Hour and minute are stored unpadded, as "true:7:5", while the summary pads the minute
        // and uses a 12-hour clock.
        assertEquals("true:7:5", AppSettings.getStringPref("scheduling_start_time", ""));
        assertEquals("7:05 AM", screen.pref("scheduling_start_time").getSummary().toString());

        AlarmManager alarms = (AlarmManager) screen.activity.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // Confirming the time sets the start alarm for the next 7:05, today or tomorrow, so its
        // trigger lies in the future.
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        screen.click("scheduling_repeat_type");
        ListView days = ((android.app.AlertDialog) screen.dialogOf("scheduling_repeat_type")).getListView();
        // Position i stores i+1 in Calendar's numbering: positions 1 and 4 give 2 (Monday) and 5
        // (Thursday).
        SettingsScreen.chooseItem(days, 1);
        SettingsScreen.chooseItem(days, 4);
        SettingsScreen.press(screen.dialogOf("scheduling_repeat_type"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2,5", AppSettings.getStringPref("scheduling_repeat_type", ""));
        assertEquals("Mon, Thu", screen.pref("scheduling_repeat_type").getSummary().toString());
        // isScheduledDay reads the weekday list just stored.
        assertTrue(AppSettings.isScheduledDay(Calendar.MONDAY));
        assertFalse(AppSettings.isScheduledDay(Calendar.TUESDAY));
        // With a start time and days set, the parent scheduling row shows the enabled text.
        assertEquals(screen.activity.getString(R.string.app_setting_scheduling_enabled),
                screen.pref("scheduling_app_start_shutdown").getSummary().toString());
    }

    @Test
    public void whitelistPicksNetworksFromTheWifiHistory() {
        SettingsScreen screen = SettingsScreen.open();
        // Connecting to a Wi-Fi network records its SSID in the Wi-Fi history, wrapped in quotes
        // as Android reports it.
        SettingsScreen.connect(ConnectivityManager.TYPE_WIFI, "lab-net", false);
        assertTrue(WifiHistoryList.getInstance().contains("\"lab-net\""));
        WifiHistoryList.getInstance().addItem("\"guest-net\"");
        // The network usage summary names the connected network.
        assertTrue(screen.pref("download_network_usage").getSummary().toString().contains("lab-net"));

        screen.choose("download_network_usage", 3);
        screen.click("wifi_white_list");
        android.app.AlertDialog dialog = (android.app.AlertDialog) screen.dialogOf("wifi_white_list");
        ListView list = dialog.getListView();
        // Rows are picked by their SSID text, so their order in the list does not matter.
        for (int i = 0; i < list.getCount(); i++) {
            String ssid = list.getItemAtPosition(i).toString();
            if (ssid.equals("\"lab-net\"") || ssid.equals("\"guest-net\""))
                SettingsScreen.chooseItem(list, i);
        }
        SettingsScreen.press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The chosen SSIDs are joined by V=I=X with their quotes kept, while the summary joins
        // them with a comma and a space.
        assertEquals("\"lab-net\"V=I=X\"guest-net\"", AppSettings.getStringPref("wifi_white_list", ""));
        assertEquals("\"lab-net\", \"guest-net\"", screen.pref("wifi_white_list").getSummary().toString());
        // lab-net is both connected and whitelisted.
        assertTrue("the connected network is on the list", NetworkStateMonitor.isDownloadAllowed());
    }

    @Test
    public void portRowsTakeOnlyPortsAndTrackersAreCleanedUp() {
        SettingsScreen screen = SettingsScreen.open();
        // 65535, the highest accepted port, is stored and reaches the engine.
        screen.enter("torrent_connection_listening_port", "65535");
        assertEquals(65535, engine().setting("Port"));
        // 0, 65536 and non-numeric text are each refused, so 65535 stays stored and a port range
        // toast is shown.
        for (String wrong : new String[] { "0", "65536", "port" }) {
            screen.enter("torrent_connection_listening_port", wrong);
            assertEquals(wrong, "65535", AppSettings.getStringPref("torrent_connection_listening_port", ""));
        }
        assertEquals(screen.activity.getString(R.string.app_error_port_range), ShadowToast.getTextOfLatestToast());
        screen.enter("torrent_connection_listening_port", "80");
        // 80 passes the 1 to 65535 check, yet the engine is sent 6933.
        assertEquals("below 1024 the engine keeps its default", 6933, engine().setting("Port"));

        // The text is split on whitespace: empty entries are dropped, the ftp entry is rejected
        // and the repeated udp entry is kept once, and the two left are joined by a newline.
        screen.enter("torrent_default_trackers", "udp://a.example:80\n\nhttp://b.example/announce  ftp://c.example udp://a.example:80");
        assertEquals("udp://a.example:80\nhttp://b.example/announce", AppSettings.getStringPref("torrent_default_trackers", ""));
        // The summary shows the count of 2 through a format string, and the row's own text becomes
        // the cleaned list.
        assertEquals(screen.activity.getString(R.string.app_setting_torrent_default_trackers_format, 2),
                screen.pref("torrent_default_trackers").getSummary().toString());
        assertEquals("udp://a.example:80\nhttp://b.example/announce", ((EditTextPreference) screen.pref("torrent_default_trackers")).getText());
    }

    @Test
    public void pathPickersStoreTheChosenFolder() {
        SettingsScreen screen = SettingsScreen.open();
        // movies is created under the current download path, so the chooser lists it.
        File movies = new File(AppSettings.getInstance().getDownloadPath(), "movies");
        movies.mkdirs();
        screen.click("download_path");
        FileChooserDialog chooser = (FileChooserDialog) screen.activity.getSupportFragmentManager().findFragmentByTag("");
        ListView files = (ListView) chooser.getDialog().findViewById(R.id.listView);
        for (int i = 0; i < files.getCount(); i++) {
            // Each row view is built from the adapter so the one showing movies can be found and
            // clicked.
            View row = files.getAdapter().getView(i, null, files);
            if (SettingsScreen.withText(row, "movies") != null) {
                files.performItemClick(row, i, i);
                break;
            }
        }
        SettingsScreen.idle();
        // Clicking the movies row enters that folder, and OK then stores the folder the chooser is
        // showing.
        chooser.getDialog().findViewById(R.id.btnOK).performClick();
        SettingsScreen.idle();
        assertEquals(movies.getAbsolutePath(), AppSettings.getStringPref("download_path", ""));
        assertEquals(movies.getAbsolutePath(), screen.pref("download_path").getSummary().toString());
        // A torrent added after the change gets movies as its save path, so the engine uses the
        // new setting.
        Torrent.getInstance().addTorrentSimple("magnet:?xt=urn:btih:5e77140000000000000000000000000000000016&dn=x", null);
        assertEquals("new torrents land there", movies.getAbsolutePath(),
                Torrent.getInstance().getTorrentInfo("5e77140000000000000000000000000000000016").get("save_path"));

        screen.click("download_path_torrents_remote");
        // Choosing the first option of the remote torrents row shows the pro feature message.
        SettingsScreen.chooseItem(((android.support.v7.app.AlertDialog) screen.lastDialog()).getListView(), 0);
        assertTrue(SettingsScreen.texts(screen.lastDialog()).contains(screen.activity.getString(R.string.app_pro_feature_message)));
    }
}
