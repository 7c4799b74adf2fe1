/*
 * An integer preference chosen with a seek bar in a dialog. Progress is offset by minValue, so
 * values minValue..max map to progress 0..max-minValue. The stored value is read when the row view
 * or the dialog is created. Dragging updates pendingValue, snapped to increment, and the OK button
 * persists it and calls the change listener, whose handler refreshes the summary. When fine
 * adjustment is on, tapping the large value text opens a numeric input dialog that moves the bar.
 * Subclasses can override formatValue and isFineAdjustmentEnabled.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.widget.EditDialog;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	// Namespaces to read attributes
	protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	
	private Context context;
	
	private String dialogMessage, description, postfix; 
	/**
	 * value is the committed absolute value; minValue and max bound it, and increment is the
	 * snapping step applied to dragged progress.
	 */
	private int max, value = 0,minValue = 0,increment = 1; 
	/**
	 * pendingValue is the absolute value currently shown in the dialog; it is written to storage
	 * only when OK is pressed.
	 */
	private int pendingValue = 0;
	private int defaultValue;
	
	// Layout widgets.
	private TextView valueView;
	private SeekBar seekBar;
	private TextView dialogMessageView;
	
	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		
		this.context = context;
		
		// Read parameters from attributes
		try {
			// A missing attribute gives resource id 0, which makes getString throw; the catch
			// leaves the string null.
			dialogMessage = context.getString(attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "dialogMessage", 0));
		} catch (Exception e) {
		} 
		
		try {
			description = context.getString(attrs.getAttributeResourceValue(null, "desc", 0));
		} catch (Exception e) {
		} 
		
		try {
			postfix = context.getString(attrs.getAttributeResourceValue(null, "postfix", 0));
		} catch (Exception e) {
		}
		
		// defaultValue is read as a plain int from android:defaultValue, and max defaults to 100
		// when that attribute is absent.
		defaultValue = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "defaultValue", 0);
		max = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "max", 100);
		minValue = attrs.getAttributeIntValue(null, "minValue", 0);
		increment = attrs.getAttributeIntValue(null, "increment", 1);
		
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The cast matches onClick, which passes the int pendingValue boxed as an Integer.
				int value = (Integer)newValue;
				preference.setSummary(getDisplayValue(value));
				return true;
			}});
	}  
	
	private void setValueText(String text){
		valueView.setText(Html.fromHtml("<u>"+text+"</u>"));
	}

	/**
	 * @return the maxValue
	 */
	public int getMax() {
		return max;
	}

	/**
	 * Returning null makes getDisplayValue fall back to the number plus postfix; subclasses return
	 * custom text instead.
	 */
	protected String formatValue(int value)
	{
		return null;
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * With value 5 and postfix "MB", the fallback text is "5 MB"; with no postfix it is just "5".
	 */
	public String getDisplayValue(int value)
	{
		String text = formatValue(value);
		if(text == null || text.length() == 0)
		{
			text = String.valueOf(value);
			if (postfix != null) text = text.concat(" " + postfix);
		}
		return text;
	}

	/**
	 * Progress is relative to minValue: value 30 with minValue 10 gives 20.
	 */
	public int getProgress() {
		return value - minValue;
	}
	
	/**
	 * @param max the maxValue to set
	 */
	public void setMax(int max) {
		this.max = max;
	}

	protected void showInputDialog()
	{
		new EditDialog(context, getTitle().toString(), "" + pendingValue, null, minValue + " ~ " + max, true, true, 
				 	0, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new EditDialog.EditDialogCallback() {
					
					@Override
					public void onEditReady(EditText editText) {
					}
					
					@Override
					public void onConfirm(String text) {
						try {
							// The decimal input flag lets "2.5" be typed, but parseInt throws on
							// it and the input is ignored, as are out-of-range numbers.
							// setProgress then calls onProgressChanged with fromTouch false, so no
							// snapping occurs and pendingValue follows the typed value.
							int val = Integer.parseInt(text);
							if(val < minValue || val > max)
								return;
							seekBar.setProgress(val - minValue);
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onCancel2(String text) {
					}
				}).show();
	}
	
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	
	public void setValue(int value)
	{
		this.value = value;
		// Before the dialog view exists, seekBar is null and only the field changes.
		if(seekBar != null)
			seekBar.setProgress(value - minValue);
	}
	
	protected boolean isFineAdjustmentEnabled()
	{
		return true;
	}

	@Override 
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v); 
		// Reapplied on every bind so that changes made through setMax or setMinValue take effect.
		seekBar.setMax(max - minValue);
		seekBar.setProgress(value - minValue); 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
            // The value field itself is not updated here; it is reloaded from storage the next
            // time the row or the dialog is created.
            if (shouldPersist()) persistInt(pendingValue);
            callChangeListener(pendingValue);
        }
	}
	
	@Override 
	protected View onCreateDialogView() { 
		LinearLayout.LayoutParams params; 
		LinearLayout layout = new LinearLayout(context); 
		layout.setOrientation(LinearLayout.VERTICAL); 
		int padding = CommonUtils.dpToPx(getContext(), 10);
		layout.setPadding(padding, padding, padding, padding); 
		
		if(isFineAdjustmentEnabled())
		{
			TextView splashText = new TextView(context); 
			splashText.setGravity(Gravity.CENTER_HORIZONTAL);
			splashText.setTextSize(11);
			splashText.setText(R.string.app_seekbar_preference_fine_adjustment); 
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			layout.addView(splashText, params); 
		}
		
		valueView = new TextView(context); 
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(30);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		layout.addView(valueView, params); 
		if(isFineAdjustmentEnabled())
			valueView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputDialog();
					
				}
			});
		 
		seekBar = new SeekBar(context); 
		seekBar.setOnSeekBarChangeListener(this); 
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		params.topMargin = params.bottomMargin = CommonUtils.dpToPx(getContext(), 15);
		layout.addView(seekBar, params);
		
		dialogMessageView = new TextView(context);
		if (dialogMessage != null) dialogMessageView.setText(dialogMessage);
		layout.addView(dialogMessageView);
		// The message view is created and filled but kept hidden.
		dialogMessageView.setVisibility(View.GONE);
		
		// Retrieve current value from the persisted preference.
		if (shouldPersist()) {
			try {
				// getPersistedInt throws if the key holds another type, and the value then falls
				// back to 0.
				value = getPersistedInt(defaultValue);
			} catch (Exception e) {
				value = 0;
			}
		}
		
		// Initialize state 
		seekBar.setMax(max - minValue);
		seekBar.setProgress(value - minValue);
		// pendingValue starts at the current value, so pressing OK without moving the bar re-saves
		// the same number.
		pendingValue = value;
		setValueText(getDisplayValue(value)); 
		
		return layout; 
		} 
	
	@Override 
	protected View onCreateView(ViewGroup parent) {
		if (shouldPersist()) {
			try {
				value = getPersistedInt(defaultValue);
			} catch (Exception e) {
				value = 0;
			}
		}
		
		setSummary(getDisplayValue(value));
		 
		View view = super.onCreateView(parent);
		 
		try {
			// If the row layout has no desc view, findViewById returns null, and the resulting
			// exception is caught, leaving the row unchanged.
			TextView descView =  (TextView)view.findViewById(R.id.desc);
			descView.setText(description);
			descView.setVisibility(null == description || description.length() <= 0 ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
		}
		return view;
	} 

	@Override
	protected void onDialogClosed(boolean positive) {
		super.onDialogClosed(positive);
	}
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		if(increment > 0 && fromTouch == true)
		{
			// Snapping rounds the progress to the nearest multiple of increment, rounding half
			// down. With increment 5, 13 becomes 15 (remainder 3 > 2), 12 becomes 10, and the
			// result is clamped to the bar's max. Because the steps are taken from progress,
			// minValue 1 gives the values 1, 6, 11 and so on.
			int totalAdjustment = (value % increment > increment / 2) ? increment : 0;
			value = Math.min((value / increment) * increment + totalAdjustment, seek.getMax());
		}
		setValueText(getDisplayValue((value + minValue))); 
		// Converts the relative progress back to an absolute value.
		this.pendingValue = minValue + value; 
		
	}
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValueObject) { 
		super.onSetInitialValue(restoreValue, defaultValueObject); 
		try {
			if(restoreValue)
			{
				if (shouldPersist())
					value = getPersistedInt(defaultValue);
				else
					value = 0;
			}
			else {
				// When no default was supplied, the object is null and unboxing throws; the catch
				// then sets 0.
				value = (Integer)defaultValueObject; 
			}
		} catch (Exception e) {
			value = 0;
		}
	}


	@Override 
	public void onStartTrackingTouch(SeekBar seek) {}
	@Override 
	public void onStopTrackingTouch(SeekBar seek) {}	
}
