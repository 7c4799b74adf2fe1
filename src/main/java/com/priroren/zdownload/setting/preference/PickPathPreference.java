/*
 * Path preference that starts from the stored string. It falls back to the public Downloads
 * directory when nothing is stored or persistence is off, and its chooser allows creating folders.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;

public class PickPathPreference extends FragmentEditPreference {
    public PickPathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String currentValue() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return shouldPersist() ? getPersistedString(path) : path;
    }

    @Override
    protected boolean allowsCreate() {
        return true;
    }
}
