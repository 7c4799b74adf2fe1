/*
 * Sets up the application process. A stored language override is applied before the base context
 * attaches. onCreate then initialises utilities, the default TLS socket factory, a crash handler,
 * singletons, receivers and notification channels in sequence. Three NotificationCenter topics are
 * routed by method name to handlers here: they show a completion toast and notification, shut the
 * engine down after a job finishes when nothing else runs, and refresh network usage.
 * Memory-pressure callbacks save torrent resume data at most once per ten seconds. Uncaught
 * exceptions write a JSON crash file and launch a report activity before exiting.
 */
package com.priroren.zdownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.galnoto.util.AppInitializer;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.browser.AdBlockManager;
import com.priroren.zdownload.browser.HistoryDatabase;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.NetworkStateMonitor;
import com.priroren.zdownload.setting.WifiConnectionReceiver;

import com.priroren.zdownload.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class MainApplication extends android.support.multidex.MultiDexApplication {

    /**
     * Wall-clock time in milliseconds of the last resume-data save; the initial 0 lets the first
     * throttled save go through.
     */
    long lastSaveTime = 0;

    /**
     * Registered in onCreate for ACTION_LOCALE_CHANGED; clearing preferred_language drops the
     * in-app language choice whenever the system locale changes.
     */
    private BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppSettings.setStringPref("preferred_language", "");
        }
    };

    /**
     * Android O+ 알림 채널 생성
     */
    private void createNotificationChannels() {
        try {
            // Channels exist only on API 26+; the HIGH channel id must match the one
            // notiCompleteFileDown builds with, or that notification is not shown on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // 낮은 우선순위 채널
                NotificationChannel lowChannel = new NotificationChannel(
                    "NOTI_CHANNEL_LOW",
                    "NOTI_CHANNEL_LOW",
                    NotificationManager.IMPORTANCE_LOW);
                lowChannel.enableLights(true);
                notificationManager.createNotificationChannel(lowChannel);

                // 기본 우선순위 채널
                NotificationChannel defaultChannel = new NotificationChannel(
                    "NOTI_CHANNEL_DEFAULT",
                    "NOTI_CHANNEL_DEFAULT",
                    NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.enableLights(true);
                notificationManager.createNotificationChannel(defaultChannel);

                // 높은 우선순위 채널
                NotificationChannel highChannel = new NotificationChannel(
                    "NOTI_CHANNEL_HIGH",
                    "NOTI_CHANNEL_HIGH",
                    NotificationManager.IMPORTANCE_HIGH);
                highChannel.enableLights(true);
                notificationManager.createNotificationChannel(highChannel);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        try {
            // Reads SharedPreferences straight from the base context because this runs before
            // onCreate; an empty value or any exception attaches the unwrapped base context
            // instead.
            SharedPreferences prefs = base.getSharedPreferences("second_pref", Context.MODE_PRIVATE);
            String lang = prefs.getString("preferred_language", "");

            if (!lang.isEmpty()) {
                // The wrapped context returned by LocaleContextWrapper replaces base for the whole
                // application, so resources resolve in the stored language.
                Context newContext = LocaleContextWrapper.applyLocale(base, lang);
                super.attachBaseContext(newContext);
                return;
            }
        } catch (Exception e) {
        }
        super.attachBaseContext(base);
    }

    /**
     * Handles NOTI_COMPLETE_FILE_DOWN, bound by method name in onCreate, so renaming it stops
     * delivery; the object's string form becomes the toast and notification text.
     */
    @NotificationCenter.NotificationHandler
    public void notiCompleteFileDown(Object object) {
        Torrent.getInstance();
        String text = object.toString();

        // Nothing is shown until the engine's elapsed time exceeds 10000, which keeps completions
        // reported right after startup silent.
        if (Torrent.getInstance().getElapsedTime() > 10000) {
            Locale locale = Locale.getDefault();
            String desc = String.format(locale, "%s\n\n%s", getString(R.string.app_desc_file_down_completed), text);
            AppUtils.showToast(desc, Toast.LENGTH_SHORT, false);

            // download_notification_type: 0 shows only the toast, 1 adds sound, 2 vibration (the
            // default), 3 both; any other positive value posts the notification with no defaults.
            int mode = AppSettings.getIntPref("download_notification_type", 2);
            if(mode > 0) {

                int defaults = 0;
                if(mode == 1) defaults = Notification.DEFAULT_SOUND;
                else if(mode == 2) defaults = Notification.DEFAULT_VIBRATE;
                else if(mode == 3) defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                String title = getString(R.string.app_desc_file_down_completed);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTI_CHANNEL_HIGH");
                builder.setContentText(text);
                builder.setContentTitle(title);
                builder.setSmallIcon(R.drawable.ic_arrow_downward_white_24dp);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));

                // A custom sound replaces the default one: with mode 3 and custom sound on,
                // defaults goes from SOUND|VIBRATE to VIBRATE alone and the chosen URI is set
                // explicitly; if reading it throws, the default sound bit is kept.
                if ((defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND) {
                    try {
                        if (AppSettings.getBooleanPref("download_notification_use_custom_sound", false)) {
                            String uriStr = AppSettings.getCustomNotificationSound().toString();
                            builder.setSound(Uri.parse(uriStr));
                            defaults = defaults & ~Notification.DEFAULT_SOUND;
                        }
                    } catch (Exception e) {
                    }
                }

                builder.setDefaults(defaults);
                // The fixed id 257 makes each new completion replace the previous notification
                // rather than stack beside it.
                Notification noti = builder.build();

                ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(257, noti);
            }
        }
    }

    /**
     * Shuts the engine down when shutdown-when-completed is on and nothing is left to run.
     */
    class delayedRunnable implements Runnable {
        public void run() {
            if(AppSettings.getBooleanPref("power_management_shutdown_when_completed", false)) {
                int running = 0;
                DownloadManager dm = DownloadManager.getInstance();
                for(DownloadItem item : dm.getItems()) {
                    // Counts an item as running if it is downloading, or if it is neither complete
                    // nor stopped (&& binds first); a queued item not yet started counts, a
                    // stopped partial one does not.
                    if (item.isDownloading() || !item.isComplete() && !item.isStopped()) {
                        running++;
                    }
                }

                // Shutdown also needs the torrent engine to be idle, so it happens only when no
                // item is running and the engine is not busy.
                if (running <= 0 && !Torrent.getInstance().isBusy()) {
                    Torrent.getInstance().shutdown(false);
                }
            }
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiFileJobComplete(Object object) {
        // new Handler() binds to the Looper of the thread delivering the notification, so that
        // thread must have one; the check runs one second after the job completes.
        Handler _handler = new Handler();
        _handler.postDelayed(new delayedRunnable(), 1000);
    }

    @NotificationCenter.NotificationHandler
    public void notiNetworkStateChanged(Object object) {
        AppSettings settings = AppSettings.getInstance();
        // Settings recompute their network usage before the monitor refreshes its state.
        settings.updateNetworkUsage();
        NetworkStateMonitor.refreshState();
    }

    /**
     * Called from the uncaught-exception handler; it always ends with AppUtils.prepareExit and
     * exit status 1, even when writing the file or starting the report activity fails.
     */
    public void reportCrash(Thread thread, final Throwable throwable) {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e2) {
            }
            String model = Build.MODEL;
            if (!model.startsWith(Build.MANUFACTURER))
                model = Build.MANUFACTURER + " " + model;

            // The report is written to <external storage>/<package name>_crash.txt, and any
            // earlier file at that path is deleted first.
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "_crash.txt";
            try {
                FileWriter writer = null;
                JSONObject json = new JSONObject();
                json.put("android", Build.VERSION.SDK_INT+"");
                json.put("model", model);
                json.put("package_name", this.getPackageName());
                json.put("app", ""+ (info == null ? "(null)" : info.versionName));
                // exception holds only the cause; the throwable itself is recorded under stack as
                // its full stack-trace string.
                if(throwable.getCause() != null) {
                    json.put("exception", throwable.getCause());
                }
                json.put("stack", Log.getStackTraceString(throwable));

                File file = new File(fileName);
                file.delete();
                try {
                    writer = new FileWriter(file);
                    writer.write(json.toString());
                    writer.close();
                } catch (IOException e) {
                    if (writer != null)
                        writer.close();
                }
            } catch (Exception e) {
            }

            Intent intent = new Intent();
            String action = "com.priroren.REPORT_EXCEPTION_LOG";
            // Paid builds use the "_PRO" action, for example
            // "com.priroren.REPORT_EXCEPTION_LOG_PRO".
            if(!AppUtils.isLiteVersion()) action += "_PRO";
            intent.setAction(action);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from an application context
            // rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {

        }
        AppUtils.prepareExit();
        System.exit(1);
    }

    /**
     * Installs a process-wide default socket factory for HttpsURLConnection, asking for TLSv1.2 on
     * API 20+ and generic TLS below; on failure the platform default stays in place.
     */
    private void setupDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance(Build.VERSION.SDK_INT >= 20 ? "TLSv1.2" : "TLS");
            // 플랫폼 기본 TrustManager로 인증서 검증
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.init(this.getApplicationContext());

        AppUtils.initEnvironment(this.getApplicationContext());

        setupDefaultSslContext();

        // The crash handler is installed only while fewer than 10 crashes have been counted; from
        // the tenth on, uncaught exceptions go to the previous default handler and no report is
        // written.
        int count = PreferenceStore.getInt(getApplicationContext(), "uncaughtExceptionCount", 0);
        if(count < 10) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // The counter is re-read and stored before reporting because reportCrash
                    // terminates the process.
                    int count = PreferenceStore.getInt(getApplicationContext(), "uncaughtExceptionCount", 0);
                    PreferenceStore.putInt(getApplicationContext(), "uncaughtExceptionCount", (count+1));
                    reportCrash(thread, throwable);
                }
            });
        }

        RssFeedManager.getInstance().init(this.getApplicationContext());
        AppInitializer.getInstance().init(this.getApplicationContext());
        // Observers are bound by method-name strings, so these must match the handler method names
        // exactly.
        NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
        NotificationCenter.getInstance().addObserver("NOTI_COMPLETE_FILE_DOWN", this, "notiCompleteFileDown");
        NotificationCenter.getInstance().addObserver("NOTI_FILE_JOB_COMPLETE", this, "notiFileJobComplete");

        // Flushes WebView cookies to storage, via CookieManager.flush on API 21+ and the older
        // CookieSyncManager below that.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            }
            else {
                CookieSyncManager cookieManager = CookieSyncManager.createInstance(this.getApplicationContext());
                cookieManager.getInstance().sync();
            }
        } catch (Exception e) {
        }

        NetworkStateMonitor.getInstance();
        HistoryDatabase.getInstance();
        String sessionPath = this.getFilesDir().getAbsolutePath();
        // The app's private files directory serves as the session state directory and as both
        // directories passed to setDir.
        Torrent.getInstance().setSessionStateDir(sessionPath);
        Torrent.getInstance().setDir(sessionPath, sessionPath);

        DownloadManager dm = DownloadManager.getInstance();
        dm.setContext(this.getApplicationContext());
        dm.load();

        // Initialize AdBlockManager
        AdBlockManager.getInstance().loadFilters(this.getApplicationContext());

        // ZTorrentActionReceiver gets the shutdown, pause-all and resume-all actions plus locale
        // changes; localeChangeReceiver below also gets locale changes, so both run for one
        // change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NOTI_SHUTDOWN_ZTORRENT");
        filter.addAction("ACTION_NOTI_PAUSE_ALL_ZTORRENT");
        filter.addAction("ACTION_NOTI_RESUME_ALL_ZTORRENT");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        ZTorrentActionReceiver receiver = new ZTorrentActionReceiver();
        this.registerReceiver(receiver, filter);

        WifiConnectionReceiver.registerReceiver(this.getApplicationContext());
        // Registers the Wi-Fi receiver, then calls notifyWifiConnected once at startup.
        WifiConnectionReceiver.notifyWifiConnected(getApplicationContext());

        // 언어 변경 리스너 등록
        this.registerReceiver(localeChangeReceiver,
            new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Android O+ 알림 채널 생성
        createNotificationChannels();
    }

    @Override
    public void onLowMemory() {
        saveResumeDataThrottled();
        try {
            super.onLowMemory();
        } catch (Exception e) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Saves on RUNNING_CRITICAL (15) and the background levels 40, 60 and 80; UI_HIDDEN (20)
        // and the milder running levels 5 and 10 are skipped.
        if(level != TRIM_MEMORY_UI_HIDDEN && level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            saveResumeDataThrottled();
        }
        try {
            super.onTrimMemory(level);
        } catch (Exception e) {
        }
    }

    private void saveResumeDataThrottled() {
        long now = System.currentTimeMillis();
        // Saves at most once per 10 seconds: after a save at t=0, a call at t=5000 is skipped and
        // one at t=12000 saves again.
        if (now - lastSaveTime > 10000) {
            lastSaveTime = now;
            Torrent.getInstance().saveResumeData(false);
        }
    }
}
