/*
 * Seek bar preference that labels zero as disabled and returns null for any other value, so how
 * those values are shown rests with SeekBarPreference.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.R;

public class PercentPreference extends SeekBarPreference {
    public PercentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String formatValue(int value) {
        if (value == 0) {
            return getContext().getString(R.string.app_setting_disabled);
        }
        else {
            return null;
        }
    }
}
