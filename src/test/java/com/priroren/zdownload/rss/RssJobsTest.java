/*
 * Runs the RSS screens from MainActivity against the local HTTP server that RssTestSupport starts
 * for each test; the server is shut down after each test. Tests either add feeds through the
 * list's dialogs or insert them straight into the store that feeds returns, then wait for the list
 * to read them. A maxItems of 2 is taken as the sign that feed.xml's two items are in. Popup
 * menus, dialogs and started activities are handled by the static helpers here and in
 * RssTestSupport. The last test adds a shadow that makes AppUtils report the paid edition.
 */
package com.priroren.zdownload.rss;

import static com.priroren.zdownload.download.TestTorrents.find;
import static com.priroren.zdownload.rss.RssTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserActivity;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The RSS screens from the app's start: feeds, their items, filters, and the export and import backup uses. */
@RunWith(RobolectricTestRunner.class)
public class RssJobsTest {
    /**
     * Holds the test's HTTP server and builds URLs on it.
     */
    RssTestSupport host;

    @Before
    public void serve() throws Exception {
        host = new RssTestSupport();
    }

    @After
    public void stop() throws Exception {
        // Shuts down the server this test's setup started.
        host.server.shutdown();
    }

    /**
     * The store behind the feed list, reached through the RssFeedManager singleton; tests write
     * feeds into it before the screens open.
     */
    static RssDatabaseHelper feeds() {
        return RssFeedManager.getInstance().getFilterStore();
    }

    @Test
    public void feedIsAddedUpToTheLiteLimitEditedAndRemovedWithItsFilters() throws Exception {
        MainActivity main = startRss();
        final RssFeedListFragment list = find(main, RssFeedListFragment.class);
        ListView rows = list.getView().findViewById(R.id.listView);

        // The fab opens the add dialog; typing feed.xml's URL and pressing OK adds the feed.
        list.getView().findViewById(R.id.fab).performClick();
        ((TextView) dialog().findViewById(R.id.editURL)).setText(host.url("/feed.xml"));
        dialog().findViewById(R.id.btnOK).performClick();
        // Waits until the only feed has been read with its two items.
        waitFor(() -> list.feeds.size() == 1 && list.feeds.get(0).maxItems == 2);
        // The "Last updated" part depends on the clock, so it is cut off before comparing.
        assertEquals("Test feed|About|0 read/2|", texts(row(rows, 0)).replaceAll("Last updated.*", ""));

        // The lite edition takes one feed: a second press of the fab shows the lite limit message
        // instead.
        list.getView().findViewById(R.id.fab).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.app_rss_feed_lite_version_limit)));

        long rowId = list.feeds.get(0).rowId;
        // Two filters: one tied to this feed's rowId and one with -1 for all feeds. Removing the
        // feed must drop only the first.
        RssFilterManager.saveNotiItems(main, new ArrayList<>(Arrays.asList(
                new RssFilterItem(rowId, "mine", "alpha", false, true, false, false),
                new RssFilterItem(-1, "all", "beta", false, true, false, false))));

        // A long click on the row opens the feed's edit dialog.
        row(rows, 0).findViewById(R.id.layoutContent).performLongClick();
        ((TextView) dialog().findViewById(R.id.editTitle)).setText("Renamed");
        dialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> "Renamed".equals(list.feeds.get(0).getDisplayName()));

        // the list locks the URL field; given another address anyway, the old items go and the new one is read
        row(rows, 0).findViewById(R.id.layoutContent).performLongClick();
        ((TextView) dialog().findViewById(R.id.editURL)).setText(host.url("/feed2.xml"));
        dialog().findViewById(R.id.btnOK).performClick();
        // Waits until the feed holds the new URL and its two items are read. Then the cache must
        // hold nothing under the md5 key of the old URL.
        waitFor(() -> host.url("/feed2.xml").equals(list.feeds.get(0).url) && list.feeds.get(0).maxItems == 2);
        assertEquals(0, RssFeedManager.getInstance().getCache().countByKey(CommonUtils.md5(host.url("/feed.xml"))));

        // choose(3) picks the row menu's fourth entry; after the confirm, the feed is gone.
        row(rows, 0).findViewById(R.id.btnControl).performClick();
        choose(3);
        confirm();
        assertEquals(0, list.feeds.size());
        // With the only feed removed, the cache count for a null key is 0, and only the all-feeds
        // filter is left.
        assertEquals(0, RssFeedManager.getInstance().getCache().countByKey(null));
        ArrayList<RssFilterItem> left = RssFilterManager.loadNotiItems(main);
        assertEquals(1, left.size());
        assertEquals("all", left.get(0).title);
    }

    @Test
    public void feedsAreReadWhenStaleOnOpenByMenuAndPullShowErrorsAndOpenTheirLink() throws Exception {
        // Two feeds are in the store before the screen opens. gone.xml gives no feed, so its row
        // must end with an error.
        feeds().insert(host.url("/feed.xml"), new RssFeed());
        feeds().insert(host.url("/gone.xml"), new RssFeed());
        MainActivity main = startRss();
        final RssFeedListFragment list = find(main, RssFeedListFragment.class);
        ListView rows = list.getView().findViewById(R.id.listView);
        // Opening the list reads both feeds, so two requests reach the server.
        waitFor(() -> host.server.getRequestCount() == 2 && list.feeds.get(0).maxItems == 2);

        assertTrue(texts(row(rows, 0)).startsWith("Test feed|About|0 read/2|"));
        // The failing feed keeps a non-empty lastError, and its row shows that text.
        assertTrue(list.feeds.get(1).lastError.length() > 0);
        assertTrue(texts(row(rows, 1)).contains(list.feeds.get(1).lastError));

        row(rows, 0).findViewById(R.id.btnControl).performClick();
        // choose(1) reads this feed again: one more request, three in all.
        choose(1);
        waitFor(() -> host.server.getRequestCount() == 3 && !list.loadingFlags.get(0));

        // Pull to refresh reads both feeds: two more requests, five in all.
        list.onRefresh2();
        waitFor(() -> host.server.getRequestCount() == 5 && !list.loadingFlags.get(0) && !list.loadingFlags.get(1));

        row(rows, 0).findViewById(R.id.btnControl).performClick();
        // choose(0) opens the feed's link in BrowserActivity; for feed.xml that link is
        // host.url("/site").
        choose(0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(host.url("/site"), browser.getStringExtra("url"));

        // The failed feed has no link, so choose(0) only shows the no-link toast.
        row(rows, 1).findViewById(R.id.btnControl).performClick();
        choose(0);
        assertEquals(main.getString(R.string.app_no_link), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks an item of the latest popup menu by handing it to the menu's listener, then idles so
     * the action's effects show up.
     */
    static void popup(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    /**
     * Reads the url argument of the TorrentAddDialog that an item click opened, then dismisses it
     * so the next click opens a fresh one.
     */
    static String addDialogUrl(RssItemListActivity items) {
        idle();
        TorrentAddDialog add = find(items, TorrentAddDialog.class);
        String url = add.getArguments().getString("url");
        add.dismissAllowingStateLoss();
        idle();
        return url;
    }

    @Test
    public void itemsOpenMarkAddDownloadCacheAndSearch() throws Exception {
        feeds().insert(host.url("/feed.xml"), new RssFeed());
        MainActivity main = startRss();
        final RssFeedListFragment list = find(main, RssFeedListFragment.class);
        waitFor(() -> list.feeds.get(0).maxItems == 2);
        row(list.getView().findViewById(R.id.listView), 0).findViewById(R.id.layoutContent).performClick();
        // The row click starts RssItemListActivity, and opened builds it from that intent.
        final RssItemListActivity items = opened(main);
        String key = CommonUtils.md5(host.url("/feed.xml"));
        assertEquals("Test feed", items.getTitle());
        assertTrue(texts(row(items.listView, 0)).startsWith("Alpha one|"));

        // The first item links to a.torrent. It is fetched into RssTorrentCache, and the add
        // dialog gets the cached file's path. Opening the item also counts it as visited under the
        // feed's md5 key.
        row(items.listView, 0).findViewById(R.id.layoutContent).performClick();
        waitFor(() -> find(items, TorrentAddDialog.class) != null);
        assertEquals(RssTorrentCache.getInstance().getCachedFile(host.url("/a.torrent")).getPath(), addDialogUrl(items));
        assertEquals(1, RssFeedManager.getInstance().getCache().countVisitedByKey(key));
        row(items.listView, 1).findViewById(R.id.layoutContent).performClick();
        // The second item carries a magnet link; the "&amp;" in the feed text becomes "&" in the
        // URL passed on.
        assertEquals(RssTestSupport.MAGNET.replace("&amp;", "&"), addDialogUrl(items));

        row(items.listView, 0).findViewById(R.id.btnControl).performClick();
        // choose(2) on an item's menu sends an ACTION_VIEW intent for the item's page.
        choose(2);
        Intent view = shadowOf(items).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(host.url("/alpha.html"), view.getDataString());

        View selectAll = items.findViewById(R.id.btnSelectAll);
        View action = items.findViewById(R.id.btnAction);
        // Select all, then the action popup: marking unread leaves 0 visited, and marking read
        // gives 2.
        selectAll.performClick();
        action.performClick();
        popup(R.id.menu_rss_item_list_action_mark_as_unread);
        assertEquals(0, RssFeedManager.getInstance().getCache().countVisitedByKey(key));
        selectAll.performClick();
        action.performClick();
        popup(R.id.menu_rss_item_list_action_mark_as_read);
        assertEquals(2, RssFeedManager.getInstance().getCache().countVisitedByKey(key));

        // The engine's torrent count before adding, compared with the count once caching ends.
        int engine = Torrent.getInstance().getTorrents().size();
        selectAll.performClick();
        action.performClick();
        popup(R.id.menu_rss_item_list_action_add_torrent);
        confirm();
        // caching is a static flag on the activity; the wait ends once it reads false.
        waitFor(() -> !RssItemListActivity.caching);
        assertEquals(engine + 1, Torrent.getInstance().getTorrents().size());

        action.performClick();
        // Deleting the cached torrents empties the cache; caching the selection again stores one
        // file, since only one item links to a .torrent.
        popup(R.id.menu_rss_item_list_action_delete_cached_torrent);
        confirm();
        assertEquals(0, RssTorrentCache.getInstance().getCount());
        selectAll.performClick();
        action.performClick();
        popup(R.id.menu_rss_item_list_action_cache_torrent);
        confirm();
        waitFor(() -> !RssItemListActivity.caching);
        assertEquals(1, RssTorrentCache.getInstance().getCount());

        // The torrent download path points to a folder under the app's files dir, and storage
        // permission is granted, so the download writes there.
        final File saved = new File(items.getFilesDir(), "torrents");
        saved.mkdirs();
        AppSettings.setStringPref("download_path_torrents", saved.getPath());
        shadowOf(items.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectAll.performClick();
        action.performClick();
        popup(R.id.menu_rss_item_list_action_download_torrent);
        confirm();
        // Waits until the file named after the item's title has the full length of the test
        // torrent.
        waitFor(() -> new File(saved, "Alpha one.torrent").length() == RssTestSupport.TORRENT.length());

        // The tab's right button opens the search dialog. "alpha" finds one item, and the result
        // list is titled with the query.
        find(main, RssFeedTabFragment.class).onRightButtonClick(null, 0);
        ((TextView) dialog().findViewById(R.id.editText)).setText("alpha");
        dialog().findViewById(R.id.btnOK).performClick();
        RssItemListActivity found = opened(main);
        assertEquals(1, found.adapter.getCount());
        assertEquals("alpha", found.getTitle());
    }

    /**
     * Builds the activity from the next intent the given activity started, runs it through setup,
     * and idles the looper.
     */
    static RssItemListActivity opened(FragmentActivity from) {
        RssItemListActivity items = Robolectric.buildActivity(RssItemListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return items;
    }

    @Test
    public void filtersAreAddedUpToTheLiteLimitEditedSortedRemovedAndListTheirMatches() throws Exception {
        feeds().insert(host.url("/feed.xml"), new RssFeed());
        MainActivity main = startRss();
        final RssFeedListFragment feedList = find(main, RssFeedListFragment.class);
        waitFor(() -> feedList.feeds.get(0).maxItems == 2);
        // Tab 1 holds the filter list.
        find(main, RssFeedHomeFragment.class).selectTab(1);
        RssFilterManager filters = find(main, RssFilterManager.class);
        ListView rows = filters.getView().findViewById(R.id.listView);

        filters.getView().findViewById(R.id.fab).performClick();
        Dialog edit = dialog();
        ((TextView) edit.findViewById(R.id.editTitle)).setText("Alphas");
        ((TextView) edit.findViewById(R.id.editFilter)).setText("a,!!beta");
        ((Spinner) edit.findViewById(R.id.spinnerFeed)).setSelection(1);
        // Notify is turned on. Auto-download is a paid feature, so in the lite edition its box
        // stays unchecked and the pro message shows.
        edit.findViewById(R.id.checkNotify).performClick();
        CheckBox auto = edit.findViewById(R.id.checkAutoDownload);
        auto.performClick();
        assertFalse(auto.isChecked());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.app_pro_feature_message)));
        edit.findViewById(R.id.btnOK).performClick();
        idle();
        // Row 0 is a battery-optimization notice, so filters start at row 1.
        assertEquals(main.getString(R.string.app_battery_optimization_on) + "|", texts(row(rows, 0)));
        assertEquals("Alphas|Keywords: a,!!beta|Feed: Test feed|Notify|", texts(row(rows, 1)));

        filters.getView().findViewById(R.id.fab).performClick();
        // A second filter runs into the lite limit.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.app_rss_feed_filter_lite_version_limit)));

        // Clicking the filter opens its matches in a new item list: only Alpha one here.
        row(rows, 1).findViewById(R.id.layoutContent).performClick();
        RssItemListActivity matches = opened(main);
        assertEquals("Alphas", matches.getTitle());
        assertEquals(1, matches.adapter.getCount());
        assertTrue(texts(row(matches.listView, 0)).startsWith("Alpha one|"));

        row(rows, 1).findViewById(R.id.layoutContent).performLongClick();
        edit = dialog();
        // With regular expressions on, "Beta.*" and all feeds selected, the match is Beta two
        // alone.
        edit.findViewById(R.id.checkRegExp).performClick();
        ((TextView) edit.findViewById(R.id.editFilter)).setText("Beta.*");
        ((Spinner) edit.findViewById(R.id.spinnerFeed)).setSelection(0);
        edit.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals("Alphas|Keywords: Beta.*|Feed: All feeds|Regular expression, Notify|", texts(row(rows, 1)));
        row(rows, 1).findViewById(R.id.layoutContent).performClick();
        matches = opened(main);
        assertEquals(1, matches.adapter.getCount());
        assertTrue(texts(row(matches.listView, 0)).startsWith("Beta two|"));

        // A third filter, "Aardvark", is written straight to storage and the list reloaded;
        // sorting with choose(0) then puts it first, in row 1.
        ArrayList<RssFilterItem> two = RssFilterManager.loadNotiItems(main);
        two.add(new RssFilterItem(-1, "Aardvark", "x", false, false, false, false));
        RssFilterManager.saveNotiItems(main, two);
        filters.reloadFilters();
        find(main, RssFeedHomeFragment.class).onSortClicked();
        idle();
        choose(0);
        assertTrue(texts(row(rows, 1)).startsWith("Aardvark|"));

        // choose(2) on Aardvark's menu, then the confirm, removes it, and Alphas is back in row 1.
        row(rows, 1).findViewById(R.id.btnControl).performClick();
        choose(2);
        confirm();
        assertEquals(1, RssFilterManager.loadNotiItems(main).size());
        assertTrue(texts(row(rows, 1)).startsWith("Alphas|"));
    }

    @Test
    public void feedsAndFiltersAreExportedAndImportedForBackup() throws Exception {
        // One feed gets a custom name, "Mine", so the export must carry display names.
        RssFeed named = new RssFeed();
        named.name = "Mine";
        feeds().insert(host.url("/feed.xml"), named);
        feeds().insert(host.url("/gone.xml"), new RssFeed());
        MainActivity main = startRss();
        // One filter tied to feed row 1 and one with -1 for all feeds, with different flags.
        RssFilterManager.saveNotiItems(main, new ArrayList<>(Arrays.asList(
                new RssFilterItem(1, "one", "alpha", false, true, false, true),
                new RssFilterItem(-1, "two", "Beta.*", true, false, true, false))));
        String feedJson = feeds().exportToJson();
        String filterJson = RssFeedManager.getInstance().exportFilters(main);

        // After every feed and filter is deleted, exportFilters has nothing to give and returns
        // null.
        for (RssFeed feed : feeds().listItems(null, false))
            feeds().deleteById(feed.rowId);
        RssFilterManager.saveNotiItems(main, new ArrayList<RssFilterItem>());
        assertNull(RssFeedManager.getInstance().exportFilters(main));

        // Importing both JSON texts restores the feeds and filters. Exporting them again gives the
        // same text as before.
        feeds().importFromJson(feedJson);
        RssFeedManager.getInstance().importFilters(main, filterJson);
        final RssFeedListFragment list = find(main, RssFeedListFragment.class);
        waitFor(() -> list.feeds.size() == 2 && list.feeds.get(0).maxItems == 2);
        assertEquals("Mine", list.feeds.get(0).getDisplayName());
        assertEquals(feedJson, feeds().exportToJson());
        assertEquals(filterJson, RssFeedManager.getInstance().exportFilters(main));
        assertEquals(2, find(main, RssFilterManager.class).filterItems.size());
        // After the import, the first stored filter's feed_rowid reads -1.
        assertEquals(-1, RssFilterManager.loadNotiItems(main).get(0).feed_rowid);

        // An entry with no filter text is not imported, so the export stays as it was.
        RssFeedManager.getInstance().importFilters(main, "[{\"title\":\"no filter\"}]");
        assertEquals(filterJson, RssFeedManager.getInstance().exportFilters(main));
    }

    /** The paid edition, for the one test that adds a second feed. */
    @Implements(AppUtils.class)
    public static class PaidEdition {
        /**
         * Replaces AppUtils.isLiteVersion so that it returns false for the test that declares this
         * shadow.
         */
        @Implementation
        protected static boolean isLiteVersion() {
            return false;
        }
    }

    /**
     * instrumentedPackages has Robolectric instrument AppUtils, so the PaidEdition shadow takes
     * effect.
     */
    @Test
    @Config(shadows = PaidEdition.class, instrumentedPackages = "com.priroren.zdownload.util.AppUtils")
    public void paidEditionAddsMoreFeedsButNotTheSameUrlTwice() throws Exception {
        MainActivity main = startRss();
        final RssFeedListFragment list = find(main, RssFeedListFragment.class);
        // feed.xml, then feed2.xml, then feed.xml again: the third add is refused with the
        // already-exists toast, so two feeds remain.
        for (String path : new String[]{"/feed.xml", "/feed2.xml", "/feed.xml"}) {
            list.getView().findViewById(R.id.fab).performClick();
            ((TextView) dialog().findViewById(R.id.editURL)).setText(host.url(path));
            dialog().findViewById(R.id.btnOK).performClick();
            idle();
        }
        assertEquals(main.getString(R.string.app_rss_add_already_exist), ShadowToast.getTextOfLatestToast());
        waitFor(() -> list.feeds.size() == 2);
    }
}
