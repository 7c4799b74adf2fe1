/*
 * Fills each store the backup covers, then backs up through the settings screen and restores the
 * same file. The stores are a bookmark, an RSS feed row and filter, a folder group, SMB and FTP
 * entries, and three settings rows. After the backup it checks the file's JSON sections and the
 * share intent, then removes or changes every item. It restores by handing the file to the restore
 * row as an activity result. SettingsScreen drives the rows and dialogs. The stores are app
 * singletons, so the steps must run in this order: set up, back up, clear, restore, check.
 */
package com.priroren.zdownload.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.priroren.zdownload.R;
import com.priroren.zdownload.browser.BookmarkDatabase;
import com.priroren.zdownload.browser.HistoryItem;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.filemanager.samba.SmbItemRepository;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup to a file and restore from it: bookmarks, RSS feeds and filters, settings, folder groups, SMB and FTP servers. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupWritesEveryPartAndRestoreBringsThemBack() throws Exception {
        final SettingsScreen screen = SettingsScreen.open();
        BookmarkDatabase.getInstance().addBookmark("Kept site", "http://site.example/kept");
        RssFeed feed = new RssFeed();
        feed.name = "Kept feed";
        // The feed is stored under its URL; the returned row id is what deleteById uses to remove
        // it before the restore.
        long feedRow = RssFeedManager.getInstance().getFilterStore().insert("http://feed.example/kept.xml", feed);
        // The filter goes in as the same JSON array format that the import path reads.
        RssFeedManager.getInstance().importFilters(screen.activity,
                "[{\"title\":\"Kept filter\",\"filter\":\"linux\",\"regExp\":false,\"notify\":true,\"auto_download\":false}]");
        GroupItem group = new GroupItem("Kept group", 1, "kept", "/kept", true);
        GroupManager.getInstance().addGroup(group);
        SmbItem smb = new SmbItem("kept-nas", "127.0.0.1", "", "user", "secret");
        SmbItemRepository.getInstance().upsert(smb);
        FtpItem ftp = new FtpItem("kept-ftp", "127.0.0.1", 2121, "user", "secret", "/", false, 0, "UTF-8", false, false);
        FtpManager.getInstance().saveItem(ftp);
        // The restore later expects 7, so this row stores one more than the position given to
        // seek.
        screen.seek("torrent_session_active_downloads", 6);
        screen.choose("torrent_torrent_encryption_in", 0);
        screen.click("torrent_torrent_enable_utp_v2");

        // The backup row writes the file read next and then starts an ACTION_SEND carrying that
        // file as its stream.
        screen.click("backup_backup_to_file");
        File file = new File(Environment.getExternalStorageDirectory(), "ztorrent_backup.txt");
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Each key is one part of the backup; the part's name is the failure message, so a missing
        // part names itself.
        for (String part : new String[] { "bookmark", "rss_feed", "rss_filter", "setting", "group_path", "smb", "ftp" })
            assertTrue(part, backup.has(part));
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

        for (HistoryItem bookmark : BookmarkDatabase.getInstance().getBookmarks())
            BookmarkDatabase.getInstance().deleteBookmark(bookmark.index);
        RssFeedManager.getInstance().getFilterStore().deleteById(feedRow);
        screen.activity.deleteFile("noti_items.dat");
        GroupManager.getInstance().removeGroup(GroupManager.getInstance().getGroups().indexOf(group));
        SmbItemRepository.getInstance().remove(smb);
        FtpManager.getInstance().removeItem(ftp);
        // Each setting is moved to a different value, so the restore has to change every one of
        // them back.
        AppSettings.setIntPref("torrent_session_active_downloads", 3);
        AppSettings.setStringPref("torrent_torrent_encryption_in", "1");
        AppSettings.setBooleanPref("torrent_torrent_enable_utp_v2", true);

        // the file picker of the restore row is pro-locked; the picked file comes back as the picker's result
        shadowOf(screen.activity).callOnActivityResult(SettingsFragment.restoreRequestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        final String confirm = screen.activity.getString(R.string.app_confirm_restore_backup_data);
        // The confirmation is waited for instead of being read at once from the current dialogs.
        SettingsScreen.waitUntil(() -> SettingsScreen.texts(screen.lastDialog()).contains(confirm));
        // Counts the open dialogs that show the confirmation text; exactly one must, so the
        // summary is not shown twice.
        int summaries = 0;
        for (Dialog dialog : screen.dialogs())
            summaries += SettingsScreen.texts(dialog).contains(confirm) ? 1 : 0;
        assertEquals("one summary", 1, summaries);
        // Accepting the confirmation runs the restore.
        SettingsScreen.press(screen.lastDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("http://site.example/kept", BookmarkDatabase.getInstance().getBookmarks().get(0).url);
        assertTrue(RssFeedManager.getInstance().getFilterStore().exportToJson().contains("kept.xml"));
        assertTrue(RssFeedManager.getInstance().exportFilters(screen.activity).contains("Kept filter"));
        assertTrue(GroupManager.getInstance().toJson().toString().contains("Kept group"));
        assertTrue(SmbItemRepository.getInstance().findByKey(smb.id) != null);
        assertTrue(FtpManager.getInstance().toJsonArray().toString().contains(ftp.getId()));
        // The default is the value set before restoring, so 7 shows that the backed-up value came
        // back.
        assertEquals(7, AppSettings.getIntPref("torrent_session_active_downloads", 3));
        assertEquals("0", AppSettings.getStringPref("torrent_torrent_encryption_in", ""));
        assertFalse(AppSettings.getBooleanPref("torrent_torrent_enable_utp_v2", true));
        // After the settings are restored, a dialog offers a restart.
        assertTrue("a restart is offered", SettingsScreen.texts(screen.lastDialog())
                .contains(screen.activity.getString(R.string.app_setting_changed_and_restart)));
    }
}
