/*
 * A broadcast receiver whose onReceive ignores every intent.
 */
package com.priroren.zdownload.filemanager.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CopyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
