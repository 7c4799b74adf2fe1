package com.priroren.zdownload.setting;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.priroren.zdownload.R;

public class AboutPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All entries come from the about XML resource.
        addPreferencesFromResource(R.xml.about);

    }

}
