/*
 * Tests the RSS reader and the two stores that RssFeedManager hands out: the feed store (feeds)
 * and the item cache (cache). The reader tests serve XML from a loopback MockWebServer and run
 * RssReader on the test thread through read. They then check the parsed feed, what was stored for
 * its URL, and how a failing fetch is recorded. The filter, retention and duplicate tests put
 * items straight into the cache with item. They compare the titles that searchItems returns, in
 * order, through titles.
 */
package com.priroren.zdownload.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feed reading, keyword and regex filters, retention and duplicates in the two RSS stores. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
    /**
     * Both stores come from the RssFeedManager singleton, so the tests use the same instances the
     * app's code reaches.
     */
    final RssDatabaseHelper feeds = RssFeedManager.getInstance().getFilterStore();
    final TorrentDatabase cache = RssFeedManager.getInstance().getCache();

    /** Reads a feed as the app does, on this thread, and hands back what the reader reported. */
    static Object[] read(String url) {
        // The callback is a lambda, so it reports through a two-slot array: index 0 gets the feed,
        // index 1 the error, and a slot stays null when the reader passes null for it.
        final Object[] result = new Object[2];
        // Calling run() instead of starting a thread keeps the read on the caller's thread, so the
        // asserts after read see what the callback stored.
        new RssReader(RuntimeEnvironment.getApplication(), url, "", null, (feed, error) -> {
            result[0] = feed;
            result[1] = error;
        }).run();
        return result;
    }

    /**
     * Only guid and title are set, which is all that cache.insertItem needs in the filter,
     * retention and duplicate tests.
     */
    static RssItem item(String guid, String title) {
        RssItem item = new RssItem();
        item.guid = guid;
        item.title = title;
        return item;
    }

    /**
     * The titles keep the list order, so comparing the toString output also checks the order in
     * which searchItems returns items.
     */
    static List<String> titles(List<RssItem> items) {
        List<String> titles = new ArrayList<>();
        for (RssItem item : items)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void readerParsesChannelAndItemsStoresThemUnderTheFeedAndRecordsErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        // This body has escaped entities in text and a raw & in a link query. Item one has an
        // audio enclosure beside a contentLength. Item two has a torrent enclosure with a
        // non-numeric length, plus infoHash and magnetURI.
        server.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?>\n<rss><channel><title>T &amp; U</title>"
                + "<link>http://127.0.0.1/site</link><language>en</language>\n<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>\n"
                + "<item><title>One &#60;b&#62;</title><link>http://127.0.0.1/one.torrent?a=1&b=2</link>"
                + "<enclosure type=\"audio/mpeg\" url=\"http://127.0.0.1/x.mp3\" length=\"9\"/>"
                + "<contentLength>1234</contentLength><pubDate>Wed, 11 Jun 2003 04:00:00 GMT</pubDate></item>\n"
                + "<item><title>Two</title><enclosure type=\"application/x-bittorrent\" url=\"http://127.0.0.1/two.torrent\" length=\"x\"/>"
                + "<link>http://127.0.0.1/two</link><infoHash>abcd</infoHash><magnetURI>magnet:?xt=urn:btih:abcd</magnetURI></item>\n"
                + "</channel></rss>"));
        // The second queued answer is a 404, used by the repeat read further down to test the
        // error path against the feed already stored.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "http://127.0.0.1:" + server.getPort() + "/feed";
        // The feed is registered first so that findByUrl below has a row for this URL.
        feeds.insert(url, new RssFeed());

        RssFeed feed = (RssFeed) read(url)[0];
        assertEquals("T & U", feed.title);
        assertEquals("http://127.0.0.1/site", feed.link);
        assertEquals("en", feed.language);
        // This is the channel pubDate in epoch milliseconds; the item date below is one day later,
        // 1055304000000 - 1055217600000 = 86400000.
        assertEquals(1055217600000L, feed.pubDate);
        RssItem one = feed.items.get(0);
        assertEquals("One <b>", one.title);
        // Item one has no bittorrent enclosure, and the test expects its link, with the raw &b=2
        // kept, as torrent_url.
        assertEquals("http://127.0.0.1/one.torrent?a=1&b=2", one.torrent_url);
        // The length is taken from contentLength (1234), not from the audio enclosure's length of
        // 9.
        assertEquals(1234, one.length);
        assertEquals(1055304000000L, one.pub_date);
        RssItem two = feed.items.get(1);
        assertEquals("http://127.0.0.1/two.torrent", two.torrent_url);
        assertEquals("http://127.0.0.1/two", two.link);
        // The length attribute "x" is not a number, and the expected length is 0.
        assertEquals(0, two.length);
        assertEquals("magnet:?xt=urn:btih:abcd", two.getMagnetUrl());

        RssFeed stored = feeds.findByUrl(url);
        assertEquals("T & U", stored.getDisplayName());
        // maxItems is expected to equal the two items this read delivered.
        assertEquals(2, stored.maxItems);
        assertTrue(stored.updateTime > 0);
        // Cached items are keyed by the MD5 of the feed URL, and both items land under that key.
        assertEquals(2, cache.countByKey(CommonUtils.md5(url)));
        // Searching by the stored row id finds both items, so they are tied to this feed. Passing
        // true limits the search to items not yet marked checked.
        assertEquals(2, new RssFilterItem(stored.rowId, "", "%", false, false, false, false).searchItems(stored.rowId, -1, true).size());
        // Item two has no guid element, so its guid becomes the MD5 of its infoHash.
        assertEquals(CommonUtils.md5("abcd"), two.guid);

        // The 404 read returns no feed and an error. It leaves a non-empty lastError on the feed
        // row and keeps the two cached items.
        Object[] failed = read(url);
        assertNull(failed[0]);
        assertTrue(failed[1] != null);
        assertFalse(feeds.findByUrl(url).lastError.isEmpty());
        assertEquals(2, cache.countByKey(CommonUtils.md5(url)));
        server.shutdown();
    }

    @Test
    public void readerKeepsLineBreaksAndDecodesXmlEntitiesOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        // The channel title uses &lt; and &quot;, the item title holds a raw newline, and the
        // enclosure's attributes are split across lines.
        server.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?>\n<rss><channel><title>Tom &lt;3 &quot;Jerry&quot;</title>\n"
                + "<item><title>Line one\nline two</title><enclosure type=\"application/x-bittorrent\"\n"
                + "url=\"http://127.0.0.1/t.torrent\" length=\"3\"/></item>\n</channel></rss>"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "http://127.0.0.1:" + server.getPort() + "/feed";
        feeds.insert(url, new RssFeed());

        Object[] result = read(url);
        assertNull(result[1]);
        RssFeed feed = (RssFeed) result[0];
        // Entities are decoded a single time, so &lt;3 ends as the text <3 and nothing is decoded
        // again.
        assertEquals("Tom <3 \"Jerry\"", feed.title);
        assertEquals("Line one\nline two", feed.items.get(0).title);
        assertEquals("http://127.0.0.1/t.torrent", feed.items.get(0).torrent_url);
        server.shutdown();
    }

    @Test
    public void aTorrentUrlsQueryIsSentAsGiven() throws Exception {
        // RssTestSupport answers every path that starts with /a.torrent, so the query string does
        // not change the response.
        RssTestSupport host = new RssTestSupport();
        // The callback does nothing; the test only checks which request reaches the server.
        RssTorrentCache.getInstance().download(host.url("/a.torrent?name=a%2Bb&x=%2541"), null, false, new RssTorrentCache.DownloadCallback() {
            public void onProgress(long currentSize, long totalSize) {}
            public void onComplete(String url, File file, Throwable error) {}
        });
        // takeRequest waits up to ten seconds and returns null on timeout, in which case getPath
        // throws.
        RecordedRequest request = host.server.takeRequest(10, TimeUnit.SECONDS);
        // The path must arrive as written: %2B is not turned into + and %2541 is not decoded to
        // %41.
        assertEquals("/a.torrent?name=a%2Bb&x=%2541", request.getPath());
        host.server.shutdown();
    }

    @Test
    public void keywordsNeedEveryWordAndNoExcludedOneRegexMustMatchTheWholeTitle() {
        // Two items go under key k1 with feed id 1, and one under k2 with feed id 2.
        SQLiteDatabase db = cache.getWritableDatabase();
        cache.insertItem(db, "k1", item("1", "Show S01E01 720p"), 1);
        cache.insertItem(db, "k1", item("2", "Show S01E02 1080p"), 1);
        cache.insertItem(db, "k2", item("3", "Other show 720p"), 2);

        // All comma-separated words must appear, case ignored. The expected order puts the item
        // inserted last first.
        assertEquals(titles(filter("show,720p", false).searchItems(-1, -1, false)).toString(), "[Other show 720p, Show S01E01 720p]");
        // A word prefixed with !! excludes titles that contain it; SHOW still matches "show" and
        // "Show".
        assertEquals("[Show S01E02 1080p]", titles(filter("SHOW,!!720p", false).searchItems(-1, -1, false)).toString());
        // A space after the comma makes no difference to the result.
        assertEquals("[Show S01E02 1080p]", titles(filter("show, !!720p", false).searchItems(-1, -1, false)).toString());
        // A filter with only an excluded word returns every item without that word.
        assertEquals("[Other show 720p]", titles(filter("!!S01", false).searchItems(-1, -1, false)).toString());
        // A first argument of 1 limits the search to feed id 1, which leaves only S01E01 of the
        // two keyword matches.
        assertEquals("[Show S01E01 720p]", titles(filter("show,720p", false).searchItems(1, -1, false)).toString());
        // In regex mode the pattern matches both S01E0x titles in full, while "Other show 720p"
        // does not match.
        assertEquals("[Show S01E02 1080p, Show S01E01 720p]", titles(filter("Show S01E0\\d.*", false, true).searchItems(-1, -1, false)).toString());
        // "Show" is a substring of every title but matches none of them whole, so regex mode
        // requires a full-title match.
        assertEquals("[]", titles(filter("Show", false, true).searchItems(-1, -1, false)).toString());

        // A time one minute ahead returns nothing, because every item was added before it.
        assertEquals(0, filter("show", false).searchItems(-1, System.currentTimeMillis() + 60000, false).size());
        // Passing -1 marks the items of both feeds checked, since only the item inserted
        // afterwards is found below.
        cache.updateNotiChecked(-1, true);
        cache.insertItem(cache.getWritableDatabase(), "k2", item("4", "Other show 1080p"), 2);
        // With true, the search skips checked items, which leaves only the item added after the
        // update.
        assertEquals("[Other show 1080p]", titles(filter("show", false).searchItems(-1, -1, true)).toString());
        assertEquals("[Other show 1080p]", titles(filter(".*show.*", false, true).searchItems(-1, -1, true)).toString());
    }

    /**
     * Builds a keyword filter with -1, an empty name and the last two flags false.
     */
    static RssFilterItem filter(String filter, boolean notify) {
        return filter(filter, notify, false);
    }

    /**
     * Same as the overload above, but regExp chooses between regex and keyword matching.
     */
    static RssFilterItem filter(String filter, boolean notify, boolean regExp) {
        return new RssFilterItem(-1, "", filter, regExp, notify, false, false);
    }

    @Test
    public void itemsOlderThanTheRetentionAreDroppedWithTheirSearchRows() {
        SQLiteDatabase db = cache.getWritableDatabase();
        cache.insertItem(db, "k", item("old", "Old one"), 1);
        cache.insertItem(db, "k", item("new", "New one"), 1);
        // Backdates the "old" row by two days through SQL on the reg_date column of the torrent
        // table.
        db.execSQL("UPDATE torrent SET reg_date=? WHERE guid=?", new Object[]{System.currentTimeMillis() - 2 * 86400000L, "old"});

        // With the setting at 0 nothing is dropped. At 3, a two-day-old item survives, and at 1 it
        // is deleted.
        AppSettings.setStringPref("rss_feed_keep_rss_items", "0");
        cache.deleteOldItems(RuntimeEnvironment.getApplication(), db);
        assertEquals(2, cache.countByKey("k"));
        AppSettings.setStringPref("rss_feed_keep_rss_items", "3");
        cache.deleteOldItems(RuntimeEnvironment.getApplication(), db);
        assertEquals(2, cache.countByKey("k"));
        AppSettings.setStringPref("rss_feed_keep_rss_items", "1");
        cache.deleteOldItems(RuntimeEnvironment.getApplication(), db);
        assertEquals(1, cache.countByKey("k"));
        // The search no longer finds "Old one", so its search row was removed with it.
        assertEquals("[New one]", titles(filter("one", false).searchItems(-1, -1, false)).toString());
    }

    @Test
    public void aFeedUrlAndAnItemGuidAreStoredOnce() {
        assertTrue(feeds.insert("http://127.0.0.1/a", new RssFeed()) > 0);
        long b = feeds.insert("http://127.0.0.1/b", new RssFeed());
        // A URL that is already stored makes insert return -2 rather than a row id.
        assertEquals(-2, feeds.insert("http://127.0.0.1/a", new RssFeed()));
        // updateUrl refuses to move feed b onto a URL that feed a already holds.
        assertFalse(feeds.updateUrl(b, "http://127.0.0.1/a"));
        assertEquals(2, feeds.count());

        SQLiteDatabase db = cache.getWritableDatabase();
        // Six inserts leave three rows, and the repeated guid g is stored once. The count alone
        // does not show which of the title-only inserts are dropped.
        cache.insertItem(db, "k", item("g", "First"), 1);
        cache.insertItem(db, "k", item("g", "Again"), 1);
        RssItem hashed = item("", "Same title");
        hashed.hash = "h";
        cache.insertItem(db, "k", hashed, 1);
        cache.insertItem(db, "k", item("", "Same title"), 1);
        cache.insertItem(db, "k", item("", "Same title"), 1);
        cache.insertItem(db, "k", item("x", ""), 1);
        assertEquals(3, cache.countByKey("k"));
        // insertItem writes the derived guid back into the item it is given: here the MD5 of its
        // hash, since its guid was empty.
        assertEquals(CommonUtils.md5("h"), hashed.guid);
    }
}
