/*
 * Network path chooser without the local entry, so Google Drive is row 0 and servers start at row
 * 1.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ChooseOnlyNetworkPathPreference extends ChooseNetworkPathPreference {
    public ChooseOnlyNetworkPathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isLocalAllowed() {
        return false;
    }
}
