/*
 * Wraps the referrer string in a ReferrerData, stores it on the receiver when that receiver is an
 * InstallReferrerReceiver, and logs the referrer.
 */
package com.priroren.zdownload.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnoto.util.ReferrerData;
import com.priroren.zdownload.util.AppUtils;

/**
 * Runs on the main thread for InstallReferrerReceiver: reads the referrer into the receiver's
 * referrerData.
 */
public class InstallReferrerTask implements Runnable {

	private final BroadcastReceiver receiver;
	private final String referrer;
	private final Context context;
	private final Intent intent;

	public InstallReferrerTask(BroadcastReceiver receiver, String referrer, Context context, Intent intent) {
		this.receiver = receiver;
		this.referrer = referrer;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		// Exceptions, including any from building the ReferrerData, are dropped so the task ends
		// quietly.
		try {
			ReferrerData data = new ReferrerData(referrer);
			// For any other receiver type the data is only logged.
			if (receiver instanceof InstallReferrerReceiver) {
				((InstallReferrerReceiver) receiver).referrerData = data;
			}
			AppUtils.log("install referrer: " + data.getReferrer());
		} catch (Exception e) {
		}
	}
}
