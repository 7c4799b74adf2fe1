/*
 * Robolectric tests for the browser's rule helpers, checking only what each call returns or
 * stores. ZWebView's address normalising and web-address check, and BrowserFragment's downloadable
 * check, are called statically with fixed inputs. The ad-filter and history tests go through the
 * AdBlockManager and HistoryDatabase singletons and the AppSettings preferences. Because those
 * singletons outlive a single test, each of those two tests resets its own state at the end:
 * custom filters are emptied and history is cleared.
 */
package com.priroren.zdownload.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priroren.zdownload.setting.AppSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the browser's jobs rest on: address normalising, downloadable addresses, ad filters, history queries. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    @Test
    public void addressesKeepKnownSchemesHostsGetHttpAndOtherTextIsSearched() {
        // Blank input normalises to an empty string rather than becoming a search.
        assertEquals("", ZWebView.normalizeUrl("  "));
        assertEquals("about:blank", ZWebView.normalizeUrl("about:blank"));
        assertEquals("https://127.0.0.1/a", ZWebView.normalizeUrl(" https://127.0.0.1/a "));
        assertEquals("magnet:?xt=urn:btih:0", ZWebView.normalizeUrl("magnet:?xt=urn:btih:0"));
        assertEquals("file:///sdcard/a.html", ZWebView.normalizeUrl("file:///sdcard/a.html"));
        assertEquals("http://example.com/a?b=1", ZWebView.normalizeUrl("example.com/a?b=1"));
        // Text that is not an address becomes a search query: spaces turn into "+" and "&" is
        // percent-encoded as %26.
        assertEquals("http://www.google.com/search?q=two+words%26more", ZWebView.normalizeUrl("two words&more"));
        // A bare host with no dot is searched, not treated as an address.
        assertEquals("http://www.google.com/search?q=localhost", ZWebView.normalizeUrl("localhost"));
        assertTrue(ZWebView.isWebUrl("https://www.example.com/path?q=1&x=2"));
        assertFalse(ZWebView.isWebUrl("www.example.com"));
    }

    @Test
    public void onlyHttpAddressesThatAreNeitherApkNorYoutubeAreDownloadable() {
        assertTrue(BrowserFragment.isDownloadableUrl("http://127.0.0.1/a.zip"));
        // The scheme check ignores case.
        assertTrue(BrowserFragment.isDownloadableUrl("HTTPS://127.0.0.1/v"));
        assertFalse(BrowserFragment.isDownloadableUrl("ftp://127.0.0.1/a.zip"));
        assertFalse(BrowserFragment.isDownloadableUrl("data:image/png;base64,AA"));
        // The ".apk" suffix check ignores case too.
        assertFalse(BrowserFragment.isDownloadableUrl("https://127.0.0.1/app.APK"));
        assertFalse(BrowserFragment.isDownloadableUrl("https://m.youtube.com/watch?v=x"));
        assertFalse(BrowserFragment.isDownloadableUrl("https://youtu.be/x"));
    }

    @Test
    public void customFiltersMatchBeforeTheAssetListAndNothingMatchesWhileAdBlockIsOff() {
        AdBlockManager filters = AdBlockManager.getInstance();
        // Each line is trimmed and blank lines are dropped, so the stored preference holds two
        // lines, each ending in a newline.
        filters.setCustomFilters(" doubleclick \n\n/track/ ");
        assertEquals("doubleclick\n/track/\n", AppSettings.getStringPref("browser_custom_filter_list", ""));
        assertEquals("doubleclick", filters.findMatchingFilter("http://ad.doubleclick.net/x"));
        // "/adserver/" is not a custom filter, so this match comes from the built-in asset list,
        // which is tried after the custom filters.
        assertEquals("/adserver/", filters.findMatchingFilter("http://127.0.0.1/adserver/1"));
        assertNull(filters.findMatchingFilter("http://127.0.0.1/news"));
        assertTrue(filters.isAdUrl("http://127.0.0.1/track/1"));
        assertFalse("custom filters only", filters.isAdUrl("http://127.0.0.1/adserver/1"));
        // A match from the asset list does not make the address a popup.
        assertFalse(filters.isPopupUrl("http://127.0.0.1/adserver/1"));

        // With ad blocking turned off, both lookups miss, even for a custom filter.
        AppSettings.setBooleanPref("web_browser_ad_block_enable", false);
        assertNull(filters.findMatchingFilter("http://ad.doubleclick.net/x"));
        assertFalse(filters.isAdUrl("http://127.0.0.1/track/1"));
        // Empties the singleton's custom filters so later tests do not see them.
        filters.setCustomFilters("");
    }

    @Test
    public void historySearchMatchesTitleOrAddressNewestFirstAndAtMostTwenty() throws Exception {
        HistoryDatabase history = HistoryDatabase.getInstance();
        // The singleton database keeps entries between tests, so the test starts from an empty
        // history.
        history.clearAll();
        for (int i = 0; i < 25; i++)
            history.addEntry("Page " + i, "http://127.0.0.1/" + i);
        // Pausing for 2 ms gives the last entry a later time than the 25 pages, so "newest first"
        // has a single expected answer.
        Thread.sleep(2);
        history.addEntry("Other", "http://127.0.0.1/needle");

        // The upper-case query still matches the address, and the newest match comes first.
        assertEquals("Other", history.search("NEEDLE").get(0).title);
        List<HistoryItem> pages = history.search("Page");
        // All 25 "Page" entries match, but search returns at most 20.
        assertEquals(20, pages.size());
        // An empty query returns nothing, not everything.
        assertTrue(history.search("").isEmpty());
        assertEquals(3, history.getRecent(3).size());
        // getRecent returns the newest entry first.
        assertEquals("http://127.0.0.1/needle", history.getRecent(3).get(0).url);
        history.clearAll();
    }
}
