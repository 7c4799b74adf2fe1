package com.priroren.zdownload.search;

import android.support.v4.view.ViewPager;

/**
 * Keeps the site menu in step with the page swiped to: the page's entry becomes the selected one
 * and is scrolled into view.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	private final SearchAllActivity activity;

	public PageChangeListener(SearchAllActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.selectedIndex = position;
		activity.refreshMenu();
		try {
			activity.menuList.smoothScrollToPosition(position);
		} catch (Exception e) {
		}
	}
}
