/*
 * List preference that fills its summary, used as a format string, with the selected entry's
 * label, and refreshes its view each time a value is set.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class FixedListPreference extends ListPreference {
	public FixedListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedListPreference(Context context) {
		super(context);
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getEntry();

		CharSequence summary = super.getSummary();
		if (summary != null && entry != null) {
			// For example, a summary of "Mode: %s" with the entry "Fast" gives "Mode: Fast"; with
			// no selection or no summary the result is null.
			return String.format(summary.toString(), entry);
		} else {
			return null;
		}
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		notifyChanged();
	}
}
