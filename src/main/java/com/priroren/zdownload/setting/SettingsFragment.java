/*
 * Builds and runs the app's settings screen on top of a preference fragment. onCreate inflates the
 * preference XML, then setupPreferences attaches change and click listeners that validate values,
 * gate features behind the pro lock, and open pickers, dialogs or other screens. Results that
 * arrive outside the fragment reach it through NotificationCenter handlers registered by method
 * name; these include picked files, IP filter and ad-block load progress, passcode dismissal and
 * storage changes. Backup writes bookmarks, RSS data, group paths, SMB and FTP entries and most
 * settings into one JSON text file, and restore reads such a file back after the user confirms.
 * refreshPreferenceStates recomputes enabled states and summaries from the stored values, both
 * after changes and on every resume.
 */
package com.priroren.zdownload.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.priroren.zdownload.R;
import lib.io.file.chooser.FileChooser;
import com.velvabex.network.HttpRequester;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.browser.AdBlockCustomActivity;
import com.priroren.zdownload.browser.AdBlockManager;
import com.priroren.zdownload.browser.AuthDatabase;
import com.priroren.zdownload.browser.BookmarkDatabase;
import com.priroren.zdownload.browser.BrowserActivity;
import com.priroren.zdownload.browser.WebPasswordActivity;
import com.priroren.zdownload.download.group.GroupListActivity;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.FileManagerServerListActivity;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.samba.SmbItemRepository;
import com.priroren.zdownload.passcode.PasscodeDialog;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.scheduling.TorrentScheduler;
import com.priroren.zdownload.service.TorrentService;
import com.priroren.zdownload.setting.list.WifiHistoryList;
import com.priroren.zdownload.setting.preference.BaseEditTextPreference;
import com.priroren.zdownload.setting.preference.FixedListPreference;
import com.priroren.zdownload.setting.preference.WifiWhiteListPreference;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.SdCardAccess;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as a SharedPreferences listener in onCreate and removes that registration in
 * onDestroy, but its callback does nothing. Enabled states are refreshed by the individual
 * preference listeners and by onResume instead.
 */
public class SettingsFragment extends PermissionPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Notification names this fragment observes to receive the Intent returned by a file picker.
     * The picker is started with the request codes below on the host activity, so the result
     * reaches the activity rather than this fragment.
     */
    public static final String ipFilterFileSelectNoti = "NOTI_IP_FILTER_FILE_SELECT";
    public static final String restoreFileSelectNoti = "NOTI_RESTORE_FILE_SELECT";
    public static final String customNotiFileSelectNoti = "NOTI_CUSTOM_NOTI_SOUND_FILE_SELECT_CODE";

    /**
     * Request codes passed to startActivityForResult on the host activity. Each must stay distinct
     * so a result can be matched to its picker: IP filter list, backup restore file, or custom
     * notification sound.
     */
    public static final int ipFilterRequestCode = 118;
    public static final int restoreRequestCode = 119;
    public static final int customSoundRequestCode = 120;
    /**
     * Shared change listener for pro-only switches, attached in applyProLockedPreferences. Turning
     * a switch on while the pro lock is active is vetoed and the pro dialog is shown. Any other
     * change is accepted and triggers a state refresh. If newValue is not a Boolean, the cast
     * throws, the exception is swallowed and the change is accepted.
     */
    Preference.OnPreferenceChangeListener proLockChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                Boolean value = (Boolean) newValue;
                if (value && AppUtils.isProLocked()) {
                    AppUtils.showProDialog();
                    return false;
                } else {
                    refreshPreferenceStates();
                }
            } catch (Exception e) {
            }
            return true;
        }
    };
    /**
     * Shared click listener for pro-only entries. Returning true consumes the click, so the
     * preference's own dialog or action never opens while locked. Returning false lets the normal
     * click handling run.
     */
    Preference.OnPreferenceClickListener proLockClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (AppUtils.isProLocked()) {
                AppUtils.showProDialog();
                return true;
            }
            return false;
        }
    };

    /**
     * Writes each {"key","val"} record of a backup into the default SharedPreferences and returns
     * how many entries were written. The type currently stored under a key decides which put call
     * is used, because JSON parsing loses the original numeric type. For example, a stored Long 5
     * read back as Integer 5 is still written with putLong.
     */
    private int restoreSettings(final JSONArray jSettings) {
        int count = 0;
        // A record that fails to parse, such as one with a missing "key", is skipped by the inner
        // catch without affecting the rest. The outer catch only covers failures to obtain the
        // preferences themselves, in which case 0 is returned.
        try {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            Map<String, ?> current = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();

            for (int i = 0; i < jSettings.length(); i++) {
                try {
                    JSONObject object = jSettings.getJSONObject(i);
                    String key = object.getString("key");
                    Object value = object.get("val");
                    Object cur = current.get(key);

                    // Number checks come before the plain type checks so the key keeps its
                    // existing type. A decimal value arrives as a Double, which SharedPreferences
                    // cannot hold, so it is narrowed with floatValue. For example, 1.5 is stored
                    // as the float 1.5f.
                    if (cur instanceof Long && value instanceof Number) {
                        e.putLong(key, ((Number) value).longValue());
                    } else if ((cur instanceof Float || value instanceof Double) && value instanceof Number) {
                        e.putFloat(key, ((Number) value).floatValue());
                    } else if (cur instanceof Set) {
                        continue;
                    } else if (value instanceof String) {
                        e.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        e.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        e.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        e.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        e.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Set) {
                        e.putStringSet(key, (Set<String>) value);
                    } else {
                        continue;
                    }
                    // Only reached after a put call, so the count reflects entries actually queued
                    // for writing. The caller uses a count above zero to decide whether to offer a
                    // restart.
                    ++count;
                } catch (Exception e2) {
                }
            }
            // apply commits every queued entry in one asynchronous write, after the loop has
            // finished.
            e.apply();
        } catch (Exception e3) {
        }
        return count;
    }

    /**
     * Runs on a click of the passcode checkbox, whose checked state has already flipped. Checking
     * it when no passcode exists opens the dialog in set mode. Unchecking it when a passcode
     * exists opens the dialog in clear mode. Any other combination returns without a dialog. The
     * checkbox is later resynced to hasPasscode in notiPasscodeDismiss, so cancelling the dialog
     * restores the true state.
     */
    private void togglePasscode(Preference preference) {
        boolean value = ((CheckBoxPreference) preference).isChecked();
        final PasscodeDialog dlg = new PasscodeDialog();
        Bundle b = new Bundle();
        if (value) {
            if (PasscodeDialog.hasPasscode(getActivity()))
                return;

            b.putBoolean("mode_setting", true);
        } else {
            if (!PasscodeDialog.hasPasscode(getActivity()))
                return;

            b.putBoolean("mode_setting", false);
            b.putBoolean("mode_clear", true);
        }
        dlg.setArguments(b);
        // Removes any earlier instance with the same object before showing it under the tag
        // "passcode".
        getChildFragmentManager().beginTransaction().remove(dlg).commit();
        dlg.show(getChildFragmentManager(), "passcode");
    }

    /**
     * Does nothing if the file is missing. Otherwise it stores the absolute path under
     * torrent_ip_filter_path, shows the path as the summary, and asks AppSettings to reload the
     * filter. The reload later produces the load begin and end notifications handled below.
     */
    private void applyIpFilterFile(File file) {
        if (file.exists()) {
            Preference preference = findPreference("torrent_ip_filter_path");
            SharedPreferences sharedPreferences = preference.getSharedPreferences();
            sharedPreferences.edit().putString("torrent_ip_filter_path", file.getAbsolutePath()).apply();

            preference.setSummary(file.getAbsolutePath());
            AppSettings.getInstance().updateIpFilter(true);
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiIPFileFileSelect(final Object object) {
        Intent intent = (Intent) object;
        Uri uri = intent.getData();
        String path = FileChooser.getPath(getActivity(), uri);

        // Get the File path from the Uri
        if (path != null) {
            if (!FileChooser.isLocalPath(path)) {
                String dstPath = AppUtils.getAppContext().getFilesDir().getAbsolutePath();
                (new File(dstPath)).mkdir();
                String name = FilenameUtils.getName(path);
                // A second download with the same name replaces the same file, so at most one copy
                // of each list name is kept.
                File file = new File(dstPath + "/" + name);

                final HttpRequester.RequestBuilder builder = new HttpRequester.RequestBuilder(getActivity());
                builder.setUrl(path);
                builder.setFile(file);
                builder.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
                final HttpRequester requester = builder.build();
                // The progress dialog is indeterminate and cancelable. Cancelling it cancels the
                // HTTP request, and any error thrown during cancellation is ignored.
                ProgressDialog pd = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.app_pending_download), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            requester.cancel();
                        } catch (Exception e) {
                        }
                    }
                });
                final ProgressDialog progressDialog = pd;
                requester.setCallback(new HttpRequester.RequestCallback() {
                    @Override
                    protected void onFailure(okhttp3.Call call, int statusCode, Throwable error) {
                        progressDialog.dismiss();
                        AppUtils.showToast(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }

                    // Byte counts are cast to int for the dialog. A content length the server does
                    // not report arrives as whatever value the requester passes through.
                    @Override
                    protected void onProgress(okhttp3.Call call, Response response, long bytesRead, long contentLength) {
                        progressDialog.setMax((int) contentLength);
                        progressDialog.setProgress((int) bytesRead);
                    }

                    @Override
                    protected void onComplete(okhttp3.Call call, Response response, String method, File json) {
                        progressDialog.dismiss();
                        applyIpFilterFile(json);
                    }
                });
                requester.start();
            } else {
                applyIpFilterFile(new File(path));
            }
        }
    }

    /**
     * Gathers seven independent sections: bookmarks, RSS feeds, RSS filters, settings, group
     * paths, SMB entries and FTP entries. Each is wrapped in its own try block, so one failing
     * section is just left out of the JSON root instead of aborting the whole backup.
     */
    private void backupToFile() {
        JSONObject jBookmark;
        try {
            jBookmark = new JSONObject(BookmarkDatabase.getInstance().exportBookmarks());
        } catch (Exception e) {
            jBookmark = null;
        }
        JSONArray jRssFeed;
        try {
            jRssFeed = new JSONArray(RssFeedManager.getInstance().getFilterStore().exportToJson());
        } catch (Exception e) {
            jRssFeed = null;
        }
        JSONArray jRssFilters;
        try {
            jRssFilters = new JSONArray(RssFeedManager.getInstance().exportFilters(getActivity()));
        } catch (Exception e) {
            jRssFilters = null;
        }
        JSONArray jSettings;
        try {
            jSettings = collectSettingsJson();
        } catch (Exception e) {
            jSettings = null;
        }
        JSONArray jGroupPath;
        try {
            jGroupPath = GroupManager.getInstance().toJson();
        } catch (Exception e) {
            jGroupPath = null;
        }
        JSONArray jSmb;
        try {
            jSmb = SmbItemRepository.getInstance().toJson();
        } catch (Exception e) {
            jSmb = null;
        }
        JSONArray jFtp;
        try {
            jFtp = FtpManager.getInstance().toJsonArray();
        } catch (Exception e) {
            jFtp = null;
        }

        try {
            JSONObject root = new JSONObject();
            if (jBookmark != null)
                root.put("bookmark", jBookmark);
            if (jRssFeed != null)
                root.put("rss_feed", jRssFeed);
            if (jRssFilters != null)
                root.put("rss_filter", jRssFilters);
            if (jSettings != null)
                root.put("setting", jSettings);
            if (jGroupPath != null)
                root.put("group_path", jGroupPath);
            if (jSmb != null)
                root.put("smb", jSmb);
            if (jFtp != null)
                root.put("ftp", jFtp);

            String text = root.toString();

            // The backup always goes to the same name in the external storage root. The old file
            // is deleted first so stale content never remains, and the file is then offered
            // through a share intent.
            File file = new File(Environment.getExternalStorageDirectory(), "ztorrent_backup.txt");
            file.delete();
            CommonUtils.writeTextToFile(getActivity(), text, file);

            AppUtils.showToast(getActivity(), getString(R.string.app_format_backup_to_file, file.getAbsoluteFile()), Toast.LENGTH_LONG);

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24 a file must be shared through a content URI with a read grant. The flag
            // lets the receiving app open the URI returned by getFileUri.
            if (Build.VERSION.SDK_INT >= 24) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, CommonUtils.getFileUri(AppUtils.getAppContext(), file, null));
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } catch (Exception e) {
            AppUtils.showToast(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks for confirmation only when there is at least one stored web password. With zero entries
     * nothing is shown. Deletion happens only on the positive button. Errors from counting are
     * swallowed.
     */
    private void deleteAllWebPasswords() {
        try {
            int count = AuthDatabase.getInstance().getCount();
            if (count > 0) {
                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setMessage(getActivity().getString(R.string.app_confirm_delete_all_count, count));
                bld.setNegativeButton(R.string.app_cancel, null);
                bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AuthDatabase.getInstance().deleteAll();
                    }
                });
                bld.create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the picker from the host activity with restoreRequestCode. The chosen file comes back
     * through notiRestoreFileSelect. If no picker app is installed, a toast is shown instead.
     */
    private void openRestoreFilePicker() {
        try {
            Intent intent = FileChooser.createIntent();
            intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath()), "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.app_select_a_file)), restoreRequestCode);
        } catch (android.content.ActivityNotFoundException ex) {
            AppUtils.showToast(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Wires every preference that needs custom behaviour. It must run after
     * addPreferencesFromResource, because it looks up each preference by key, and many lookups are
     * used without a null check.
     */
    private void setupPreferences() {
        final ListPreference downloadOpt = (ListPreference) findPreference("download_network_usage");
        // Enables the Wi-Fi white list only while the new network usage value is 3, and requests
        // permissions when that value is chosen. Any other value disables the list. A value that
        // cannot be parsed leaves the list's state unchanged.
        downloadOpt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    ListPreference whitePref = (WifiWhiteListPreference) findPreference("wifi_white_list");
                    int usage = Integer.valueOf((String) newValue);
                    whitePref.setEnabled(usage == 3);

                    if (usage == 3) {
                        checkAndRequestPermissions();
                    }
                } catch (Exception e) {
                }
                return true;
            }
        });
        // Below API 21 the last two network usage options are dropped from both arrays together so
        // entries and values stay paired. For example, five entries become the first three. A list
        // with fewer than two entries throws and is left unchanged.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                CharSequence[] entries = downloadOpt.getEntries();
                CharSequence[] entryValues = downloadOpt.getEntryValues();
                CharSequence[] newEntries = new CharSequence[entries.length - 2];
                CharSequence[] newEntryValues = new CharSequence[entries.length - 2];
                for (int i = 0; i < entries.length - 2; i++) {
                    newEntries[i] = entries[i];
                    newEntryValues[i] = entryValues[i];
                }
                downloadOpt.setEntries(newEntries);
                downloadOpt.setEntryValues(newEntryValues);
            } catch (Exception e) {
            }
        }

        final WifiWhiteListPreference whitePref = (WifiWhiteListPreference) findPreference("wifi_white_list");
        // The initial enabled state uses the same stored-value-equals-3 rule as the change
        // listener above.
        whitePref.setEnabled(AppSettings.getIntPref("download_network_usage", 0) == 3);
        whitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkAndRequestPermissions();
                return false;
            }
        });

        // set wifi white list entries
        List<String> items = WifiHistoryList.getInstance().getItems();
        String[] entries = items.toArray(new String[items.size()]);
        whitePref.setEntries(entries);
        whitePref.setEntryValues(entries);

        Preference s1 = findPreference("menu_setting");
        s1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.showVisibleMenuDialog(getActivity(), false);
                return true;
            }
        });
        s1 = findPreference("filemanager_show_remote_server_manager");
        s1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), FileManagerServerListActivity.class);
                FragmentUtil.startActivityWithTransition(getActivity(), intent);
                return true;
            }
        });
        s1 = findPreference("download_path_show_remote_server_manager");
        s1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), FileManagerServerListActivity.class);
                FragmentUtil.startActivityWithTransition(getActivity(), intent);
                return true;
            }
        });

        // Accepts every new path. A one-time warning is shown only when the current download path
        // is not on external storage and the new one is, unless the user earlier ticked "don't
        // show again". That choice is saved only if the box is checked when OK is pressed.
        Preference downloadPathPref = findPreference("download_path");
        downloadPathPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    String srcPath = AppSettings.getInstance().getDownloadPath();
                    File srcFile = new File(srcPath);
                    if (!FileUtils2.isExternalStorage(srcFile)) {
                        String dstPath = (String) newValue;
                        File dstFile = new File(dstPath);
                        if (FileUtils2.isExternalStorage(dstFile)) {
                            boolean dontShowAgain = PreferenceStore.getBoolean(AppUtils.getAppContext(), "dont_show_again_external_sdcard_set", false);
                            if (!dontShowAgain) {
                                final AppCompatCheckBox box = new AppCompatCheckBox(getActivity());
                                box.setText(R.string.app_dont_show_again);
                                int spacing = CommonUtils.dpToPx(AppUtils.getAppContext(), 8);
                                box.setPadding(spacing, spacing, spacing, spacing);

                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                                bld.setMessage(R.string.app_external_sdcard_set_desc);
                                bld.setView(box);
                                bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (box.isChecked()) {
                                            PreferenceStore.putBoolean(AppUtils.getAppContext(), "dont_show_again_external_sdcard_set", true);
                                        }
                                    }
                                });
                                bld.show();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            }
        });

        downloadPathPref = findPreference("download_path_group");
        downloadPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(getActivity(), GroupListActivity.class);
                    FragmentUtil.startActivityWithTransition(getActivity(), intent);
                } catch(Exception e) {
                }
                return true;
            }
        });

        CheckBoxPreference passcodePref = (CheckBoxPreference) findPreference("security_enable_passcode");
        passcodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                togglePasscode(preference);
                return true;
            }
        });
        passcodePref.setChecked(PasscodeDialog.hasPasscode(getActivity()));

        Preference theme = findPreference("general_theme");
        // When a different theme is chosen, the activity finishes and MainActivity is started
        // again after 1000 ms. The start uses the application context with FLAG_ACTIVITY_NEW_TASK,
        // because the finishing activity can no longer start it. Choosing the same theme again
        // changes nothing.
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                int nt = Integer.valueOf((String) newValue);
                int ot = AppSettings.getIntPref("general_theme", 0);
                if(nt != ot) {
                    getActivity().finish();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(AppUtils.getAppContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppUtils.getAppContext().startActivity(intent);
                        }
                    }, 1000);
                }
                return true;
            }
        });

        try {
            Preference lockMenuTablet = findPreference("lock_menu_on_tablet");
            Preference p = findPreference("rss_feed_auto_download_max");
            // On phones the tablet-only menu lock entry is removed. While pro-locked, the RSS
            // auto-download maximum is hidden. If a lookup fails, the error is printed and setup
            // continues.
            if (!CommonUtils.isTablet(getActivity())) {
                PreferenceGroup cat = (PreferenceGroup) findPreference("category_interface");
                cat.removePreference(lockMenuTablet);
            }
            if (AppUtils.isProLocked()) {
                PreferenceGroup cat = (PreferenceGroup) findPreference("category_rss");
                cat.removePreference(p);
            }
        } catch (Exception exx) {
            exx.printStackTrace();
        }

        Preference proxyEnable = findPreference("torrent_connection_enable_proxy");
        if (AppUtils.isProLocked()) {
            proxyEnable.setLayoutResource(R.layout.app_setting_item_pro);
        }
        // Blocks only the switch to on while locked. Switching the proxy off is always allowed.
        proxyEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                if ((Boolean) newValue && AppUtils.isProLocked()) {
                    AppUtils.showProDialog();
                    return false;
                }

                return true;
            }
        });
        final Preference proxyType = findPreference("torrent_connection_proxy_type");
        final Preference proxyUsername = findPreference("torrent_connection_proxy_username");
        final Preference proxyPassword = findPreference("torrent_connection_proxy_password");
        findPreference("torrent_connection_proxy_use_peer_connections");
        // Username and password are enabled only for even proxy type values of 2 or more. For
        // example, 0, 1 and 3 disable them, while 2 and 4 enable them. refreshPreferenceStates
        // applies the same rule, so the two must change together.
        proxyType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Integer value = Integer.valueOf((String) newValue);
                boolean enable = true;
                if (value >= 2 && (value % 2) == 0) {
                    enable = true;
                } else {
                    enable = false;
                }

                proxyUsername.setEnabled(enable);
                proxyPassword.setEnabled(enable);
                return true;
            }
        });

        final Preference enableWatchPath = findPreference("torrent_directories_enable_watch_incoming_path");
        final Preference incomingPath1 = findPreference("torrent_directories_watch_incoming_path1");
        final Preference incomingPath2 = findPreference("torrent_directories_watch_incoming_path2");
        final Preference enableIPFilter = findPreference("torrent_use_ip_filter");
        final Preference ipFilterAutoload = findPreference("torrent_ip_filter_autoload");

        // Used for start-at-boot and the IP filter switch. It vetoes turning a switch on while
        // locked. Otherwise it refreshes states, which runs after the new value has been stored
        // because the refresh is posted to the handler.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                if ((Boolean) newValue && AppUtils.isProLocked()) {
                    AppUtils.showProDialog();
                    return false;
                }
                refreshPreferenceStates();
                return true;
            }
        };
        Preference.OnPreferenceClickListener listener2 = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                if (AppUtils.isProLocked()) {
                    AppUtils.showProDialog();
                    return true;
                }
                return false;
            }
        };

        findPreference("start_at_boot").setOnPreferenceChangeListener(listener);
        enableIPFilter.setOnPreferenceChangeListener(listener);

        // Always accepts the change. While locked, both incoming watch paths are forced back to
        // disabled.
        enableWatchPath.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                boolean b = (boolean) newValue;
                if (AppUtils.isProLocked()) {
                    incomingPath1.setEnabled(false);
                    incomingPath2.setEnabled(false);
                }
                return true;
            }
        });

        Preference ipFilterDownloadPref = findPreference("torrent_ip_filter_open_url");
        // Opens an external block list site in whatever app handles web links. If no app can
        // handle it, the failure is ignored.
        ipFilterDownloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.iblocklist.com"));
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
        });

        // The IP filter path's enabled state depends on autoload, so toggling autoload triggers a
        // refresh.
        ipFilterAutoload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                refreshPreferenceStates();
                return true;
            }
        });
        final ListPreference actionCompleted = (FixedListPreference) findPreference("torrent_directories_action_completed");
        // While locked, only value 1 may be chosen, and any other value is vetoed with the pro
        // dialog. When unlocked, or if the value cannot be parsed, the change is accepted.
        actionCompleted.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                try {
                    if (AppUtils.isProLocked()) {
                        int val = Integer.valueOf(newValue.toString());
                        if (val != 1) {
                            AppUtils.showProDialog();
                            return false;
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            }
        });

        final BaseEditTextPreference userAgent = (BaseEditTextPreference) findPreference("torrent_user_agent");
        // While locked, the field is disabled and shows the pro dialog on click. Otherwise a
        // changed value is saved immediately and the user must confirm an exit, because the dialog
        // cannot be cancelled. An unchanged value, or an error, returns false so nothing is
        // stored.
        if (AppUtils.isProLocked()) {
            userAgent.setOnPreferenceClickListener(proLockClickListener);
            userAgent.setEnabled(false);
        } else {
            userAgent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    try {
                        final String val = (String) newValue;
                        String oldVal = AppSettings.getStringPref(preference.getKey(), "");
                        if (!oldVal.equals(val)) {
                            AppSettings.setStringPref("torrent_user_agent", val);

                            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                            bld.setMessage(R.string.app_setting_torrent_user_agent_changed);
                            bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.prepareExit();
                                    TorrentService.exitApp();
                                }
                            });
                            bld.setCancelable(false);
                            bld.create().show();
                            return true;
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        }

        final BaseEditTextPreference peerId = (BaseEditTextPreference) findPreference("torrent_pid_prefix");
        if (peerId != null) {
            // Accepts a new peer ID prefix only if it is at most 20 bytes in UTF-8. For example, 8
            // ASCII characters give 8 bytes and are accepted, while 7 three-byte characters give
            // 21 bytes and are rejected. An accepted value is saved, shown as the summary, and
            // applied to the running Torrent instance at once. Unchanged or rejected values return
            // false.
            peerId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    try {
                        final String val = (String) newValue;
                        String oldVal = AppSettings.getStringPref(preference.getKey(), "");
                        if (!oldVal.equals(val)) {
                            byte[] bytes = val.getBytes("UTF-8");
                            if (bytes.length <= 20) {
                                AppSettings.setStringPref(preference.getKey(), val);
                                preference.setSummary(val);
                                Torrent.getInstance().setPeerId(val);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        }

        // Swaps in the pro badge layout for locked items and keeps the watch paths disabled. The
        // layouts must be set here, before the list is first drawn.
        if (AppUtils.isProLocked()) {
            incomingPath1.setEnabled(false);
            incomingPath2.setEnabled(false);
            actionCompleted.setLayoutResource(R.layout.app_setting_item_pro);
            enableIPFilter.setLayoutResource(R.layout.app_setting_item_pro);
            incomingPath1.setLayoutResource(R.layout.app_setting_item_pro);
            incomingPath2.setLayoutResource(R.layout.app_setting_item_pro);

            findPreference("start_at_boot").setLayoutResource(R.layout.app_setting_item_pro);
            findPreference("download_path_torrents_remote").setLayoutResource(R.layout.app_setting_item_pro);

            userAgent.setLayoutResource(R.layout.app_setting_item_pro);
        }

        Preference ipFilterPref = findPreference("torrent_ip_filter_path");
        // Opens a file picker suggesting the downloads subfolder. The result returns through
        // notiIPFileFileSelect under ipFilterRequestCode.
        ipFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Intent intent = FileChooser.createIntent();
                intent.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/zdownload"), "*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.app_select_a_file)), ipFilterRequestCode);
                } catch (android.content.ActivityNotFoundException ex) {
                    AppUtils.showToast(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT);
                }
                return true;
            }
        });

        // Opens the app's store listing. Any failure is only printed.
        Preference rateApp = findPreference("app_rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    CommonUtils.openPlayStore(getActivity(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Preference licensePref = findPreference("app_info_license");
        if (licensePref != null) {
            // Shows license.txt from the app assets as a dialog message with a single OK button.
            licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                    bld.setTitle(R.string.app_setting_app_info_license);
                    bld.setMessage(CommonUtils.readAssetToString(getActivity(), "license.txt"));
                    bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });
                    bld.show();
                    return true;
                }
            });
        }

        Preference p = findPreference("app_info_feedback");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try {
                    // The subject names the Android release, the app name, "Pro" when the pro lock
                    // is off, and the version name. The same format is used for the app_info_desc
                    // title below.
                    String desc = "Android " + android.os.Build.VERSION.RELEASE + ",  " + getString(R.string.app_name)
                            + " " + (AppUtils.isProLocked() ? "" : "Pro")
                            + " " + CommonUtils.getVersionName(getActivity());

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - " + desc);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                } catch (Exception e) {
                }
                return true;
            }
        });

            p = findPreference("app_info_share");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    try {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "zetaTorrent");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "zetaTorrent - https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                        startActivity(Intent.createChooser(sharingIntent, "Send"));
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            p = findPreference("torrent_web_interface_transdroid_homepage");
            // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.transdroid.org/"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppUtils.getAppContext().startActivity(i);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            Preference adBlockerReload = findPreference("web_browser_ad_block_reload");
            if (adBlockerReload != null) {
                // Forces a reload of the ad-block filters. The reload's success time or error is
                // later shown in this entry's summary by notiAdBlockerLoadEnd.
                adBlockerReload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AdBlockManager.getInstance().refreshFilters(getActivity(), true);
                        return true;
                    }
                });
            }

            p = findPreference("web_browser_ad_block_custom");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    try {
                        Intent intent = new Intent(getActivity(), AdBlockCustomActivity.class);
                        FragmentUtil.startActivityWithTransition(getActivity(), intent);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // Falls back to an empty version if the package info lookup fails, so the title is
            // still built.
            String version = "";
            try {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            String appName = "Android " + android.os.Build.VERSION.RELEASE + ",  " + getString(R.string.app_name)
                    + " " + (AppUtils.isProLocked() ? "" : "Pro")
                    + " " + version;
            Preference desc = findPreference("app_info_desc");
            desc.setTitle(appName);
            desc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Only counts taps when the pro lock is off and the build is not already a
                    // debug build.
                    if (!AppUtils.isProLocked()) {
                        // 20 taps within 5 seconds turn on debug mode
                        if (!AppUtils.isDebugBuild()) {
                            // The first tap of a series, when the counter is at zero, schedules a
                            // reset of the counter 5000 ms later. The counter is not capped, so
                            // each further tap within the same window after the 20th enables debug
                            // mode again and shows the toast again.
                            if (debugClickCount <= 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        debugClickCount = 0;
                                    }
                                }, 5000);
                            }

                            debugClickCount++;
                            if (debugClickCount >= 20) {
                                AppUtils.enableDebugMode();
                                AppUtils.showToast(getActivity(), "OK !!!!", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                    return true;
                }
            });

            Preference backup = findPreference("backup_backup_to_file");
            backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    backupToFile();
                    return true;
                }
            });

            backup = findPreference("backup_restore_from_file");
            backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openRestoreFilePicker();
                    return true;
                }
            });

            FixedListPreference filter = (FixedListPreference) findPreference("torrent_performance_mode");
            // Performance mode takes effect only after a restart. Choosing a value that differs
            // from the stored one (default 2) shows a dialog that cannot be cancelled and exits
            // the app on OK. The value is accepted in both cases.
            filter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int nv = Integer.valueOf((String) newValue);
                    int ov = AppSettings.getIntPref("torrent_performance_mode", 2);
                    if (ov != nv) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                        bld.setMessage(R.string.app_setting_torrent_performance_mode_changed);
                        bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.prepareExit();
                                TorrentService.exitApp();
                            }
                        });
                        bld.setCancelable(false);
                        bld.create().show();
                    }
                    return true;
                }
            });


            p = findPreference("app_info_about");
            if (p != null)
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        try {
                            Intent intent = new Intent(getActivity(), BrowserActivity.class);
                            // The about page is a bundled HTML asset. The device's language code
                            // is passed as a query parameter so the page can pick its text.
                            intent.putExtra("url", "file:///android_asset/app_about.html?lan=" + Locale.getDefault().getLanguage());

                            FragmentUtil.startActivityWithTransition(getActivity(), intent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
            p = findPreference("app_info_privacy_policy");
            if (p != null)
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        try {
                            Intent intent = new Intent(getActivity(), BrowserActivity.class);
                            intent.putExtra("url", "https://www.iubenda.com/privacy-policy/POLICY_ID");

                            FragmentUtil.startActivityWithTransition(getActivity(), intent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });

            p = findPreference("web_browser_password_manager_show_list");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    try {
                        Intent intent = new Intent(getActivity(), WebPasswordActivity.class);
                        FragmentUtil.startActivityWithTransition(getActivity(), intent);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // Delegates to deleteAllWebPasswords, which shows a confirmation dialog only when
            // there are stored passwords.
            p = findPreference("web_browser_password_manager_delete_all");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    deleteAllWebPasswords();
                    return true;
                }
            });

            p = findPreference("preferred_language");
            if (p != null) {
                // Reselecting the current language returns false and nothing happens. A new
                // language is saved directly and accepted, and a restart prompt is shown. That
                // prompt can be dismissed, so the language may only take effect on the next
                // launch.
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        String o = (String) newValue;
                        String lan = AppSettings.getStringPref("preferred_language", "");
                        if (lan.equals(o))
                            return false;

                        try {
                            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                            bld.setMessage(R.string.app_setting_need_restart);
                            bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.prepareExit();
                                    TorrentService.exitApp();
                                }
                            });
                            bld.create().show();
                        } catch (Exception e) {
                        }

                        AppSettings.setStringPref("preferred_language", o);
                        return true;
                    }
                });
            }

            PreferenceScreen rootPref = (PreferenceScreen) findPreference("settings_root_screen");
            PreferenceCategory pc = (PreferenceCategory) findPreference("category_background_stability");
            PreferenceCategory pcGeneral = (PreferenceCategory) findPreference("category_setting_general");
            Preference batteryOptimization = findPreference("battery_optimization");
            Preference wifiSleepPolicy = findPreference("wifi_sleep_policy");
            Preference p0 = findPreference("only_visible_when_active_torrents");
            // Removes items the running platform cannot use. API 26 and above lose the "only
            // visible when active" entry. Below 17, the whole background stability category is
            // removed. Below 23, the battery optimization entry is removed.
            if (Build.VERSION.SDK_INT >= 26) {
                PreferenceGroup cat = (PreferenceGroup) findPreference("category_interface");
                cat.removePreference(p0);
            }
            if (Build.VERSION.SDK_INT < 17) {
                rootPref.removePreference(pc);
            }
            if (Build.VERSION.SDK_INT < 23 && batteryOptimization != null) {
                pc.removePreference(batteryOptimization);
            }

            p = findPreference("battery_optimization");
            if (p != null) {
                // Shows a help layout first. Only the positive button opens the system list of
                // battery optimization exceptions. Errors there are caught as Throwable and shown
                // as a toast.
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                            bld.setView(R.layout.app_battery_optimization_help);
                            bld.setNegativeButton(R.string.app_cancel, null);
                            bld.setPositiveButton(R.string.app_setting_system_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String packageName = AppUtils.getAppContext().getPackageName();
                                        PowerManager pm = (PowerManager) AppUtils.getAppContext().getSystemService(Context.POWER_SERVICE);
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (Throwable e) {
                                        AppUtils.showToast(AppUtils.getAppContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                                    }
                                }
                            });
                            bld.setCancelable(true);
                            bld.show();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                // Sets the initial summary. refreshPreferenceStates calls it again on each resume
                // so the summary follows any change made in system settings.
                updateBatteryOptimizationSummary();
            }

            wifiSleepPolicy = findPreference("wifi_sleep_policy");
            if (wifiSleepPolicy != null) {
                // Shows an explanation and then opens the system Wi-Fi settings, where the sleep
                // policy is changed. The summary is updated again on resume.
                wifiSleepPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                            bld.setMessage(R.string.app_setting_wifi_sleep_policy_desc);
                            bld.setNegativeButton(R.string.app_cancel, null);
                            bld.setPositiveButton(R.string.app_setting_system_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        AppUtils.showToast(AppUtils.getAppContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                                    }
                                }
                            });
                            bld.setCancelable(true);
                            bld.show();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                updateWifiSleepPolicySummary();
            }

            final Preference wifiStrictPref = findPreference("screen_download_network_usage_wifi_strict");
            if (wifiStrictPref != null) {
                // The summary reflects the nested strict-Wi-Fi switch (default true). The whole
                // entry is removed below API 21.
                wifiStrictPref.setSummary(AppSettings.getBooleanPref("download_network_usage_wifi_strict_v2", true) ? R.string.app_setting_enabled : R.string.app_setting_disabled);
                if (Build.VERSION.SDK_INT < 21) {
                    pcGeneral.removePreference(wifiStrictPref);
                } else {
                    CheckBoxPreference wifiStrictCP = (CheckBoxPreference) findPreference("download_network_usage_wifi_strict_v2");
                    if (wifiStrictCP != null) {
                        wifiStrictCP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                try {
                                    wifiStrictPref.setSummary((boolean) newValue ? R.string.app_setting_enabled : R.string.app_setting_disabled);
                                    // refreshList redraws the parent list so the new summary on
                                    // the outer entry appears at once.
                                    refreshList();
                                } catch (Exception e) {
                                }
                                return true;
                            }
                        });
                    }
                }
            }

            p = findPreference("download_notification_custom_sound");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Lets the user pick any file, starting in the ringtones folder.
                    // notiCustomNotiFileSelect then accepts only audio or video types.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath()), "*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.app_select_a_file)), customSoundRequestCode);
                    } catch (android.content.ActivityNotFoundException ex) {
                        AppUtils.showToast(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT);
                    }
                    return true;
                }
            });

            FixedListPreference nt = (FixedListPreference) findPreference("download_notification_type");
            nt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Posted so the summary update reads the notification type after the new value
                    // is stored. A change listener runs before the value is saved.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateCustomSoundSummary();
                        }
                    });
                    return true;
                }
            });

            // Runs last so the pro-lock listeners replace any listener set earlier on the same
            // preferences.
            applyProLockedPreferences();
            updateSchedulingSummary();
            updateCustomSoundSummary();
        }

        /**
         * Turns every stored preference into a {"key","val"} record. Device paths and the passcode
         * flag are left out, so a restore from such a backup does not overwrite them. A value that
         * cannot be stored in a JSON record skips only that key.
         */
        private JSONArray collectSettingsJson() {
        final Map<String, ?> oldData = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();
        JSONArray jSettings = new JSONArray();
        for (final String key : oldData.keySet()) {
            try {
                if (key.equals("download_path") ||
                        key.equals("download_path_torrents") ||
                        key.equals("torrent_directories_watch_incoming_path") ||
                        key.equals("torrent_directories_watch_incoming_path1") ||
                        key.equals("torrent_directories_watch_incoming_path2") ||
                        key.equals("torrent_directories_move_completed_downloads_to_path") ||
                        key.equals("security_enable_passcode")
                    )
                    continue;
                Object val = oldData.get(key);
                JSONObject jSettingRecord = new JSONObject();
                jSettingRecord.put("key", key);
                jSettingRecord.put("val", val);
                jSettings.put(jSettingRecord);
            } catch (final Exception e) {
            }
        }
        return jSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference XML must be inflated before setupPreferences looks up keys. Handlers are
        // registered by the string name of their method, so each string must match a
        // NotificationCenter handler method below.
        addPreferencesFromResource(R.xml.setting);
        NotificationCenter.getInstance().addObserver("NOTI_REFRESH_SETTING", this, "notiRefreshSetting");
        // These three picker observers are registered before setupPreferences, so they are in
        // place before any picker can be launched from the screen.
        NotificationCenter.getInstance().addObserver(ipFilterFileSelectNoti, this, "notiIPFileFileSelect");
        NotificationCenter.getInstance().addObserver(restoreFileSelectNoti, this, "notiRestoreFileSelect");
        NotificationCenter.getInstance().addObserver(customNotiFileSelectNoti, this, "notiCustomNotiFileSelect");

        setupPreferences();

        NotificationCenter.getInstance().addObserver("ADBLOCK_NOTI_LOAD_COMPLETETED", this, "notiAdBlockerLoadEnd");
        NotificationCenter.getInstance().addObserver("NOTI_IP_FILTER_LOAD_BEGIN", this, "notiIPFilterLoadBegin");
        NotificationCenter.getInstance().addObserver("NOTI_IP_FILTER_LOAD_END", this, "notiIPFilterLoadEnd");
        NotificationCenter.getInstance().addObserver("NOTI_PASSCODE_DISMISS", this, "notiPasscodeDismiss");
        NotificationCenter.getInstance().addObserver("NOTI_UPDATE_DOWNLOAD_PATH", this, "notiUpdateDownloadPath");
        NotificationCenter.getInstance().addObserver(TorrentScheduler.NOTIFICATION_UPDATED_ACTION, this, "notiSchedulingUpdate");
        NotificationCenter.getInstance().addObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", this, "noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED");
        NotificationCenter.getInstance().addObserver("NOTI_EXT_STORAGE_CHNAGED", this, "notiExtStorageChanged");

        // Registered on the application context's default preferences. onDestroy removes the same
        // registration before the fragment goes away.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();

        // Drops every NotificationCenter registration of this fragment, so no handler runs after
        // it is destroyed.
        NotificationCenter.getInstance().removeObserver(this);
    }

    /**
     * Below API 23 there is no battery optimization exemption to query, so nothing is changed. The
     * summary says "off" when the app is already exempt and "on" otherwise.
     */
    private void updateBatteryOptimizationSummary() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Preference preference = findPreference("battery_optimization");
                String packageName = AppUtils.getAppContext().getPackageName();
                PowerManager pm = (PowerManager) AppUtils.getAppContext().getSystemService(Context.POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                preference.setSummary(isIgnoringBatteryOptimizations ? R.string.app_setting_battery_optimization_summary_off : R.string.app_setting_battery_optimization_summary_on);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the handler so it reads the stored values after the triggering change listener has
     * returned and the value has been saved. Every enabled state and summary is recomputed from
     * SharedPreferences, and any failure is printed.
     */
    private void refreshPreferenceStates() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Preference proxyUsername = findPreference("torrent_connection_proxy_username");
                    final Preference proxyPassword = findPreference("torrent_connection_proxy_password");
                    findPreference("torrent_connection_proxy_use_peer_connections");
                    Integer value = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("torrent_connection_proxy_type", "0"));
                    boolean enable = true;
                    if (value >= 2 && (value % 2) == 0) {
                        enable = true;
                    } else {
                        enable = false;
                    }
                    proxyUsername.setEnabled(enable);
                    proxyPassword.setEnabled(enable);

                    Preference ipFilterPathPref = findPreference("torrent_ip_filter_path");
                    Preference ipFilterAutoLoadPref = findPreference("torrent_ip_filter_autoload");
                    boolean useIpFilter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("torrent_use_ip_filter", false);
                    boolean autoLoadPath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("torrent_ip_filter_autoload", false);
                    // Autoload is enabled only when the IP filter is on. The path is enabled only
                    // when the filter is on and autoload is off. For example, filter on with
                    // autoload off enables both, while filter on with autoload on enables only
                    // autoload.
                    ipFilterAutoLoadPref.setEnabled(useIpFilter);
                    ipFilterPathPref.setEnabled(useIpFilter && !autoLoadPath);
                    ipFilterPathPref.setSummary(AppSettings.getStringPref("torrent_ip_filter_path", ""));

                    // While a filter load is still running, the three IP filter entries are
                    // disabled again, overriding the states just set.
                    if (AppSettings.getInstance().isIpFilterBusy()) {
                        notiIPFilterLoadBegin(null);
                    }
                    // Passing null refreshes the ad-block summary from the last successful update
                    // time.
                    notiAdBlockerLoadEnd(null);

                    refreshStoragePreference();

                    updateBatteryOptimizationSummary();
                    updateWifiSleepPolicySummary();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When document-file storage is not in use, the SD card grant entry is removed from its
     * category. Otherwise it opens the grant dialog and lists the granted paths one per line, or
     * an empty summary if none are granted.
     */
    private void refreshStoragePreference() {
        try {
            Preference p = findPreference("grant_sd_card");
            if (!FileUtils2.useDocumentFile()) {
                PreferenceGroup cat = (PreferenceGroup) findPreference("torrent_directories_storage");
                cat.removePreference(p);
            } else {
                if (p != null) {
                    p.setEnabled(true);
                    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            SdCardAccess.showGrantDialog(getActivity());
                            return true;
                        }
                    });

                    List<String> granted = SdCardAccess.getInstance().getGrantedPaths();
                    p.setSummary(granted == null || granted.isEmpty() ? "" : TextUtils.join("\n", granted));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored sound's resolved path, or an empty summary when none is set. The
     * use-custom-sound switch is enabled only for notification types 1 and 3, so the default type
     * 2 leaves it disabled.
     */
    private void updateCustomSoundSummary() {
        Preference p = findPreference("download_notification_custom_sound");
        Uri uri = AppSettings.getCustomNotificationSound();
        p.setSummary(uri != null ? FileChooser.getPath(getActivity(), uri) : "");

        int type = AppSettings.getIntPref("download_notification_type", 2);
        findPreference("download_notification_use_custom_sound").setEnabled(type == 1 || type == 3);
    }

    /**
     * Runs only while the pro lock is active. The web password manager is forced off. Five entries
     * get the pro layout and the shared listeners, which veto enabling or consume clicks.
     */
    private void applyProLockedPreferences() {
        if (AppUtils.isProLocked()) {
            CheckBoxPreference wmp = (CheckBoxPreference) findPreference("web_browser_password_manager_enable");
            // Changing the default and the checked state here writes false, so a value saved
            // before the lock does not stay active.
            wmp.setDefaultValue(false);
            wmp.setChecked(false);

            Preference proxyPeers = findPreference("torrent_web_interface_enable_auth");
            Preference backupRestoreFromFile = findPreference("backup_restore_from_file");
            Preference torrent_use_file_extension_priority = findPreference("torrent_use_file_extension_priority");
            Preference download_notification_use_custom_sound = findPreference("download_notification_use_custom_sound");

            wmp.setLayoutResource(R.layout.app_setting_item_pro);
            wmp.setOnPreferenceChangeListener(proLockChangeListener);

            proxyPeers.setLayoutResource(R.layout.app_setting_item_pro);
            proxyPeers.setOnPreferenceChangeListener(proLockChangeListener);

            backupRestoreFromFile.setLayoutResource(R.layout.app_setting_item_pro);
            backupRestoreFromFile.setOnPreferenceClickListener(proLockClickListener);

            torrent_use_file_extension_priority.setLayoutResource(R.layout.app_setting_item_pro);
            torrent_use_file_extension_priority.setOnPreferenceChangeListener(proLockChangeListener);

            download_notification_use_custom_sound.setLayoutResource(R.layout.app_setting_item_pro);
            download_notification_use_custom_sound.setOnPreferenceChangeListener(proLockChangeListener);
        }
    }

    private void updateSchedulingSummary() {
        try {
            // Shows the scheduler's status text. The root adapter is notified so the row that
            // shows this nested screen redraws with the new summary. A lookup or cast failure is
            // ignored.
            PreferenceScreen p = (PreferenceScreen) findPreference("scheduling_app_start_shutdown");
            p.setSummary(TorrentScheduler.getStatusText(getContext()));

            BaseAdapter ba = (BaseAdapter) p.getRootAdapter();
            ba.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the global Wi-Fi sleep policy on API 17 and above. NEVER_WHILE_PLUGGED maps to entry
     * 1, NEVER maps to entry 0, and every other value, including the default, maps to entry 2. The
     * string array needs at least three entries.
     */
    private void updateWifiSleepPolicySummary() {
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                Preference wifiSleepPolicy = findPreference("wifi_sleep_policy");

                int policy = Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
                String[] entries = getResources().getStringArray(R.array.app_setting_wifi_sleep_policy_entries);
                wifiSleepPolicy.setSummary(policy == Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED ? entries[1] : policy == Settings.Global.WIFI_SLEEP_POLICY_NEVER ? entries[0] : entries[2]);
            }
        } catch (Exception e) {
        }
    }

    //<editor-fold desc="NOTIFICATION">
    @NotificationCenter.NotificationHandler
    public void notiAdBlockerLoadEnd(final Object object) {
        // The payload is either null, meaning success, or the load error. On success with no
        // recorded update time (0 or less), the summary is left unchanged. Otherwise it shows the
        // formatted update time or the error message.
        try {
            Preference adblockReload = findPreference("web_browser_ad_block_reload");
            Throwable error = (Throwable) object;
            String msg;
            if (error == null) {
                long lastUpdateTime = AdBlockManager.getInstance().getLastUpdateTime(getActivity());
                if (lastUpdateTime <= 0)
                    return;
                msg = getString(R.string.app_last_updated) + " - " + SimpleDateFormat.getDateTimeInstance().format(new Date(lastUpdateTime));
            } else {
                msg = error.getLocalizedMessage();
            }
            adblockReload.setSummary(msg);
        } catch (Exception e) {
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiCustomNotiFileSelect(final Object object) {
        try {
            Intent intent = (Intent) object;
            Uri uri = intent.getData();
            if (uri != null) {
                String path = FileChooser.getPath(getActivity(), uri);
                File file = new File(path != null ? path : "");
                String ext = FilenameUtils.getExtension(file.getAbsolutePath());
                String mime = path != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
                if (mime == null || (!mime.toLowerCase().startsWith("audio") && !mime.toLowerCase().startsWith("video"))) {
                    AppUtils.showToast(AppUtils.getAppContext(), R.string.app_setting_download_notification_custom_sound_select_audio_file, Toast.LENGTH_SHORT);
                } else {
                    // The content URI, not the resolved path, is stored, and AppSettings reads it
                    // back through getCustomNotificationSound.
                    AppSettings.setStringPref("download_notification_custom_sound_path", uri.toString());
                    updateCustomSoundSummary();
                    try {
                        // Only audio files are opened in a viewer as a preview. Video files are
                        // accepted without a preview, and a preview failure is only printed.
                        if (mime.toLowerCase().startsWith("audio")) {
                            Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
                            intent2.setDataAndType(CommonUtils.getFileUri(AppUtils.getAppContext(), file, null), mime);
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(intent2);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiExtStorageChanged(final Object object) {
        refreshStoragePreference();
    }

    /**
     * Disables all three IP filter entries while a filter file loads, so the filter settings
     * cannot change mid-load. notiIPFilterLoadEnd enables them again.
     */
    @NotificationCenter.NotificationHandler
    public void notiIPFilterLoadBegin(final Object object) {
        Preference enableIPFilter = findPreference("torrent_use_ip_filter");
        Preference ipFilterAutoload = findPreference("torrent_ip_filter_autoload");
        Preference ipFilterPref = findPreference("torrent_ip_filter_path");
        enableIPFilter.setEnabled(false);
        ipFilterAutoload.setEnabled(false);
        ipFilterPref.setEnabled(false);
    }

    @NotificationCenter.NotificationHandler
    public void notiIPFilterLoadEnd(final Object object) {
        Preference enableIPFilter = findPreference("torrent_use_ip_filter");
        enableIPFilter.setEnabled(true);
        refreshPreferenceStates();
    }

    @NotificationCenter.NotificationHandler
    public void notiPasscodeDismiss(final Object object) {
        try {
            CheckBoxPreference passcode = (CheckBoxPreference) findPreference("security_enable_passcode");
            passcode.setChecked(PasscodeDialog.hasPasscode(getActivity()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiRefreshSetting(final Object object) {
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            bld.setMessage(R.string.app_setting_changed_and_restart);
            bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AppUtils.prepareExit();
                    TorrentService.exitApp();
                }
            });
            bld.setCancelable(false);
            bld.create().show();
        } catch (Exception e) {
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiRestoreFileSelect(final Object object) {
        Intent intent = (Intent) object;
        final Uri uri = intent.getData();
        Log.e("", uri.toString());
        CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
            @Override
            public Object run() {
                try {
                    String json = CommonUtils.readStream(getActivity().getContentResolver().openInputStream(uri), 1024 * 1024);
                    return json;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onResult(final Object result) {
                // Each section is optional, and a missing or mistyped key leaves it null. The
                // confirmation message lists item counts for every section present except
                // settings. For example, a file with 3 bookmarks and 2 FTP entries shows those two
                // lines followed by the confirmation question.
                try {
                    JSONObject root = new JSONObject((String) result);
                    JSONObject jBookmark;
                    try {
                        jBookmark = root.getJSONObject("bookmark");
                    } catch (Exception e) {
                        jBookmark = null;
                    }

                    JSONArray jRssFeed;
                    try {
                        jRssFeed = root.getJSONArray("rss_feed");
                    } catch (Exception e) {
                        jRssFeed = null;
                    }
                    JSONArray jRssFilters;
                    try {
                        jRssFilters = root.getJSONArray("rss_filter");
                    } catch (Exception e) {
                        jRssFilters = null;
                    }
                    JSONArray jSettings;
                    try {
                        jSettings = root.getJSONArray("setting");
                    } catch (Exception e) {
                        jSettings = null;
                    }
                    JSONArray jGroupPath;
                    try {
                        jGroupPath = root.getJSONArray("group_path");
                    } catch (Exception e) {
                        jGroupPath = null;
                    }
                    JSONArray jSmb;
                    try {
                        jSmb = root.getJSONArray("smb");
                    } catch (Exception e) {
                        jSmb = null;
                    }
                    JSONArray jFtp;
                    try {
                        jFtp = root.getJSONArray("ftp");
                    } catch (Exception e) {
                        jFtp = null;
                    }
                    JSONArray jBookmarkItems;
                    try {
                        // Bookmark items sit in a nested "bookmark" array inside the bookmark
                        // object. If that object is missing, the access throws and the bookmark
                        // count line is omitted.
                        jBookmarkItems = jBookmark.getJSONArray("bookmark");
                    } catch (Exception e) {
                        jBookmarkItems = null;
                    }

                    String desc = "";
                    if (jBookmarkItems != null) {
                        desc += getString(R.string.app_bookmark) + ": " + jBookmarkItems.length() + "\r\n";
                    }
                    if (jRssFeed != null) {
                        desc += getString(R.string.app_rss_feed) + ": " + jRssFeed.length() + "\r\n";
                    }
                    if (jRssFilters != null) {
                        desc += getString(R.string.app_rss_filter) + ": " + jRssFilters.length() + "\r\n";
                    }
                    if (jGroupPath != null) {
                        desc += getString(R.string.app_torrent_group_categories) + ": " + jGroupPath.length() + "\r\n";
                    }
                    if (jSmb != null) {
                        desc += getString(R.string.app_filemanager_tab_smb) + ": " + jSmb.length() + "\r\n";
                    }
                    if (jFtp != null) {
                        desc += getString(R.string.app_filemanager_tab_ftp) + ": " + jFtp.length() + "\r\n";
                    }
                    desc += getString(R.string.app_confirm_restore_backup_data);
                    AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                    bld.setTitle(R.string.app_setting_backup_restore_from_file);
                    bld.setMessage(desc);
                    final JSONObject finalBookmark = jBookmark;
                    final JSONArray finalRssFeed = jRssFeed;
                    final JSONArray finalRssFilters = jRssFilters;
                    final JSONArray finalGroupPath = jGroupPath;
                    final JSONArray finalSmb = jSmb;
                    final JSONArray finalFtp = jFtp;
                    final JSONArray finalSettings = jSettings;
                    bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After OK, every section present is imported. Settings are restored
                            // last, and the restart prompt appears only if at least one setting
                            // was written. The done toast is shown in every case.
                            if (finalBookmark != null) {
                                BookmarkDatabase.getInstance().importBookmarks(finalBookmark);
                            }
                            if (finalRssFeed != null) {
                                RssFeedManager.getInstance().getFilterStore().importFromJson(finalRssFeed.toString());
                            }
                            if (finalRssFilters != null) {
                                RssFeedManager.getInstance().importFilters(getActivity(), finalRssFilters.toString());
                            }
                            if (finalGroupPath != null) {
                                GroupManager.getInstance().loadFromJson(finalGroupPath);
                            }
                            if (finalSmb != null) {
                                SmbItemRepository.getInstance().importFromJson(finalSmb);
                            }
                            if (finalFtp != null) {
                                FtpManager.getInstance().importItems(finalFtp);
                            }
                            if (finalSettings != null) {
                                int count = restoreSettings(finalSettings);
                                if (count > 0) {
                                    try {
                                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                                        bld.setMessage(R.string.app_setting_changed_and_restart);
                                        bld.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                AppUtils.prepareExit();
                                                TorrentService.exitApp();
                                            }
                                        });
                                        bld.setCancelable(false);
                                        bld.create().show();
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            AppUtils.showToast(getActivity(), R.string.app_done_restore_backup_data, Toast.LENGTH_SHORT);
                        }
                    });
                    bld.setNegativeButton(R.string.app_cancel, null);
                    bld.create().show();
                } catch (Exception e) {
                    AppUtils.showToast(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @NotificationCenter.NotificationHandler
    public void notiSchedulingUpdate(Object o) {
        updateSchedulingSummary();
    }

    @NotificationCenter.NotificationHandler
    public void notiUpdateDownloadPath(final Object object) {
        Preference p = findPreference("download_path");
        p.setSummary(AppSettings.getInstance().getDownloadPath());
    }

    @NotificationCenter.NotificationHandler
    public void noti_ACTION_OPEN_DOCUMENT_TREE_UPDATED(final Object object) {
        refreshStoragePreference();
    }
    //</editor-fold>

    private int debugClickCount = 0;
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume so changes made in system settings or other screens, such as
        // battery exemption, Wi-Fi sleep policy or SD card grants, appear at once.
        refreshPreferenceStates();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
