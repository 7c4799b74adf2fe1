/*
 * Shows the items of one RSS feed, a title search or a filter result as a checkable list, and runs
 * bulk actions on the checked rows. Rows come from either an in-memory rssItems list or a database
 * cursor, with the list taking precedence; getItem3 hides that difference from the adapter and the
 * actions. checkedItems maps adapter positions to selection and is reset on every reload. Adding
 * or caching several torrents goes through pendingTorrents: cacheNextTorrent downloads the head,
 * TorrentCacheCallback removes it on completion, and CacheCompleteTask calls back here for the
 * next one while a notification shows progress.
 */
package com.priroren.zdownload.rss;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserActivity;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.rss.alarm.SchedulingService;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.TitleBarActivity;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.FileUtils2;

import com.priroren.zdownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class RssItemListActivity extends TitleBarActivity 
{
	protected ListView listView;
	protected RssItemAdapter adapter;
	protected SwipeRefreshLayout swipeRefresh;
	
	/**
	 * Whether the last select-all press checked or cleared everything; the next press does the
	 * opposite.
	 */
	private boolean allChecked = false;
	/**
	 * Selection keyed by adapter position, so it only fits the current data; a position with no
	 * entry reads as false.
	 */
	SparseBooleanArray checkedItems = new SparseBooleanArray();
	
	String feedKey, feedTitle, feedUrl;
	/**
	 * URL of the torrent the queue is downloading now, shown in the progress notification.
	 */
	String currentTorrentUrl;
	
	String searchText;
	RssFilterItem filterItem;
	Cursor cursor;

	/**
	 * When non-null this list is the data source instead of the cursor, as for search and filter
	 * results.
	 */
	ArrayList<RssItem> rssItems;
	
	View bottomLayout;
	
	/**
	 * Reads the feed, search and filter extras from the current intent. Each group sits in its own
	 * try, so a missing extra in one group does not stop the others. A filter extra fills rssItems
	 * directly by searching the filter's feed from rss_min_reg_date, or from -1 when that extra is
	 * absent.
	 */
	private void loadIntentExtras()
	{		
		try
		{
			feedKey = getIntent().getExtras().getString("feed_key");		
			
			feedUrl = getIntent().getExtras().getString("feed_url");
			feedTitle = getIntent().getExtras().getString("feed_title");
            setTitle(feedTitle);
		}
		catch (Exception e)
		{
		}

		try
		{			
			searchText = getIntent().getExtras().getString("search_text");	
            // A non-empty search text replaces the feed title set above.
            if (searchText != null && searchText.length() > 0)
                setTitle(searchText);
		}
		catch (Exception e)
		{			
		}
        
        try
		{			
			RssFilterItem	filterItem = (RssFilterItem)(getIntent().getExtras().get("rss_filter"));	
            if (filterItem != null) {
                long min_pub_date = -1;
                
                try
                {
                    min_pub_date = getIntent().getExtras().getLong("rss_min_reg_date", -1);
                }
                catch (Exception e1)
                {
                }

                rssItems = filterItem.searchItems(filterItem.feed_rowid, min_pub_date, false);
            }
		}
		catch (Exception e)
		{			
		}
		
        // reloadData uses the adapter, which createContentView creates, so the reload is posted to
        // run after the current call rather than now.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        });

        applyIntentTitle(getIntent());
	}
    
    /**
     * Called by the swipe gesture; it stops the spinner once the reload is done.
     */
    private void refreshList()
    {
        reloadData();
    
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }
    
    /**
     * Rebuilds the data source. The old cursor is closed first, and the selection is dropped
     * because positions may now point at other rows. A filter result left in rssItems stays in
     * place when there is no search text, and it still wins over a new cursor in getCount.
     */
    private void reloadData()
    {
        checkedItems = new SparseBooleanArray();
        
        if (cursor != null)
            cursor.close();

        if (searchText != null && searchText.length() > 0)
        {
            // The search text is wrapped in percent wildcards so it can match anywhere in a title.
            rssItems = RssFeedManager.getInstance().getCache().queryItemsByTitle(new String[] { "%" + searchText + "%"}, null, -1, -1, false, 300);
        }
        else if (feedKey != null && feedKey.length() > 0)
        {
            cursor = RssFeedManager.getInstance().getCache().queryByKey(feedKey, 0);
        }
         
        adapter.notifyDataSetChanged();
        updateActionButtons();
    }
    
    /**
     * One queued download: the cleaned torrent URL and the item title used in the added-toast.
     */
    class TorrentQueueItem {
        String url;
        String title;
        
        public TorrentQueueItem(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }
    
    /**
     * Static, so every instance of this activity shares it; while it is true a new queue cannot
     * start and the cache menu entry is disabled.
     */
    static boolean caching = false;
    /**
     * Torrents still to download. The head is the one in progress, and TorrentCacheCallback
     * removes entries as they finish.
     */
    ArrayList<TorrentQueueItem> pendingTorrents = new ArrayList<>();
    
    
    /**
     * Size of the queue when it started; together with the pending size it gives the progress
     * count.
     */
    int totalTorrents = 0;

    private void clearSelection() {
        allChecked = false;
        checkedItems = new SparseBooleanArray();
    }
    
    /**
     * Uses id 258, the id the progress notification is posted under, so this removes that
     * notification.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(258);
    }
    
    /**
     * Select-all is enabled only when the list has rows. The action button stays enabled with
     * nothing selected, because the delete-cached entry in its menu depends only on the cache
     * count.
     */
    private void updateActionButtons() {

        int selected = countSelected();
        
         View selectAll = bottomLayout.findViewById(R.id.btnSelectAll);
         View actionButton = bottomLayout.findViewById(R.id.btnAction);

        boolean enabled = adapter != null && adapter.getCount() > 0;
        selectAll.setEnabled(enabled);

        actionButton.setEnabled(true);
    }
    

    /**
     * Wires the bottom bar; the action button opens the popup menu that buildLayout builds.
     */
    private void bindBottomBar(View root) {
        bottomLayout = root.findViewById(R.id.layoutBottom);
        
        View selectAll = root.findViewById(R.id.btnSelectAll);
        View download = root.findViewById(R.id.btnAction);

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildLayout(v);
            }
        });

        updateActionButtons();
    }

    /**
     * Sets every current position to the new state. On a list of 5, a first press checks all 5 and
     * a second press clears all 5.
     */
    private void toggleSelectAll() {
        allChecked = !allChecked;

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            checkedItems.put(i, allChecked);
        }

        adapter.notifyDataSetChanged();
        updateActionButtons();
    }

    /**
     * Counts only positions below the adapter's current count, so stale keys past it are ignored;
     * returns zero before the adapter exists.
     */
    private int countSelected() {
        if (checkedItems == null || adapter == null)
            return 0;

        int count = adapter.getCount();
        int selected = 0;
        for (int i = 0; i < count; i++) {
            if (checkedItems.get(i)) {
                selected++;
            }
        }

        return selected;
    }
    /**
     * Returns {visited, unvisited} among the checked rows. buildLayout enables mark-as-read from
     * the second value and mark-as-unread from the first. Example: 3 checked rows, one of them
     * visited, give {1, 2}.
     */
    private int[] countReadStates() {

        int[] anRet = {0,0};

        if (checkedItems == null || adapter == null)
            return anRet;

        int count = adapter.getCount();

        int visited = 0;
        int unvisited = 0;
        for (int i = 0; i < count; i++) {
            if (checkedItems.get(i)) {
                RssItem item = getItem3(i);
                if(!item.visited)
                {
                    unvisited++;
                }
                else
                {
                    visited ++;
                }
            }
        }

        anRet[0] = visited;
        anRet[1] = unvisited;

        return anRet;
    }

    /**
     * Asks before adding the checked items and does nothing when none are checked; OK starts the
     * queue in add mode.
     */
    private void confirmAddTorrent() {

        int selected = countSelected();
        if (selected == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.app_confirm_rss_item_list_action_add_torrent, selected));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                }
                catch (Exception e) {

                }

                queueTorrentsForCache(true);
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Works like confirmAddTorrent, but OK starts the queue in cache-only mode, which downloads
     * the files without adding them.
     */
    private void confirmCacheTorrent() {
        
        int selected = countSelected();
        if (selected == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(getString(R.string.app_confirm_rss_item_list_action_cache_torrent, selected));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              try
              {
                  dialog.dismiss();
              }
              catch (Exception e)
              {
                  
              }
                
                queueTorrentsForCache(false);
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The message shows the current cache count; the menu entry that leads here is disabled when
     * that count is zero.
     */
    private void confirmDeleteCached() {

        int cached = RssTorrentCache.getInstance().getCount();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.app_confirm_rss_item_list_action_delete_cached_torrent, cached));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                }
                catch (Exception e) {

                }

                deleteCachedTorrents();
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    
    /**
     * Checks storage access before asking, because the confirmed action saves torrent files
     * through SchedulingService; without access the permission dialog is shown instead.
     */
    private void confirmDownloadTorrent() {
        
        int selected = countSelected();
        if (selected == 0)
            return;
        
        if (!FileUtils2.isStorageAccessGranted()) {
            AppUtils.showStoragePermissionDialog(this);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(getString(R.string.app_confirm_rss_item_list_action_download_torrent, selected));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              try
              {
                  dialog.dismiss();
              }
              catch (Exception e)
              {
                  
              }
                
              scheduleSelected();
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteCachedTorrents() {
        RssTorrentCache.getInstance().clear();

    }

    /**
     * Collects the checked items in list order and hands them to SchedulingService in one call.
     * Afterwards the selection is cleared; an in-memory list only needs a redraw to drop the
     * checkmarks, while cursor mode re-queries.
     */
    private void scheduleSelected() {
        
        ArrayList<RssItem>	scheduledItems = new ArrayList<RssItem>();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            RssItem item = getItem3(i);
            if (checkedItems.get(i)) {
                scheduledItems.add(item);
            }
        }
        
        if (scheduledItems.size() > 0) {					
            SchedulingService.saveTorrentFiles(scheduledItems);
            clearSelection();
            NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);

            if (rssItems != null)
            {
                adapter.notifyDataSetChanged();
                updateActionButtons();
            }
            else
            {
                reloadData();
            }
        }
    }

    /**
     * Builds the queue from checked rows that have a torrent URL, skipping duplicates, then starts
     * the first download; it returns at once while another queue is running. Example: three
     * checked rows, two sharing a URL and one with none, yield one entry and totalTorrents 1.
     */
    private void queueTorrentsForCache(boolean isAddTorrent) {
        if (caching)
            return;

        pendingTorrents = new ArrayList<>();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            RssItem item = getItem3(i);
            if (checkedItems.get(i)) {
                // Feeds may deliver the URL HTML-escaped, so "a=1&amp;b=2" becomes "a=1&b=2"
                // before it is compared and downloaded.
                String url = item.torrent_url != null ? item.torrent_url.replace("&amp;", "&") : null;
                if (url != null && url.length() > 0) {
                    // skip urls that are already queued
                    boolean queued = false;
                    for (TorrentQueueItem queuedItem : pendingTorrents) {
                        if (queuedItem.url.equals(url)) {
                            queued = true;
                            break;
                        }
                    }
                    if (!queued) {
                        pendingTorrents.add(new TorrentQueueItem(url, item.title));
                    }
                }
            }
        }

        // With nothing to queue, caching stays false and only the selection is reset.
        if (pendingTorrents.size() > 0) {
            totalTorrents = pendingTorrents.size();
            caching = true;
            cacheNextTorrent(isAddTorrent);
        }

        // The selection is cleared right away, before any download finishes.
        clearSelection();
        NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);

        if (rssItems != null)
        {
            adapter.notifyDataSetChanged();
            updateActionButtons();
        }
        else
        {
            reloadData();
        }
    }

    /**
     * Downloads the head of the queue and returns. The next call comes from CacheCompleteTask
     * after this download's callback has removed the head. With an empty queue it resets the
     * state; cache-only mode then leaves a completion notification, and add mode removes the
     * progress notification.
     */
    void cacheNextTorrent(boolean isAddTorrent) {
        if (pendingTorrents.size() == 0) {
            caching = false;
            totalTorrents = 0;
            pendingTorrents = new ArrayList<>();

            if (!isAddTorrent)
            {
                showCacheNotification(R.string.app_download_complete_torrents_for_cache);
            }
            else
            {
                cancelNotification();
            }
            return;
        }

        // The head stays in the list until the callback removes it by URL.
        currentTorrentUrl = pendingTorrents.get(0).url;
        String title = pendingTorrents.get(0).title;
        showCacheNotification(R.string.app_downloading_torrents_for_cache);

        // The callback carries this activity, the mode and the title, so CacheCompleteTask can add
        // the file and continue the queue.
        RssTorrentCache.getInstance().download(currentTorrentUrl, null, true, new TorrentCacheCallback(this, isAddTorrent, title));
    }
    
    /**
     * Posts or replaces the queue notification under id 258, and skips it entirely while the
     * torrent engine is not started. Example: with 4 queued and 3 still pending, the text reads
     * (1/4) followed by the current URL, and the bar shows 1 of 4.
     */
    private void showCacheNotification(int resId) {

        if (!Torrent.getInstance().isStarted())
            return;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "NOTI_CHANNEL_LOW");

        int nValue = pendingTorrents != null? totalTorrents - pendingTorrents.size() : 0;

        String contentText = String.format(Locale.ENGLISH, "(%d/%d) - %s", nValue, totalTorrents, currentTorrentUrl);


        // Ongoing only while entries remain, so the completion notification can be swiped away.
        builder.setContentTitle(getString(resId))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_arrow_downward_white_24dp)
                .setOngoing(pendingTorrents.size() > 0)
                .setTicker(getString(resId));


        Bitmap largeIcon = null;

        try {
            largeIcon = BitmapFactory.decodeResource(AppUtils.getAppContext().getResources(), R.drawable.app_icon);
        }
        catch (Exception e)
        {
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        builder.setProgress(totalTorrents, totalTorrents - pendingTorrents.size(), false);


        Notification notification = builder.build();

        mNotificationManager.notify(258, notification);
    }
    
    private void setSelectedVisited(boolean visited) {
        updateVisitedState(visited);
    }
    
    /**
     * Reads the row at position from the active source, list first. Cursor rows are built fresh on
     * each call, so edits to a returned cursor item are lost unless they are also written to the
     * database.
     */
    private RssItem getItem3(int position)
    {
        if (rssItems != null) {
            return rssItems.get(position);
        }
        else {
            return readItemFromCursor(position);
        }
    }
    
    /**
     * Writes the new visited flag for checked rows whose flag differs, all in one transaction, so
     * an exception part way through rolls every write back. Example: marking 3 checked rows read
     * when one is already read writes 2 rows.
     */
    private void updateVisitedState(boolean visited) {
        
        TorrentDatabase db = RssFeedManager.getInstance().getCache();
        
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        sqlDb.beginTransaction();
        
        try
        {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++)
            {
                RssItem item = getItem3(i);

                if (visited) {
                    if (item.visited || checkedItems.get(i) == false) continue;

                    item.visited = visited;
                    db.updateVisited(sqlDb, item.guid, visited);
                }
                else {
                    if (!item.visited || checkedItems.get(i) == false) continue;

                    item.visited = visited;

                    db.updateVisited(sqlDb, item.guid, visited);
                }
            }
            
            sqlDb.setTransactionSuccessful();
        }
        catch(Exception e) {
            
        }
        finally {
            sqlDb.endTransaction();
        }
        
        clearSelection();
        NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
        
        // The in-memory list already holds the new flags, so a redraw is enough; cursor mode must
        // re-query to see them.
        if (rssItems != null)
        {
            adapter.notifyDataSetChanged();
            updateActionButtons();
        }        
        else
        {
            reloadData();
        }
    }

    /**
     * Serves rows from rssItems or the cursor through getItem3.
     */
    public class RssItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // The row count comes from the list when present, else from the cursor, else zero.
            if( rssItems != null) return rssItems.size();
            else if (cursor != null) return cursor.getCount();

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled; the checkbox is made visible only when a row is first inflated
            // and stays visible on reuse.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.app_default_cell, null);

                final CheckBox checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkBox);

                checkBox.setVisibility(View.VISIBLE);
            }

            final RssItem item = getItem3(position);

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            TextView textTitle = (TextView) convertView
                    .findViewById(R.id.textTitle);
            TextView textSubtitle = (TextView) convertView.findViewById(R.id.textSubtitle);
            TextView textSubtitle2 = (TextView) convertView.findViewById(R.id.textSubtitle2);

            textSubtitle.setVisibility(View.GONE);
            textTitle.setText(item.title);

            // The subtitle is the size, the date, or the size then the date joined by a comma; an
            // empty subtitle hides the line.
            String subtitle = "";

            if (item.length > 0) {
                String szLength = SizeFormatter.formatSize((double) item.length);
                subtitle = szLength;
                if (item.pub_date > 0) {
                    subtitle += ", " + item.getPubDateText();
                }
            }
            else if (item.pub_date > 0) {
                subtitle = item.getPubDateText();
            }

            textSubtitle2.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
            textSubtitle2.setText(Html.fromHtml(subtitle));

            // Visited titles are grey and normal weight; unread titles are bold in a color that
            // depends on the theme.
            textTitle.setTextColor(item.visited ? 0xFF909090 : AppUtils.isDarkTheme() ? 0xFFc0c0c0 : 0xFF202020);

            textTitle.setTypeface(null, item.visited ? Typeface.NORMAL : Typeface.BOLD);

            View btnControl = convertView.findViewById(R.id.btnControl);

            // Listeners are set on every bind because a recycled view may now show a different
            // position and item.
            btnControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemActions(item, position);

                }
            });

            View layoutContent = convertView.findViewById(R.id.layoutContent);

            layoutContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(item, position);


                }
            });

            // The checked state comes from checkedItems, not from the recycled view, and clicks
            // write back by position.
            checkBox.setChecked(checkedItems.get(position));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = checkBox.isChecked();
                    checkedItems.put(position, checked);

                    updateActionButtons();
                }
            });

            return convertView;
        }

    }

    /**
     * Per-row menu: the first entry opens the item, the second saves its torrent file after a
     * storage check, and the third opens the item's web link.
     */
    private void showItemActions(final RssItem item, final int position) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(item.title);
        d.setNegativeButton(R.string.app_cancel, null);

        d.setItems(R.array.app_selector_rss_list_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {

                    openItem(item, position);

                }
                else if (which == 1) {

                    if (!FileUtils2.isStorageAccessGranted()) {
                        AppUtils.showStoragePermissionDialog(RssItemListActivity.this);
                        return;
                    }

                    ArrayList<RssItem> scheduledItems = new ArrayList<RssItem>();
                    scheduledItems.add(item);

                    SchedulingService.saveTorrentFiles(scheduledItems);
                }
                else if (which == 2) {
                    String sLink = item.getLink();
                    // The link is opened only when it is non-empty and has no .torrent extension;
                    // otherwise a no-link toast is shown. Following the link also marks the item
                    // visited.
                    if (sLink.length() > 0 && !FilenameUtils.getExtension(sLink).equalsIgnoreCase("torrent")) {

                        if (!item.visited) {
                            item.visited = true;

                            TorrentDatabase db = RssFeedManager.getInstance().getCache();

                            db.updateVisitedByGuid(item.guid, item.visited);

                            NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
                            if(rssItems != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                reloadData();
                            }
                        }


                        try
                        {
                            final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            myIntent.setData(Uri.parse(sLink));
                            startActivity(myIntent);
                        }
                        catch (Exception e)
                        {

                        }
                    }
                    else {
                        AppUtils.showToast(RssItemListActivity.this, R.string.app_rss_no_link, Toast.LENGTH_SHORT);
                    }
                }
            }

        });

        AlertDialog dialog = d.create();
        dialog.show();

    }

    /**
     * Builds a new item from the row at position, looking up each column by name; if reading
     * fails, the fields not yet read keep the values of a fresh RssItem.
     */
    private RssItem readItemFromCursor(int position)
    {
        RssItem	item = new RssItem();
        try
        {
            Cursor cursor = this.cursor;
            cursor.moveToPosition(position);

            item.guid = cursor.getString(cursor.getColumnIndex("guid"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));

            item.link = cursor.getString(cursor.getColumnIndex("link"));
            item.torrent_url = cursor.getString(cursor.getColumnIndex("torrent_url"));
            item.magnet_url = cursor.getString(cursor.getColumnIndex("magnet_url"));

            item.length = cursor.getLong(cursor.getColumnIndex("length"));
            item.pub_date = cursor.getLong(cursor.getColumnIndex("pub_date"));
            item.visited = cursor.getInt(cursor.getColumnIndex("visited")) != 0;
        }
        catch (Exception e)
        {

        }

        return item;
    }
    
    /**
     * Builds the action popup and enables each entry from the current state. Add, download and
     * cache need a selection, and cache also needs no running queue. Mark read and mark unread
     * need checked rows in the opposite state. Delete-cached needs a non-empty cache.
     */
    private void buildLayout(View v)
    {
        int selected = countSelected();

        int cachedCount = RssTorrentCache.getInstance().getCount();

        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.app_rss_item_list_context_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        int[] nReadStats = countReadStates();

        menu.findItem(R.id.menu_rss_item_list_action_add_torrent).setEnabled(selected > 0);
        menu.findItem(R.id.menu_rss_item_list_action_mark_as_read).setEnabled(nReadStats[1] > 0);
        menu.findItem(R.id.menu_rss_item_list_action_mark_as_unread).setEnabled(nReadStats[0] > 0);
        menu.findItem(R.id.menu_rss_item_list_action_download_torrent).setEnabled(selected > 0);
        menu.findItem(R.id.menu_rss_item_list_action_cache_torrent).setEnabled(selected > 0 && !caching);
        menu.findItem(R.id.menu_rss_item_list_action_delete_cached_torrent).setEnabled(cachedCount > 0);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();

                if (id == R.id.menu_rss_item_list_action_add_torrent) {

                    confirmAddTorrent();

                    return true;
                }
                else if (id == R.id.menu_rss_item_list_action_mark_as_read) {

                    setSelectedVisited(true);

                    return true;
                }
                else if (id == R.id.menu_rss_item_list_action_mark_as_unread) {
                    setSelectedVisited(false);

                    return true;
                }
                else if (id == R.id.menu_rss_item_list_action_download_torrent) {

                    confirmDownloadTorrent();

                    return true;
                }
                else if (id == R.id.menu_rss_item_list_action_cache_torrent) {

                    confirmCacheTorrent();

                    return true;
                }
                else if (id == R.id.menu_rss_item_list_action_delete_cached_torrent) {

                    confirmDeleteCached();

                    return true;
                }

                return false;
            }
        });

        popup.show();
    }
    
	/**
	 * Inflates the layout, binds the bottom bar, and creates the adapter that reloadData later
	 * notifies.
	 */
	@Override
	protected View createContentView() {
 
		        View view = getLayoutInflater().inflate(R.layout.app_rss_item_list, null);
        
        AppUtils.applyTheme(view);

        bindBottomBar(view);
        
        listView = (ListView)view.findViewById(R.id.listView);
		adapter = new RssItemAdapter();
		listView.setAdapter(adapter);
        
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {

                    refreshList();
                }
            });
            swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_purple,
                    R.color.holo_blue_light);

        }

        updateActionButtons();
        
		return view;
	}

	/**
	 * Intent extras are read before super.onCreate; the reload they trigger is posted, so it runs
	 * after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		loadIntentExtras();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes the cursor if one is open; with no cursor the call throws and the catch ignores it.
	 */
	@Override
	protected void onDestroy()
	{
		try {
			cursor.close();
		}
		catch(Exception e)
		{
			
		} 
		super.onDestroy();
	}

	/**
	 * Replaces the intent, drops any earlier filter result so the new extras decide the source,
	 * and loads again.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		rssItems = null;

		applyIntentTitle(intent);
        loadIntentExtras();
	}

    /**
     * Falls back to the title extra only when no title is set yet.
     */
    private void applyIntentTitle(Intent intent)
    {
        try {

			String title = getTitle().toString();

            if (title == null || title.isEmpty()) {
                Bundle bundle = intent.getExtras();
                setTitle(bundle.getString("title"));
            }
        }
        catch (Exception e) {
        }
     }

    /**
     * Marks the item visited, then fetches its torrent. The result decides the next step in this
     * order: the fetched file, else the magnet link, else the torrent page in the in-app browser,
     * else the fetch error as a toast. When none of these apply, nothing is shown.
     */
    private void openItem(final RssItem item, final int position)
    {
        if (!item.visited)
        {
            item.visited = true;

            TorrentDatabase db = RssFeedManager.getInstance().getCache();

            db.updateVisitedByGuid(item.guid, item.visited);

            NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
            if(rssItems != null)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                reloadData();
            }
        }

        item.fetchTorrent(RssItemListActivity.this, true, new RssItem.TorrentCallback() {

            @Override
            public void onDownloaded(File file, Throwable error) {

                if (file != null) {
                    TorrentAddDialog.showDialog(getSupportFragmentManager(), file.getAbsolutePath(), null, false);
                }
                else {

                    String magnetUrl = item.getMagnetUrl();
                    if (magnetUrl.length() > 0) {
                        TorrentAddDialog.showDialog(getSupportFragmentManager(), magnetUrl, null, false);
                        return;
                    }

                    String torrentUrl = item.torrent_url;

                    if (torrentUrl != null && torrentUrl.length() > 0) {

                        AppUtils.showToast(RssItemListActivity.this, R.string.app_rss_no_torrent_info_navigate_web, Toast.LENGTH_LONG);


                        final Intent intent = new Intent(RssItemListActivity.this, BrowserActivity.class);
                        intent.putExtra("url", item.torrent_url);
                        FragmentUtil.startActivityWithTransition(RssItemListActivity.this, intent);
                    }
                    else if (error != null) {
                        AppUtils.showToast(RssItemListActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    }
