/*
 * Tab screen for RSS feeds that hosts an RssFeedHomeFragment as a child and adds search and sort
 * buttons to the bar. Search opens a text dialog and starts RssItemListActivity with the entered
 * text, while sort is handed to the hosted list fragment.
 */
package com.priroren.zdownload.rss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.widget.EditDialog;

import com.priroren.zdownload.R;

public class RssFeedTabFragment extends MenuFragment {

	/**
	 * Set only in createContentView, so the sort button relies on the content view having been
	 * built first.
	 */
	RssFeedHomeFragment feedListFragment;
	@Override
	protected View[] createRightButtons() {
		ImageView search = new ImageView(getActivity());
		search.setImageResource(R.drawable.app_icon_search_dark);
		TextView sort = new TextView(getActivity());
		sort.setText(R.string.app_sort);
		// Array order fixes the indexes that onRightButtonClick checks: 0 is search and 1 is sort.
		return new View[]{search, sort};
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		// The id is set before the transaction because replace uses it as the container id for the
		// child fragment.
		layout.setId(R.id.rss_feed_base_fragment);
		AppUtils.applyTheme(layout);
		feedListFragment = new RssFeedHomeFragment();
		getChildFragmentManager().beginTransaction().replace(layout.getId(), feedListFragment).commit();
		return layout;
	}

	@Override
	protected int getRootId() {
		return R.id.rss_feed_base_tab_fragment;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.app_menu_rss_feed);
	}

	@Override
	protected void onRightButtonClick(View rightButton, int rightButtonIndex) {
		if(rightButtonIndex == 0) {
			// Search
			if(RssFeedManager.getInstance().getCache().countByKey(null) <= 0) {
				AppUtils.showToast(getActivity(), R.string.app_rss_search_no_feed, Toast.LENGTH_SHORT);
			} else {
				final EditDialog searchDialog = new EditDialog(getActivity(), getString(R.string.app_search), null, getString(R.string.app_search_hint), null, true, true, 100, 1, new EditDialog.EditDialogCallback() {
		
					@Override
					public void onEditReady(EditText editText) {
					}
		
					@Override
					public void onConfirm(String text) {
						Intent intent = new Intent(getActivity(), RssItemListActivity.class);
						// The entered text serves as both the search query and the title of the
						// result screen.
						intent.putExtra("search_text", text);
						intent.putExtra("title", text);
						FragmentUtil.startActivityWithTransition(getActivity(), intent);
					}
		
					@Override
					public void onCancel2(String text) {
					}
		
				});
				searchDialog.show();
			}
		}
		else if(rightButtonIndex == 1)
			feedListFragment.onSortClicked();
	}
}
