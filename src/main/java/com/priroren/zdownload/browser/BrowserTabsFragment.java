/*
 * Supplies the TabbedFragment base class with two tabs through createTabs, bookmarks first and
 * then history. Each tab pairs a plain TextView label with a freshly created list fragment, so
 * getActivity() must be non-null when the tabs are built.
 */
package com.priroren.zdownload.browser;

import android.widget.TextView;

import com.priroren.zdownload.Tab;
import com.priroren.zdownload.TabbedFragment;

import java.util.ArrayList;

import com.priroren.zdownload.R;

public class BrowserTabsFragment extends TabbedFragment {

	@Override
	protected ArrayList<Tab> createTabs() {

		ArrayList<Tab> tabs = new ArrayList<Tab>();
		
		TextView textBookmark = new TextView(getActivity());
		TextView textHistory = new TextView(getActivity());
		
		textBookmark.setText(R.string.app_bookmark);
		textHistory.setText(R.string.app_history);
		
		Tab bookmarkTab = new Tab(textBookmark, new BookmarkListFragment());
		Tab historyTab = new Tab(textHistory, new HistoryListFragment());
		
		tabs.add(bookmarkTab);
		tabs.add(historyTab);

		return tabs;
	}

}
