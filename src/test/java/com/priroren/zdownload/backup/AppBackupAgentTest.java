/*
 * Checks AppBackupAgent's own backup entities end to end. backup runs one onBackup pass from an
 * old state file to a new one and returns the entities Robolectric captured. The first test backs
 * up a bookmark, an RSS feed and an RSS filter, removes all three, replays the entities through
 * onRestore and finds each one back. The second test shows that a pass starting from the previous
 * pass's state file writes nothing until a bookmark changes.
 */
package com.priroren.zdownload.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.priroren.zdownload.browser.BookmarkDatabase;
import com.priroren.zdownload.rss.RssDatabaseHelper;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

/**
 * The backup agent's own entities: bookmarks, RSS feeds and RSS filters. (The settings go through the platform's
 * SharedPreferencesBackupHelper, whose native part the host lacks: its dispatcher throws once the agent hands on.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppBackupAgentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built through BackupAgentController so the agent gets a context and onCreate before use.
     */
    private final AppBackupAgent agent = BackupAgentController.of(new AppBackupAgent()).create().get();

    /** One backup pass from the state file old (empty on the first pass) to the state file state. */
    private List<BackupDataEntity> backup(File old, File state) throws Exception {
        // The old state file must exist before it can be opened read-only; on the first pass it is
        // empty.
        old.createNewFile();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        try {
            agent.onBackup(ParcelFileDescriptor.open(old, ParcelFileDescriptor.MODE_READ_ONLY), data,
                    ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        } catch (NullPointerException platformSettingsHelper) {
        }
        // The shadow keeps every entity written to this BackupDataOutput.
        return shadowOf(data).getEntities();
    }

    @Test
    public void bookmarksFeedsAndFiltersAreBackedUpAndRestored() throws Exception {
        BookmarkDatabase.getInstance().addBookmark("Saved page", "http://127.0.0.1/saved");
        RssFeed feed = new RssFeed();
        feed.name = "Feed";
        RssDatabaseHelper feeds = RssFeedManager.getInstance().getFilterStore();
        feeds.insert("http://127.0.0.1/feed.xml", feed);
        RssFeedManager.getInstance().importFilters(app, "[{\"title\":\"Weekly\",\"filter\":\"weekly\",\"regExp\":false,"
                + "\"notify\":true,\"auto_download\":false}]");
        List<BackupDataEntity> entities = backup(new File(app.getFilesDir(), "old"), new File(app.getFilesDir(), "state"));
        // Three entities come out of the first pass with bookmarks, a feed and a filter present.
        assertEquals(3, entities.size());

        // The bookmarks, the feed row and the noti_items.dat file are removed, so each item
        // checked after restore must come from the entities.
        BookmarkDatabase.getInstance().clearBookmarks();
        feeds.deleteById(feeds.findRowId("http://127.0.0.1/feed.xml"));
        new File(app.getFilesDir(), "noti_items.dat").delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities)
            input.addEntity(entity);
        // The captured entities are replayed in order, with 1 passed as the app version.
        agent.onRestore(input.build(), 1, ParcelFileDescriptor.open(new File(app.getFilesDir(), "restored"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        // Runs any work the restore posted to the main thread before the stores are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1/saved", BookmarkDatabase.getInstance().getBookmarks().get(0).url);
        assertNotNull(feeds.findByUrl("http://127.0.0.1/feed.xml"));
        assertTrue(RssFeedManager.getInstance().exportFilters(app).contains("\"Weekly\""));
    }

    @Test
    public void anUnchangedInstallIsNotWrittenAgain() throws Exception {
        BookmarkDatabase.getInstance().addBookmark("First", "http://127.0.0.1/first");
        File first = new File(app.getFilesDir(), "first");
        File second = new File(app.getFilesDir(), "second");
        assertTrue(backup(new File(app.getFilesDir(), "none"), first).size() > 0);
        // Nothing has changed since the first pass, so the second pass writes no entities.
        assertEquals(0, backup(first, second).size());

        BookmarkDatabase.getInstance().addBookmark("Second", "http://127.0.0.1/second");
        // A new bookmark makes a pass from the first state write again.
        assertTrue(backup(first, new File(app.getFilesDir(), "third")).size() > 0);
    }
}
