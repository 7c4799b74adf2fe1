/*
 * Keeps the periodic RSS refresh scheduled only while it has something to do. A single instance is
 * created when the class loads. Its constructor subscribes to ACTIVE_CHECK_NOTI and posts it at
 * once, and importFilters posts it again after saving filters. The handler for that notification
 * reads settings, the saved filter list in noti_items.dat and the two stores set up by init, then
 * calls startTimer or stopTimer. On API 23 and above the refresh runs as a persisted JobScheduler
 * job; below that it is a repeating AlarmManager broadcast to AlarmReceiver.
 */
package com.priroren.zdownload.rss;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.ObjectFileStore;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.alarm.AlarmReceiver;
import com.priroren.zdownload.rss.alarm.RssRefreshJobService;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RssFeedManager {
    /**
     * The constructor subscribes to this topic and notifyActiveCheck posts to it, so both must use
     * the same name.
     */
    public static final String ACTIVE_CHECK_NOTI = "NOTI_RSS_NOTI_ACTIVE_CHECK";
    public static final int MODE_FILTERED = 1;
    public static final int MODE_ALL = 1;
    public static final int LARGE_LIMIT = 1000;
    public static final int SMALL_LIMIT = 300;
    /**
     * A fixed id makes each schedule call replace the earlier job and lets stopTimer cancel it.
     */
    private static final int JOB_ID = 16;
    /**
     * Built eagerly when the class loads, so the first code that touches this class also triggers
     * the constructor's subscription and first active check.
     */
    private static RssFeedManager INSTANCE = new RssFeedManager();
    long interval = 1 * 60 * 60 * 1000;
    RssDatabaseHelper filterStore;
    TorrentDatabase cache;

    public RssFeedManager() {
        // The handler is named here as a string, so renaming notiRssNotiActivieCheck also requires
        // changing this argument.
        NotificationCenter.getInstance().addObserver(RssFeedManager.ACTIVE_CHECK_NOTI, this, "notiRssNotiActivieCheck");
        notifyActiveCheck(AppUtils.getAppContext());
    }

    /**
     * Reads the update period in minutes (default 30) and returns it in milliseconds, or -1 when
     * updates are turned off. Positive values from 5 to 1440 pass through and others become 30: 60
     * gives 3,600,000 ms, while 2 or 2000 give 1,800,000 ms.
     */
    private long getPeriodMillis() {
        long period = AppSettings.getLongPref("rss_feed_update_period", 30L);
        if (period <= 0)
            return -1;

        if (period < 5 || period > 24 * 60)
            period = 30;

        return period * 60 * 1000;
    }

    public static RssFeedManager getInstance() {
        return INSTANCE;
    }

    private void startTimer(Context context) {
        try {
            long periodMillis = getPeriodMillis();
            // A disabled period cancels any existing schedule instead of creating one.
            if (periodMillis <= 0) {
                stopTimer(context);
                return;
            }

            AppUtils.log("startNotiTimer");
            if (Build.VERSION.SDK_INT >= 23) {
                // Because the same JOB_ID is used each time, schedule replaces the previous job,
                // so repeated calls do not stack jobs.
                JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, RssRefreshJobService.class))
                        // requires any network connection
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        // repeating interval
                        .setPeriodic(periodMillis)
                        // persist across device reboots
                        .setPersisted(true)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .build();

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(job);
                AppUtils.log("Scheduled JobScheduler");
            } else {
                AlarmManager alarmMgr;
                PendingIntent alarmIntent;
                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                // The intent target and request code 512 must match stopTimer exactly, since
                // AlarmManager cancels by an equal PendingIntent.
                alarmIntent = PendingIntent.getBroadcast(context, 512, intent, 0);
                // The first broadcast comes one full period from now, then once every period;
                // RTC_WAKEUP wakes the device for it.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + periodMillis,
                        periodMillis, alarmIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TorrentDatabase getCache() {
        return cache;
    }

    /**
     * getCache and getFilterStore return null until this runs, and the active-check handler reads
     * both.
     */
    public void init(Context context) {
        filterStore = new RssDatabaseHelper(context);
        cache = new TorrentDatabase(context);
    }

    /**
     * Expects a JSON array of objects with title, filter, regExp, notify and auto_download;
     * auto_download_seed_only is read through a helper. Each item gets id -1. A parse error
     * abandons the whole import before anything is written.
     */
    public void importFilters(Context context, String json) {
        try {
            ArrayList<RssFilterItem> noti_items = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject o = jsonArray.getJSONObject(i);
                String title = o.getString("title");
                String filter = o.getString("filter");
                boolean regExp = o.getBoolean("regExp");
                boolean notify = o.getBoolean("notify");
                boolean auto_download = o.getBoolean("auto_download");
                boolean auto_download_seed_only = CommonUtils.getJsonBoolean(o, "auto_download_seed_only");
                noti_items.add(new RssFilterItem(-1, title, filter, regExp, notify, auto_download, auto_download_seed_only));
            }

            // An empty array changes nothing. Otherwise the list replaces noti_items.dat, the
            // timer is re-evaluated and listeners are told to reload filters.
            if (noti_items.size() > 0) {
                ObjectFileStore.saveInternal(context, noti_items, "noti_items.dat");
                RssFeedManager.getInstance().notifyActiveCheck(context);
                NotificationCenter.getInstance().postNotification("NOTI_RELOAD_RSS_FILTER", null);
            }
        } catch (Exception e) {
        }
    }

    public long getInterval() {
        return interval;
    }

    /**
     * File.lastModified returns 0 when noti_items.dat does not exist, the same value as the error
     * path.
     */
    public long getItemsLastModified(Context context) {
        try {
            String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "noti_items.dat";
            File f = new File(filePath);
            return f.lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    public RssDatabaseHelper getFilterStore() {
        return filterStore;
    }

    public void notifyActiveCheck(Context context) {
        NotificationCenter.getInstance().postNotification(RssFeedManager.ACTIVE_CHECK_NOTI, context);
    }

    /**
     * On API 23 and above this cancels both the job and the alarm; below that, only the alarm.
     */
    public void stopTimer(Context context) {
        try {
            AppUtils.log("stopNotiTimer");
            if (Build.VERSION.SDK_INT >= 23) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(JOB_ID);
                AppUtils.log("Canceled JobScheduler");
            }

            AlarmManager alarmMgr;
            PendingIntent alarmIntent;
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(context, 512, intent, 0);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same keys importFilters reads, so an export can be imported again. Returns null
     * when no filters are saved, the list is empty or loading fails.
     */
    public String exportFilters(Context context) {
        try {
            final ArrayList<RssFilterItem> noti_items = (ArrayList<RssFilterItem>) ObjectFileStore.loadInternal(context, "noti_items.dat");
            if (noti_items != null && noti_items.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (RssFilterItem item : noti_items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("filter", item.filter);
                    o.put("regExp", item.regExp);
                    o.put("notify", item.notify);
                    o.put("auto_download", item.auto_download);
                    o.put("auto_download_seed_only", item.auto_download_seed_only);
                    jsonArray.put(o);
                }
                return jsonArray.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @NotificationCenter.NotificationHandler
    public void notiRssNotiActivieCheck(Object data) {
        try {
            Context context = (Context) data;
            boolean active = false;
            // In filter-only mode (the default), the refresh is active only if a saved filter has
            // notify, auto_download or auto_download_seed_only set and getCache().countByKey(null)
            // is above zero. If no filter file is saved, the timer stops.
            if (AppSettings.getBooleanPref("rss_feed_update_only_filter", true)) {
                ArrayList<RssFilterItem> noti_items = (ArrayList<RssFilterItem>) ObjectFileStore.loadInternal(context, "noti_items.dat");
                boolean hasDownload = true;
                if (noti_items != null) {
                    hasDownload = false;
                    for (RssFilterItem item : noti_items) {
                        if (item.notify == true || item.auto_download == true || item.auto_download_seed_only == true) {
                            hasDownload = true;
                            break;
                        }
                    }

                    if (hasDownload) {
                        if (getCache().countByKey(null) > 0)
                            active = true;
                    }
                }
            } else if (RssFeedManager.getInstance().getFilterStore().count() > 0) {
                active = true;
            }

            // Each check ends by calling either startTimer or stopTimer, so the schedule follows
            // the latest result.
            if (active)
                startTimer(context);
            else
                stopTimer(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
