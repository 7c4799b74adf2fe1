/*
 * A text preference that holds tracker URLs. Input is split on whitespace, and only entries
 * starting with "http" or "udp" are kept, without duplicates, then rejoined one per line. Both
 * setText and the change listener normalize the value, and the listener also writes it through
 * AppSettings. The summary shows the number of trackers, and an optional custom "desc" attribute
 * fills a description view in the row.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.setting.AppSettings;

import java.util.ArrayList;

public class TrackersEditTextPreference extends EditTextPreference {

	/**
	 * Captured in onGetDefaultValue so that onCreateView can fall back to it when nothing is
	 * stored.
	 */
	Object defaultValue;
	private String description;
	
	public TrackersEditTextPreference(Context context) {
		super(context);
		initPreference();
	}

	public TrackersEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference();
		
		try {
			description = context.getString(attrs.getAttributeResourceValue(null, "desc", 0));
		} catch (Exception e) {
		} 
	}
	
	/**
	 * Joins the entries with newlines and trims the trailing one, so ["a", "b"] becomes "a\nb". A
	 * null array throws inside the try and yields null.
	 */
	public static String join(String[] trackers)
	{
		try {
			StringBuilder sb = new StringBuilder();
			for(String tracker : trackers)
			{
				sb.append(tracker).append("\n");
			}
			
			return sb.toString().trim();
		} catch (Exception e) {
		}
		return null;
	}

	public static String[] loadTrackers(String key)
	{
		try {
			return parseTrackers(AppSettings.getStringPref(key, null));
		} catch (Exception e) {
		}
		return null;
	}
	
	public static String[] parseTrackers(String value)
	{
		try {
			String[] parts = value.split("\\s");
			ArrayList<String> trackers = new ArrayList<String>();
			for(int i = 0; i < parts.length; i++)
			{
				try {
					String tracker = parts[i].trim();
					if(!tracker.isEmpty()
							&&	(tracker.startsWith("http") || tracker.startsWith("udp"))
							&& !trackers.contains(tracker))
					{
						trackers.add(tracker);
					}
				} catch (Exception e) {
				}
			}
			
			return trackers.toArray(new String[trackers.size()]);
			
		} catch (Exception e) {
		}
		return null;
	}
	
	protected String formatSummary(String text)
	{
		String[] trackers = parseTrackers(text);
		// The summary counts the entries after normalization, not the raw tokens.
		return getContext().getString(R.string.app_setting_torrent_default_trackers_format, trackers.length);
	}
	
	protected void initPreference() {
		setDialogTitle(R.string.app_setting_torrent_default_trackers_dialog_title);
		getEditText().setTextSize(12);
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				String text = newValue.toString();
				text = formatSummary(text);
				preference.setSummary(null == text ? "" : text);
				
				String[] trackers = parseTrackers(newValue.toString());
				String value = join(trackers);
				
				// Saves the normalized list under this key. Returning true also lets the base
				// class store the text through setText, which normalizes it too.
				AppSettings.setStringPref(getKey(), value);
				
				return true;
			}
		});
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			// The row summary is built from the stored value, or from the captured default when
			// nothing is stored.
			String text = getPreferenceManager().getSharedPreferences().getString(getKey(), null != defaultValue ? defaultValue.toString() : "");
    		text = formatSummary(text);
			setSummary(null == text ? "" : text);
		} catch (Exception e) {
		}
		
		View view = super.onCreateView(parent);
		try {
			TextView descView =  (TextView)view.findViewById(R.id.desc);
			descView.setText(description);
			descView.setVisibility(null == description || description.length() <= 0 ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
		}
		return view;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Object defaultValue = super.onGetDefaultValue(a, index);
		
		try {
    		// The key may not be set yet while attributes are being read, so the summary is
    		// updated only when it exists.
    		if(getKey() != null)
    		{
	    		String text = getPreferenceManager().getSharedPreferences().getString(getKey(), null != defaultValue ? defaultValue.toString() : "");
	    		text = formatSummary(text);
	    		setSummary(null == text ? "" : text);
    		}
		} catch (Exception e) {
		}

		this.defaultValue = defaultValue;
		return defaultValue;
	}
	
	@Override
	public void setText(String text) {
		// Every text that is stored or shown passes through parse and join. A null text makes
		// parseTrackers return null, and join then also returns null.
		super.setText(join(parseTrackers(text)));
	} 
}
