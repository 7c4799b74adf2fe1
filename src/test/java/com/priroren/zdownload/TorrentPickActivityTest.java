/*
 * Starts TorrentPickActivity with a VIEW intent, the way another app would, for four sources: a
 * file URI, a content URI served from a file, a content URI that only reports a file path, and a
 * magnet link. Before each test, a torrent named beta is written into a temporary folder and kept
 * in the static field shared. The two providers read that field, because Robolectric creates them
 * itself and gives them no other way to reach the test's file. open starts the activity, waits for
 * the add dialog, confirms it and expects the activity to finish. The tests then check that the
 * session holds the same single info hash whichever source was used.
 */
package com.priroren.zdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.download.TorrentAddDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** TorrentPickActivity, as other apps start it with a .torrent file, a content URI or a magnet link. */
@RunWith(RobolectricTestRunner.class)
public class TorrentPickActivityTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static so the provider instances Robolectric builds can reach the file written in reset.
     */
    static File shared;

    /** Another app's provider handing out a .torrent it keeps. */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The remaining members do nothing; only openFile is exercised.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Another app's provider that gives only the file's path ("my beta.torrent" beside shared) and opens no file. */
    public static class PathProvider extends ContentProvider {
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
            cursor.addRow(new Object[] { new File(shared.getParentFile(), "my beta.torrent").getPath() });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void reset() throws Exception {
        // Clears what TestTorrents keeps between tests, then writes the torrent named beta. The
        // numbers are passed to TestTorrents.write as it expects them.
        TestTorrents.reset();
        shared = TestTorrents.write(tmp.getRoot(), "beta", 1000, 2000);
    }

    private void open(Uri uri) throws Exception {
        // Every source arrives through the same ACTION_VIEW intent; only the URI differs.
        TorrentPickActivity activity = Robolectric.buildActivity(TorrentPickActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Waits up to 1200 for the activity's background read to produce the add dialog.
        TestTorrents.settle(1200);
        TorrentAddDialog add = TestTorrents.find(activity, TorrentAddDialog.class);
        // The add dialog shows the torrent's name, read from the file or the link.
        assertEquals("beta", ((TextView) add.getView().findViewById(R.id.textName)).getText().toString());
        add.getView().findViewById(R.id.btnOK).performClick();
        TestTorrents.idle();
        // Confirming the dialog closes the pick activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTorrentFileIsAddedWithAMessage() throws Exception {
        open(Uri.fromFile(shared));
        // The single hash in the session is the one the magnet-link test passes explicitly, so
        // every source resolves to the same torrent.
        assertEquals("[b44c15d826aca61a7e873aa08392b8cc2d151d66]", Torrent.getInstance().getTorrents().toString());
        // The confirmation toast ends with the torrent's name.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("beta"));
    }

    @Test
    public void aContentUriIsCopiedAndAdded() throws Exception {
        // Registers the provider under the authority used in the content URI below.
        Robolectric.setupContentProvider(Provider.class, "other.app.files");
        open(Uri.parse("content://other.app.files/beta.torrent"));
        assertEquals("[b44c15d826aca61a7e873aa08392b8cc2d151d66]", Torrent.getInstance().getTorrents().toString());
    }

    @Test
    public void aContentUriThatGivesOnlyAFilePathIsReadFromThatFile() throws Exception {
        // PathProvider reports this copied path, so the torrent can only be read from the file on
        // disk.
        Files.copy(shared.toPath(), new File(shared.getParentFile(), "my beta.torrent").toPath());
        Robolectric.setupContentProvider(PathProvider.class, "other.app.paths");
        open(Uri.parse("content://other.app.paths/external/file/7"));
        assertEquals("[b44c15d826aca61a7e873aa08392b8cc2d151d66]", Torrent.getInstance().getTorrents().toString());
    }

    @Test
    public void aMagnetLinkIsAdded() throws Exception {
        open(Uri.parse("magnet:?xt=urn:btih:b44c15d826aca61a7e873aa08392b8cc2d151d66&dn=beta"));
        assertEquals("[b44c15d826aca61a7e873aa08392b8cc2d151d66]", Torrent.getInstance().getTorrents().toString());
    }
}
