/*
 * A bare Preference subclass that adds no behaviour and only passes context and attributes on.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PlainPreference  extends Preference {
    public PlainPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
