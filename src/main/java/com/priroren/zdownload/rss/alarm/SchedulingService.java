/*
 * Background job that, when scheduling is allowed, can refresh every stored RSS feed and then
 * checks the saved filters for new items. onHandleWork calls refreshFeeds, which waits for all
 * feed readers to report before calling checkItems. For each filter, checkItems posts a
 * notification, queues automatic torrent downloads, saves torrent files, or any mix of these.
 * Downloads and saves run as tasks posted to the main looper, and atomic counters decide which
 * callback finishes a batch. Saved torrent files go to queueTorrentDownloads, which queues copy
 * jobs to a local folder and to one remote destination chosen by URI scheme.
 */
package com.priroren.zdownload.rss.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.priroren.zdownload.R;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.FileCopyJob;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.DriveUtils;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.rss.RssFilterManager;
import com.priroren.zdownload.rss.RssItem;
import com.priroren.zdownload.rss.RssNotiActivity;
import com.priroren.zdownload.rss.RssReader;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.scheduling.TorrentScheduler;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SchedulingService extends JobIntentService {

    // Job ID는 각 서비스마다 유니크해야 함
    static final int jobId = 1000;

    /**
     * Items are searched from this long before the check time, so with 10 * 1000 ms a check at
     * time T passes T minus ten seconds as the cutoff.
     */
    private static final long timeWindowMillis = 10 * 1000;
    /**
     * Number of feed readers started by refreshFeeds that have not yet reported back; the last
     * reader to report triggers checkItems.
     */
    private final AtomicInteger pendingFeedCount = new AtomicInteger(0);

    /**
     * 저장된 필터를 체크하여 새 항목에 대해 알림, 자동 다운로드, 토렌트 파일 저장을 수행합니다.
     */
    private void checkItems() {
        try {
            AppUtils.log("checkItems");
            ArrayList<RssFilterItem> filters;
            RssFilterItem filterItem;
            int i;
            ArrayList<RssItem> items;
            // One timestamp is taken per pass, so every filter is searched with the same cutoff.
            long new_time = System.currentTimeMillis();
            long min_reg_date = new_time - timeWindowMillis;
            // noti_index advances for every action taken, not only notifications, so each action
            // in this pass gets its own index; notifyNewItems turns it into a distinct
            // notification id and PendingIntent request code.
            int noti_index = 0;
            filters = RssFilterManager.loadNotiItems(getApplicationContext());
            for (i = 0; i < filters.size(); i++) {
                filterItem = filters.get(i);
                // Filters with none of the three options set are skipped without a search.
                if (filterItem.notify || filterItem.auto_download || filterItem.auto_download_seed_only) {
                    items = filterItem.searchItems(filterItem.feed_rowid, min_reg_date, true);
                    // One filter can trigger all three actions on the same item list.
                    if (items.size() > 0) {
                        if (filterItem.notify) {
                            notifyNewItems(noti_index, filterItem, items, min_reg_date);
                            noti_index++;
                        }
                        if (filterItem.auto_download) {
                            autoDownloadItems(noti_index, filterItem, items);
                            noti_index++;
                        }
                        if (filterItem.auto_download_seed_only) {
                            saveTorrentFilesForFilter(noti_index, filterItem, items);
                            noti_index++;
                        }
                    }
                }
            }
            // Runs once after all filters are handled; an exception anywhere in the pass is
            // printed and ends the pass before this update.
            RssFeedManager.getInstance().getCache().updateNotiChecked(-1L, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one download task per item, up to the rss_feed_auto_download_max preference (30 by
     * default), and the pending counter starts at that limit so the last callback to report shows
     * the summary toast. Example: 50 items with the default give 30 tasks and a counter of 30.
     */
    private void autoDownloadItems(int index, RssFilterItem filterItem, ArrayList<RssItem> items) {
        Context context = getApplicationContext();
        int maxItems = AppSettings.getIntPref("rss_feed_auto_download_max", 30);
        AtomicInteger pendingCount = new AtomicInteger(Math.min(maxItems, items.size()));
        int downloadedCount = 0;
        boolean autoDownloadOccurred = false;
        for(RssItem item : items) {
            // autoDownloadItem returns true only for items that were not yet marked visited, and
            // it posts a task either way.
            if (autoDownloadItem(context, filterItem, item, pendingCount)) {
                autoDownloadOccurred = true;
            }
            downloadedCount++;
            // Stops once the number of items handed out reaches the counter value.
            if (downloadedCount >= pendingCount.get()) {
                break;
            }
        }
        // A refresh broadcast is posted only when at least one item was newly marked visited.
        if (autoDownloadOccurred) {
            NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
        }
    }

    /**
     * Builds one high-priority inbox-style notification for a filter that lists at most the first
     * ten item titles. Tapping it opens RssNotiActivity with the filter and the search cutoff. Any
     * failure is swallowed, so checkItems goes on to the next action.
     */
    private void notifyNewItems(int index, RssFilterItem filterItem, ArrayList<RssItem> items, long min_reg_date) {
        try {
            String title = getString(R.string.app_rss_feed_noti_new_feed, items.size());
            String content = getString(R.string.app_rss_feed_filter) + " - " + filterItem.getDisplayName();
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Example: 14 new items give a title with count 14 but only ten inbox lines.
            for (int i = 0; i < 10; i++) {
                if (i >= items.size()) break;
                inboxStyle.addLine(items.get(i).title);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTI_CHANNEL_HIGH");
            Intent activityIntent = new Intent(this, RssNotiActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityIntent.putExtra("rss_filter", filterItem);
            // The activity receives the same cutoff that was used for the search.
            activityIntent.putExtra("rss_min_reg_date", min_reg_date);
            int notificationDefaults = 0;
            // Preference value 1 gives sound, 2 vibration and 3 (the default) both; any other
            // value sets no defaults.
            switch (AppSettings.getIntPref("rss_feed_noti_defaults", 3)) {
                case 1:
                    notificationDefaults = Notification.DEFAULT_SOUND;
                    break;
                case 2:
                    notificationDefaults = Notification.DEFAULT_VIBRATE;
                    break;
                case 3:
                    notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    break;
            }
            // Using index as the request code keeps the PendingIntents of different filters apart;
            // with one shared code, FLAG_UPDATE_CURRENT would overwrite the earlier intent's
            // extras.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, index, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            builder.setContentTitle(title).setContentText(content)
                    .setSmallIcon(R.drawable.ic_arrow_downward_white_24dp).setTicker(title)
                    .setContentIntent(notificationPendingIntent).setAutoCancel(true).setDefaults(notificationDefaults)
                    .setStyle(inboxStyle).setPriority(NotificationCompat.PRIORITY_MAX);
            Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
            builder.setLargeIcon(notificationLargeIconBitmap);
            Notification noti = builder.build();
            // The id is the index plus a fixed offset, so notifications posted in one pass get
            // distinct ids, and a later pass that reuses an index replaces that notification.
            notificationManager.notify(index + 4352, noti);
        } catch (Exception e) {
        }
    }

    /**
     * SchedulingService는 JobIntentService를 사용하여 백그라운드에서 실행되며, Android 버전에 따라 적절한 방법으로 작업을 예약합니다.
     * 이 메서드는 백그라운드 작업을 시작합니다.
     */
    public static void startScheduling(Context context, boolean reloadFeed) {
        AppUtils.log("SchedulingService: startSchedulingService");

        Intent intent = new Intent(context, SchedulingService.class);
        intent.putExtra("reload_feed", reloadFeed);
        // enqueueWork delivers the intent to onHandleWork on a background thread, and the fixed
        // jobId ties every request to this one job.
        JobIntentService.enqueueWork(context, SchedulingService.class, jobId, intent);
    }

    /**
     * Copies saved .torrent files to a local torrents folder and, separately, to a remote
     * destination chosen by the scheme of download_path_torrents_remote. Every path is taken to
     * share the directory of the first one, which becomes the copy source. An empty list makes
     * paths.get(0) throw; both catch blocks absorb it, so nothing is queued.
     */
    public static void queueTorrentDownloads(List<String> paths) {
        boolean saveTorrentFile = AppSettings.getBooleanPref("enable_save_torrent_file_remote", true);
        String downloadPath = AppSettings.getStringPref("download_path_torrents_remote", "");
        try {
            // The local copy is queued only when it is enabled and the configured folder is
            // non-empty and exists.
            if (AppSettings.getBooleanPref("enable_save_torrent_file", true)) {
                File file = new File(paths.get(0));
                String parent = file.getParent();
                String torrents_path = AppSettings.getStringPref("download_path_torrents", "");
                if (!torrents_path.isEmpty() && new File(torrents_path).exists()) {
                    FileTabItem srcTabItem = new FileTabItem(FileTabItem.FileType.LOCAL, null, parent, null, null, null);
                    FileTabItem dstTabItem = new FileTabItem(FileTabItem.FileType.LOCAL, null, torrents_path, null, null, null);
                    // The fifth flag is true only when remote saving is enabled and a remote path
                    // is set.
                    FileCopyJob copyJob = new FileCopyJob(paths, parent, torrents_path, null, (saveTorrentFile) && (!downloadPath.isEmpty()), false, false, srcTabItem, dstTabItem);
                    CopyJobQueue copyJobQueue = CopyJobQueue.getInstance();
                    copyJobQueue.addJob(copyJob, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Remote copying has its own try block, so a failure in the local step does not skip it.
        if (saveTorrentFile) {
            try {
                File file = new File(paths.get(0));
                String parent = file.getParent();
                // Google Drive paths are parsed into an account and a folder id; a path that does
                // not parse queues nothing.
                if (downloadPath.startsWith("google-drive://")) {
                    DriveUtils.DriveUri driveUri = DriveUtils.parseDriveUri(downloadPath);
                    if (driveUri != null) {
                        FileTabItem srcTabItem = new FileTabItem(FileTabItem.FileType.LOCAL, null, parent, null, null, null);
                        FileTabItem dstTabItem = new FileTabItem(FileTabItem.FileType.GD, null, parent, null, driveUri.account, null);
                        FileCopyJob copyJob = new FileCopyJob(paths, parent, null, driveUri.folderId, false, false, false, srcTabItem, dstTabItem);
                        CopyJobQueue copyJobQueue = CopyJobQueue.getInstance();
                        copyJobQueue.addJob(copyJob, false);
                    }
                } else {
                    // SMB paths are used unchanged as the destination folder; a path with any
                    // other scheme than the three handled here queues no remote copy.
                    if (downloadPath.startsWith("smb://")) {
                        FileTabItem srcTabItem = new FileTabItem(FileTabItem.FileType.LOCAL, null, parent, null, null, null);
                        FileTabItem dstTabItem = new FileTabItem(FileTabItem.FileType.SMB, null, downloadPath, null, null, null);
                        FileCopyJob copyJob = new FileCopyJob(paths, parent, downloadPath, null, false, false, false, srcTabItem, dstTabItem);
                        CopyJobQueue copyJobQueue = CopyJobQueue.getInstance();
                        copyJobQueue.addJob(copyJob, false);
                    } else if (downloadPath.startsWith("ftp-blob://")) {
                        // For FTP the destination folder is the URI path, with the root used if
                        // parsing throws; the FtpItem built from the same string becomes the
                        // destination tab, and a null one queues nothing.
                        String path = "/";
                        try {
                            Uri ftpUri = Uri.parse(downloadPath);
                            path = ftpUri.getPath();
                        } catch (Exception e) {
                        }
                        FtpItem ftpItem = FtpItem.fromUri(downloadPath);
                        if (ftpItem != null) {
                            FileTabItem srcTabItem = new FileTabItem(FileTabItem.FileType.LOCAL, null, parent, null, null, null);
                            FileTabItem dstTabItem = new FileTabItem(ftpItem);
                            FileCopyJob copyJob = new FileCopyJob(paths, parent, path, null, false, false, false, srcTabItem, dstTabItem);
                            CopyJobQueue copyJobQueue = CopyJobQueue.getInstance();
                            copyJobQueue.addJob(copyJob, false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the torrent file of every item on the main looper, renames each file to the item's
     * title, and hands the collected paths to queueTorrentDownloads once the callback count
     * reaches the item count. An empty item list starts no fetch, so nothing is queued.
     */
    public static void saveTorrentFiles(ArrayList<RssItem> items) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> paths = new ArrayList<String>();
                AtomicInteger counter = new AtomicInteger(0);
                for (RssItem item : items) {
                    item.fetchTorrent(AppUtils.getAppContext(), false, new RssItem.TorrentCallback() {
                        @Override
                        public void onDownloaded(File file, Throwable result) {
                            if (file != null) {
                                // Slashes in the title become a full-width slash, so the title
                                // cannot add directory levels to the new name.
                                String filename = item.title.replaceAll("/", "／");
                                File newFile = new File(file.getParent(), filename + ".torrent");
                                // If the rename fails, any file already at the target name is
                                // deleted and the rename is tried once more; the path is recorded
                                // whether or not the retry succeeds.
                                boolean r = file.renameTo(newFile);
                                if (!r) {
                                    newFile.delete();
                                    file.renameTo(newFile);
                                }
                                paths.add(newFile.getAbsolutePath());
                            }
                            // Every callback is counted, including those without a file. Example:
                            // 3 items with one failed fetch reach count 3 with two paths.
                            int count = counter.addAndGet(1);
                            if (count >= items.size()) {
                                queueTorrentDownloads(paths);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * With reloadFeeds false, items are checked at once. Otherwise one RssReader is started per
     * stored feed, and checkItems runs when the last reader reports, whether it succeeded or
     * failed. With no stored feeds no reader starts, so checkItems is not called.
     */
    private void refreshFeeds(final boolean reloadFeeds) {
        if (reloadFeeds) {
            // Reset so the count covers only the readers started here.
            pendingFeedCount.set(0);
            ArrayList<RssFeed> feeds = RssFeedManager.getInstance().getFilterStore().listItems(null, false);
            for (RssFeed feed : feeds) {
                pendingFeedCount.incrementAndGet();
                RssReader reader = new RssReader(this, feed.url, feed.getDisplayName(), null,
                        new RssReader.FeedCallback() {
                            @Override
                            public void onFeedResult(RssFeed feedResult, Throwable result) {
                                // The reader whose decrement reaches zero is the last one still
                                // outstanding.
                                if (pendingFeedCount.decrementAndGet() <= 0) {
                                    // Set back to zero so a later refresh starts from a clean
                                    // count.
                                    pendingFeedCount.set(0);
                                    // 모든 피드 갱신이 끝나면 항목을 체크함
                                    checkItems();
                                }
                            }
                        });
                reader.start();
            }
        } else {
            checkItems();
        }
    }


    /**
     * Marks an unvisited item as visited, both in memory and in the feed cache by its guid, then
     * posts an ItemDownloadTask for it on the main looper even if it was visited already. Returns
     * true only when this call did the marking. Each task gets its own addedCount, while
     * pendingCount is shared across the filter's batch.
     */
    private boolean autoDownloadItem(Context context, RssFilterItem filterItem, RssItem item, AtomicInteger pendingCount) {
        boolean visited = false;
        if (item.visited == false) {
            item.visited = true;
            RssFeedManager.getInstance().getCache().updateVisitedByGuid(item.guid, true);
        } else {
            visited = true;
        }
        AtomicInteger addedCount = new AtomicInteger(0);
        ItemDownloadTask itemDownloadTask = new ItemDownloadTask(this, item, context, addedCount, pendingCount, filterItem);
        new Handler(Looper.getMainLooper()).post(itemDownloadTask);
        return !visited;
    }

    /**
     * Runs the same fetch, rename and queue sequence as saveTorrentFiles on one filter's matched
     * items.
     */
    private void saveTorrentFilesForFilter(int index, RssFilterItem filterItem, ArrayList<RssItem> items) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> paths = new ArrayList<String>();
                AtomicInteger counter = new AtomicInteger(0);
                for (RssItem item : items) {
                    item.fetchTorrent(AppUtils.getAppContext(), false, new RssItem.TorrentCallback() {
                        @Override
                        public void onDownloaded(File file, Throwable result) {
                            if (file != null) {
                                String filename = item.title.replaceAll("/", "／");
                                File newFile = new File(file.getParent(), filename + ".torrent");
                                boolean r = file.renameTo(newFile);
                                if (!r) {
                                    newFile.delete();
                                    file.renameTo(newFile);
                                }
                                paths.add(newFile.getAbsolutePath());
                            }
                            // The callback that brings the count up to the item count queues the
                            // copy jobs.
                            int count = counter.addAndGet(1);
                            if (count >= items.size()) {
                                queueTorrentDownloads(paths);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Executes the work for the given intent (called by JobIntentService).
     * 피드를 갱신한 뒤 새로운 항목이 있는지 확인함
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Nothing runs when TorrentScheduler does not allow scheduling.
            if (!TorrentScheduler.isScheduleAllowed())
                return;

            AppUtils.log("onHandleIntent: " + Thread.currentThread().toString());
            // Intent에서 데이터를 읽어와서 처리
            String inputData = intent.getExtras().getBoolean("reload_feed", true) ? "true" : "false";

            // reload_feed defaults to true when it is absent; a missing extras bundle throws, and
            // the catch swallows it, so no work is done.
            refreshFeeds(inputData.equals("true"));
            AppUtils.log("onHandleIntent: " + Thread.currentThread().toString());
        } catch (Exception e) {
        }
    }
}
