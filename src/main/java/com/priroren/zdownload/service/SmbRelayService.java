/*
 * Keeps one SambaRelay running inside an Android service. startRelay and stopRelay start and stop
 * the service through the application context. Each start command replaces any running relay with
 * a new one, and onDestroy stops it. START_STICKY asks the system to recreate the service after it
 * is killed.
 */
package com.priroren.zdownload.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.samba.SambaRelay;

public class SmbRelayService extends Service {

	public static void startRelay() {
		try {
			Intent intent = new Intent(AppUtils.getAppContext(), SmbRelayService.class);
			AppUtils.getAppContext().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopRelay() {
		try {
			Intent intent = new Intent(AppUtils.getAppContext(), SmbRelayService.class);
			AppUtils.getAppContext().stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	SambaRelay fileServer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			fileServer.stop();
			fileServer = null;
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Stopping the old relay before creating the new one keeps repeated starts from leaving two
	 * relays running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (fileServer != null) {
				fileServer.stop();
			}
			fileServer = new SambaRelay();
			fileServer.start();
		} catch (Exception e) {
		}

		return START_STICKY;
	}
}
