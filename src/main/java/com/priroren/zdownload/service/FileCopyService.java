/*
 * Runs a foreground service that shows the combined progress of the copy job queue in a single
 * ongoing notification. When the service is created, a timer starts that posts updateNotification
 * to the main thread every 2 seconds. That method builds the notification on first use, then
 * rebuilds its title, progress bar and one inbox line per job from the queue's current totals. The
 * static start and stop methods go through the app context, and destruction cancels the timer, the
 * notification and the foreground state.
 */
package com.priroren.zdownload.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.filemanager.model.BaseCopyJob;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.R;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FileCopyService extends Service {

    /**
     * Both are built lazily by updateNotification and reused across refreshes; clearNotification
     * nulls them so the next refresh rebuilds them.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * Repeating refresh timer, replaced on each startUpdateTimer and cancelled on destroy.
     */
    Timer timer;

    public FileCopyService() {
        super();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients only start and stop the service.
        return null;
    }

    private void clearNotification() {
        try {
            // The id 259 matches the one passed to startForeground and used as the PendingIntent
            // request code, so this removes the same notification.
            notificationManager.cancel(259);

            this.notificationManager = null;
            this.notificationBuilder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from getting the context or starting the service are printed and swallowed, so
     * callers get no failure signal.
     */
    public static void start() {
        try {
            Context ctx = AppUtils.getAppContext();
            Intent intent = new Intent(ctx, FileCopyService.class);
            SizeFormatter.startServiceCompat(ctx, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startUpdateTimer() {
        try {
            // Cancel any earlier timer so repeated calls leave only one refresh schedule.
            if (this.timer != null) {
                this.timer.cancel();
            }

            // refresh the progress notification every 2 seconds on the main thread
            final Handler handler = new Handler(Looper.getMainLooper());
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread; posting moves the refresh to
                    // the main looper so the notification fields are only touched on the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNotification();
                        }
                    });
                }
            }, 0, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        try {
            Intent intent = new Intent(AppUtils.getAppContext(), FileCopyService.class);
                    AppUtils.getAppContext().stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopUpdateTimer() {
        try {
            if (this.timer != null) {
                this.timer.cancel();
            }
        } catch (Exception ignore) {
        }
    }

    private void updateNotification() {
        try {
            Context context = AppUtils.getAppContext();

            // On the first refresh, or the first after clearNotification, build the builder once
            // with the ongoing flag and a tap action that opens MainActivity with
            // show_file_copy_dialog set.
            if (this.notificationManager == null || this.notificationBuilder == null) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("show_file_copy_dialog", true);

                // FLAG_UPDATE_CURRENT makes a repeated request with code 259 update the extras of
                // the existing PendingIntent instead of keeping the old ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 259, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

                int iconID = R.drawable.ic_import_export_white_24dp;
                this.notificationBuilder = new NotificationCompat.Builder(context, "NOTI_CHANNEL_LOW");
                this.notificationBuilder.setSmallIcon(iconID)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);
            }

            CopyJobQueue queue = CopyJobQueue.getInstance();
            long totalSize = queue.getTotalSize();
            long totalProgress = queue.getTotalProgress();

            // The percentage uses long arithmetic and is guarded against an empty queue; for
            // example, 512 of 2048 bytes gives 100*512/2048 = 25%, and a total of 0 gives 0%.
            String title = String.format(Locale.getDefault(), "%s/%s - %d%%",
                    SizeFormatter.formatSize((double) totalProgress),
                    SizeFormatter.formatSize((double) totalSize),
                    totalSize > 0 ? (100L * totalProgress / totalSize) : 0);

            // The progress bar counts in KiB so byte totals fit the int arguments; for example, a
            // total of 10485760 bytes becomes a maximum of 10240.
            this.notificationBuilder.setProgress((int) (totalSize / 1024), (int) (totalProgress / 1024), false);
            this.notificationBuilder.setContentTitle(title);


            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            List<BaseCopyJob> pendingJobs = CopyJobQueue.getInstance().getJobs();
            for (BaseCopyJob job : pendingJobs) {
                long totalSize2 = job.getTotalSize();
                long totalProgress2 = job.getBytesTransferred();

                // Bytes still to copy for this job, passed with the job's current speed to build
                // an ETA string from the day, hour, minute and second unit labels.
                long size = totalSize2 - totalProgress2;
                int rate = (int) job.getCurrentSpeed();

                String remaining = SizeFormatter.formatEta(size, rate,
                        AppUtils.etaUnitDay,
                        AppUtils.etaUnitHour,
                        AppUtils.etaUnitMinute,
                        AppUtils.etaUnitSecond);

                String line = String.format(Locale.getDefault(),
                        "%s/%s, %s, %s", SizeFormatter.formatSize((double) totalProgress2),
                        SizeFormatter.formatSize((double) totalSize2),
                        remaining,
                        job.getLabel());

                inboxStyle.addLine(line);
            }

            this.notificationBuilder.setStyle(inboxStyle);

            // Each refresh goes through startForeground with the same id, which keeps the service
            // in the foreground and replaces the previous notification.
            startForeground(259, this.notificationBuilder.build());
        } catch (Exception e) {
            // If a step fails partway, publish whatever the builder already holds; if the builder
            // was never built, this throws again and is ignored.
            try {
                startForeground(259, this.notificationBuilder.build());
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The timer's first tick has delay 0, but its post cannot run until onCreate returns on
        // the main thread, so the direct call puts the service in the foreground right away.
        startUpdateTimer();
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the refresh timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is cancelled before the notification is cleared so that scheduled ticks stop.
        stopUpdateTimer();
        clearNotification();
        stopForeground(true);
    }
}
