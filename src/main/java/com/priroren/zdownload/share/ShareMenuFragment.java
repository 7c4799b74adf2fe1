/*
 * Menu tab for sharing: it gives MenuFragment its title and root id, and builds a themed frame
 * that holds a ShareSettingsFragment as a child fragment.
 */
package com.priroren.zdownload.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.priroren.zdownload.R;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.MenuFragment;

public class ShareMenuFragment extends MenuFragment
{
	@Override
	protected String getTitleText()
	{
		return getActivity().getString(R.string.app_menu_share);
	}
	
	@Override
	protected int getRootId()
	{
		return R.id.share_menu_tab_fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout fl = (FrameLayout)inflater.inflate(R.layout.app_setting, null);
        AppUtils.applyTheme(fl);
        // The id must be set before the transaction because replace() targets the container by
        // fl.getId().
        fl.setId(R.id.share_menu_fragment);
        
        ShareSettingsFragment fragment = new ShareSettingsFragment();
        this.getChildFragmentManager().beginTransaction().replace(fl.getId(), fragment).commit();
		return fl;
	}
}
