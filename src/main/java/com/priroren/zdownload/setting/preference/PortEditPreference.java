/*
 * Edit-text preference that accepts only whole-number ports from 1 to 65535; it replaces the base
 * listener, which accepted any text.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;

public class PortEditPreference extends BaseEditTextPreference {
    public PortEditPreference(Context context) {
        super(context);
    }

    public PortEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupChangeListener() {
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Text that is not a number, such as "80a", throws and is refused silently.
                    // "0" or "70000" parse but fail the range check and show an error toast.
                    // Returning false stops the framework from saving the value.
                    int port = Integer.valueOf(newValue.toString());
                    if (port > 0 && port <= 65535) {
                        String value = transformValue(newValue.toString());

                        if (value == null) {
                            value = "";
                        }

                        preference.setSummary(value);
                        return true;
                    }
                    else {
                        AppUtils.showToast(getContext(), R.string.app_error_port_range, Toast.LENGTH_LONG);
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }
}
