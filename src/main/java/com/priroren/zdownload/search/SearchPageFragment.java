/*
 * Shows the result titles of one site, read from the hosting SearchAllActivity's items and
 * results. onCreateView builds the list, fills it, then subscribes to SEARCH_RESULT_NOTIFICATION,
 * and onDestroyView unsubscribes. Every notification rebuilds the whole list, whichever site the
 * result was for.
 */
package com.priroren.zdownload.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.rss.RssItem;
import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;

/**
 * The results of one site (the activity's item at "index"): the titles of its SearchResult,
 * reloaded whenever a result arrives.
 */
public class SearchPageFragment extends Fragment {

	private ListView listView;
	private ArrayAdapter<String> adapter;

	public static SearchPageFragment newInstance(int index) {
		SearchPageFragment fragment = new SearchPageFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		AppUtils.applyTheme(listView);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		reload();
		// The handler is named by a string, so it must match notiSearchResult below.
		NotificationCenter.getInstance().addObserver(SearchConstants.SEARCH_RESULT_NOTIFICATION, this, "notiSearchResult");
		return listView;
	}

	@Override
	public void onDestroyView() {
		NotificationCenter.getInstance().removeObserver(SearchConstants.SEARCH_RESULT_NOTIFICATION, this);
		super.onDestroyView();
	}

	@NotificationCenter.NotificationHandler
	public void notiSearchResult(Object data) {
		reload();
	}

	private void reload() {
		try {
			SearchAllActivity activity = (SearchAllActivity) getActivity();
			// Any failure here, such as a detached fragment, an index past the list or an item
			// that is not a SiteItem, is swallowed and leaves the list as it was.
			SiteItem site = (SiteItem) activity.items.get(getArguments().getInt("index"));
			SearchResult result = (SearchResult) activity.results.get(site.code);

			// Cleared first so repeated results add no duplicate titles; a missing result leaves
			// the page empty.
			adapter.clear();
			if (result != null) {
				for (RssItem item : result.items) {
					adapter.add(item.title);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
}
