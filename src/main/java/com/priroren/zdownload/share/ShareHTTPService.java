/*
 * Runs a local HTTP file-sharing server as an Android service, started and stopped by sending
 * intents through the static start and stop helpers. Each start command calls startShareServer. It
 * checks that some network address exists, makes sure the TLS key file and the unpacked web assets
 * are in the app's files directory, then asks the Torrent singleton to start the server and apply
 * the stored credentials. The running state is not kept here; it is always read back from the
 * Torrent singleton. Start results and shutdown are announced through
 * SHARE_STATE_CHANGED_NOTIFICATION so that open screens can redraw.
 */
package com.priroren.zdownload.share;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.ZipUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;

import com.priroren.zdownload.R;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareHTTPService extends Service
{
	/**
	 * Observers such as the share settings screen listen for this name and re-read the server
	 * state when it is posted.
	 */
	public static final String SHARE_STATE_CHANGED_NOTIFICATION = "NOTI_SHARE_STATE_CHANGED";
	
	ShareHttpServer	server	= null;

	public static boolean isServerRunning()
	{		
		return Torrent.getInstance().isRunningWebServer();
	}
	
	/**
	 * Returns true only when the native server reports code 0. It returns false if the server is
	 * already running, if no address is found, if the server returns a non-zero code, or if any
	 * exception is thrown; the exception's message is shown as a toast.
	 */
	private static boolean startShareServer(Context context)
	{
		if (isServerRunning() == true)
			return false;
		
		// The address serves only as a check that a network is available; its value is never
		// passed to the server. The Wi-Fi address is tried first, with the first site-local
		// address as the fallback.
		String ipPort = CommonUtils.getWifiIpAddress(context);
		
		if (ipPort == null)
			ipPort = CommonUtils.getSiteLocalAddress(1);

		if (ipPort == null)
		{
			AppUtils.showToast(R.string.app_share_wifi_no_wifi_found, Toast.LENGTH_SHORT, true);
			NotificationCenter.getInstance().postNotification(SHARE_STATE_CHANGED_NOTIFICATION, null);
			return false;
		}
		
		String rootPath = AppSettings.getInstance().getWwwRootPath();
		int    _port    = AppSettings.getInstance().getWifiHttpPort();
		
		try
		{
			String wwwroot = context.getFilesDir().getAbsolutePath() + "/__wwwroot__v5/";
			String pemroot = context.getFilesDir().getAbsolutePath() + "/__wwwroot__pem/";
			
			File   dir     = new File(pemroot);
			
			dir.mkdirs();
			
			File pemfile = new File(dir, "ssl.pem");
			// File.length() is 0 for a missing file as well as an empty one, so the bundled key
			// resource is copied out only when no usable copy exists yet.
			if (pemfile.length() == 0)
			{
				CommonUtils.writeStreamToFile(context, context.getResources().openRawResource(R.raw.sharehttp), pemfile.getAbsolutePath());
			}

			File file = new File(wwwroot + "index.html");
			// Re-extracts the archive when index.html is absent, or when hasAssetEntry reports no
			// matching entry for the current file length.
			if (file.length() == 0 || ZipUtils.hasAssetEntry(context.getApplicationContext(), "fileuploader.zip", "index.html", file.length()) == false)
			{
				ZipUtils.unzipFromAssets(context.getApplicationContext(), "fileuploader.zip", wwwroot);
			}
			
			// If index.html is still empty after extraction, the assets could not be unpacked; the
			// thrown exception ends in the catch below and is shown as a toast.
			if (file.length() == 0)
			{
				throw new FileNotFoundException();
			}
		
			// The key path is passed only when the HTTPS preference is on; otherwise null is
			// passed.
			int ret = Torrent.getInstance().startWebserver(_port, wwwroot, PreferenceStore.getBoolean(context, "wifi_http_enable_https", false) ? pemfile.getAbsolutePath() : null, rootPath, rootPath, AppUtils.isLiteVersion(), AppUtils.isLiteVersion() ? context.getString(R.string.app_share_wifi_lite_file_list_desc_http) : "");

			int strId = 0;
			// Result codes: 0 means success, and the stored username and password are applied. -2
			// maps to the bind-error message, and every other value maps to the unknown-error
			// message.
			if (ret == 0)
			{
				String username = PreferenceStore.getString(context, "wifi_http_username", "");
				String password = PreferenceStore.getString(context, "wifi_http_password", "");				
				Torrent.getInstance().setWebAuth(username, password);
			}
			else if (ret == -2)
			{
				strId = R.string.app_share_wifi_start_server_bind_error;
			}
			else
			{
				strId = R.string.app_share_wifi_start_server_unknown_error;
			}
	
			// strId stays 0 on success, so no toast appears then.
			if (strId > 0)
			{
				AppUtils.showToast(strId, Toast.LENGTH_SHORT, true);
			}
			
			NotificationCenter.getInstance().postNotification(SHARE_STATE_CHANGED_NOTIFICATION, null);
			
			return (ret == 0);
		}
		catch (Exception e)
		{
			AppUtils.showToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT, true);
		}
		return false;
	}

	/**
	 * The intent goes to the application context; any failure is printed and swallowed.
	 */
	public static void start()
	{
		try
		{
			Intent serviceIntent = new Intent(AppUtils.getAppContext(), ShareHTTPService.class);
			AppUtils.getAppContext().startService(serviceIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void stop()
	{
		try
		{
			Intent serviceIntent = new Intent(AppUtils.getAppContext(), ShareHTTPService.class);
			AppUtils.getAppContext().stopService(serviceIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	/**
	 * Stops the server only if it reports running, then posts the state notification so the UI
	 * shows it as stopped.
	 */
	@Override
	public void onDestroy()
	{
		if (Torrent.getInstance().isRunningWebServer() == true)
			Torrent.getInstance().stopWebServer();		

		NotificationCenter.getInstance().postNotification(SHARE_STATE_CHANGED_NOTIFICATION, null);
		
		super.onDestroy();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. Repeated start
	 * commands are harmless because startShareServer returns early when the server is already up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startShareServer(this.getApplicationContext());
		
		return START_STICKY;
	}
}
