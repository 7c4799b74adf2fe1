/*
 * Seek bar preference that shows the unlimited label for a value of zero and returns null from
 * formatValue for any other value.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.R;

public class ZeroNoLimitSeekBarPreference extends SeekBarPreference {

    public ZeroNoLimitSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String formatValue(int value) {

        if (value == 0)
            return this.getContext().getString(R.string.app_setting_unlimited);
        return null;
    }

}
