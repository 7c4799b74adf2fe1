package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.R;
import com.priroren.zdownload.util.SizeFormatter;

public class BandwidthPreference extends SeekBarPreference {
    public BandwidthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String formatValue(int value) {
        // Zero means no limit. Any other value, in kB/s, is shown as a formatted size per second.
        if (value == 0) {
            return getContext().getString(R.string.app_setting_unlimited);
        }
        else {
            return SizeFormatter.formatSize(value * 1024L) + "/s";
        }
    }
}
