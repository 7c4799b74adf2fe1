package com.galnoto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide state set up once by the application: its context, and how many activities are
 * started at the moment (start/stop are paired with each activity's onStart/onStop).
 */
public class AppInitializer {

	private static final AppInitializer instance = new AppInitializer();

	private Context context;

	private int startedCount = 0;

	public static AppInitializer getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public synchronized void start() {
		startedCount++;
	}

	public synchronized void stop() {
		if (startedCount > 0)
			startedCount--;
	}

	/**
	 * Whether the device has a connected network.
	 */
	public boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
