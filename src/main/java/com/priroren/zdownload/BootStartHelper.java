/*
 * Runs the boot-time startup sequence. onBoot creates the RSS feed manager, schedules a delayed
 * engine start, then reads the start_at_boot preference. When it is on, the torrent engine starts
 * and the HTTP and FTP sharing services are each tried under their own preferences. When it is
 * off, no sharing service is tried, and the engine is shut down unless it still has active
 * torrents.
 */
package com.priroren.zdownload;

import android.content.Context;
import android.content.Intent;

import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.scheduling.TorrentScheduler;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.share.ShareFTPService;
import com.priroren.zdownload.share.ShareHTTPService;

public class BootStartHelper {

    /**
     * Returns the start_at_boot flag, which also decides in onBoot whether sharing is attempted at
     * all.
     */
    private static boolean startTorrentsAtBoot() {
        boolean ret = AppSettings.getBooleanPref("start_at_boot", false);
        if (ret) {
            Torrent.getInstance().start2();
        }
        return ret;
    }

    private static boolean startHttpAtBoot() {
        boolean ret = AppSettings.getBooleanPref("start_at_boot_http", false);
        if (ret) {
            ShareHTTPService.start();
        }
        return ret;
    }

    private static boolean startFtpAtBoot() {
        boolean ret = false;
        if (AppSettings.getBooleanPref("start_at_boot_ftp", false)) {
            String ftpUrl = AppSettings.getInstance().getFtpRootPath();
            // FTP sharing is skipped, and false returned, when the root path is null or empty,
            // even if its preference is on.
            if (ftpUrl != null && ftpUrl.length() > 0) {
                ShareFTPService.start();
                ret = true;
            }
        }
        return ret;
    }

    private static final String bootCompleteTag = "BootComplete";

    public static void onBoot(final Context context, Intent intent) {
        RssFeedManager.getInstance();

        TorrentScheduler.scheduleStart(context, TorrentScheduler.DELAY_MILLIS);

        if (BootStartHelper.startTorrentsAtBoot()) {
            BootStartHelper.startHttpAtBoot();
            BootStartHelper.startFtpAtBoot();
        } else {

            boolean hasActiveTorrent = Torrent.getInstance().hasActiveTorrents();
            if(!hasActiveTorrent) {
                Torrent.getInstance().shutdown(false);
            }
        }
    }
}
