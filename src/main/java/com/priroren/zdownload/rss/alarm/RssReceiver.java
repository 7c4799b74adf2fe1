/*
 * A received broadcast only calls RssFeedManager.getInstance(); on first use this loads the
 * singleton, whose constructor subscribes and runs the active check.
 */
package com.priroren.zdownload.rss.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priroren.zdownload.rss.RssFeedManager;

public class RssReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RssFeedManager.getInstance();
    }

}
