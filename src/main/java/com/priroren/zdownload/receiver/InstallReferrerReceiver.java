/*
 * Takes the referrer extra from the install referrer broadcast and posts an InstallReferrerTask on
 * the main thread's Handler, passing it the context and intent. The task therefore runs later on
 * the UI thread, not inside onReceive.
 */
package com.priroren.zdownload.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galnoto.util.ReferrerData;

public class InstallReferrerReceiver extends BroadcastReceiver {

	ReferrerData referrerData;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrerString = intent.getStringExtra("referrer");

			Handler uiHandler = new Handler(Looper.getMainLooper());
			InstallReferrerTask task = new InstallReferrerTask(this,
					referrerString, context, intent);
			uiHandler.post(task);
		} catch (Exception e) {
		}
	}
}
