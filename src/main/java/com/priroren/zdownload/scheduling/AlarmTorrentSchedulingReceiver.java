/*
 * Handles the broadcast fired by alarms that TorrentScheduler sets; its request_code extra chooses
 * between the scheduled start and the scheduled shutdown. Each delivery first re-arms both alarms
 * through TorrentScheduler.scheduleStart with a 30-second margin, because the alarms are one-shot.
 * A start runs only on a scheduled weekday and, with the background-only option set, only if the
 * engine is not already active. It then starts the engine and can resume torrents and turn Wi-Fi
 * on. A shutdown checks the weekday the session started on, can turn Wi-Fi off and pause torrents,
 * and restarts the session on the main thread three seconds later.
 */
package com.priroren.zdownload.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.preference.TimePreference;
import com.priroren.zdownload.util.AppUtils;

import java.util.Calendar;

import com.priroren.zdownload.R;

public class AlarmTorrentSchedulingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming comes first so the next alarms are set even if the code below throws. The
        // 30000 ms margin pushes any time less than 30 s away to the next day: an alarm for
        // 08:00:00 handled at 08:00:02 is re-armed for 08:00 tomorrow.
        TorrentScheduler.scheduleStart(context, 30000L);

        try {
            // Without extras this throws, and the outer catch ends the call with nothing else
            // done; a code matching neither constant also does nothing.
            int requestCode = intent.getExtras().getInt("request_code");

            AppUtils.log("AlarmTorrentSchedulingReceiver !!!! - " + requestCode);

            if (requestCode == TorrentScheduler.START_REQUEST_CODE) {
                boolean shouldStart = true;

                {
                    // check setting
                    Calendar calendar = Calendar.getInstance();
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                    if (!AppSettings.isScheduledDay(calendar.get(Calendar.DAY_OF_WEEK)))
                        shouldStart = false;
                }

                if (shouldStart) {
                    // check service's state
                    boolean isActive = Torrent.getInstance().isStarted() && !AppSettings.getInstance().isOffline();

                    // With scheduling_available_only_background set, an engine that is already
                    // started and online is left alone.
                    if (AppSettings.getBooleanPref("scheduling_available_only_background", false) && isActive)
                        shouldStart = false;
                }

                if (shouldStart) {
                    Torrent.getInstance().start2();

                    if(AppSettings.getBooleanPref("scheduling_resume_all_torrents", false))
                        Torrent.getInstance().resumeAll(true);

                    if(AppSettings.getBooleanPref("scheduling_wifi_turn_on_when_start", false)) {
                        try {
                            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            if (!wifi.isWifiEnabled()) {
                                wifi.setWifiEnabled(true);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    AppUtils.showToast(context, R.string.app_setting_scheduling_run_start_desc, Toast.LENGTH_SHORT);
                }
            }
            else if (requestCode == TorrentScheduler.SHUTDOWN_REQUEST_CODE) {
                boolean shouldShutting = true;

                {
                    // check setting
                    String timeString = AppSettings.getStringPref("scheduling_start_time", "");
                    boolean startScheduleEnabled = TimePreference.parseEnabled(timeString);
                    int startHour = TimePreference.parseHour(timeString);
                    int startMinute = TimePreference.parseMinute(timeString);

                    Calendar calendar = Calendar.getInstance();

                    if (startScheduleEnabled) {
                        // Checks the weekday the current session began on. With a 22:00 start and
                        // this shutdown at 02:00 on a Tuesday, today's 22:00 is still ahead, so
                        // one day is taken off and Monday's setting decides.
                        long hackTime = calendar.getTimeInMillis();
                        calendar.set(Calendar.HOUR_OF_DAY, startHour);
                        calendar.set(Calendar.MINUTE, startMinute);

                        // today's start time not reached yet: the running session began the day before
                        if (hackTime < calendar.getTimeInMillis()) {
                            calendar.setTimeInMillis(calendar.getTimeInMillis() - TorrentScheduler.REPEAT_INTERVAL_MILLIS);
                        }

                        if (!AppSettings.isScheduledDay(calendar.get(Calendar.DAY_OF_WEEK)))
                            shouldShutting = false;
                    }
                    else if (!AppSettings.isScheduledDay(calendar.get(Calendar.DAY_OF_WEEK))) {
                        shouldShutting = false;
                    }
                }

                {
                    // check service's state
                    if (AppSettings.getBooleanPref("scheduling_available_only_background", false) && !AppSettings.getInstance().isOffline())
                        shouldShutting = false;
                }

                // When scheduling_available_only_background is set, shutdown proceeds only while
                // the app is offline.
                if (shouldShutting) {
                    AppUtils.showToast(context, R.string.app_setting_scheduling_run_shutdown_desc, Toast.LENGTH_SHORT);

                    if (AppSettings.getBooleanPref("scheduling_wifi_turn_off_when_shutdown", false)) {
                        try {
                            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            if (wifi.isWifiEnabled()) {
                                wifi.setWifiEnabled(false);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (AppSettings.getBooleanPref("scheduling_pause_all_torrents", false))
                        Torrent.getInstance().pauseAll();

                    // The restart is queued on the main thread 3000 ms later, after the Wi-Fi
                    // change and pauseAll above have been issued; onReceive returns before it
                    // runs.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Torrent.getInstance().restartSession(true);
                        }
                    }, 3000);
                }
            }

        } catch (Exception e) {
            // Errors are only printed; the alarms were already re-armed at the top.
            e.printStackTrace();
        }
    }
}
