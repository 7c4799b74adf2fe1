/*
 * Settings screen for HTTP and FTP sharing. Ticking share_enable_http or share_enable_ftp saves
 * the preference, and onSharedPreferenceChanged then starts or stops the matching service and
 * locks its root-path editor while it runs. Network changes and the state notifications of both
 * services call refreshShareState, which resets the checkboxes to whether each server is actually
 * running and shows either its URL or a stopped message. The observers and the preference listener
 * are registered in onCreate and removed in onDestroy.
 */
package com.priroren.zdownload.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.text.Html;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.NotificationCenter.NotificationHandler;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ftp.FtpSettings;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.preference.WriteablePathPreference;

import com.priroren.zdownload.R;

import java.util.Locale;

public class ShareSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		// Stores this screen's preference values in the private CommonPreferences file instead of
		// the default shared preferences.
		getPreferenceManager().setSharedPreferencesName("CommonPreferences");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		addPreferencesFromResource(R.xml.share);
		// Handlers are registered by method name as a string, so renaming any notiXxx method
		// silently stops its delivery.
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
		NotificationCenter.getInstance().addObserver(ShareHTTPService.SHARE_STATE_CHANGED_NOTIFICATION, this, "notiShareStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_SHARE_FTP_STATE_CHANGED", this, "notiShareFtpStateChanged");
		// The checkboxes are synced before the listener is registered, so this first sync cannot
		// start or stop a service.
		refreshShareState();
		updatePathPreferences();
		PreferenceStore.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	private void refreshShareState()
	{			
		CheckBoxPreference shareHttp = (CheckBoxPreference)findPreference("share_enable_http");
		CheckBoxPreference shareFtp = (CheckBoxPreference)findPreference("share_enable_ftp");
		Preference status  = findPreference("share_info");
		Preference status2 = findPreference("share_status");
		Preference status3 = findPreference("share_status2");		
		
		// setChecked saves the value. Once the listener is registered, a value that changes here
		// also runs onSharedPreferenceChanged, for example when a failed start unticks the box.
		shareHttp.setChecked(ShareHTTPService.isServerRunning());
	
		shareFtp.setChecked(ShareFTPService.isServerRunning());
		
		status.setTitle(this.getString(R.string.app_share_wifi_server_has_started_desc));
		if (AppUtils.isLiteVersion() == true)
			status.setSummary(this.getString(R.string.app_share_wifi_lite_file_list_desc));
		else
			status.setSummary("");
		
		String ipPort = CommonUtils.getWifiIpAddress(getActivity());
		
		if (ipPort == null)
			ipPort = CommonUtils.getSiteLocalAddress(1);
		
		CharSequence statusString = null;
		if (ShareHTTPService.isServerRunning() == true)
		{
			// When the server runs but no address is found, status2 keeps its earlier title.
			if (ipPort != null)
			{
				int    port = AppSettings.getInstance().getWifiHttpPort();			
				String desc = String.format(Locale.US, "http%s://%s%s", PreferenceStore.getBoolean(getActivity(), "wifi_http_enable_https", false) ? "s" : "", ipPort, (port == 80 ? "" : ":" + port));			
				statusString = Html.fromHtml("<font color='#33B5E5'>" + desc + "</font>");
				status2.setTitle(statusString);
			}
		}
		else
		{
			statusString = "HTTP " + this.getString(R.string.app_share_wifi_server_has_stopped);			
			status2.setTitle(statusString);
		}
		
		if (ShareFTPService.isServerRunning() == true)
		{
			// Returns before status3 is updated, so its earlier title stays when FTP runs without
			// an address.
			if (ipPort == null)
				return;
			
			int port = FtpSettings.getPort();			
			String desc = String.format(Locale.US, "ftp://%s@%s:%s", FtpSettings.getUserName(), ipPort, ""+port);			
			statusString = Html.fromHtml("<font color='#33B5E5'>" + desc + "</font>");
		}
		else
		{
			statusString = "FTP " + this.getString(R.string.app_share_wifi_server_has_stopped);			
		}
		
		status3.setTitle(statusString);
	}
	
	/**
	 * A root path cannot be edited while its server is checked as running. If a preference is
	 * missing or of another type, the exception is swallowed and the editors keep their state.
	 */
	private void updatePathPreferences()
	{
		try
		{			
			CheckBoxPreference shareHttp = (CheckBoxPreference)findPreference("share_enable_http");
			CheckBoxPreference shareFtp = (CheckBoxPreference)findPreference("share_enable_ftp");
			
			EditTextPreference wwwroot = (WriteablePathPreference)findPreference("wifi_wwwroot_path");
			EditTextPreference ftproot = (WriteablePathPreference)findPreference("wifi_ftproot_path");
			
			wwwroot.setEnabled(!shareHttp.isChecked());
			ftproot.setEnabled(!shareFtp.isChecked());		
		}
		catch (Exception e)
		{
			
		}
	}
	
	@NotificationHandler
	public void notiNetworkStateChanged(Object obj)
	{
		refreshShareState();
	}
	
	@NotificationHandler
	public void notiShareFtpStateChanged(Object obj)
	{
		refreshShareState();
	}
	
	@NotificationHandler
	public void notiShareStateChanged(Object obj)
	{
		refreshShareState();
	}

	/**
	 * Removes the listener and the observers so that neither the preferences nor the notification
	 * center still call into this fragment.
	 */
	@Override
	public void onDestroy()
	{
		PreferenceStore.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver("NOTI_NETWORK_STATE_CHANGED", this);
		NotificationCenter.getInstance().removeObserver(ShareHTTPService.SHARE_STATE_CHANGED_NOTIFICATION, this);
		NotificationCenter.getInstance().removeObserver("NOTI_SHARE_FTP_STATE_CHANGED", this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only these two keys start or stop a service. Every other key returns before
		// updatePathPreferences is called. The new value is read through PreferenceStore, not from
		// the sharedPreferences argument.
		if (key.equals("share_enable_http"))
		{
			if (PreferenceStore.getBoolean(getActivity(),  key, false) == true)
			{
				ShareHTTPService.start();
			}
			else
			{
				ShareHTTPService.stop();
			}
		}
		else if (key.equals("share_enable_ftp"))
		{
			if (PreferenceStore.getBoolean(getActivity(),  key, false) == true)
			{
				ShareFTPService.start();
			}
			else
			{
				ShareFTPService.stop();
			}
		}
		else
		{
			return;
		}
		
		updatePathPreferences();
	}
}
