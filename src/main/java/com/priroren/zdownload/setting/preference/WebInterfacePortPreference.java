/*
 * A port preference whose summary shows the web interface address built from the stored port and
 * the device's local IP address. It registers for network-state notifications and redraws itself
 * whenever one arrives, so the shown address follows changes in the Wi-Fi or network state.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.AppSettings;

public class WebInterfacePortPreference extends PortEditPreference {

	
	public WebInterfacePortPreference(Context context) {
		super(context);
		// The handler is registered by method name, so it must keep the name
		// notiNetworkStateChanged and the NotificationHandler annotation.
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
	}

	public WebInterfacePortPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
	}
	
	@Override
	public CharSequence getSummary() {
		return buildUrl();
	}
	
	private CharSequence buildUrl() {
    	
    	// When no port is stored, the inherited defaultValue is used.
    	String port = getPreferenceManager().getSharedPreferences().getString(getKey(), defaultValue.toString());
    	
    	String ipAddr = CommonUtils.getWifiIpAddress(getContext());
    	if(ipAddr == null)
    	{
    		// Without a Wi-Fi address, the summary falls back to a site-local address; if neither
    		// is available, only the port is shown.
    		ipAddr = CommonUtils.getSiteLocalAddress(1);
    	}
    	if(ipAddr == null)
    		return port;
    	String protocol = AppSettings.getBooleanPref("torrent_web_interface_use_ssl", false) ? "s" : "";
    	String url = "http" + protocol + "://" + ipAddr + ":" + port;
		return url;
	}
	
	@NotificationCenter.NotificationHandler
	public void notiNetworkStateChanged(Object object) {
		// notifyChanged makes the list redraw this row, which calls getSummary again and rebuilds
		// the address.
		notifyChanged();
	}
}
