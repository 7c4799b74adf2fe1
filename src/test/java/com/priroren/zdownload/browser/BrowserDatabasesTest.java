/*
 * Calls the browser's bookmark, history and password database singletons directly, without any
 * screen. Bookmarks keep one row per URL, are listed by title and survive a JSON export and
 * import. History keeps one row per URL with the newest first and leaves out about:blank. Saved
 * passwords are found by the host of any address on that site and are not stored in plain text.
 */
package com.priroren.zdownload.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priroren.zdownload.util.AppUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browser's bookmark, history and password databases. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDatabasesTest {

    @Before
    public void context() {
        // The database singletons below are used only after AppUtils has the application context.
        AppUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bookmarksAddEditDeleteAndRoundTripThroughExport() throws Exception {
        BookmarkDatabase bookmarks = BookmarkDatabase.getInstance();
        bookmarks.clearBookmarks();
        bookmarks.addBookmark("Beta", "http://b.example/");
        bookmarks.addBookmark("Alpha", "http://a.example/");
        // A second bookmark for an existing URL replaces the earlier row, and its title "Alpha
        // again" still sorts before "Beta".
        bookmarks.addBookmark("Alpha again", "http://a.example/");

        List<HistoryItem> list = bookmarks.getBookmarks();
        assertEquals("one row per url, by title", 2, list.size());
        assertEquals("Alpha again", list.get(0).title);
        // The index field of a listed item serves as the row id for update and delete.
        bookmarks.updateBookmark(list.get(1).index, "Beta 2", "http://b2.example/");
        assertEquals("http://b2.example/", bookmarks.getBookmarks().get(1).url);

        // The export is taken while both rows exist; importing it after clearBookmarks brings back
        // two.
        String exported = bookmarks.exportBookmarks();
        assertTrue(bookmarks.deleteBookmark(list.get(0).index));
        assertEquals(1, bookmarks.getBookmarkCount());
        bookmarks.clearBookmarks();
        bookmarks.importBookmarks(new org.json.JSONObject(exported));
        assertEquals(2, bookmarks.getBookmarkCount());
        bookmarks.clearBookmarks();
    }

    @Test
    public void historyKeepsOneRowPerUrlNewestFirstAndSearches() throws Exception {
        HistoryDatabase history = HistoryDatabase.getInstance();
        history.clearAll();
        history.addEntry("First", "http://a.example/");
        // The short sleeps give each entry a distinct time, so newest-first ordering is fixed.
        Thread.sleep(2);
        history.addEntry("Second", "http://b.example/");
        Thread.sleep(2);
        history.addEntry("First again", "http://a.example/");
        // about:blank is not recorded: only two rows come back.
        history.addEntry("blank", "about:blank");

        List<HistoryItem> recent = history.getRecent(10);
        assertEquals(2, recent.size());
        assertEquals("First again", recent.get(0).title);
        assertEquals("http://b.example/", recent.get(1).url);
        assertEquals(1, history.search("again").size());

        assertTrue(history.deleteById(recent.get(1).index));
        assertEquals(1, history.getCount());
        history.clearAll();
        assertEquals(0, history.getCount());
    }

    @Test
    public void passwordsAreFoundByHostAndStoredEncoded() {
        AuthDatabase auth = AuthDatabase.getInstance();
        auth.deleteAll();
        auth.insertAuth("https://site.example/", "user", "secret", "Site", false);

        // The lookup goes by host: a login page on the same site finds the entry saved for its
        // root, and another host finds nothing.
        AuthRecord record = auth.findByUrl("https://site.example/login");
        assertEquals("user", record.username);
        assertEquals("secret", record.password);
        assertFalse(record.disabled);
        assertNull(auth.findByUrl("https://other.example/"));

        // Reads the raw column to show that what is stored differs from the password given.
        android.database.Cursor c = auth.getReadableDatabase().rawQuery("SELECT password FROM "
                + "auth", null);
        assertTrue(c.moveToFirst());
        assertFalse("stored as given", "secret".equals(c.getString(0)));
        c.close();

        // Disabling and deleting take the host string rather than a full URL.
        auth.setDisabled("site.example", true);
        assertTrue(auth.isDisabled("site.example"));
        auth.deleteByUrl("site.example");
        assertEquals(0, auth.getCount());
    }
}
