/*
 * Text preference that shows its stored value, passed through the overridable transformValue hook,
 * both as the summary and as the dialog's starting text. It can also show a description from a
 * "desc" attribute. The value is read from SharedPreferences when the default is parsed, when the
 * view is built and when the dialog opens, and a change listener refreshes the summary whenever an
 * edit is accepted.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priroren.zdownload.R;

public class BaseEditTextPreference extends EditTextPreference {
	/**
	 * Captured in onGetDefaultValue and used as the fallback when the key has nothing stored; it
	 * stays null unless that method ran.
	 */
	Object defaultValue;
	private String description;
	public BaseEditTextPreference(Context context) {
		super(context);
		setupChangeListener();
	}

	public BaseEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupChangeListener();

		// Optional description text from the "desc" attribute.
		try {
			// A missing attribute gives 0, which names no string resource, so the lookup fails
			// into the catch and description stays null.
			int isValue = attrs.getAttributeResourceValue(null, "desc", 0);
			description = context.getString(isValue);
		} catch (Exception e) {

			// Ignore any exception.
		}
	}

	protected String transformValue(String value) {
		return value;
	}
	
	protected void setupChangeListener() {
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only the summary shows the transformed text; returning true lets the framework
				// persist the raw new value.
				String value = transformValue(newValue.toString());

				if (value == null) {
					value = "";
				}

				preference.setSummary(value);
				return true;
			}
		});
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		try {
			String value = getPreferenceManager().getSharedPreferences().getString(getKey(), defaultValue != null ? defaultValue.toString() : "");
			value = transformValue(value);

			// Clearing and then appending leaves the cursor at the end of the text.
			editText.setText("");
			editText.append(value);

		} catch (Exception e) {
			
		}
		
		super.onAddEditTextToDialogView(dialogView, editText);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			String value = getPreferenceManager().getSharedPreferences().getString(getKey(), defaultValue != null ? defaultValue.toString() : "");
			value = transformValue(value);
			
			if (value == null) {
				value = "";
			}
			
			setSummary(value);

		} catch (Exception e) {
			
		}
		View view = super.onCreateView(parent);

		// Show the description only when one is set.
		try {
			TextView textView = (TextView) view.findViewById(R.id.desc);

			textView.setText(description);
			textView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {

		}

		return view;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Besides returning the default, this shows the stored value as the summary as soon as the
		// default is parsed.
		Object v = super.onGetDefaultValue(a, index);

		try {
			if (getKey() != null) {
				String value = getPreferenceManager().getSharedPreferences().getString(getKey(), v != null ? v.toString() : "");
				value = transformValue(value);
				
				if (value == null) {
					value = "";
				}
				
				setSummary(value);
			}

		} catch (Exception e) {
			
		}

		defaultValue = v;
		return v;
	}
}
