/*
 * Tests the background feed check without waiting for real schedules. check creates
 * SchedulingService and calls onHandleWork directly, and filters saves the filter list through
 * RssFilterManager. Before each test a fresh RssTestSupport host starts and its /feed.xml is
 * registered in the feed store; after each test the host shuts down. The first test covers when
 * the refresh job is scheduled and removed, and how the job and the alarm start the check. The
 * second covers the check's effects: notification, download, saved file and marking items checked.
 */
package com.priroren.zdownload.rss.alarm;

import static com.priroren.zdownload.rss.RssTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.rss.RssFilterManager;
import com.priroren.zdownload.rss.RssItemListActivity;
import com.priroren.zdownload.rss.RssNotiActivity;
import com.priroren.zdownload.rss.RssTestSupport;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The feed check in the background: its schedule, the service that reloads feeds and runs the filters. */
@RunWith(RobolectricTestRunner.class)
public class RssBackgroundJobsTest {
    RssTestSupport host;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        host = new RssTestSupport();
        RssFeedManager.getInstance().getFilterStore().insert(host.url("/feed.xml"), new RssFeed());
    }

    @After
    public void stop() throws Exception {
        host.server.shutdown();
    }

    /**
     * Stores these filters through RssFilterManager.saveNotiItems; the check and notifyActiveCheck
     * act on this list in the tests below.
     */
    static void filters(Context context, RssFilterItem... items) {
        RssFilterManager.saveNotiItems(context, new ArrayList<>(Arrays.asList(items)));
    }

    /**
     * onHandleWork runs right after create(), on the calling thread, with the reload_feed extra
     * set to the flag.
     */
    static void check(boolean reload) {
        Robolectric.buildService(SchedulingService.class).create().get()
                .onHandleWork(new Intent().putExtra("reload_feed", reload));
    }

    @Test
    public void refreshIsScheduledWhileAFilterActsAndItsJobAndAlarmStartTheCheck() throws Exception {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A filter without notify still lets the first check load both feed items into the cache.
        filters(context, new RssFilterItem(-1, "quiet", "alpha", false, false, false, false));
        check(true);
        waitFor(() -> RssFeedManager.getInstance().getCache().countByKey(null) == 2);

        // Turning notify on and calling notifyActiveCheck schedules job 16 every 30 minutes,
        // served by RssRefreshJobService.
        filters(context, new RssFilterItem(-1, "loud", "alpha", false, true, false, false));
        RssFeedManager.getInstance().notifyActiveCheck(context);
        RssTestSupport.idle();
        JobInfo job = jobs.getPendingJob(16);
        assertNotNull(job);
        assertEquals(30 * 60 * 1000, job.getIntervalMillis());
        assertEquals(RssRefreshJobService.class.getName(), job.getService().getClassName());

        // Starting the refresh job queues the SchedulingService job, and AlarmReceiver queues it
        // again after it is cancelled.
        Robolectric.buildService(RssRefreshJobService.class).create().get().onStartJob(null);
        assertNotNull(jobs.getPendingJob(SchedulingService.jobId));
        jobs.cancel(SchedulingService.jobId);
        new AlarmReceiver().onReceive(context, new Intent());
        assertNotNull(jobs.getPendingJob(SchedulingService.jobId));

        // When no filter notifies any more, notifyActiveCheck removes job 16.
        filters(context, new RssFilterItem(-1, "quiet", "alpha", false, false, false, false));
        RssFeedManager.getInstance().notifyActiveCheck(context);
        RssTestSupport.idle();
        assertEquals(null, jobs.getPendingJob(16));
    }

    @Test
    public void checkReloadsFeedsNotifiesDownloadsSavesAndMarksItemsChecked() throws Exception {
        // download_path_torrents points at files/torrents, where the "keep" filter's .torrent file
        // is expected.
        final File saved = new File(context.getFilesDir(), "torrents");
        saved.mkdirs();
        AppSettings.setStringPref("download_path_torrents", saved.getPath());
        // The current torrent count is recorded first, so the check must add exactly one.
        final int engine = Torrent.getInstance().getTorrents().size();
        // The filters are notify on "alpha", "get" with the sixth flag on "beta", and "keep" with
        // the last flag on "alpha". The waits below expect one notification, one added torrent and
        // one saved file.
        final RssFilterItem notify = new RssFilterItem(-1, "news", "alpha", false, true, false, false);
        filters(context, notify, new RssFilterItem(-1, "get", "beta", false, false, true, false),
                new RssFilterItem(-1, "keep", "alpha", false, false, false, true));
        final NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        check(true);
        // The check answers from other threads, so waitFor runs the looper until all three results
        // are there.
        waitFor(() -> shadowOf(notes).getNotification(4352) != null
                && Torrent.getInstance().getTorrents().size() == engine + 1
                && new File(saved, "Alpha one.torrent").exists());
        // The notify filter finds no unchecked match left, so the check marked the matched items
        // checked.
        assertEquals(0, notify.searchItems(-1, -1, true).size());
        assertEquals(context.getString(R.string.app_rss_feed_filter_auto_download_done_format, "get", 1),
                ShadowToast.getTextOfLatestToast());

        Notification note = shadowOf(notes).getNotification(4352);
        // The notification title reports one new item.
        assertEquals(context.getString(R.string.app_rss_feed_noti_new_feed, 1), note.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens RssNotiActivity, which finishes at once and starts
        // MainActivity. MainActivity then starts RssItemListActivity, titled with the filter name
        // and listing the single match.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        Activity trampoline = Robolectric.buildActivity(RssNotiActivity.class, tap).setup().get();
        assertTrue(trampoline.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(trampoline).getNextStartedActivity()).setup().get();
        RssItemListActivity matches = Robolectric.buildActivity(RssItemListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RssTestSupport.idle();
        assertEquals("news", matches.getTitle());
        assertEquals(1, ((android.widget.ListView) matches.findViewById(R.id.listView)).getAdapter().getCount());

        // the next check finds nothing new
        notes.cancelAll();
        // With every item already checked, a check without reload posts no notification and adds
        // no torrent.
        check(false);
        RssTestSupport.idle();
        assertEquals(null, shadowOf(notes).getNotification(4352));
        assertFalse(Torrent.getInstance().getTorrents().size() > engine + 1);
    }
}
