/*
 * Holds the app's settings: static helpers read and write the default SharedPreferences, swallow
 * errors and fall back to defaults, and the shared instance pushes each changed preference into
 * the torrent session, file watcher, web interface, proxies and notification bus. getInstance
 * creates one instance lazily, and its constructor runs initialize, which migrates old keys, seeds
 * defaults and registers the object as preference listener and NotificationCenter observer.
 * initialize also listens for battery broadcasts and creates wake and Wi-Fi locks.
 * onSettingChanged dispatches every key, and applyAllSettings and applyTorrentSettings replay it
 * for groups of keys. Battery, charging, network and IP filter state decide whether downloading
 * may run, and an IP filter is loaded from a local file or downloaded and parsed on a worker
 * thread while the session is paused.
 */
package com.priroren.zdownload.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Toast;

import com.velvabex.network.HttpRequester;
import com.galnoto.util.AppInitializer;
import com.galnoto.util.CompressionUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.browser.ProxyConfigurator;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.download.DownloadTabFragment;
import com.priroren.zdownload.filemanager.browser.FileManagerFragment;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.scheduling.TorrentScheduler;
import com.priroren.zdownload.service.FileWatcherService;
import com.priroren.zdownload.service.WebInterfaceService;
import com.priroren.zdownload.setting.preference.MultiSelectListPreference;
import com.priroren.zdownload.setting.preference.TrackersEditTextPreference;
import com.priroren.zdownload.ui.SlidingMenuActivity;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.SdCardAccess;

import com.priroren.zdownload.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements the preference-change listener so that edits to the default preferences reach
 * onSettingChanged. Instance fields mirror a few preferences for quick reads and hold the lock and
 * notification handles shared by the wake-lock and IP filter code.
 */
public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default for rate_measuring_methods whenever the stored value is absent or unreadable.
     */
    private static final int DEFAULT_RATE_METHOD = 2;
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), multiplied up for RSS retention and the
     * 15-day IP filter cache age.
     */
    private static final long DAY_MILLIS = 86400000L;
    /**
     * Assigned only by getInstance; the constructor does not store itself here.
     */
    private static AppSettings instance;
    /**
     * Posted around IP filter work: begin when a load or download starts, end when it finishes or
     * fails, processed after the loaded count has been reported.
     */
    public static final String IP_FILTER_LOAD_BEGIN_NOTI = "NOTI_IP_FILTER_LOAD_BEGIN";
    public static final String IP_FILTER_LOAD_END_NOTI = "NOTI_IP_FILTER_LOAD_END";
    public static final String IP_FILTER_PROCESSED_NOTI = "NOTI_IP_FILTER_PROCESSED";
    /**
     * Name of the separate preference file into which onSettingChanged copies preferred_language.
     */
    public static final String SECOND_PREF_NAME = "second_pref";
    /**
     * Appended to defaultDownloadPath to form the default directory for saved torrent files.
     */
    public static final String TORRENTS_FOLDER_NAME = "__torrents__";

    /**
     * Created in initialize as non-reference-counted locks; they stay null if creation threw, and
     * the try block around each use absorbs that.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager.WakeLock dimWakeLock;
    WifiManager.WifiLock wifiLock;

    /**
     * Set when an IP filter download starts in updateIpFilter and used by IpFilterDownloadListener
     * to show and cancel the progress notification; the builder is null before the first download.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    /**
     * Receives the directory picked in chooseSdCard or chooseDownloadFolder, either from a dialog
     * click or directly when only one SD card exists.
     */
    public static interface FolderSelectListener {
        public void onFolderSelected(File file);
    }

    /**
     * Also serves as the default for web browser hardware acceleration, both when seeding it and
     * when reading it.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Parses the stored sound path; null is returned only when reading or parsing throws.
     */
    public static Uri getCustomNotificationSound() {
        Uri value = null;

        try {
            String path = AppSettings.getStringPref("download_notification_custom_sound_path", "");
            value = Uri.parse(path);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Prefers the public Downloads directory when it exists as a directory, otherwise the app's
     * internal files directory.
     */
    public static String getDefaultDownloadDir() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (folder.exists() && folder.isDirectory()) {
            return folder.getAbsolutePath();
        }

        return AppUtils.getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Maps the stored retention index to milliseconds: the default index 5 gives 30 days =
     * 2,592,000,000 ms and 6 gives 90 days = 7,776,000,000 ms, which fits because DAY_MILLIS is a
     * long. Index 0, and any index outside 0..6, gives -1.
     */
    public static long getRssKeepDurationMillis() {
        int period = AppSettings.getIntPref("rss_feed_keep_rss_items", 5);
        long duration = -1;

        switch (period) {
            case 0:
                duration = -1;
                break;
            case 1:
                duration = DAY_MILLIS;
                break;
            case 2:
                duration = DAY_MILLIS * 2;
                break;
            case 3:
                duration = DAY_MILLIS * 3;
                break;
            case 4:
                duration = DAY_MILLIS * 7;
                break;
            case 5:
                duration = DAY_MILLIS * 30;
                break;
            case 6:
                duration = DAY_MILLIS * 30 * 3;
                break;
        }

        return duration;
    }

    /**
     * Creates the shared instance on the first call. Construction runs initialize, so this first
     * call registers receivers and listeners and needs the AppUtils app context to be ready.
     */
    public static AppSettings getInstance() {
        if (instance == null)
            instance = new AppSettings();

        return instance;
    }

    /**
     * True when no repeat days are stored, the case in which isScheduledDay accepts every day;
     * false if the read throws.
     */
    public static boolean isScheduleRepeatNotSet() {
        try {
            String value = AppSettings.getStringPref("scheduling_repeat_type", "");
            return value.isEmpty();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Only posts the notification; userAgent here is not changed.
     */
    public static void notifyUserAgentChanged() {
        NotificationCenter.getInstance().postNotification("NOTI_USER_AGENT_CHANGED_ZWEBVIEW", null);
    }

    // True when no repeat days are set or the given day is one of them.
    public static boolean isScheduledDay(int day) {
        try {
            String value = AppSettings.getStringPref("scheduling_repeat_type", "");

            if (value.isEmpty())
                return true;

            // The day is compared as its decimal string, so 3 becomes "3", against the stored
            // multi-select value; an exception counts as not scheduled.
            return MultiSelectListPreference.containsValue("" + day, value, null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plain counter raised by beginBusy and lowered by endBusy; calls should be paired, as nothing
     * bounds the value.
     */
    int busyCount = 0;

    public void endBusy() {
        --busyCount;
    }

    public void beginBusy() {
        ++busyCount;
    }

    /**
     * Computed by initDefaultPaths. It is the fallback for the download, torrent-file, FTP and www
     * root paths, so it must be set before any of those getters run.
     */
    String defaultDownloadPath;
    /**
     * Filled in initialize from a WebView's default user agent; stays empty if creating the
     * WebView throws.
     */
    String userAgent = "";
    /**
     * Mirrors whether the last updateWakeLocks call found work and took the locks.
     */
    boolean keepScreenOn = false;
    /**
     * Cached rate method, loaded in initialize and refreshed by onSettingChanged and by the
     * rate-methods notification.
     */
    int rateMeasuringMethods = DEFAULT_RATE_METHOD;

    /**
     * Cached copies of their preferences, loaded in initialize and refreshed in onSettingChanged,
     * so the getters avoid a preference read.
     */
    boolean onlyVisibleWhenActive = false;
    boolean showNotiBarExpand = true;

    /**
     * On Android 8.0 (API 26) and later the preference is ignored and false is returned.
     */
    public boolean isOnlyVisibleWhenActive() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return false;
        return onlyVisibleWhenActive;
    }

    /**
     * Registered in initialize for battery broadcasts; the battery broadcast is sticky, so the
     * current state arrives right after registration.
     */
    BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    /**
     * Volatile because the loader thread and HTTP callbacks write these while other threads read
     * them through isIpFilterBusy, which blocks downloading while either is set.
     */
    volatile boolean ipFilterDownloading = false;
    volatile boolean ipFilterLoading = false;

    public boolean isIpFilterDownloading() {
        return ipFilterDownloading;
    }

    public boolean isIpFilterBusy() {
        return (isIpFilterDownloading() || isIpFilterLoading());
    }

    public boolean isIpFilterLoading() {
        return ipFilterLoading;
    }

    /**
     * Stays -1 until the first battery broadcast; isBatteryAllowed treats a negative level as
     * unknown and allows downloads.
     */
    float batteryLevel = -1;
    boolean charging = false;

    /**
     * On Lollipop and later, builds the transport list for the network monitor. With the
     * Wi-Fi-only preference on (default true), ethernet and Wi-Fi are listed when available, so
     * with only Wi-Fi up the list is [TRANSPORT_WIFI]; with it off the list stays empty. Below
     * Lollipop nothing happens.
     */
    public void updateNetworkUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    AppUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean unsupportedLte = false;
            boolean availableEthernet = NetworkStateMonitor.isNetworkTypeAvailable(connMgr, ConnectivityManager.TYPE_ETHERNET, unsupportedLte);
            boolean availableWifi = NetworkStateMonitor.isNetworkTypeAvailable(connMgr, ConnectivityManager.TYPE_WIFI, unsupportedLte);

            List<Integer> allowedTypes = new ArrayList<Integer>();

            {
                final boolean allowWifiCompulsory = AppSettings.getBooleanPref("download_network_usage_wifi_strict_v2", true);

                if (allowWifiCompulsory) {
                    if (availableEthernet) {
                        allowedTypes.add(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                    if (availableWifi) {
                        allowedTypes.add(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }

            String transports = "" + allowedTypes;

            NetworkStateMonitor.getInstance().bindToTransports(allowedTypes);
        }
    }

    /**
     * Cached power preferences used by isPowerAllowed and isBatteryAllowed; they only change
     * through refreshPowerPrefs, which onSettingChanged calls for either key.
     */
    boolean powerSuppliedOnly = false;
    int minBatteryLevel = 0;

    /**
     * Power preferences are read before initialize so the download checks have values as soon as
     * the battery receiver registered there starts delivering.
     */
    public AppSettings() {
        powerSuppliedOnly = getBooleanPref("power_management_power_supplied_only", false);
        minBatteryLevel = getIntPref("power_management_min_battery_level", 0);
        initialize();
    }

    /**
     * Same reads as the constructor; run when either power preference changes and from
     * applyAllSettings.
     */
    public void refreshPowerPrefs() {
        powerSuppliedOnly = getBooleanPref("power_management_power_supplied_only", false);
        minBatteryLevel = getIntPref("power_management_min_battery_level", 0);
    }

    /**
     * Asks the scheduler to plan again after its standard delay; used for changes to start time,
     * shutdown time or repeat days.
     */
    public void applySchedule() {
        TorrentScheduler.scheduleStart(AppUtils.getAppContext(), TorrentScheduler.DELAY_MILLIS);
    }

    /**
     * Replays both port-mapping keys through onSettingChanged so the UPnP and NAT-PMP flags are
     * sent to the session again.
     */
    public void applyPortMapping() {
        onSettingChanged("torrent_connection_enable_upnp");
        onSettingChanged("torrent_connection_enable_nat_pmp");
    }

    /**
     * Stops the watcher, then starts it again only if watching is enabled and at least one of the
     * three paths is non-empty, differs from the torrent-file save path and exists. The conditions
     * stop at the first path that qualifies, so checkTorrentPathDiffers, which shows a toast on a
     * clash, runs only for non-empty paths it reaches. Any exception leaves the watcher stopped.
     */
    public void applyWatchFolders() {
        try {
            boolean enable = AppSettings.getBooleanPref("torrent_directories_enable_watch_incoming_path", false);
            String watchPath = AppSettings.getStringPref("torrent_directories_watch_incoming_path", "");
            String watchPath1 = AppSettings.getStringPref("torrent_directories_watch_incoming_path1", "");
            String watchPath2 = AppSettings.getStringPref("torrent_directories_watch_incoming_path2", "");

            FileWatcherService.stop(AppUtils.getAppContext());

            if (enable) {
                if (
                        (
                                (watchPath.length() > 0) && (checkTorrentPathDiffers(watchPath)) && (new File(watchPath).exists())
                        ) || (
                                (watchPath1.length() > 0) && (checkTorrentPathDiffers(watchPath1)) && (new File(watchPath1).exists())
                        ) || (
                                (watchPath2.length() > 0) && (checkTorrentPathDiffers(watchPath2)) && (new File(watchPath2).exists())
                        )
                        ) {
                    FileWatcherService.start(AppUtils.getAppContext());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes one changed key to the component that uses it, rereading values from preferences
     * instead of taking them from the caller. Called by the preference listener and replayed by
     * applyAllSettings, applyTorrentSettings and applyPortMapping; an unknown key does nothing
     * beyond the network refresh.
     */
    public void onSettingChanged(String key) {
        // Runs for every key, so any setting change also re-evaluates the network state.
        NetworkStateMonitor.refreshState();

        if (key.equals("only_visible_when_active_torrents")) {
            onlyVisibleWhenActive = AppSettings.getBooleanPref(key, false);
            NotificationCenter.getInstance().postNotification("NOTI_UPDATE_NOTI", true);
        } else if (key.equals("filemanager_show_hidden_files")) {
            NotificationCenter.getInstance().postNotification(FileManagerFragment.ACTION_RELOAD_FILELIST, null);
            NotificationCenter.getInstance().postNotification("", null);
        } else if (key.equals("lock_menu_on_tablet")) {
            NotificationCenter.getInstance().postNotification("", null);
        } else if (key.equals("hide_search_menu")) {
            NotificationCenter.getInstance().postNotification("", null);
        } else if (key.equals("show_notibar_expand")) {
            showNotiBarExpand = AppSettings.getBooleanPref(key, true);
            NotificationCenter.getInstance().postNotification("NOTI_UPDATE_NOTI", true);
        } else if (key.equals("download_network_usage") || key.equals("wifi_white_list")) {
            NotificationCenter.getInstance().postNotification("", null);
        } else if (key.equals("download_path")) {
            // A new download path also sets the file I/O mode: legacy I/O is used when the
            // preference forces it or when the path lies on external storage.
            String path = getDownloadPath();
            Torrent.getInstance().setSavePath(path);

            if (AppSettings.getBooleanPref("use_legacy_file_io", false) || FileUtils2.isExternalStorage(new File(AppSettings.getInstance().getDownloadPath()))) {
                Torrent.getInstance().setFileIoLegacy(true);
            } else
                Torrent.getInstance().setFileIoLegacy(false);

            return;
        } else if (key.equals("use_legacy_file_io")) {
            if (AppSettings.getBooleanPref("use_legacy_file_io", false) || FileUtils2.isExternalStorage(new File(AppSettings.getInstance().getDownloadPath()))) {
                Torrent.getInstance().setFileIoLegacy(true);
            } else
                Torrent.getInstance().setFileIoLegacy(false);

            return;
        } else if (key.equals("enable_save_torrent_file")) {
            // Disabling only tells the session; the save path is sent only while saving is
            // enabled, and reading it then also lets getTorrentSavePath create the folder.
            boolean enable = AppSettings.getBooleanPref(key, true);

            Torrent.getInstance().setEnable(key, enable);

            if (!enable)
                return;

            String path = getTorrentSavePath();
            Torrent.getInstance().setSavePathTorrents(path);
        } else if (key.equals("download_path_torrents")) {
            String path = getTorrentSavePath();
            Torrent.getInstance().setSavePathTorrents(path);
        } else if (key.equals("torrent_directories_enable_watch_incoming_path")) {
            applyWatchFolders();

        } else if (key.equals("torrent_directories_watch_incoming_path") ||
                key.equals("torrent_directories_watch_incoming_path1") ||
                key.equals("torrent_directories_watch_incoming_path2")) {
            validateWatchPaths();
            applyWatchFolders();
        } else if (key.equals("torrent_session_active_downloads")) {
            Torrent.getInstance().setActiveDownloads(getIntPref(key, 3));
        } else if (key.equals("torrent_session_active_seeds")) {
            Torrent.getInstance().setActiveSeeds(getIntPref(key, 3));
        } else if (key.equals("torrent_session_dont_count_slow_torrents")) {
            boolean b = getBooleanPref(key, false);
            Torrent.getInstance().setDontCountSlowTorrents(b);
        } else if (key.equals("torrent_session_auto_manage_interval")) {
            // An interval outside 5..60 falls back to 30, so a stored 2 or 90 both become 30.
            int v = getIntPref(key, 30);

            if (v < 5 || v > 60)
                v = 30;

            Torrent.getInstance().setAutoManageInterval(v);
        } else if (key.equals("torrent_directories_storage_mode")) {
            // Only modes 1 and 2 are sent; any other stored value leaves the session's mode as it
            // was.
            int v = getIntPref(key, 1);

            if (v == 1 || v == 2) {
                Torrent.getInstance().setStorageMode(v);
            }
        } else if (key.equals("torrent_connection_listening_port") ||
                key.equals("torrent_connection_listening_port_random")) {
            // Both keys are reread when either changes. With random port on, Math.random() * 50000
            // gives 0..49999, and modulo 39760 plus 10240 maps that into 10240..49999; for example
            // 45000 gives 5240 + 10240 = 15480. A fixed port below 1024 or above 65535 becomes
            // 6933.
            int v = 6933;
            v = getIntPref("torrent_connection_listening_port", 6933);

            boolean randomPort = getBooleanPref("torrent_connection_listening_port_random", false);

            if (randomPort) {
                v = (int) (Math.random() * 50000);
                v = (v % 39760) + 10240;
            }

            if (v < 1024 || v > 65535) {
                v = 6933;
            }

            Torrent.getInstance().setPort(v);
        } else if (key.equals("torrent_connection_enable_upnp") || key.equals("torrent_connection_enable_nat_pmp")) {
            // The key itself tells the session which feature to toggle; both default to enabled.
            Torrent.getInstance().setEnable(key, getBooleanPref(key, true));
        } else if (key.equals("torrent_torrent_enable_dht")) {
            boolean a = getBooleanPref("torrent_torrent_enable_dht", true);
            boolean b = getBooleanPref("torrent_torrent_enable_dht_smart", true);
            boolean enable = false;

            if (a && b)
                enable = false;
            else
                enable = a;

            Torrent.getInstance().setEnable(key, enable);
        } else if (key.equals("torrent_torrent_enable_local_peer_discovery_v2")) {
            Torrent.getInstance().setEnable(key, getBooleanPref(key, true));
        } else if (key.equals("torrent_torrent_enable_utp_v2")) {
            Torrent.getInstance().setEnable(key, getBooleanPref(key, true));
        } else if (key.equals("torrent_torrent_enable_peer_exchange")) {
            Torrent.getInstance().setEnable(key, getBooleanPref(key, true));
        } else if (key.equals("torrent_bandwidth_max_download_rate")) {
            // Stored values are KiB per second and are sent as bytes, so 100 becomes 102400; the
            // default 0 is passed through as 0.
            int value = getIntPref(key, 0);

            Torrent.getInstance().setDownloadLimit(value * 1024);
        } else if (key.equals("torrent_bandwidth_max_upload_rate")) {
            int value = getIntPref(key, 0);

            Torrent.getInstance().setUploadLimit(value * 1024);
        } else if (key.equals("torrent_bandwidth_max_number_of_connections_v2")) {
            // Defaults are 500 connections in total and 100 per torrent.
            Torrent.getInstance().setMaxConnection(getIntPref(key, 500));
        } else if (key.equals("torrent_bandwidth_max_number_of_connections_per_torrent")) {
            Torrent.getInstance().setMaxConnectionPerTorrent(getIntPref(key, 100));
        } else if (key.equals("torrent_torrent_encryption_in") ||
                key.equals("torrent_torrent_encryption_out")) {
            // Incoming and outgoing encryption modes are always sent together, so a change to
            // either rereads both (default 1 each).
            int in;
            int out;
            in = getIntPref("torrent_torrent_encryption_in", 1);
            out = getIntPref("torrent_torrent_encryption_out", 1);

            Torrent.getInstance().setProtocolEnc(in, out);
        } else if (key.equals("torrent_use_ip_filter") ||
                key.equals("torrent_ip_filter_autoload") ||
                key.equals("torrent_ip_filter_autoload_custom_url") ||
                key.equals("torrent_ip_filter_path")) {
            // Any IP filter setting change reruns updateIpFilter with event notifications on,
            // which may reload the local file or start a download.
            updateIpFilter(true);
        } else if (key.equals("web_browser_proxy_enable") ||
                key.equals("web_browser_proxy_server_address") ||
                key.equals("web_browser_proxy_port")) {
            applyWebBrowserProxy();
        } else if (key.equals("torrent_connection_enable_proxy") ||
                key.equals("torrent_connection_proxy_type") ||
                key.equals("torrent_connection_proxy_server_address") ||
                key.equals("torrent_connection_proxy_port") ||
                key.equals("torrent_connection_proxy_username") ||
                key.equals("torrent_connection_proxy_password") ||
                key.equals("torrent_connection_proxy_use_peer_connections")) {
            applyProxy();
        } else if (key.equals("torrent_connection_enable_proxy_i2p") ||
                key.equals("torrent_connection_proxy_server_address_i2p") ||
                key.equals("torrent_connection_proxy_port_i2p")) {
            applyI2pProxy();
        } else if (key.equals("power_management_enable_wakelock")) {
            // Wake locks are re-evaluated at once, so the new dim-lock choice applies without
            // waiting for a download status change.
            NotificationCenter.getInstance().postNotification("", null);
            updateWakeLocks();
        } else if (key.equals("power_management_power_supplied_only") ||
                key.equals("power_management_min_battery_level")) {
            NotificationCenter.getInstance().postNotification("NOTI_POWER_STATE_CHANGED", null);
            refreshPowerPrefs();
        } else if (key.startsWith("torrent_web_interface_")) {
            applyWebInterfaceSettings(key);
        } else if (key.equals("web_browser_hwacc_enable")) {
            // The default follows isLollipopOrLater, the same value initialize seeds.
            NotificationCenter.getInstance().postNotification("", getBooleanPref(key, isLollipopOrLater()));
        } else if (key.equals("scheduling_start_time") ||
                key.equals("scheduling_shutdown_time") ||
                key.equals("scheduling_repeat_type")) {
            applySchedule();
        } else if (key.equals("interface_download_show_status")) {
            NotificationCenter.getInstance().postNotification(DownloadTabFragment.reloadStatusNoti, null);
        } else if (key.equals("rss_feed_update_period")) {
            // A period change stops the running RSS timer before asking the manager to check its
            // state again.
            RssFeedManager.getInstance().stopTimer(AppUtils.getAppContext());
            RssFeedManager.getInstance().notifyActiveCheck(AppUtils.getAppContext());
        } else if (key.equals("rss_feed_update_only_filter")) {
            RssFeedManager.getInstance().notifyActiveCheck(AppUtils.getAppContext());
        } else if (key.equals("torrent_support_merkle_torrents")) {
            Torrent.getInstance().setEnableMerkleTorrents(getBooleanPref(key, false));
        } else if (key.equals("rate_measuring_methods")) {
            // Only caches the value; nothing is sent to other components.
            rateMeasuringMethods = getIntPref(key, DEFAULT_RATE_METHOD);
            return;
        } else if (key.equals("torrent_use_file_extension_priority") ||
                key.equals("torrent_file_extension_priority_exts")) {
            applyExtensionPriority();
        } else if (key.equals("download_network_usage_wifi_strict_v2")) {
            updateNetworkUsage();
        } else if (key.equals("torrent_directories_validate_when_finished")) {
            Torrent.getInstance().setRecheckWhenFinished(AppSettings.getBooleanPref(key, false));
        } else if (key.equals("preferred_language")) {
            // Copies the chosen language into the separate second_pref file in private mode; write
            // failures are ignored.
            try {
                AppUtils.getAppContext().getSharedPreferences("second_pref", Context.MODE_PRIVATE)
                        .edit().putString(key, AppSettings.getStringPref(key, "")).apply();
            } catch (Exception e) {
            }
        } else if (key.equals("torrent_default_trackers")) {
            // TrackersEditTextPreference parses the stored trackers, and the result becomes the
            // session's default tracker list.
            String[] trakers = TrackersEditTextPreference.loadTrackers(key);

            Torrent.getInstance().setDefaultTrackers(trakers);
        } else if (key.equals("torrent_share_ratio_limit")) {
            // The value is stored in tenths: 20 gives a ratio of 2.0 and 15 gives 1.5. Zero or
            // negative becomes 10000000, a ratio of 1,000,000.0.
            int v;
            long ratio;

            v = getIntPref(key, 20);

            if (v <= 0)
                v = 10000000;

            ratio = v;

            Torrent.getInstance().setShareRatioLimit((float) ratio / 10.0f);
        }
    }

    /**
     * Clears the session's priority list first, so disabling the option, an exception or no usable
     * entries leave no priorities. Entries are trimmed, lower-cased, dropped when empty and merged
     * through a HashSet, so the array handed over follows hash iteration order and is not sorted.
     */
    private void applyExtensionPriority() {
        Torrent.getInstance().setPriorityExts(null);

        boolean enable = false;

        try {
            enable = AppSettings.getBooleanPref("torrent_use_file_extension_priority", false);

            if (!enable)
                return;

            String value = AppSettings.getStringPref("torrent_file_extension_priority_exts", "");
            String[] exts = value.split("");
            Set<String> set = new HashSet<>();
            if (exts != null && exts.length > 0) {
                for (int i = 0; i < exts.length; ++i) {
                    String e = exts[i].trim().toLowerCase();

                    if (!e.isEmpty()) {
                        set.add(e);
                    }
                }
            }

            if (set.size() > 0) {
                String[] sortedExts = new String[set.size()];
                int i = 0;
                for (String ext : set) {
                    sortedExts[i] = ext;
                    ++i;
                }
                Torrent.getInstance().setPriorityExts(sortedExts);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A disabled I2P proxy is sent as an empty address with the stored port (default 4444).
     */
    private void applyI2pProxy() {
        boolean enable = AppSettings.getBooleanPref("torrent_connection_enable_proxy_i2p", false);
        String address = AppSettings.getStringPref("torrent_connection_proxy_server_address_i2p", "").trim();
        int port = AppSettings.getIntPref("torrent_connection_proxy_port_i2p", 4444);

        if (!enable)
            address = "";

        Torrent.getInstance().setI2PProxy(address, port);
    }

    /**
     * Keeps the device awake while work remains: an item counts if it is downloading or is neither
     * complete nor stopped, and any torrent in the session counts as well. With work, the partial
     * and Wi-Fi locks are held and the screen-dim lock follows power_management_enable_wakelock
     * (default true), with a matching keep-screen notification. With none, all three locks are
     * released. Each lock call has its own try, so one failing call does not skip the others.
     */
    private void updateWakeLocks() {
        boolean downloading = false;
        boolean dim = false;

        for (DownloadItem item : DownloadManager.getInstance().getItems()) {
            if (item.isDownloading()) {
                downloading = true;
            } else {
                if (!item.isComplete() && !item.isStopped()) {
                    downloading = true;
                }
            }
        }


        dim = getBooleanPref("power_management_enable_wakelock", true);

        if (downloading || Torrent.getInstance().count() > 0) {
            try {
                wakeLock.acquire();
            } catch (Exception e) {
            }
            try {
                wifiLock.acquire();
            } catch (Exception e) {
            }

            if (dim) {
                try {
                    dimWakeLock.acquire();
                } catch (Exception e) {
                }
                NotificationCenter.getInstance().postNotification("NOTI_KEEP_ON_SCREEN_ACQUIRE", null);
            } else {
                try {
                    dimWakeLock.release();
                } catch (Exception e) {
                }
                NotificationCenter.getInstance().postNotification("NOTI_KEEP_ON_SCREEN_RELEASE", null);
            }
            keepScreenOn = true;
        } else {
            try {
                wakeLock.release();
            } catch (Exception e) {
            }
            try {
                wifiLock.release();
            } catch (Exception e) {
            }
            try {
                dimWakeLock.release();
            } catch (Exception e) {
            }
            NotificationCenter.getInstance().postNotification("NOTI_KEEP_ON_SCREEN_RELEASE", null);
            keepScreenOn = false;
        }
    }

    /**
     * The proxy type is shifted up by one when enabled, so stored type 0 is sent as 1 and 0 means
     * no proxy; an empty address forces the disabled case. Username, password and the
     * peer-connection flag are sent unchanged either way.
     */
    private void applyProxy() {
        boolean enable = AppSettings.getBooleanPref("torrent_connection_enable_proxy", false);
        int type = AppSettings.getIntPref("torrent_connection_proxy_type", 0);
        String address = AppSettings.getStringPref("torrent_connection_proxy_server_address", "").trim();
        int port = AppSettings.getIntPref("torrent_connection_proxy_port", 1080);
        String username = AppSettings.getStringPref("torrent_connection_proxy_username", "");
        String password = AppSettings.getStringPref("torrent_connection_proxy_password", "");
        boolean useForPeer = AppSettings.getBooleanPref("torrent_connection_proxy_use_peer_connections", true);

        if (address.isEmpty())
            enable = false;

        if (enable)
            type = type + 1;
        else
            type = 0;

        Torrent.getInstance().setProxy(type, address, port, username, password, useForPeer);
    }

    /**
     * The getters share one shape: read from the default preferences of the app context, and
     * return the default when the key is absent or on any exception, including a value stored with
     * another type.
     */
    public static float getFloatPref(String key, float defaultValue) {
        float v = defaultValue;
        try {
            v = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).getFloat(key, defaultValue);
        } catch (Exception e) {
        }

        return v;
    }

    /**
     * A value stored as a String is parsed instead, so "8080" gives 8080; an unparseable string
     * such as "abc" makes valueOf throw, and the outer catch returns the default.
     */
    public static int getIntPref(String key, int defaultValue) {
        int v = defaultValue;
        try {
            try {
                v = PreferenceManager
                        .getDefaultSharedPreferences(AppUtils.getAppContext()).getInt(key, defaultValue);
            } catch (ClassCastException e) {
                // EditTextPreference로 설정하면 String으로 저장된다.
                v = Integer.valueOf(
                        PreferenceManager
                                .getDefaultSharedPreferences(AppUtils.getAppContext()).getString(key, defaultValue + ""));
            }
        } catch (Exception e) {
        }

        return v;
    }

    /**
     * Same String fallback as getIntPref, parsed as a long.
     */
    public static long getLongPref(String key, long defaultValue) {
        long v = defaultValue;
        try {
            try {
                v = PreferenceManager
                        .getDefaultSharedPreferences(AppUtils.getAppContext()).getLong(key, defaultValue);
            } catch (ClassCastException e) {
                // EditTextPreference로 설정하면 String으로 저장된다.
                v = Long.valueOf(
                        PreferenceManager
                                .getDefaultSharedPreferences(AppUtils.getAppContext()).getString(key, defaultValue + ""));
            }
        } catch (Exception e) {
        }

        return v;
    }

    /**
     * Variant for callers that pass their own context; errors are printed and the default
     * returned.
     */
    public static String getStringPref(Context context, String key, String defaultValue) {
        String v = defaultValue;
        try {
            v = PreferenceManager
                    .getDefaultSharedPreferences(context).getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    public static String getStringPref(String key, String defaultValue) {
        String v = defaultValue;
        try {
            v = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Builds the candidate download roots: storage volume paths, then the public Downloads
     * directory, or FileUtils2's defaults when both give nothing. SD card paths from SdCardAccess
     * are appended after dropping any that equal a listed folder once its trailing slashes are
     * trimmed, so a folder "/storage/x/" matches the SD entry "/storage/x". Any exception returns
     * null.
     */
    public static List<String> getDownloadFolders(Context context) {
        List<String> folders = null;
        try {
            folders = FileUtils2.getVolumePaths(AppUtils.getAppContext());

            try {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                if (downloadDir != null) {
                    if (folders == null) {
                        folders = new ArrayList<>();
                    }
                    folders.add(downloadDir.getAbsolutePath());
                }
            } catch (Exception e) {
            }

            if (folders == null || folders.size() == 0) {
                folders = FileUtils2.getDefaultFolders();
            }

            {
                List<String> sdCardFolders = SdCardAccess.getInstance().getNonCachePaths();

                if (sdCardFolders != null && sdCardFolders.size() > 0) {
                    if (folders != null) {
                        for (String s : folders) {
                            // The trimmed copy is used only for matching; the entries in folders
                            // keep their slashes.
                            s = StringUtils2.trimTrailingRepeats(s, "/");

                            if (sdCardFolders.contains(s)) {
                                sdCardFolders.remove(s);
                            }
                        }
                        folders.addAll(sdCardFolders);
                    } else {
                        folders = sdCardFolders;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return folders;
    }

    /**
     * Returns the default when the key is absent or the read throws.
     */
    public static Set<String> getStringSetPref(String key, Set<String> defaultValue) {
        Set<String> v;
        try {
            v = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).getStringSet(key, defaultValue);
        } catch (Exception e) {
            v = defaultValue;
        }

        return v;
    }

    /**
     * Shows a checklist of sliding-menu entries, ticked from menu_visible_<name> with
     * SlidingMenuActivity's per-entry default; without includeInvisibleMenu the entry named
     * "setting" is skipped and the array is one shorter. Each tick is saved at once, and
     * dismissing the dialog by any route posts a menu reload notification.
     */
    public static void showVisibleMenuDialog(final Activity context, boolean includeInvisibleMenu) {
        final SlidingMenuActivity.MenuItem2[] menuItems = SlidingMenuActivity.getMenuItems();

        String[] items = null;

        if (includeInvisibleMenu) {
            items = new String[menuItems.length];
        } else {
            items = new String[menuItems.length - 1];
        }
        final boolean[] checkedItems = new boolean[items.length];

        for (int i = 0; i < menuItems.length; ++i) {
            SlidingMenuActivity.MenuItem2 item = menuItems[i];

            if (!includeInvisibleMenu) {
                if (item.name.equals("setting")) {
                    continue;
                }
            }

            items[i] = context.getString(item.titleRes);

            checkedItems[i] = AppSettings.getBooleanPref("menu_visible_" + item.name, SlidingMenuActivity.isMenuVisibleByDefault(item.name));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                try {
                    // Saved on each tap instead of on Done, so cancelling or tapping outside keeps
                    // the changes already made.
                    AppSettings.setBooleanPref("menu_visible_" + menuItems[which].name, isChecked);
                    checkedItems[which] = isChecked;
                } catch (Exception e) {
                }
            }
        });

        builder.setPositiveButton(R.string.app_done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface which, int pos) {
                try {
                    which.dismiss();
                } catch (Exception e) {
                }
            }
        });

        builder.setCancelable(true);

        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NotificationCenter.getInstance().postNotification("NOTI_RELOAD_SLIDE_MENU", null);
            }

        });
        dlg.show();
    }

    /**
     * Gathers external storage roots and, on Android 4.4 (API 19 and 20 only), the app-specific
     * external files directories that are on external storage. With two or more entries a picker
     * is shown, with exactly one the listener is called directly, and with none nothing happens.
     */
    public static void chooseSdCard(final Context context, final FolderSelectListener listener) {
        final ArrayList<File> folders = new ArrayList<File>();
        String[] items;

        {
            File[] sdCards = FileUtils2.getExternalStorageDirs();

            if (sdCards != null) {
                for (int i = 0; i < sdCards.length; ++i) {
                    folders.add(sdCards[i]);
                }
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; ++i) {
                    if (FileUtils2.isExternalStorage(files[i])) {
                        folders.add(files[i]);
                    }
                }
            }
        }

        if (folders.size() > 1) {
            items = new String[folders.size()];

            for (int i = 0; i < folders.size(); ++i) {
                items[i] = folders.get(i).getAbsolutePath();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Select SD card");
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, null);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }

                    listener.onFolderSelected(folders.get(which));
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (folders.size() == 1) {

            listener.onFolderSelected(folders.get(0));
        }
    }

    /**
     * Derives charge state and percentage from the battery intent: charging or full counts as
     * charging, and level over scale times 100 gives the percentage, so level 45 of scale 100
     * gives 45.0. The power-state notification is posted only when either value changed, so
     * repeated identical broadcasts stay quiet; a malformed intent is ignored.
     */
    private void onBatteryChanged(Intent intent) {
        try {
            int status = -1;
            boolean wasCharging = false;

            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            wasCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

            int level2 = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale2 = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float fLevel = ((float) level2 / (float) scale2) * 100f;
            boolean init = false;

            if (batteryLevel != fLevel || charging != wasCharging) init = true;

            batteryLevel = fLevel;
            charging = wasCharging;

            if (init) {
                NotificationCenter.getInstance().postNotification("NOTI_POWER_STATE_CHANGED", null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses AppInitializer's connectivity flag, not the network monitor used by the download
     * checks.
     */
    public boolean isOffline() {
        return !AppInitializer.getInstance().isNetworkConnected();
    }

    public boolean isCharging() {
        return charging;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public String getDefaultDownloadPath() {
        return defaultDownloadPath;
    }

    /**
     * Checks network, power and battery in that order and stops at the first failure; when the
     * torrent session is started or downloads exist, the matching reason is shown through
     * scheduleUpdate. A busy IP filter also blocks downloading but shows no message.
     */
    public boolean isDownloadAllowed() {
        if (!NetworkStateMonitor.isDownloadAllowed()) {
            if (Torrent.getInstance().isStarted() || DownloadManager.getInstance().countItems() > 0) {
                scheduleUpdate(R.string.app_no_suitable_network_desc);
            }
            return false;
        }

        if (!isPowerAllowed()) {
            if (Torrent.getInstance().isStarted() || DownloadManager.getInstance().countItems() > 0) {
                scheduleUpdate(R.string.app_no_power_supplied_desc);
            }
            return false;
        }

        if (!isBatteryAllowed()) {
            if (Torrent.getInstance().isStarted() || DownloadManager.getInstance().countItems() > 0) {
                scheduleUpdate(R.string.app_battery_level_row_policy_desc);
            }
            return false;
        }

        if (getInstance().isIpFilterBusy())
            return false;

        return true;
    }

    /**
     * When offline, uses the silent canDownloadNow so no reason toast appears; otherwise
     * isDownloadAllowed, which may show one.
     */
    public boolean canDownloadWithPolicy() {
        if (getInstance().isOffline()) {
            return canDownloadNow();
        }

        return isDownloadAllowed();
    }

    /**
     * Same checks as isDownloadAllowed without any message; the IP filter loader also calls it to
     * decide whether to resume the session.
     */
    public boolean canDownloadNow() {
        if (!NetworkStateMonitor.isDownloadAllowed()) {
            return false;
        }

        if (!isPowerAllowed())
            return false;

        if (!isBatteryAllowed())
            return false;

        if (getInstance().isIpFilterBusy())
            return false;

        return true;
    }

    /**
     * Allowed unless power-supplied-only is on and the battery is neither charging nor full.
     */
    public boolean isPowerAllowed() {
        return !powerSuppliedOnly || isCharging();
    }

    /**
     * Allowed when no minimum is set, the level is still unknown, or the level reaches the
     * minimum: with minimum 20, a level of 15.0 blocks and 20.0 passes.
     */
    public boolean isBatteryAllowed() {
        return (minBatteryLevel <= 0 || batteryLevel < 0 || batteryLevel >= minBatteryLevel);
    }

    public boolean isPowerAndBatteryAllowed() {
        return isPowerAllowed() && isBatteryAllowed();
    }

    public boolean isNotiBarExpand() {
        return showNotiBarExpand;
    }

    public boolean isNetworkAvailable() {
        // Only the network part of the download checks; power, battery and the IP filter are
        // ignored.
        if (!NetworkStateMonitor.isDownloadAllowed()) {
            return false;
        }

        return true;
    }

    /**
     * Returns the text for the first failing check among network, power and battery, in the same
     * order as isDownloadAllowed, or null when all pass; a busy IP filter is not reported.
     */
    public String getDownloadBlockReason() {
        Context context = AppUtils.getAppContext();
        int resId = R.string.app_no_suitable_network_desc;

        if (!NetworkStateMonitor.isDownloadAllowed()) {
            resId = R.string.app_no_suitable_network_desc;
        } else if (!isPowerAllowed()) {
            resId = R.string.app_no_power_supplied_desc;
        } else if (!isBatteryAllowed()) {
            resId = R.string.app_battery_level_row_policy_desc;
        } else
            return null;

        return context.getString(resId);
    }

    /**
     * Lists getDownloadFolders in a picker and passes the chosen path to the listener as a File; a
     * null or empty list shows nothing.
     */
    public static void chooseDownloadFolder(final Context context, final FolderSelectListener listener) {
        final List<String> folders = getDownloadFolders(context);

        if (folders != null && folders.size() > 0) {
            String[] items = new String[folders.size()];

            for (int i = 0; i < folders.size(); ++i) {
                items[i] = folders.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.app_select_a_folder);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, null);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }

                    listener.onFolderSelected(new File(folders.get(which)));
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static final String RATE_METHODS_NOTI = "NOTI_UPDATED_RATE_MEASURING_METHODS";

    /**
     * Registered in initialize for NOTI_CHANGED_DOWNLOAD_STATUS, so the locks follow every
     * download state change.
     */
    @NotificationCenter.NotificationHandler
    public void notiChangedDownloadStatus(Object info) {
        updateWakeLocks();
    }

    /**
     * Registered for NOTI_NETWORK_STATE_CHANGED; resends the UPnP and NAT-PMP settings after each
     * network change.
     */
    @NotificationCenter.NotificationHandler
    public void notiNetworkStateChanged(Object info) {
        applyPortMapping();
    }

    /**
     * Registered in initialize for RATE_METHODS_NOTI and rereads the cached rate method.
     */
    @NotificationCenter.NotificationHandler
    public void notiUpdatedRateMeasuringMethods(Object info) {
        rateMeasuringMethods = AppSettings.getIntPref("app_rate_measuring_methods", DEFAULT_RATE_METHOD);
    }

    /**
     * Read through PreferenceStore rather than the default preferences; 3030 when unset.
     * initDefaultPaths moves an older port key into this one.
     */
    public int getWifiHttpPort() {
        return PreferenceStore.getInt(AppUtils.getAppContext(), "wifi_http_port_v2", 3030);
    }

    public int getRateMeasuringMethods() {
        return rateMeasuringMethods;
    }

    /**
     * With desktop mode on, a fixed desktop browser user agent is returned instead of the
     * WebView-derived one.
     */
    public String getUserAgent() {
        try {
            if (getBooleanPref("browser_show_desktop_mode", false)) {
                return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
            }

            return userAgent;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Runs for every change to the default preferences once initialize has registered this object.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        onSettingChanged(key);
    }

    /**
     * Reads a path from PreferenceStore that defaults to the download path and creates the
     * directory when missing.
     */
    public String getDefaultFtpPath() {
        String path = PreferenceStore.getString(AppUtils.getAppContext(), "", defaultDownloadPath);

        if (!new File(path).exists()) {
            createDirIfMissing(path);
        }

        return path;
    }

    /**
     * Uses the stored path or defaultDownloadPath and tries to create the directory when missing;
     * the path is returned even if creation failed.
     */
    public String getDownloadPath() {
        String path = AppSettings.getStringPref("download_path", defaultDownloadPath);

        if (!new File(path).exists()) {
            createDirIfMissing(path);
        }

        return path;
    }

    /**
     * FTP and www roots live in PreferenceStore and default to defaultDownloadPath; the directory
     * is created on demand.
     */
    public String getFtpRootPath() {
        String path = PreferenceStore.getString(AppUtils.getAppContext(), "wifi_ftproot_path", defaultDownloadPath);

        if (!new File(path).exists()) {
            createDirIfMissing(path);
        }

        return path;
    }

    public String getWwwRootPath() {
        String path = PreferenceStore.getString(AppUtils.getAppContext(), "wifi_wwwroot_path", defaultDownloadPath);

        if (!new File(path).exists()) {
            createDirIfMissing(path);
        }

        return path;
    }

    /**
     * The default is <defaultDownloadPath>/__torrents__. The folder is created only while saving
     * torrent files is enabled, so with saving off a missing directory stays missing.
     */
    public String getTorrentSavePath() {
        String defaultPath = defaultDownloadPath + '/' + TORRENTS_FOLDER_NAME;
        String path = AppSettings.getStringPref("download_path_torrents", defaultPath);

        if (!new File(path).exists()) {
            boolean enable = AppSettings.getBooleanPref("enable_save_torrent_file", true);

            if (enable)
                createDirIfMissing(path);
        }

        return path;
    }

    /**
     * Tries File.mkdirs first and falls back to FileUtil.makeDirs when it reports failure; errors
     * from the fallback are ignored, so callers cannot tell whether the directory now exists.
     */
    private void createDirIfMissing(String path) {
        File file = new File(path);

        if (!file.exists()) {
            boolean success = file.mkdirs();

            if (!success) {
                try {
                    FileUtil.makeDirs(path);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inner class, so instances need an AppSettings; byte totals for the volume holding the
     * download path.
     */
    public class StorageInfo {
        public long totalBytes;
        public long freeBytes;

        StorageInfo(long totalBytes, long freeBytes) {
            this.totalBytes = totalBytes;
            this.freeBytes = freeBytes;
        }
    }

    /**
     * Multiplies block size by block counts in long arithmetic, so 4096-byte blocks × 1,000,000
     * gives 4,096,000,000 bytes, beyond int range. Free bytes come from available blocks, the
     * space usable by the app. Any failure, such as a path StatFs cannot read, gives 0 and 0.
     */
    public StorageInfo getStorageInfo() {
        try {
            String path = getDownloadPath();
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSize();
            long totalBlocks = statFs.getBlockCount();
            long freeBlocks = statFs.getAvailableBlocks();

            long totalBytes = blockSize * totalBlocks;
            long freeBytes = blockSize * freeBlocks;

            return new StorageInfo(totalBytes, freeBytes);
        } catch (Exception e) {
        }

        return new StorageInfo(0, 0);
    }

    /**
     * Lets the first IP filter request hand an HTTP error over to a second attempt.
     */
    interface RetryCallback {
        void onRetry();
    }

    /**
     * HTTP callback for IP filter downloads: the response lands in a temporary file and, on
     * success, is moved over the target file and loaded into the session. A non-null callback
     * marks the first attempt, which may retry; the retry passes null, so its errors are final.
     */
    class IpFilterDownloadListener extends HttpRequester.RequestCallback {
        /**
         * Final location of the filter; the download itself goes to the temporary file set on the
         * request.
         */
        File file;
        RetryCallback callback;
        /**
         * Time of the last progress notification, used to limit updates to one per second.
         */
        long lastProgressTime = 0;

        IpFilterDownloadListener(File file, RetryCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void onFailure(okhttp3.Call oCall, int responseCode,
                              Throwable error) {
            // With a retry available, an HTTP error hands over without clearing
            // ipFilterDownloading or the notification, since the retry continues the same
            // download.
            if (responseCode >= 400) {
                if (callback != null) {
                    callback.onRetry();
                    return;
                }
            }

            ipFilterDownloading = false;

            if (notificationManager != null) {
                notificationManager.cancel(260);
            }
            NotificationCenter.getInstance().postNotification("NOTI_IP_FILTER_LOAD_END", null);

            // Not Modified means the cached file is current, so it is loaded without forcing,
            // after the end notification has been posted.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                loadIpFilter(file, true, false);
            }

            // Reached only when no retry is available; the toast shows the response code and the
            // error text.
            if (responseCode >= 400) {
                String msg = String.format(Locale.getDefault(),
                        "IP Filter download error(%s)\r\n\r\n%s", "" + responseCode, error.getLocalizedMessage());
                AppUtils.showToast(AppUtils.getAppContext(), msg, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onProgress(okhttp3.Call oCall, Response resp, long done,
                               long total) {
            // Sizes go to the progress bar in KiB to stay in int range, and the percentage is done
            // × 100 / total, so 512 KiB of 2048 KiB shows 25%; a total of 0 or less shows 0%.
            if (System.currentTimeMillis() - lastProgressTime >= 1000) {
                lastProgressTime = System.currentTimeMillis();

                String title = String.format(Locale.getDefault(), "IP Filter: %s/%s - %d%%",
                        SizeFormatter.formatSize(done),
                        SizeFormatter.formatSize(total),
                        ((total > 0) ? ((done * 100) / total) : 0));

                notificationBuilder.setProgress((int) (total / 1024), (int) (done / 1024), false);
                notificationBuilder.setContentTitle(title);
                notificationManager.notify(260, notificationBuilder.build());

            }
        }

        @Override
        public void onComplete(okhttp3.Call oCall, Response resp, String localFile,
                               File content) {
            // Replaces the old file with the download before loading; the new file's modification
            // time then feeds the next request's If-Modified-Since header.
            file.delete();

            content.renameTo(file);

            ipFilterDownloading = false;

            if (notificationManager != null) {
                notificationManager.cancel(260);
            }

            // Records the update time that updateIpFilter compares against its 15-day limit.
            setLongPref("torrent_ip_filter_last_update_time", System.currentTimeMillis());

            // The filter is reset before a non-forced load, whose guard skips loading while the
            // session reports filter entries; if no load starts, the end notification is posted
            // here instead.
            Torrent.getInstance().setIPFilter(null);
            boolean result = loadIpFilter(file, false, false);

            if (!result) {
                NotificationCenter.getInstance().postNotification("NOTI_IP_FILTER_LOAD_END", null);
            }
        }
    }

    /**
     * Starts loading a filter file into the torrent session and returns true if it did. It refuses
     * when the session is not started, another load is running, or force is false and entries are
     * already loaded. The session and DHT are paused, a worker thread parses the file, and results
     * come back through a Handler on the calling thread, which therefore needs a Looper. postNoti
     * controls only the begin notification; the end and processed notifications are posted in
     * every started load.
     */
    private boolean loadIpFilter(final File file, boolean postNoti, boolean force) {
        if (!Torrent.getInstance().isStarted())
            return false;

        if (ipFilterLoading)
            return false;

        if (!force && Torrent.getInstance().getIPFilterCount() > 0) {
            return false;
        }

        final boolean showMsg = getBooleanPref("torrent_show_ip_filter_message", true);

        if (showMsg)
            AppUtils.showToast(R.string.app_processing_ip_filter, Toast.LENGTH_SHORT, true);
        // Created on the calling thread so the result toast and notifications run there, not on
        // the worker.
        final Handler handler = new Handler();
        // Set before the worker starts, so a second call returns early and isIpFilterBusy blocks
        // downloads for the whole load.
        ipFilterLoading = true;

        Torrent.getInstance().pauseSessionAndDht();
        Torrent.getInstance().postUpdateNotification(true);

        if (postNoti)
            NotificationCenter.getInstance().postNotification(IP_FILTER_LOAD_BEGIN_NOTI, null);

        // Parsing runs off the calling thread; with a null file the count stays 0, which leads to
        // the failure toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int loadedCount = 0;

                if (file != null) {
                    String ext = FilenameUtils.getExtension(file.getAbsolutePath());
                    boolean unzip = false;
                    String path = file.getAbsolutePath();

                    if (ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("")) // open here if ip filter files are zip format
                    {
                        unzip = true;
                        path = file.getAbsolutePath() + ".txt";

                        new File(path).delete();

                        boolean result = CompressionUtils.unzipFirstFile(file.getAbsolutePath(), path);
                        if (!result) {
                            CompressionUtils.gunzipFile(file.getAbsolutePath(), path);
                        }
                    }
                    loadedCount = Torrent.getInstance().setIPFilter(path);

                    if (unzip) {
                        new File(path).delete();
                    }
                }

                // Cleared before canDownloadNow, which rejects while the filter is busy; in the
                // other order the session would never be resumed here.
                ipFilterLoading = false;

                if (AppSettings.getInstance().canDownloadNow()) {
                    Torrent.getInstance().resumeSessionSafe();
                    Torrent.getInstance().postUpdateNotification(true);
                }

                final int fLoadedCount = loadedCount;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.getBooleanPref("torrent_show_ip_filter_message", true)) {
                            // A positive count shows the completion message, -100 shows nothing,
                            // and any other count of zero or less shows the failure toast.
                            if (fLoadedCount > 0) {
                                String message = AppUtils.getAppContext().getString(R.string.app_completed_ip_filter) + "" +
                                        String.format(Locale.ENGLISH, "", fLoadedCount) +
                                        AppUtils.getAppContext().getString(R.string.app_ipfilter_loaded_desc);
                                AppUtils.showToast(message,
                                        Toast.LENGTH_SHORT, true);
                            } else if (fLoadedCount != -100) {
                                AppUtils.showToast(R.string.app_failed_ip_filter,
                                        Toast.LENGTH_SHORT, true);
                            }
                        }
                        NotificationCenter.getInstance().postNotification(IP_FILTER_LOAD_END_NOTI, null);
                        NotificationCenter.getInstance().postNotification(IP_FILTER_PROCESSED_NOTI, null);
                    }
                });
            }
        }).start();

        return true;
    }

    // Loads the local filter file, or downloads the filter when autoload is on and the cached copy is stale.
    public void updateIpFilter(boolean eventNoti) {
        AppUtils.log("updateIPFilter !!!!!!!!!!!!!!!!!!!!!!!!!");
        boolean use = getBooleanPref("torrent_use_ip_filter", false);
        boolean auto = getBooleanPref("torrent_ip_filter_autoload", false);
        String path = getStringPref("torrent_ip_filter_path", "");
        String url = "";
        String filename = "";

        // Without autoload, a missing or empty local file turns filtering off, since File.length()
        // is 0 for both.
        if (!auto) {
            if (new File(path).length() == 0)
                use = false;
        }

        // Turning filtering off clears the session's filter.
        if (use == false) {
            Torrent.getInstance().setIPFilter(null);
        } else {

            // The local file is reloaded only for event-driven calls, and only when no entries are
            // loaded or the path differs from the last loaded one; that load is forced, and the
            // path is remembered only if the load started.
            if (!auto) {
                if (eventNoti) {
                    String lastFile = getStringPref("last_torrent_ip_filter_path", "");
                    boolean result = false;

                    if (Torrent.getInstance().getIPFilterCount() == 0 ||
                            lastFile == null ||
                            !lastFile.equals(path)) {
                        result = loadIpFilter(new File(path), true, true);
                        if (result) {
                            setStringPref("last_torrent_ip_filter_path", path);
                        }
                    }
                }
            } else if (!ipFilterDownloading) {
                url = getStringPref("torrent_ip_filter_autoload_custom_url", "");
                // A custom URL keeps its own extension in the cached file name, with zip assumed
                // when it has none, so a .gz URL is cached as bt_filter_custom.gz.
                if (!url.isEmpty()) {
                    String ext = FilenameUtils.getExtension(url);

                    if (ext == null || ext.isEmpty())
                        ext = "zip";

                    filename = "bt_filter_custom." + ext;
                } else {
                    filename = "bt_level1_v2.zip";
                    url = "";
                }

                // The cache lives in the app's internal files directory.
                String path2 = AppUtils.getAppContext().getFilesDir().getAbsolutePath();
                new File(path2).mkdir();
                File file = new File(path2 + "/" + filename);

                long lmTime = getLongPref("torrent_ip_filter_last_update_time", 0);
                long nowTime = System.currentTimeMillis();

                // A non-empty cached file updated within 15 days (1,296,000,000 ms) is loaded
                // without downloading: a last update 10 days ago loads the cache, 16 days ago
                // starts a download.
                if (file.exists() && (file.length() != 0) && (nowTime - lmTime) <= (DAY_MILLIS * 15)) {
                    loadIpFilter(file, true, false);
                } else {
                    NotificationCenter.getInstance().postNotification("NOTI_IP_FILTER_LOAD_BEGIN", null);

                    // Set before the request starts so later updateIpFilter calls skip autoload
                    // until a listener clears it.
                    ipFilterDownloading = true;
                    AppUtils.showToast(R.string.app_downloading_ip_filter, Toast.LENGTH_SHORT, true);
                    // Kept in fields so the listener can update and cancel the progress
                    // notification under the same id.
                    notificationManager = (NotificationManager) AppUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationBuilder = new NotificationCompat.Builder(AppUtils.getAppContext(), "NOTI_CHANNEL_LOW");

                    notificationBuilder.setSmallIcon(R.drawable.ic_import_export_white_24dp)
                            .setOngoing(true)
                            .setContentTitle(AppUtils.getAppContext().getString(R.string.app_downloading_ip_filter));

                    Bitmap icon = null;
                    try {
                        icon = BitmapFactory.decodeResource(AppUtils.getAppContext().getResources(), R.drawable.app_icon);
                    } catch (Exception e) {
                    }

                    if (icon != null) {
                        notificationBuilder.setLargeIcon(icon);
                    }

                    final File tempFile = new File(file.getAbsolutePath() + ".tmp");
                    tempFile.delete();

                    final File tempFile2 = tempFile;
                    final File lastFile2 = file;

                    String str = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
                    HttpRequester.RequestBuilder builder = new HttpRequester.RequestBuilder(AppUtils.getAppContext());

                    builder.setUserAgent(str);
                    builder.setUrl(url);
                    builder.setFile(tempFile);
                    // When a cached copy exists, its modification time is sent as
                    // If-Modified-Since, formatted in US English in GMT with the zone appended; an
                    // unchanged server file then answers Not Modified and the listener loads the
                    // cache.
                    try {
                        if (file.exists() && file.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                            String ims = sdf.format(new Date(file.lastModified()));

                            builder.addHeader("if-modified-since", ims + " GMT");
                        }
                    } catch (Exception e) {
                    }
                    // On an HTTP error the retry builds a second request to a fixed fallback
                    // address with the same temporary file and header rule; its listener gets no
                    // callback, so it does not retry again.
                    builder.setCallback(new IpFilterDownloadListener(file, new RetryCallback() {
                        @Override
                        public void onRetry() {
                            try {
                                String str = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
                                String url2 = "http://ipfilter.example/ipfilter/ipfilter.zip";
                                HttpRequester.RequestBuilder builder = new HttpRequester.RequestBuilder(AppUtils.getAppContext());
                                builder.setUserAgent(str);
                                builder.setUrl(url2);
                                builder.setFile(tempFile2);
                                try {
                                    if (lastFile2.exists() && lastFile2.length() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                                        String ims = sdf.format(new Date(lastFile2.lastModified()));

                                        builder.addHeader("if-modified-since", ims + " GMT");
                                    }
                                } catch (Exception e) {
                                }
                                builder.setCallback(new IpFilterDownloadListener(lastFile2, null));
                                builder.build().start();
                            } catch (Exception e) {
                            }
                        }
                    }));

                    builder.build().start();
                }
            }
        }
    }

    /**
     * Case-insensitive membership test that skips null entries; false for an empty array.
     */
    private static boolean containsIgnoreCase(String[] array, String value) {
        for (String v : array) {
            if (v != null) {
                if (v.equalsIgnoreCase(value))
                    return true;
            }
        }

        return false;
    }

    /**
     * Probes writability by writing a one-character temp.tmp into the directory and deleting it;
     * any exception gives false.
     */
    private boolean isPathWritable(String path) {
        boolean result = false;

        try {
            File file = new File(path + "/temp.tmp");
            String str = "0";

            result = CommonUtils.writeTextToFile(AppUtils.getAppContext(), str, file);

            file.delete();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Rejects a watch path equal to the stored torrent-file save path and shows a toast; the
     * comparison is exact string equality, so a trailing slash makes two paths differ.
     */
    private boolean checkTorrentPathDiffers(String path) {
        String savePath = getStringPref("download_path_torrents", "");

        if (savePath.equals(path)) {
            AppUtils.showToast(AppUtils.getAppContext(), R.string.app_setting_must_diff_incoming_path_and_torrent_save_path, Toast.LENGTH_SHORT);

            return false;
        }

        return true;
    }

    // Returns false and shows a message when two watch paths are the same.
    public boolean validateWatchPaths() {
        // Empty entries are skipped: with path and path2 set to the same folder, the loop stops at
        // path2 with the toast. An exception while reading counts as valid.
        try {
            Set<String> paths = new HashSet<String>();
            String[] pathVals = new String[]{
                    getStringPref("torrent_directories_watch_incoming_path", ""),
                    getStringPref("torrent_directories_watch_incoming_path1", ""),
                    getStringPref("torrent_directories_watch_incoming_path2", "")
            };

            for (int i = 0; i < pathVals.length; ++i) {
                if (!pathVals[i].isEmpty()) {
                    if (!paths.contains(pathVals[i])) {
                        paths.add(pathVals[i]);
                    } else {
                        AppUtils.showToast(AppUtils.getAppContext(), R.string.app_setting_duplicated_incoming_path, Toast.LENGTH_SHORT);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Like getStringPref with an empty default, but errors are not printed.
     */
    public static String getStringPrefOrEmpty(String key) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).getString(key, "");
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Returns the default when the key is absent, holds another type, or the read throws.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue) {
        boolean v = defaultValue;

        try {
            v = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).getBoolean(key, defaultValue);
        } catch (Exception e) {
        }

        return v;
    }

    /**
     * Setters write asynchronously with apply() and ignore failures. Once this object is
     * registered, each write also reaches onSharedPreferenceChanged, so setting a key that
     * onSettingChanged handles applies it again.
     */
    public static void setIntPref(String key, int value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).edit();

            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void setLongPref(String key, long value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).edit();

            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void setStringPref(String key, String value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).edit();

            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void setStringSetPref(String key, Set<String> value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).edit();

            editor.putStringSet(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void setBooleanPref(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(AppUtils.getAppContext()).edit();

            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * When enabled: for a full apply (null key) or a port or UPnP change, any earlier UPnP mapping
     * is deleted and, if UPnP is on, the new mapping is posted to the calling thread's Handler,
     * which stores its id in upnpPortMapping. Port, SSL and authentication changes stop the
     * service before the start so it comes up with the new values; start runs in every enabled
     * case. When disabled, the mapping is deleted, the id reset to -1 and the service stopped.
     */
    private void applyWebInterfaceSettings(final String key) {
        final int port = AppSettings.getIntPref("torrent_web_interface_port", 9090);

        if (AppSettings.getBooleanPref("torrent_web_interface_enable", false)) {
            if (key == null ||
                    key.equals("torrent_web_interface_enable_upnp") ||
                    key.equals("torrent_web_interface_port")) {
                if (upnpPortMapping >= 0) {
                    Torrent.getInstance().deletePortMapping(upnpPortMapping);
                }

                boolean enable = AppSettings.getBooleanPref("torrent_web_interface_enable_upnp", true);

                if (enable) {
                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            upnpPortMapping = Torrent.getInstance().addPortMapping(port);
                        }
                    });
                }
            }
            if (key != null &&
                    (key.equals("torrent_web_interface_port") ||
                            key.equals("torrent_web_interface_use_ssl") ||
                            key.equals("torrent_web_interface_enable_auth") ||
                            key.equals("torrent_web_interface_auth_username") ||
                            key.equals("torrent_web_interface_auth_password"))) {
                WebInterfaceService.stop();
            }

            WebInterfaceService.start();
        } else {
            if (upnpPortMapping >= 0) {
                Torrent.getInstance().deletePortMapping(upnpPortMapping);
            }
            upnpPortMapping = -1;
            WebInterfaceService.stop();
        }
    }

    /**
     * State for scheduleUpdate: whether a toast is already queued, and the string resource id it
     * will show.
     */
    boolean portUpdatePending = false;
    int pendingPort = 0;

    // Shows the given message at most once per 500 ms.
    private void scheduleUpdate(int port) {
        // The id is stored before the pending check, so the latest call inside the window wins:
        // reasons A then B within 500 ms show only B.
        pendingPort = port;

        if (portUpdatePending)
            return;

        portUpdatePending = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(pendingPort, Toast.LENGTH_LONG, false);
                portUpdatePending = false;
            }

        }, 500);
    }

    /**
     * Id the session returned for the web interface UPnP mapping; -1 means none is held.
     */
    int upnpPortMapping = -1;

    /**
     * A disabled proxy, a port of 0 or less or an empty address clears the browser proxy with an
     * empty address and port 0. Otherwise the proxy is set, and a failure shows a toast with
     * ProxyConfigurator.lastError.
     */
    private void applyWebBrowserProxy() {
        boolean enable = getBooleanPref("web_browser_proxy_enable", false);
        String address = getStringPref("web_browser_proxy_server_address", "");
        int port = getIntPref("web_browser_proxy_port", 8080);

        boolean result = false;
        if (!enable || port <= 0 || address == null || address.length() <= 0) {
            address = "";
            port = 0;
            ProxyConfigurator.setProxy(AppUtils.getAppContext().getApplicationContext(), address, port);
            return;
        }

        result = ProxyConfigurator.setProxy(AppUtils.getAppContext().getApplicationContext(), address, port);

        if (!result) {
            String msg = AppUtils.getAppContext().getString(R.string.app_web_browser_proxy_setting_fail);
            msg += "\r\n\r\n" + ProxyConfigurator.lastError;
            AppUtils.showToast(AppUtils.getAppContext(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Pushes every setting to its component: core keys are replayed through onSettingChanged,
     * download path first, then the helpers that bundle several keys run. The IP filter is not
     * touched here; applyTorrentSettings handles it. Sequential download is read from
     * PreferenceStore, where 0 disables and anything else enables (default 1).
     */
    public void applyAllSettings() {
        onSettingChanged("download_path");
        onSettingChanged("enable_save_torrent_file");
        onSettingChanged("download_path_torrents");
        onSettingChanged("torrent_session_active_downloads");
        onSettingChanged("torrent_session_active_seeds");
        onSettingChanged("torrent_session_dont_count_slow_torrents");
        onSettingChanged("torrent_session_auto_manage_interval");
        onSettingChanged("torrent_directories_storage_mode");
        onSettingChanged("torrent_connection_listening_port");
        onSettingChanged("torrent_connection_listening_port_random");
        onSettingChanged("torrent_torrent_enable_dht");
        onSettingChanged("torrent_torrent_enable_local_peer_discovery_v2");
        onSettingChanged("torrent_torrent_enable_utp_v2");
        onSettingChanged("torrent_torrent_enable_peer_exchange");
        onSettingChanged("torrent_bandwidth_max_download_rate");
        onSettingChanged("torrent_bandwidth_max_upload_rate");
        onSettingChanged("torrent_bandwidth_max_number_of_connections_v2");
        onSettingChanged("torrent_bandwidth_max_number_of_connections_per_torrent");
        onSettingChanged("torrent_torrent_encryption_in");
        onSettingChanged("torrent_torrent_encryption_out");
        onSettingChanged("power_management_enable_wakelock");
        onSettingChanged("power_management_power_supplied_only");
        onSettingChanged("power_management_min_battery_level");
        onSettingChanged("use_legacy_file_io");

        applyProxy();
        applyWebBrowserProxy();
        applyPortMapping();
        applyWatchFolders();
        refreshPowerPrefs();
        applyWebInterfaceSettings(null);
        applySchedule();
        updateNetworkUsage();
        applyExtensionPriority();

        Torrent.getInstance().setSeqDownloadGlobalSet(PreferenceStore.getInt(AppUtils.getAppContext(), "sequential_download", 1) != 0);
    }

    /**
     * Resends only session-level settings, including trackers, share ratio and merkle support,
     * then updates the IP filter with notifications and applies the proxy and port mapping again.
     */
    public void applyTorrentSettings() {
        onSettingChanged("torrent_session_active_downloads");
        onSettingChanged("torrent_session_active_seeds");
        onSettingChanged("torrent_session_dont_count_slow_torrents");
        onSettingChanged("torrent_session_auto_manage_interval");
        onSettingChanged("torrent_directories_storage_mode");
        onSettingChanged("torrent_connection_listening_port");
        onSettingChanged("torrent_connection_listening_port_random");
        onSettingChanged("torrent_torrent_enable_dht");
        onSettingChanged("torrent_torrent_enable_local_peer_discovery_v2");
        onSettingChanged("torrent_torrent_enable_utp_v2");
        onSettingChanged("torrent_torrent_enable_peer_exchange");
        onSettingChanged("torrent_bandwidth_max_download_rate");
        onSettingChanged("torrent_bandwidth_max_upload_rate");
        onSettingChanged("torrent_bandwidth_max_number_of_connections_v2");
        onSettingChanged("torrent_bandwidth_max_number_of_connections_per_torrent");
        onSettingChanged("torrent_torrent_encryption_in");
        onSettingChanged("torrent_torrent_encryption_out");
        onSettingChanged("torrent_support_merkle_torrents");
        onSettingChanged("torrent_directories_validate_when_finished");
        onSettingChanged("torrent_default_trackers");
        onSettingChanged("torrent_share_ratio_limit");

        updateIpFilter(true);

        applyProxy();
        applyPortMapping();
    }

    /**
     * Called from the constructor, and its order matters. Legacy keys are migrated and defaults
     * seeded before the change listener is registered, so those writes do not reach
     * onSettingChanged. initDefaultPaths must run before anything reads defaultDownloadPath, the
     * locks must exist before updateWakeLocks uses them, and the cached notification flags are
     * loaded last.
     */
    public void initialize() {
        migrateLegacyDirectoryPrefs();
        try {
            // Seeds the Wi-Fi-only default from whether the device has telephony and stores it: a
            // phone defaults to true, a tablet without telephony to false. A value already stored
            // is kept.
            setBooleanPref("download_network_usage_wifi_strict_v2",
                    getBooleanPref("download_network_usage_wifi_strict_v2",
                            AppUtils.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)));
        } catch (Exception e) {
        }
        setBooleanPref("web_browser_hwacc_enable", getBooleanPref("web_browser_hwacc_enable", isLollipopOrLater()));
        rateMeasuringMethods = getIntPref("rate_measuring_methods", DEFAULT_RATE_METHOD);
        NotificationCenter.getInstance().addObserver(RATE_METHODS_NOTI, this, "notiUpdatedRateMeasuringMethods");

        try {
            // A throwaway WebView supplies the system user agent; the " Version/x.y" token is then
            // removed, so " Version/4.0" disappears.
            WebView webview = new WebView(AppUtils.getAppContext());
            userAgent = webview.getSettings().getUserAgentString();
            userAgent = userAgent.replaceAll("", "");
            userAgent = userAgent.replaceAll(" Version/[0-9].[0-9]", "");
        } catch (Exception e) {
        }

        NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");

        // Battery changes reach onBatteryChanged, which keeps batteryLevel and charging up to
        // date.
        AppUtils.getAppContext().registerReceiver(
                powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        initDefaultPaths();

        // Registered after the defaults and paths are seeded, so only later changes are
        // dispatched.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext())
                .registerOnSharedPreferenceChangeListener(this);

        try {
            PowerManager powerManager = (PowerManager) AppUtils.getAppContext().getSystemService(Context.POWER_SERVICE);
            // Non-reference-counted locks let updateWakeLocks acquire on every status change and
            // release with one call.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
            wakeLock.setReferenceCounted(false);
            dimWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeDimLock");
            dimWakeLock.setReferenceCounted(false);
            wifiLock = ((WifiManager) AppUtils.getAppContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
            wifiLock.setReferenceCounted(false);
        } catch (Exception e) {
        }

        NotificationCenter.getInstance().addObserver("NOTI_CHANGED_DOWNLOAD_STATUS", this, "notiChangedDownloadStatus");
        updateWakeLocks();

        onlyVisibleWhenActive = getBooleanPref("only_visible_when_active_torrents", false);
        showNotiBarExpand = getBooleanPref("show_notibar_expand", true);
    }

    /**
     * Picks defaultDownloadPath: Downloads/zdownload when the public Downloads directory exists,
     * else <external storage>/zdownload, else <internal files>/download. It then stores
     * download_path and download_path_torrents if absent, so those stay fixed even if the default
     * changes on a later start.
     */
    public void initDefaultPaths() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (downloadDir.exists() && downloadDir.isDirectory()) {
            defaultDownloadPath = downloadDir.getAbsolutePath() + "/" + "zdownload";
        } else {
            downloadDir = Environment.getExternalStorageDirectory();

            if (downloadDir.exists() && downloadDir.isDirectory()) {
                defaultDownloadPath = downloadDir.getAbsolutePath() + "/" + "zdownload";
            } else {
                defaultDownloadPath = AppUtils.getAppContext().getFilesDir().getAbsolutePath() +
                        "/" + "download";
            }
        }

        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(AppUtils.getAppContext());

        final String PREFKEY_DOWNLOAD_PATH = "download_path";
        final String PREFKEY_TORRENT_SAVE_PATH = "download_path_torrents";

        if (!pref.contains(PREFKEY_DOWNLOAD_PATH)) {
            // getDownloadPath and getTorrentSavePath fall back to the new default here and create
            // the folder as a side effect.
            pref.edit().putString(PREFKEY_DOWNLOAD_PATH, getDownloadPath()).apply();
        }

        if (!pref.contains(PREFKEY_TORRENT_SAVE_PATH)) {
            pref.edit().putString(PREFKEY_TORRENT_SAVE_PATH, getTorrentSavePath()).apply();
        }

        {
            final String PREFKEY_DEFAULT_CACHE_PATH = "";
            final String PREFKEY_WIFI_PORT = "wifi_port";
            final String PREFKEY_WIFI_FTP_PORT = "wifi_ftp_port";
            final String PREFKEY_WIFI_FTPROOT_PATH = "wifi_ftproot_path";

            final String PREFKEY_WIFI_HTTP_PORT = "wifi_http_port_v2";
            final String PREFKEY_WIFI_FTP_PORT2 = "wifi_ftp_port_v2";

            try {
                SharedPreferences httpService = PreferenceStore.getPreferences(AppUtils.getAppContext());

                if (!httpService.contains(PREFKEY_DEFAULT_CACHE_PATH)) {
                    String path1 = PreferenceStore.getString(AppUtils.getAppContext(), PREFKEY_DEFAULT_CACHE_PATH, defaultDownloadPath);
                    PreferenceStore.putString(AppUtils.getAppContext(), PREFKEY_DEFAULT_CACHE_PATH, path1);
                }

                // A missing FTP root is seeded from the cache path setting, which itself falls
                // back to the download path.
                if (!httpService.contains(PREFKEY_WIFI_FTPROOT_PATH)) {
                    String path = PreferenceStore.getString(AppUtils.getAppContext(), PREFKEY_DEFAULT_CACHE_PATH, defaultDownloadPath);
                    PreferenceStore.putString(AppUtils.getAppContext(), PREFKEY_WIFI_FTPROOT_PATH, path);
                }

                // Older integer port keys move to the v2 keys as strings, so 8080 becomes "8080",
                // and the old key is removed; a port of zero or less is dropped instead of copied.
                if (httpService.contains(PREFKEY_WIFI_PORT)) {
                    int port = httpService.getInt(PREFKEY_WIFI_PORT, 0);

                    httpService.edit().remove(PREFKEY_WIFI_PORT).apply();

                    if (port > 0) {
                        String strPort = "" + port;
                        PreferenceStore.putString(AppUtils.getAppContext(), PREFKEY_WIFI_HTTP_PORT, strPort);
                    }
                }

                if (httpService.contains(PREFKEY_WIFI_FTP_PORT)) {
                    int port = httpService.getInt(PREFKEY_WIFI_FTP_PORT, 0);

                    httpService.edit().remove(PREFKEY_WIFI_FTP_PORT).apply();

                    if (port > 0) {
                        String strPort = "" + port;
                        PreferenceStore.putString(AppUtils.getAppContext(), PREFKEY_WIFI_FTP_PORT2, strPort);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Completion actions above 2 are reset to action 0, stored as the String "0", which getIntPref
     * still reads through its String fallback, and validation on finish is switched on instead; a
     * stored 3 becomes 0 with validation enabled.
     */
    private void migrateLegacyDirectoryPrefs() {
        int action = getIntPref("torrent_directories_action_completed", 1);
        if (action > 2) {
            setStringPref("torrent_directories_action_completed", "0");
            setBooleanPref("torrent_directories_validate_when_finished", true);
        }
    }
}
