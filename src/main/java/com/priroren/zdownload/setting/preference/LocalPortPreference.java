/*
 * Shows the saved port as a server URL built from the device's current address, and refreshes that
 * summary whenever a network-state notification arrives. Each constructor registers the instance
 * with NotificationCenter under the handler's method name.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.AppSettings;

public class LocalPortPreference extends BaseEditTextPreference {

	@Override
	protected String transformValue(String port) {
		String ip = CommonUtils.getWifiIpAddress(getContext());
		// Falls back to a site-local address when no Wi-Fi address is found.
		if (ip == null) ip = CommonUtils.getSiteLocalAddress(1);
		
		// With no address, only the bare port shows, e.g. "8080" instead of a URL.
		return ip != null ? "http://" + ip + ":" + port : port;		
	}
	
	// Invoked by name through NotificationCenter;
	@NotificationCenter.NotificationHandler
	public void notiNetworkStateChanged(Object object) {
		// Reads the saved port, or the preference's default value if none is stored.
		String Port = AppSettings.getStringPref(getKey(), defaultValue.toString()); 		
		String server =  transformValue(Port);
		setSummary(server == null ? "" : server);
	}
	
	public LocalPortPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
	}
	
	public LocalPortPreference(Context context) {
		super(context);
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
	}
	
}
