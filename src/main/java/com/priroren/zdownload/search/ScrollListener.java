package com.priroren.zdownload.search;

import android.support.v7.widget.RecyclerView;

/**
 * When the site menu comes to rest after a scroll, its rows are rebound so the selection and the
 * result counts that arrived meanwhile are shown.
 */
public class ScrollListener extends RecyclerView.OnScrollListener {

	private final SearchAllActivity activity;

	public ScrollListener(SearchAllActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			activity.refreshMenu();
		}
	}
}
