/*
 * Carries one RSS item and the counters shared by a filter's auto-download batch. When run on the
 * main looper it fetches the item's torrent and hands the result to an ItemDownloadCallback, which
 * reads these fields.
 */
package com.priroren.zdownload.rss.alarm;

import android.content.Context;

import com.priroren.zdownload.rss.RssItem;
import com.priroren.zdownload.rss.filter.RssFilterItem;

import java.util.concurrent.atomic.AtomicInteger;

class ItemDownloadTask implements Runnable {
    final Context context;
    final RssItem item;
    final RssFilterItem filterItem;
    /**
     * addedCount counts successful adds; pendingCount counts items still waiting for a callback.
     */
    final AtomicInteger addedCount;
    final AtomicInteger pendingCount;
    final SchedulingService service;
    ItemDownloadTask(SchedulingService service, RssItem item, Context context, AtomicInteger addedCount, AtomicInteger pendingCount, RssFilterItem filterItem) {
        this.service = service;
        this.item = item;
        this.context = context;
        this.addedCount = addedCount;
        this.pendingCount = pendingCount;
        this.filterItem = filterItem;
    }
    @Override
    public void run() {
        item.fetchTorrent(context, false, new ItemDownloadCallback(this));
    }
}
