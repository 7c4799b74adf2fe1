/*
 * Forwards the boot-completed broadcast to BootStartHelper.onBoot with its context and intent.
 */
package com.priroren.zdownload.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priroren.zdownload.BootStartHelper;

/**
 * Receives BOOT_COMPLETED and hands it to BootStartHelper.onBoot.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			BootStartHelper.onBoot(context, intent);
		}
	}
}
