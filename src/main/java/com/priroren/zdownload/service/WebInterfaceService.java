/*
 * Hosts the torrent web interface server in a service. The static start and stop helpers send
 * startService and stopService from the application context. onStartCommand builds the server from
 * the stored port, SSL and auth settings, and onDestroy stops it.
 */
package com.priroren.zdownload.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.web.TorrentWebServer;

public class WebInterfaceService extends Service {
	
	public static void start() {
		try {
			final Intent intent = new Intent(AppUtils.getAppContext(), WebInterfaceService.class);
			AppUtils.getAppContext().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stop() {
		try {
			final Intent intent = new Intent(AppUtils.getAppContext(), WebInterfaceService.class);
			AppUtils.getAppContext().stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// If the server was never built, the resulting exception is swallowed and destruction
			// continues.
			server.stop();
			server = null;
		} catch (Exception e) {
			// no op
		}
		super.onDestroy();
	}

	TorrentWebServer server;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A running server is kept (AppSettings stops the service first when a setting it was built
		// from changes); otherwise the settings are read and a new server is built.
		if (server != null && server.isAlive())
			return START_STICKY;
		try {
			String username = AppSettings.getStringPref("torrent_web_interface_auth_username", "admin");
			String password = AppSettings.getStringPref("torrent_web_interface_auth_password", "");
			boolean enableAuth = AppSettings.getBooleanPref("torrent_web_interface_enable_auth", false);
			// With authentication off, null credentials are passed to the server in place of the
			// stored ones.
			if (!enableAuth) {
				username = null;
				password = null;
			}
			// Falls back to port 9090 and plain HTTP when those settings are unset.
			int port = AppSettings.getIntPref("torrent_web_interface_port", 9090);
			boolean useSsl = AppSettings.getBooleanPref("torrent_web_interface_use_ssl", false);
			server = new TorrentWebServer(port, username, password, useSsl);
			server.start();
		} catch (Exception e) {
			// No op
		}
		return START_STICKY;
	}
}
