/*
 * Lists the stored RSS feeds in a sortable list, fetches them through RssReader, and shows each
 * row's loading, error, read-count and last-update state. setupViews, pull-to-refresh and
 * notiRefreshItemAll go through reloadFeeds, which re-reads the sorted list from the feed store
 * and starts a reader for each forced or stale feed. refreshFeed starts one reader for a single
 * feed, from the row menu or a notification. Both paths share pendingCount and loadingFlags: each
 * start flags its row and adds one, each callback clears the flag and subtracts one, and the
 * callback that brings the count to zero reloads the list and restarts the active check and
 * scheduling.
 */
package com.priroren.zdownload.rss;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.CommonUtils;
import com.galnoto.widget.FloatingActionButton;
import com.priroren.zdownload.browser.BrowserActivity;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.alarm.SchedulingService;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.util.sort.SortManager;

import java.util.ArrayList;

public class RssFeedListFragment extends SortableListFragment {

	/**
	 * Notification names observed from onCreate to onDestroy. The handlers cast the payload, so a
	 * REFRESH_ITEM_NOTI payload must be an RssFeed and a REFRESH_ITEM_ALL_NOTI payload a Boolean.
	 */
	public static final String REFRESH_ITEM_NOTI		= "NOTI_REFRESH_ITEM";
	public static final String REFRESH_ITEM_ALL_NOTI	= "NOTI_REFRESH_ITEM_ALL";

	/**
	 * feeds holds the rows in the current sort order and is replaced by a fresh list on every
	 * reload. loadingFlags is keyed by row position, not rowid, so a flag applies to whichever
	 * feed sits at that index when the row is drawn.
	 */
	ArrayList<RssFeed> feeds			= new ArrayList<RssFeed>();
	SparseBooleanArray loadingFlags		= new SparseBooleanArray();
	
	/**
	 * Number of readers started whose callbacks have not yet run. While it is above zero,
	 * reloadFeeds starts no readers. The callback that brings it to zero performs the full reload.
	 */
	private int pendingCount = 0;
	


	@Override
	protected void onItemClick2(int position) {
		RssFeed feed = feeds.get(position);
		openFeed(feed, position);
	}

	@Override
	protected void setupViews(View view) {

		FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
		fab.attachToAbsListView(this.listView);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFeed();
			}
		});

		// The first load is not forced, so only feeds whose isStale() returns true are fetched.
		reloadFeeds(false);
	}

	@Override
	protected void onSortKeyChanged(String key) {
		// Only the "feed" key opens the sort dialog; any other key is ignored here.
		if(key.equals("feed")) {
			showSortDialog();
		}
	}

	@Override
	protected boolean onItemLongClick2(int position) {
		RssFeed feed = feeds.get(position);
		
		RssFeedEditDialog dialog = new RssFeedEditDialog(getActivity(), feed.name, feed.url, true);
		dialog.show();
		return true;
	}

	@Override
	protected int getItemCount2() {
		return feeds.size();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.app_rss_feed_list;
	}

	@Override
	protected void onRefresh2() {
		reloadFeeds(true);
		
		// stopRefreshing runs right after the readers are started, so the pull indicator stops
		// before any result arrives while the per-row progress bars keep showing.
		stopRefreshing();
	}

	@Override
	protected SortOption[] createSortOptions() {
		// Each time the options are built, "reg_date" with order false is set as the selection for
		// the rss_feed_list key.
		SortManager.getInstance().setSelectedKeyAndOrder(this.getSortKey(), "reg_date", false);
		
		SortOption options[] = new SortOption[2];
		options[0] = new SortOption("name", R.string.app_sort_by_name);
		options[1] = new SortOption("reg_date", R.string.app_sort_by_date);
		return options;
	}

	@Override
	protected String getSortKey() {
		return "rss_feed_list";
	}

	@Override
	protected void onSortApplied() {
		// Re-reads the store so the rows follow the newly applied key and order.
		this.feeds = this.loadFeeds();
		this.adapter.notifyDataSetChanged();
	}

	private void refreshFeed(final RssFeed feed) {
		// A feed with a rowid above zero is matched by rowid. Otherwise it is matched by url,
		// so a feed passed in through a notification without a rowid still finds its row.
		int feedIndex = -1;
		for(int i=0; i < feeds.size(); ++i) {
			RssFeed aFeed = feeds.get(i);
			if(feed.rowId > 0) {
				if(aFeed.rowId == feed.rowId) {
					feedIndex = i;
					break;
				}
			}
			else {
				if(aFeed.url.equals(feed.url)) {
					feedIndex = i;
					break;
				}
			}
		}

		// If no row matches, no flag is set, but pendingCount still rises, so this fetch still
		// counts toward the final reload.
		if(feedIndex >= 0) {
			this.loadingFlags.put(feedIndex, true);
		}
		++pendingCount;
		
		final int position = feedIndex;
		RssReader reader = new RssReader(this.getActivity().getApplicationContext(), feed.url, feed.title, new Handler(), new RssReader.FeedCallback() {

			@Override
			public void onFeedResult(RssFeed result, Throwable error) {
				// position was captured when the fetch started. If the list was reloaded in
				// between, this clears the flag of whatever feed now has that index.
				if(position >= 0) {
					loadingFlags.put(position, false);
				}
				--pendingCount;
				// Resetting to zero keeps the counter from going negative if more callbacks arrive
				// than were counted.
				if(pendingCount <= 0) {
					pendingCount = 0;
					feeds = loadFeeds();
					adapter.notifyDataSetChanged();
					RssFeedManager.getInstance().notifyActiveCheck(AppUtils.getAppContext());
					SchedulingService.startScheduling(AppUtils.getAppContext(), false);
				}
				else {
					// Other fetches are still pending, so the rows are only redrawn to show the
					// cleared flag; the list itself is not reloaded yet.
					adapter.notifyDataSetInvalidated();
				}
			}
		});
		reader.start();
		// Redraws right away so the row shows its progress bar before the result comes back.
		adapter.notifyDataSetInvalidated();
	}

	private void openFeed(RssFeed feed, int position) {
		// Only feeds with at least one item (maxItems above zero) open; a null feed or an empty
		// feed does nothing.
		if(feed != null && feed.maxItems > 0) {
			Intent ownIntent = new Intent(this.getActivity(), RssItemListActivity.class);
			// The item list screen gets the url's MD5 as a string key, plus the url and the
			// display name.
			ownIntent.putExtra("feed_key", ""+CommonUtils.md5(feed.url));
			ownIntent.putExtra("feed_url", feed.url);
			ownIntent.putExtra("feed_title", feed.getDisplayName());

			FragmentUtil.startActivityWithTransition(this.getActivity(), ownIntent);
		}
	}

	private ArrayList<RssFeed> loadFeeds() {
		SortManager.SortItem sortItem = SortManager.getInstance().getItem(this.getSortKey());

		// Reads the key and order saved under rss_feed_list, so every reload keeps the user's
		// chosen sort.
		ArrayList<RssFeed> list = RssFeedManager.getInstance().getFilterStore().listItems(sortItem.getSelectedKey(), sortItem.getCurrentOrder());
		return list;
	}

	private void addFeed() {
		// The lite version allows one stored feed: with a count of one or more, the pro dialog is
		// shown instead of the add dialog.
		if(AppUtils.isLiteVersion() && RssFeedManager.getInstance().getFilterStore().count() >= 1) {
			AppUtils.showProDialog(R.string.app_rss_feed_lite_version_limit, this.getActivity());
		}
		else {
			RssFeedEditDialog dialog = new RssFeedEditDialog(getActivity(), null, null, false);
			dialog.show();
		}
	}

	private void openUrl(String url) {
		Intent intent = new Intent(this.getActivity(), BrowserActivity.class);
		intent.putExtra("url", url);
		FragmentUtil.startActivityWithTransition(this.getActivity(), intent);
	}

	private void reloadFeeds(final boolean forceReload) {
		this.feeds = this.loadFeeds();

		// While earlier fetches are pending, only the list is re-read and no new readers start.
		// Existing flags stay as they are.
		if(pendingCount <= 0) {
			int index = 0;
			for(final RssFeed feed : feeds) {
				// For example, with forceReload false and three feeds where only the second is
				// stale, index 1 is flagged, pendingCount becomes 1, and indexes 0 and 2 are
				// cleared.
				if(forceReload || feed.isStale()) {
					loadingFlags.put(index, true);
					++pendingCount;
					int position = index;
					
					final RssReader reader = new RssReader(this.getActivity().getApplicationContext(), feed.url, feed.title, new Handler(), new RssReader.FeedCallback() {

						@Override
						public void onFeedResult(RssFeed result, Throwable error) {
							loadingFlags.put(position, false);
							--pendingCount;
							if(pendingCount <= 0) {
								pendingCount = 0;
								feeds = loadFeeds();
								adapter.notifyDataSetChanged();
								RssFeedManager.getInstance().notifyActiveCheck(AppUtils.getAppContext());
								SchedulingService.startScheduling(AppUtils.getAppContext(), false);
							}
							else {
								adapter.notifyDataSetChanged();
							}
						}

					});
					reader.start();
				}
				else {
					loadingFlags.put(index, false);
				}
				++index;
			}
		}
		
		// Runs even when no reader starts, so a plain reload still shows the re-read list.
		adapter.notifyDataSetChanged();
	}

	private void showFeedMenu(final RssFeed feed, final int position) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(feed.getDisplayName());
		adb.setCancelable(true);
		// The code maps menu positions as follows: 0 opens feed.link in the browser, 1 refetches
		// the feed, 2 opens the edit dialog, and 3 asks to confirm removal.
		adb.setItems(R.array.app_selector_rss_feed_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A failure while dismissing is swallowed so that the chosen action still
					// runs.
					dialog.dismiss();
				}
				catch(Exception e) {}

				if(which==0) {
					// A null or empty link shows a toast instead of opening the browser.
					if(feed.link != null && feed.link.length() > 0) {
						openUrl(feed.link);
					}
					else {
						AppUtils.showToast(getActivity(), R.string.app_no_link, Toast.LENGTH_SHORT);
					}
				}
				else if(which == 1) {
					refreshFeed(feed);
				}
				else if(which == 2) {
					RssFeedEditDialog dialog2 = new RssFeedEditDialog(getActivity(), feed.name, feed.url, true);
					dialog2.show();
				}
				else if(which == 3) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.app_remove)
					.setMessage(R.string.app_confirm_remove)
					.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
						
					}).setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the stored feed, its cached items and its filters. It then
							// reloads this list without forcing fetches and tells filter screens to reload.
							RssFeedManager.getInstance().getFilterStore().deleteById(feed.rowId);
							RssFeedManager.getInstance().getCache().deleteByKey(feed.url);
							RssFilterManager.removeItemsForFeed(getActivity(), feed.rowId);
							reloadFeeds(false);
							NotificationCenter.getInstance().postNotification("NOTI_RELOAD_RSS_FILTER", null);
						}
						
					}).create().show();
				}
			}
		});

		adb.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog ad = adb.create();
		ad.show();		
	}

	@NotificationCenter.NotificationHandler
	public void notiRefreshItem(Object data) {
		RssFeed feed = (RssFeed)data;
		refreshFeed(feed);
	}

	@NotificationCenter.NotificationHandler
	public void notiRefreshItemAll(Object data) {
		// The payload must be a non-null Boolean. It is unboxed to choose between a forced reload
		// and a stale-only reload.
		Boolean force = (Boolean)data;
		reloadFeeds(force);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Observers are registered by method name before super.onCreate, so these strings must
		// match the two handler methods.
		NotificationCenter.getInstance().addObserver(REFRESH_ITEM_NOTI, this, "notiRefreshItem");
		NotificationCenter.getInstance().addObserver(REFRESH_ITEM_ALL_NOTI, this, "notiRefreshItemAll");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		NotificationCenter.getInstance().removeObserver(REFRESH_ITEM_NOTI, this);
		NotificationCenter.getInstance().removeObserver(REFRESH_ITEM_ALL_NOTI, this);
	}

	@Override
	protected View createItemView(final int position, View convertView, ViewGroup parent) {

		// New view if necessary.
		View view = null;
		// A recycled row view is reused; every field below is reset, so no state from its previous
		// feed remains.
		if (convertView == null)
		{
			view = this.getActivity().getLayoutInflater().inflate(R.layout.app_default_cell, null);
		}
		else
		{
			view = convertView;
		}

		final RssFeed feed = feeds.get(position);

		// Find the child views.
		TextView _textTitle = (TextView)view.findViewById(R.id.textTitle);
		TextView _textSubtitle = (TextView)view.findViewById(R.id.textSubtitle);
		TextView _textSubtitle2 = (TextView)view.findViewById(R.id.textSubtitle2);
		TextView _textSubtitle3 = (TextView)view.findViewById(R.id.textSubtitle3);
		ProgressBar _bar = (ProgressBar)view.findViewById(R.id.progBar);

		_textSubtitle2.setVisibility(View.VISIBLE);
		_textSubtitle3.setVisibility(View.VISIBLE);

		_textTitle.setText(feed.getDisplayName());

		if(feed.description != null && feed.description.length() > 0) {
			_textSubtitle.setVisibility(View.VISIBLE);
			_textSubtitle.setText(feed.description);
		}
		else {
			_textSubtitle.setVisibility(View.GONE);
			_textSubtitle.setText("");
		}

		// SparseBooleanArray returns false for positions never set, so rows without a flag show
		// the normal state.
		if(loadingFlags.get(position) == true) {
			_textSubtitle2.setTextColor(0xFF909090);
			_textSubtitle2.setText("loading...");
			_bar.setVisibility(View.VISIBLE);
		}
		else {
			_bar.setVisibility(View.GONE);
			// A non-empty lastError is shown in red. Otherwise the row shows the feed's own
			// pendingCount field against maxItems, not the fragment's counter.
			if(feed.lastError != null && feed.lastError.length() > 0) {
				_textSubtitle2.setTextColor(0xFFD03030);
				_textSubtitle2.setText(feed.lastError);
			}
			else {
				_textSubtitle2.setTextColor(0xFF909090);
				_textSubtitle2.setText(feed.pendingCount + " " + getString(R.string.app_rss_feed_read) + "/" + feed.maxItems);
			}			
		}

		// An updateTime of zero or less means the feed has never been fetched.
		if(feed.updateTime <= 0) {
			_textSubtitle3.setText(R.string.app_rss_feed_not_updated);
		}
		else {
			String dateString = feed.formatDate(feed.updateTime);
			_textSubtitle3.setText(getString(R.string.app_rss_feed_last_updated) + ": " + dateString);
		}

		// Listeners are set again on every bind, so a recycled view acts on the feed that is now
		// at this position.
		View btnControl = view.findViewById(R.id.btnControl);
		btnControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFeedMenu(feed, position);
			}
		});

		View layoutContent = view.findViewById(R.id.layoutContent);
		layoutContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openFeed(feed, position);
			}
		});
		layoutContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The long-click handler looks the feed up by position at click time, not from the
				// feed captured at bind time.
				RssFeed feed = feeds.get(position);
				RssFeedEditDialog dialog = new RssFeedEditDialog(getActivity(), feed.name, feed.url, true);
				dialog.show();
				return true;
			}

		});

		return view;
	}

}
