/*
 * Arms and cancels the two daily AlarmManager alarms that drive scheduled start and shutdown, both
 * delivered to AlarmTorrentSchedulingReceiver under START_REQUEST_CODE and SHUTDOWN_REQUEST_CODE.
 * scheduleStart is the entry point: it cancels and re-arms the start alarm, then calls
 * scheduleShutdown, which does the same for the shutdown alarm, and finally posts
 * NOTIFICATION_UPDATED_ACTION. Each alarm is set for the next occurrence of its stored time of
 * day. Weekday filtering happens when the alarm fires, not when it is armed. Times come from the
 * scheduling_start_time and scheduling_shutdown_time preferences parsed by TimePreference, and
 * weekdays from scheduling_repeat_type.
 */
package com.priroren.zdownload.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.preference.MultiSelectListPreference;
import com.priroren.zdownload.setting.preference.TimePreference;
import com.priroren.zdownload.util.AppUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.priroren.zdownload.R;

public class TorrentScheduler {

    /**
     * Resolves to "NOTI_UPDATED" followed by "class " and the fully qualified class name, since
     * the concatenation uses Class.toString.
     */
    public static final String NOTIFICATION_UPDATED_ACTION = "NOTI_UPDATED"+TorrentScheduler.class;

    /**
     * 24 × 60 × 60 × 1000 ms. It steps computed times forward one day here and, in the receiver
     * and worker, back one day.
     */
    public static long REPEAT_INTERVAL_MILLIS = 86400000L; // Every 1-day
    public static long DELAY_MILLIS = 5000L;

    /**
     * 16 and 17 serve as both the PendingIntent request code and the request_code extra. This
     * keeps the two alarms separate and lets cancelAlarm rebuild the same PendingIntent.
     */
    public static int START_REQUEST_CODE = 0x10;
    public static int SHUTDOWN_REQUEST_CODE = 0x11;

    /**
     * Reports disabled when no weekday is selected or when neither the start nor the shutdown time
     * is enabled; any other case reports enabled.
     */
    public static String getStatusText(Context context) {
        String timeString = AppSettings.getStringPref("scheduling_start_time", "");
        boolean startScheduleEnabled = TimePreference.parseEnabled(timeString);

        timeString = AppSettings.getStringPref("scheduling_shutdown_time", "");
        boolean shutdownScheduleEnabled = TimePreference.parseEnabled(timeString);

        String weekDays = AppSettings.getStringPref("scheduling_repeat_type", "");
        if (weekDays.isEmpty() || (!startScheduleEnabled && !shutdownScheduleEnabled))
            return context.getString(R.string.app_setting_scheduling_disabled);
        else
            return context.getString(R.string.app_setting_scheduling_enabled);
    }

    /**
     * Starts from today at hourOfDay:minute with seconds zeroed and walks forward one day at a
     * time for up to seven days. It stops at the first selected weekday lying more than one second
     * ahead. Example: with Monday only ("2"), called on Wednesday for 09:00, it steps through Thu,
     * Fri, Sat and Sun and stops on Monday 09:00.
     */
    private static Calendar computeNextAlarm(int hourOfDay, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar cal = new GregorianCalendar();

        cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE),
                hourOfDay, minute, 0);

        String weekDays = AppSettings.getStringPref("scheduling_repeat_type", "");
        boolean[] scheduledDays = new boolean[7];
        for (int i = 0; i < scheduledDays.length; ++i) {
            // Index i holds weekday value i+1, lining up with DAY_OF_WEEK-1 below, so index 0 is
            // Sunday.
            scheduledDays[i] = MultiSelectListPreference.containsValue(""+(i+1), weekDays, null);
        }

        boolean found = false;
        for (int i=0;i<7;i++) {
            if (scheduledDays[cal.get(Calendar.DAY_OF_WEEK)-1]) {
                if (now.getTimeInMillis() + 1000 < cal.getTimeInMillis()) {
                    found = true;
                    break;
                }
            }
            cal.setTimeInMillis(cal.getTimeInMillis() + REPEAT_INTERVAL_MILLIS);
        }

        // Null when nothing qualifies within the window. For example, if only today's weekday is
        // selected and today's time has passed, the same weekday a week later is not checked.
        return found ? cal : null;
    }

    private static Calendar findNextAllowedDay(Calendar cal, boolean nextWeek) {
        Calendar now = Calendar.getInstance();
        String weekDays = AppSettings.getStringPref("scheduling_repeat_type", "");
        boolean[] scheduledDays = new boolean[7];
        for (int i = 0; i < scheduledDays.length; ++i) {
            scheduledDays[i] = MultiSelectListPreference.containsValue(""+(i+1), weekDays, null);
        }

        boolean found = false;
        for (int i=0;i<7;i++) {
            if (scheduledDays[cal.get(Calendar.DAY_OF_WEEK)-1-(nextWeek ? 1 : 0)]) {
                if (now.getTimeInMillis() + 1000 < cal.getTimeInMillis()) {
                    found = true;
                    break;
                }
            }
            cal.setTimeInMillis(cal.getTimeInMillis() + REPEAT_INTERVAL_MILLIS);
        }

        return found ? cal : null;
    }

    public static void scheduleShutdown(Context context, long delayMillis) {
        // Cancelling first means a disabled shutdown time leaves no shutdown alarm behind.
        cancelAlarm(context, false);

        try {
            String timeString = AppSettings.getStringPref("scheduling_shutdown_time", "");
            boolean scheduleEnabled = TimePreference.parseEnabled(timeString);
            int hourOfDay = TimePreference.parseHour(timeString);
            int minute = TimePreference.parseMinute(timeString);

            if (scheduleEnabled) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // A time earlier than now plus delayMillis moves to tomorrow: a 23:30 shutdown
                // checked at 23:29:50 with a delay of 30000 is set for 23:30 tomorrow.
                if (calendar.getTimeInMillis() < System.currentTimeMillis() + delayMillis) {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + REPEAT_INTERVAL_MILLIS);
                }

                scheduleAlarm(context, false, calendar.getTimeInMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAlarm(Context context, boolean startRequest) {
        try {
            AppUtils.log("TorrentSchedulingManager: stopTimer");

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, AlarmTorrentSchedulingReceiver.class);
            int request_code = (startRequest ? START_REQUEST_CODE : SHUTDOWN_REQUEST_CODE);
            i.putExtra("request_code", request_code);
            // This matches the PendingIntent from scheduleAlarm because it uses the same receiver
            // class and request code; extras and intent flags are not part of PendingIntent
            // matching.
            PendingIntent pi = PendingIntent.getBroadcast(context, request_code, i, 0);

            alarmManager.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleAlarm(Context context, boolean startRequest, long triggerAtMillis) {
        try {
            int request_code = (startRequest ? START_REQUEST_CODE : SHUTDOWN_REQUEST_CODE);

            try {
                Calendar calendar = new GregorianCalendar();
                // Logs the current time and then the trigger time; the inner catch keeps a logging
                // failure from blocking the alarm.
                logCalendar("", calendar);

                calendar.setTimeInMillis(triggerAtMillis);
                logCalendar("", calendar);
            } catch (Exception e) {}

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, AlarmTorrentSchedulingReceiver.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // FLAG_RECEIVER_FOREGROUND, available from API 16, delivers the broadcast at
                // foreground priority.
                i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            }
            i.putExtra("request_code", request_code);
            PendingIntent pi = PendingIntent.getBroadcast(context, request_code, i, 0);

            // RTC_WAKEUP takes a wall-clock time and wakes the device. Both branches arm one-shot
            // alarms, which is why every handled alarm re-arms through scheduleStart.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logCalendar(String desc, Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the +1; the other fields are printed without
        // padding.
        AppUtils.log(desc+": "+
                + calendar.getTimeInMillis() + ", "
                + (calendar.get(Calendar.YEAR)) + "-"
                + (calendar.get(Calendar.MONTH) + 1) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH) + ", "
                + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE) + ":"
                + calendar.get(Calendar.SECOND) + ":"
                + calendar.get(Calendar.MILLISECOND)
        );
    }

    /**
     * Returns true unless scheduling_ignore_all_service_while_inactive is on and a start time is
     * enabled; in that case it is true only while the engine is started.
     */
    public static boolean isScheduleAllowed() {
        boolean result = true;
        if (AppSettings.getBooleanPref("scheduling_ignore_all_service_while_inactive", false)) {
            String timeString = AppSettings.getStringPref("scheduling_start_time", "");
            boolean scheduleEnabled = TimePreference.parseEnabled(timeString);
            if (scheduleEnabled) {
                boolean isStarted = Torrent.getInstance().isStarted();
                result = isStarted;
            }
        }

        return result;
    }

    public static void scheduleStart(Context context, long delayMillis) {
        // The start alarm is cancelled before re-arming, so repeated calls leave one start alarm
        // rather than several.
        cancelAlarm(context, true);

        try {
            String timeString = AppSettings.getStringPref("scheduling_start_time", "");
            boolean scheduleEnabled = TimePreference.parseEnabled(timeString);
            int hourOfDay = TimePreference.parseHour(timeString);
            int minute = TimePreference.parseMinute(timeString);

            if (scheduleEnabled) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // delayMillis works as in scheduleShutdown; with the 30000 passed by the receiver
                // and worker, a start time within the next 30 s is set for tomorrow.
                if (calendar.getTimeInMillis() < System.currentTimeMillis() + delayMillis) {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + REPEAT_INTERVAL_MILLIS);
                }

                scheduleAlarm(context, true, calendar.getTimeInMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shutdown alarm is re-armed with the same delay even when the start time is disabled
        // or arming it threw.
        scheduleShutdown(context, delayMillis);

        // Posted with a null payload on every call, whether or not any alarm was set.
        NotificationCenter.getInstance().postNotification(NOTIFICATION_UPDATED_ACTION, null);
    }
}
