/*
 * Path preference whose chooser is limited to folders; writability is not required and creating
 * folders is not offered.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

public class WriteableDownloadPathPreference  extends FragmentEditPreference {
    public WriteableDownloadPathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected boolean foldersOnly() {
        return true;
    }
}
