/*
 * Takes the result of fetching one RSS item's torrent and adds it to the torrent engine, from the
 * saved file or else the item's magnet link. Progress is tracked in counters held by its
 * ItemDownloadTask, and the callback that brings the shared pending count to zero shows a summary
 * toast.
 */
package com.priroren.zdownload.rss.alarm;

import android.widget.Toast;

import com.priroren.zdownload.R;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.RssItem;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;

class ItemDownloadCallback implements RssItem.TorrentCallback {
    final ItemDownloadTask task;

    ItemDownloadCallback(ItemDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onDownloaded(File file, Throwable result) {
        // A fetched file is used before the magnet link, and an empty magnet string leaves no
        // source, so the item is only counted off.
        String source = null;
        if (file != null) {
            source = file.getAbsolutePath();
        } else {
            source = task.item.getMagnetUrl();
            if (source.length() <= 0) {
                source = null;
            }
        }
        if (source != null && source.length() > 0) {
            // The engine and its IP filter are started only when needed.
            if (!Torrent.getInstance().isStarted()) {
                Torrent.getInstance().start2();
                AppSettings.getInstance().updateIpFilter(true);
            }
            boolean res = Torrent.getInstance().addTorrentSimple(source, null);
            if (res) {
                task.addedCount.addAndGet(1);
            }
        }
        // Counts down whether or not anything was added.
        int current = task.pendingCount.decrementAndGet();
        if (current <= 0) {
            String message = task.context.getString(R.string.app_rss_feed_filter_auto_download_done_format, task.filterItem.title, task.addedCount.get());
            AppUtils.showToast(message, Toast.LENGTH_LONG, false);
        }
    }
}
