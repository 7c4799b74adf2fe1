/*
 * Seek bar preference that shows its integer value divided by a multiplier, to one decimal place,
 * and shows zero as unlimited.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.R;

import java.util.Locale;

public class FloatPreference extends SeekBarPreference {
    float multiplier = 10.0f;

    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            // Reads "mul" from the android namespace; when the attribute is missing the value is
            // 10.
            multiplier = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res/android", "mul", 10.0f);
        }
    }

    @Override
    protected boolean isFineAdjustmentEnabled() {
        return false;
    }

    @Override
    protected String formatValue(int value) {
        if (value == 0) {
            return getContext().getString(R.string.app_setting_unlimited);
        }
        else {
            // With a multiplier of 10, a value of 25 shows as "2.5"; Locale.ENGLISH keeps the
            // decimal separator a dot.
            return String.format(Locale.ENGLISH, "%.1f", value / multiplier);
        }
    }
}
