/*
 * Shows search results as pages in a ViewPager, with a horizontal RecyclerView menu above it.
 * onCreate reads the search text and item list from the intent extras. It registers
 * notiSearchResult with NotificationCenter before the base class builds the view through
 * createContentView. Each SearchResult notification is stored in results under its key, and the
 * menu is then redrawn. onDestroy detaches the listeners and unregisters the observer.
 */
package com.priroren.zdownload.search;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.TitleBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchAllActivity extends TitleBarActivity {

	ViewPager viewPager;
	MenuAdapter menuAdapter;
	SearchPagerAdapter pagerAdapter;

	View headerView;
	View placeholderView;

	RecyclerView menuList;

	String searchText;
	int selectedIndex;
	ArrayList items;
	/**
	 * Latest SearchResult per key; a later result with the same key replaces the earlier one.
	 */
	Map results = new HashMap();

	private void selectPage(int pageIndex) {
		try {
			if (viewPager.getCurrentItem() != pageIndex) {
				viewPager.setCurrentItem(pageIndex, true);
			}
		} catch (Exception e) {
		}
	}

	final void refreshMenu() {
		try {
			menuAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	protected View createContentView() {
		View v = getLayoutInflater().inflate(R.layout.app_search_all, null);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		menuList = (RecyclerView) v.findViewById(R.id.menuListView);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 44));
		menuList.setLayoutParams(lp);
		menuList.requestLayout();

		viewPager.addOnPageChangeListener(new PageChangeListener(this));
		menuList.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false));
		DefaultItemAnimator animator = new DefaultItemAnimator();
		menuList.setItemAnimator(animator);
		menuList.addOnScrollListener(new ScrollListener(this));

		menuAdapter = new MenuAdapter(this);
		menuList.setAdapter(menuAdapter);

		pagerAdapter = new SearchPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The limit equals the page count, so every page stays created while the user swipes
		// between them.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

		return v;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.app_search_all_name);
	}

	@NotificationCenter.NotificationHandler
	public void notiSearchResult(Object data) {
		try {
			SearchResult searchResult = (SearchResult) data;
			results.put(searchResult.key, searchResult);
			refreshMenu();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Bundle bundle = getIntent().getExtras();
			// If the extras are missing, the exception is swallowed and searchText and items stay
			// null.
			searchText = bundle.getString("search_text");
			items = (ArrayList) getIntent().getExtras().getSerializable(
					"items");
		} catch (Exception e) {
		}

		// Registered before super.onCreate builds the view; a result that arrives before
		// menuAdapter exists is still stored, and refreshMenu swallows the exception.
		NotificationCenter.getInstance().addObserver(SearchConstants.SEARCH_RESULT_NOTIFICATION, this,
				"notiSearchResult");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		viewPager.clearOnPageChangeListeners();
		menuList.clearOnScrollListeners();
		super.onDestroy();

		NotificationCenter.getInstance().removeObserver(SearchConstants.SEARCH_RESULT_NOTIFICATION, this);
	}
}
