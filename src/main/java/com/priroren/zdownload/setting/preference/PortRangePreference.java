/*
 * Edits an enabled flag and a port range that are stored together as one string, "flag:start:end".
 * onSetInitialValue parses the persisted string into the three fields. onCreateDialogView builds a
 * checkbox and two numeric fields, and onBindDialogView copies the fields into them. On OK,
 * onDialogClosed validates the input, updates the fields, persists the rebuilt string if the
 * change listener accepts it, and refreshes the summary. The static parse and save helpers let
 * other code read the same string, or flip its flag, without opening the dialog.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import java.util.Locale;

public class PortRangePreference extends DialogPreference {

     
    private CheckBox enabledCheckBox;
    private EditText startPortEdit;
    private EditText endPortEdit;
    /**
     * The fields hold the parsed preference value between dialog openings; a port of 0 means no
     * usable value was parsed.
     */
    private boolean enabled; 
    private int startPort;
    private int endPort;
    
	public PortRangePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPositiveButtonText(context.getString(android.R.string.ok));
		setNegativeButtonText(context.getString(android.R.string.cancel));  
		
		// At this point the fields still hold their Java defaults, so the summary reads "disabled"
		// until onSetInitialValue runs.
		updateSummary();
	}

	private void updateSummary() {
		// The summary shows the range only when the flag is set and both ports are positive, so
		// "true:0:0" still displays as disabled.
		if(!(enabled && startPort > 0 && endPort > 0))
			setSummary(R.string.app_setting_disabled);
		else
			setSummary(String.format(Locale.ENGLISH, "%s, %d ~ %d", getContext().getString(R.string.app_setting_enabled), startPort, endPort));
	}
	
	/**
	 * Rewrites only the flag and keeps the stored ports. A missing or malformed string yields
	 * ports of 0, so an empty preference becomes "true:0:0".
	 */
	public static void saveValue(String key, boolean enabled) {
		String str = AppSettings.getStringPref(key, "");
		int start = parseStartPort(str);
		int end  = parseEndPort(str);
		AppSettings.setStringPref(key, String.format(Locale.ENGLISH, "%s:%d:%d",( enabled ? "true" : "false"), start, end ));
	}
	
	/**
	 * Boolean.valueOf is true only for "true", ignoring case. A null string makes split throw, and
	 * the catch leaves the result false.
	 */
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
	 * Missing fields or non-numeric text fall back to 0. For example, "true:3200" has no third
	 * part, so the end port is 0.
	 */
	public static int parseEndPort(String str)
	{
		int port = 0;
		try {
			String[] parts = str.split(":");
			port = Integer.valueOf(parts[2]);
		} catch (Exception e) {
		} 
		
		return port;
	}
	
	public static int parseStartPort(String str)
	{
		int port = 0;
		try {
			String[] parts = str.split(":");
			port = Integer.valueOf(parts[1]);
		} catch (Exception e) {
		} 
		
		return port;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		enabledCheckBox.setChecked(enabled);
		startPortEdit.setEnabled(enabled);
		endPortEdit.setEnabled(enabled);
		// Non-positive ports leave the field empty instead of showing "0".
		if(startPort > 0)
			startPortEdit.setText("" + startPort);
		if(endPort > 0)
			endPortEdit.setText("" + endPort);
		
		updateSummary();
	}

	@Override
	protected View onCreateDialogView() {
		 
        enabledCheckBox = new CheckBox(getContext());
        CommonUtils.generateViewId(enabledCheckBox);
        enabledCheckBox.setText(R.string.app_setting_enabled);
        
        startPortEdit = new EditText(getContext());
        endPortEdit = new EditText(getContext());
        CommonUtils.generateViewId(startPortEdit);
        CommonUtils.generateViewId(endPortEdit);
        startPortEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        endPortEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        startPortEdit.setMinWidth(CommonUtils.dpToPx(getContext(), 80));
        endPortEdit.setMinWidth(CommonUtils.dpToPx(getContext(), 80));
        
        // Layout params for the dialog view:
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params;
        int margin = 0;
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = CommonUtils.dpToPx(getContext(), 8);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(enabledCheckBox, params);
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = CommonUtils.dpToPx(getContext(), 8);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(startPortEdit, params);
        
        TextView tildeTextView = new TextView(getContext());
        tildeTextView.setText("~");
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = CommonUtils.dpToPx(getContext(), 8);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(tildeTextView, params);
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = CommonUtils.dpToPx(getContext(), 8);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(endPortEdit, params);

        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				startPortEdit.setEnabled(isChecked);
				endPortEdit.setEnabled(isChecked);
			}
		});
 
        return layout;
	}
 
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult)
		{
			try {
				enabled = enabledCheckBox.isChecked();
				// An empty or non-numeric start field throws NumberFormatException here, and the
				// catch below turns the flag off.
				int start = Integer.valueOf(startPortEdit.getText().toString());
				String endStr = endPortEdit.getText().toString();
				int end= 0;
				if(endStr.isEmpty() == false)
					end = Integer.valueOf(endStr);
				// A blank end field means a single-port range. For example, start 3200 with an
				// empty end gives 3200 ~ 3200.
				if(endStr.isEmpty())
					end = start;
				
				if(!(start > 0 && end > 0))
				{
					AppUtils.showToast(getContext(), R.string.app_error_port_range, Toast.LENGTH_SHORT);
					enabled = false;
				}
				else
				{
					if(end < start)
					{
						AppUtils.showToast(getContext(), R.string.app_share_wifi_ftp_passive_custom_port_error_range, Toast.LENGTH_SHORT);
						enabled = false;
					}
					else if(end > start + 50)
					{
						AppUtils.showToast(getContext(), getContext().getString(R.string.app_share_wifi_ftp_passive_custom_port_error_diff_format, 50), Toast.LENGTH_SHORT);
						enabled = false;
					}
				}
				// The entered ports are kept even when a check failed; only the flag is cleared,
				// so the dialog reopens with what the user typed.
				startPort = start;
				endPort = end;
			} catch (Exception e) {
				e.printStackTrace();
				// When parsing fails, startPort and endPort keep their previous values, and only
				// the flag changes.
				enabled = false;
			}
			
			
			 // The string is built from the fields, which are already updated even if the listener
			 // below rejects the value and nothing is persisted.
			 String value = String.valueOf(enabled) + ":" + String.valueOf(startPort) + ":" + String.valueOf(endPort);
			 if (callChangeListener(value))
			 {
				 persistString(value);
			 }
		}
		
		// This also runs on Cancel, so the summary always reflects the current fields.
		updateSummary();
		super.onDialogClosed(positiveResult);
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
	    	// When no XML default exists, the fallback is disabled with the range 3200 ~ 3210.
	    	if (defaultValue == null)
	    		defaultValue = "false:3200:3210";
	    	value = this.getPersistedString(defaultValue.toString());
	    }
	    else
	    {
	    	// onGetDefaultValue returns the raw XML string, so the value is parsed with the same
	    	// helpers as the persisted one.
	    	value = defaultValue.toString();
	    }
	    
	    enabled = parseEnabled(value);
	    startPort = parseStartPort(value);
	    endPort = parseEndPort(value);
	    
	    updateSummary();
	}
}
