/*
 * Receives the repeating broadcast that RssFeedManager sets below API 23 and starts
 * SchedulingService with true.
 */
package com.priroren.zdownload.rss.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SchedulingService.startScheduling(context, true);
    }
}
