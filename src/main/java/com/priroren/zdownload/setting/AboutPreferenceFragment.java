/*
 * Fragment that fills its preference screen from the about XML resource when created, for use
 * inside AboutDialogFragment.
 */
package com.priroren.zdownload.setting;

import android.os.Bundle;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.priroren.zdownload.R;

public class AboutPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);

    }

}
