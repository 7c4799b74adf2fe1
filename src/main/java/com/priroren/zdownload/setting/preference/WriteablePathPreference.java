/*
 * Path preference whose chooser accepts only writable folders; creating new folders stays
 * disabled, as in the base class.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

public class WriteablePathPreference  extends FragmentEditPreference{
    public WriteablePathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean requiresWritable() {
        return true;
    }
    @Override
    protected boolean foldersOnly() {
        return true;
    }
}
