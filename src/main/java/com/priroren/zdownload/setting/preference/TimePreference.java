/*
 * Edits an enabled flag and a time of day that are stored together as one string,
 * "flag:hour:minute". onSetInitialValue parses the persisted string into the fields. The dialog
 * holds a checkbox and a 24-hour TimePicker that is hidden while the box is unchecked.
 * onBindDialogView loads the fields into the widgets. On OK, the fields are read back, persisted
 * through the change listener and shown in the summary. The static helpers read the same format,
 * or flip the flag, for callers outside the dialog.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.setting.AppSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePreference extends DialogPreference {

     
    private CheckBox enabledCheckBox;
    private TimePicker timePicker;
    private boolean enabled;
    private int hour;
    private int minute;
    
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPositiveButtonText(context.getString(android.R.string.ok));
		setNegativeButtonText(context.getString(android.R.string.cancel)); 
		 
		updateSummary();
		
	}

	private void updateSummary() {
		// Only the flag decides the summary; the hour and minute are shown even if they are 0.
		if(!enabled)
		{
			setSummary(R.string.app_setting_disabled);
		}
		else
		{
			try {
				// Today's date with the stored hour and minute is formatted using the device's
				// time format, so it may read "7:05 PM" or "19:05".
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hour);
	        	calendar.set(Calendar.MINUTE, minute);
	        	calendar.set(Calendar.SECOND, 0);
	        	calendar.set(Calendar.MILLISECOND, 0);
	        	
	        	java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
	        	setSummary(timeFormat.format(new Date(calendar.getTimeInMillis())));
			} catch (Exception e) {
				// Fall back to a plain 24-hour format
				setSummary(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
			}
		}
	}
	
	/**
	 * Writes two-digit fields such as "true:07:05". The dialog writes unpadded "true:7:5", and the
	 * parsers accept both, since Integer.valueOf("07") is 7.
	 */
	public static void saveValue(String key, boolean enabled) {
		String str = AppSettings.getStringPref(key, "");
		int hour = parseHour(str);
		int minute  = parseMinute(str);
		AppSettings.setStringPref(key, String.format(Locale.ENGLISH, "%s:%02d:%02d",( enabled ? "true" : "false"), hour, minute ));
	}

	public static boolean parseEnabled(String str)
	{
		boolean enabled = false;
		try {
			String[] parts = str.split(":");
			enabled = Boolean.valueOf(parts[0]);
		} catch (Exception e) {
		} 
		
		return enabled;
	}
	
	/**
	 * A missing or non-numeric part gives 0 for both the hour and the minute parser.
	 */
	public static int parseHour(String str)
	{
		int hour = 0;
		try {
			String[] parts = str.split(":");
			hour = Integer.valueOf(parts[1]);
		} catch (Exception e) {
		} 
		
		return hour;
	}
	
	public static int parseMinute(String str)
	{
		int minute = 0;
		try {
			String[] parts = str.split(":");
			minute = Integer.valueOf(parts[2]);
		} catch (Exception e) {
		} 
		
		return minute;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		enabledCheckBox.setChecked(enabled);
		timePicker.setEnabled(enabled);
		timePicker.setVisibility(enabled ? View.VISIBLE : View.GONE);
		// API 23 introduced setHour and setMinute; older devices use setCurrentHour and
		// setCurrentMinute instead.
		if(Build.VERSION.SDK_INT < 23)
		{
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		else
		{
			timePicker.setHour(hour);
			timePicker.setMinute(minute);
		}
		
		updateSummary();
	}

	@Override
	protected View onCreateDialogView() {
		 
        enabledCheckBox = new CheckBox(getContext());
        CommonUtils.generateViewId(enabledCheckBox);
        enabledCheckBox.setText(R.string.app_setting_enabled);
        
        timePicker = new TimePicker(getContext());
        CommonUtils.generateViewId(timePicker);
        // The picker always uses 24-hour mode, whatever format the summary uses.
        timePicker.setIs24HourView(true);
        RelativeLayout layout = new RelativeLayout(getContext());
        
        RelativeLayout.LayoutParams params;
        int margin = 0;
        
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        margin = CommonUtils.dpToPx(getContext(), 8);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        layout.addView(enabledCheckBox, params);
        
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = CommonUtils.dpToPx(getContext(), 8);
        
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
        // The BELOW rule refers to the checkbox through getId(), which is why the checkbox
        // receives a generated id above.
        params.addRule(RelativeLayout.BELOW,enabledCheckBox.getId());
        layout.addView(timePicker, params);
        
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				timePicker.setEnabled(isChecked);
				timePicker.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
 
        return layout;
	}
 
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult)
		{
			enabled = enabledCheckBox.isChecked();
			// The picker is read even when the box is unchecked, so the time is kept while the
			// preference is disabled.
			if(Build.VERSION.SDK_INT < 23)
			{
				hour = timePicker.getCurrentHour();
				minute = timePicker.getCurrentMinute();
			}
			else
			{
				hour = timePicker.getHour();
				minute = timePicker.getMinute();
			}
	
			 // Hour and minute are written without padding, for example "true:9:5".
			 String value = String.valueOf(enabled) + ":" + String.valueOf(hour) + ":" + String.valueOf(minute);
			 if (callChangeListener(value))
			 {
				 persistString(value);
			 }
			 
			 // The summary is refreshed only after OK; Cancel leaves the fields and the summary
			 // unchanged.
			 updateSummary();
		}
		
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String value;
	    if (restorePersistedValue)
	    {
	    	if (defaultValue == null)
	    		defaultValue = "false:00:00";
	    	value = this.getPersistedString(defaultValue.toString());
	    }
	    else
	    {
	    	value = defaultValue.toString();
	    }
	    
	    enabled = parseEnabled(value);
	    hour = parseHour(value);
	    minute = parseMinute(value);
	    
	    updateSummary();
	}
}
