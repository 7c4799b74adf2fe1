/*
 * Receives the result of one queued download and removes that URL from the activity's pending
 * list. It then hands the file to a CacheCompleteTask posted 100 ms later, which adds the torrent
 * or just leaves the file cached, then starts the next download.
 */
package com.priroren.zdownload.rss;

import android.os.Handler;

import java.io.File;

// Add torrent or just cache multi
class TorrentCacheCallback implements RssTorrentCache.DownloadCallback
{
    final RssItemListActivity activity;
    final boolean addTorrent;
    final String title;

    TorrentCacheCallback(RssItemListActivity activity, boolean isAddTorrent, String title)
    {
        this.activity = activity;
        this.addTorrent = isAddTorrent;
        this.title = title;
    }

    @Override
    public void onProgress(long received, long total) {
    }

    @Override
    public void onComplete(String url, File file, Throwable error) {
        // Only the first matching entry is removed; the queue holds no duplicate URLs because they
        // are skipped when it is built.
        for (RssItemListActivity.TorrentQueueItem item : activity.pendingTorrents) {
            if (item.url.equals(url)) {
                activity.pendingTorrents.remove(item);
                break;
            }
        }

        // The Handler binds to the looper of the thread that calls onComplete.
        new Handler().postDelayed(new CacheCompleteTask(this, file), 100);
    }
}
