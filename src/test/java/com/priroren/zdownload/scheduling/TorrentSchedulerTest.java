/*
 * Drives the start and stop scheduler through its settings and its alarms under Robolectric.
 * schedule writes the three scheduling preferences and calls applySchedule, which sets or cancels
 * alarms in the shadow AlarmManager. alarm looks an alarm up by the request code of its
 * PendingIntent, and fire triggers it and runs the main looper so its work and toasts happen. The
 * tests share the Torrent singleton and the default preferences, so each one puts the engine in
 * the state it needs before firing. Times come from the real clock, so in() and the 23:59 guard
 * keep the expectations true at any hour.
 */
package com.priroren.zdownload.scheduling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.setting.AppSettings;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Scheduled start and stop: the alarms a change of the schedule settings sets, and what they do when they go off. */
@RunWith(RobolectricTestRunner.class)
public class TorrentSchedulerTest {

    /**
     * One hour in milliseconds, used for the windows that trigger times must fall into.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager; it records each alarm that is set, so tests can
     * read trigger times and fire alarms by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Sets the schedule as its settings screen stores it ("enabled:hour:minute", weekdays 1-7) and applies it. */
    private void schedule(String start, String stop, String weekdays) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scheduling_start_time", start)
                .putString("scheduling_shutdown_time", stop).putString("scheduling_repeat_type", weekdays).commit();
        // Applies the values just committed, which sets or cancels the alarms the tests then
        // inspect.
        AppSettings.getInstance().applySchedule();
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries this request code, or null when none
     * is set, which is how a disabled time shows.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        }
        return null;
    }

    private void fire(int requestCode) {
        alarms.fireAlarm(alarm(requestCode));
        // Runs the main looper four seconds ahead, so that whatever the alarm posted, toasts
        // included, has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Formats now plus millis as an enabled stored time and drops the seconds: at 10:15:40,
     * in(HOUR) gives "true:11:15", which is 40 seconds less than an hour away.
     */
    private static String in(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(at.getTimeInMillis() + millis);
        return String.format(Locale.ENGLISH, "true:%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void startsAndStopsTheEngineAtTheSetTimes() {
        // Starts from a stopped engine, so isStarted after the start alarm can only come from the
        // alarm.
        Torrent.getInstance().shutdown(false);
        // All seven weekdays are set, so both alarms act on whatever day the test runs.
        schedule("true:08:30", "true:23:10", "1,2,3,4,5,6,7");

        fire(TorrentScheduler.START_REQUEST_CODE);
        assertTrue(Torrent.getInstance().isStarted());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_setting_scheduling_run_start_desc)));

        fire(TorrentScheduler.SHUTDOWN_REQUEST_CODE);
        assertFalse(Torrent.getInstance().isStarted());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_setting_scheduling_run_shutdown_desc)));
    }

    @Test
    public void eachAlarmIsSetForTheNextTimeItsClockShowsAndDroppedWhenDisabled() {
        // An empty weekday list still sets both alarms; the start lies within the next hour and
        // the stop a minute in the past.
        schedule(in(HOUR), in(-60000L), "");
        long now = System.currentTimeMillis();

        // Truncation to the minute keeps the start at most an hour away.
        long start = alarm(TorrentScheduler.START_REQUEST_CODE).getTriggerAtMs() - now;
        assertTrue("later today: within the hour", start > 0 && start <= HOUR);
        // A time already past today moves to tomorrow: at 10:15:40, the stop at 10:14 tomorrow is
        // 23 h 58 m 20 s ahead, inside the 23 to 24 hour window.
        long stop = alarm(TorrentScheduler.SHUTDOWN_REQUEST_CODE).getTriggerAtMs() - now;
        assertTrue("a minute ago: tomorrow", stop > 23 * HOUR && stop <= 24 * HOUR);

        // Disabling only the start removes its alarm, while the stop alarm stays set.
        schedule("false:08:30", "true:23:10", "");
        assertNull(alarm(TorrentScheduler.START_REQUEST_CODE));
        assertNotNull(alarm(TorrentScheduler.SHUTDOWN_REQUEST_CODE));
    }

    @Test
    public void alarmsActOnlyOnTheSetWeekdaysAndAStopCountsTheDayItsSessionBegan() throws InterruptedException {
        // In the minute 23:59 no later start time is left today: wait for the next day.
        Calendar now = Calendar.getInstance();
        // Sleeps past the change of minute, 61 seconds less the seconds already gone: at 23:59:20
        // it waits 41 s and wakes at 00:00:01.
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59)
            Thread.sleep(61000L - now.get(Calendar.SECOND) * 1000L);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers the days Sunday=1 to Saturday=7, so the day before Sunday wraps to
        // Saturday; the weekday list uses the same numbers.
        int yesterday = today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1;
        Torrent.getInstance().shutdown(false);
        // Only yesterday is set, so firing the start alarm today must leave the engine stopped.
        schedule("true:08:30", "false:23:10", "" + yesterday);
        fire(TorrentScheduler.START_REQUEST_CODE);
        assertFalse("today is not set", Torrent.getInstance().isStarted());

        // A start time still to come today means the session being stopped began yesterday.
        Torrent.getInstance().start2();
        // The 23:59 start is still ahead today, which the guard above ensures, so the session the
        // 06:00 stop ends counts as begun yesterday; only today is set, so the stop is skipped.
        schedule("true:23:59", "true:06:00", "" + today);
        fire(TorrentScheduler.SHUTDOWN_REQUEST_CODE);
        assertTrue("yesterday is not set", Torrent.getInstance().isStarted());

        // With yesterday set, the same stop goes ahead and the engine stops.
        schedule("true:23:59", "true:06:00", "" + yesterday);
        fire(TorrentScheduler.SHUTDOWN_REQUEST_CODE);
        assertFalse(Torrent.getInstance().isStarted());
    }
}
