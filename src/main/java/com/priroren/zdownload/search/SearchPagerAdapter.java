/*
 * Supplies one SearchPageFragment per position of the activity's items, read on every call, so
 * page i and menu entry i in MenuAdapter refer to the same site; page titles use the item's string
 * form.
 */
package com.priroren.zdownload.search;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One result page per searched site, in the order of the activity's items.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {

	private final SearchAllActivity activity;

	public SearchPagerAdapter(SearchAllActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.items == null ? 0 : activity.items.size();
	}

	@Override
	public Fragment getItem(int position) {
		return SearchPageFragment.newInstance(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return String.valueOf(activity.items.get(position));
	}
}
