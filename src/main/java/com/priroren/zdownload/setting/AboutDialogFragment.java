/*
 * Shows the about screen as a dialog: its view is a FrameLayout built in code, and an
 * AboutPreferenceFragment is placed into it as a child fragment.
 */
package com.priroren.zdownload.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.priroren.zdownload.R;
import com.priroren.zdownload.widget.BaseDialogFragment;

public class AboutDialogFragment extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout contentView = new FrameLayout(getActivity());
        // The id has to be set before the transaction, since replace() finds its container by this
        // id inside the returned view.
        contentView.setId(R.id.about_dialog_fragment);

        AboutPreferenceFragment aboutPref = new AboutPreferenceFragment();

        getChildFragmentManager().beginTransaction().replace(contentView.getId(), aboutPref).commit();

        return contentView;
    }
}
