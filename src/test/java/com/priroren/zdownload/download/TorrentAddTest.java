/*
 * Robolectric tests that drive the downloads tab's add buttons and the torrent add dialog, then
 * check the torrent engine's status for the added hash. Before each test, start opens the main
 * activity on the downloads menu and writes beta.torrent into a temporary folder. pick feeds the
 * FAB's torrent picker, addDialog waits for the dialog, and status reads the engine's map for a
 * hash. Each UI step is followed by idle or settle so that posted work has run before the
 * assertions read views or engine state.
 */
package com.priroren.zdownload.download;

import static com.priroren.zdownload.download.TestTorrents.dialog;
import static com.priroren.zdownload.download.TestTorrents.find;
import static com.priroren.zdownload.download.TestTorrents.idle;
import static com.priroren.zdownload.download.TestTorrents.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.BaseFileListFragment;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.filemanager.TorrentFileBrowser;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding torrents from the downloads screen's FAB: .torrent files, a magnet link, a URL; the add dialog's choices. */
@RunWith(RobolectricTestRunner.class)
public class TorrentAddTest {

    /**
     * Gives each test a fresh folder for the .torrent files it writes and for save folders, so
     * tests do not see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity activity;
    File beta;

    @Before
    public void start() throws Exception {
        // Opens the app on the downloads screen, whose first tab holds the FAB actions the tests
        // click.
        activity = TestTorrents.startMenu("downloads");
        // beta is reused by later tests: the duplicate and group tests open it directly, and the
        // URL test serves its bytes over HTTP.
        beta = TestTorrents.write(tmp.getRoot(), "beta", 1000, 2000);
    }

    /**
     * Clicks a FAB item found inside the first tab's view, then runs the posted work so the picker
     * or dialog it opens exists before the caller looks for it.
     */
    private void fab(int id) {
        TestTorrents.tab(activity, 0).getView().findViewById(id).performClick();
        idle();
    }

    /** The FAB's torrent picker on the test folder, with the rows of names ticked, then OK. */
    private void pick(String... names) throws Exception {
        // Points the picker's start folder at the temporary folder, so the browser lists the
        // .torrent files the test wrote there.
        PreferenceStore.putString(activity, "select_torrents_path", tmp.getRoot().getPath());
        fab(R.id.fabItemAddTorrents);
        settle(500);
        // The browser is looked up only after settle(500) has given the picker time to list the
        // folder.
        TorrentFileBrowser browser = find(activity, TorrentFileBrowser.class);
        ListView list = browser.getView().findViewById(R.id.listView);
        // Builds each row from the adapter rather than from the laid-out list. A row is clicked
        // once for every name that matches its title, so a name that appears twice in names ticks
        // the same row twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (String name : names) {
                if (((TextView) row.findViewById(R.id.textTitle)).getText().toString().equals(name))
                    row.performClick();
            }
        }
        // With two or more names the torrents are added without the add dialog, as
        // severalTorrentFilesAreAddedAtOnceAndADuplicateOffersItsTrackers asserts.
        browser.getView().findViewById(R.id.btnOK).performClick();
        idle();
    }

    /** The add dialog once its OK button is enabled (the lite edition waits a second). */
    private TorrentAddDialog addDialog() throws Exception {
        // Waits 1200 ms, just over the one second the lite edition holds OK disabled, before
        // looking up the dialog.
        settle(1200);
        return find(activity, TorrentAddDialog.class);
    }

    /**
     * The engine keys its status map by the 40-character hex info hash. Keys read by these tests
     * are is_paused, sequential_download, total_wanted and save_path.
     */
    private Map<String, Object> status(String hash) {
        return Torrent.getInstance().getTorrentStatusWithHash(hash);
    }

    @Test
    public void oneTorrentFileOpensTheDialogAndAddsTheCheckedFilesPaused() throws Exception {
        pick("beta.torrent");
        TorrentAddDialog add = addDialog();
        View view = add.getView();
        assertEquals("beta", ((TextView) view.findViewById(R.id.textName)).getText().toString());
        String info = ((TextView) view.findViewById(R.id.textInfo)).getText().toString();
        assertTrue(info, info.contains("Hash: b44c15d826aca61a7e873aa08392b8cc2d151d66"));
        // 2.9 KB is 3000 bytes / 1024 ≈ 2.93, which matches the 1000 and 2000 byte files implied
        // by total_wanted of 2000 once f1 is unticked.
        assertEquals("File: 2 / 2\nSize: 2.9 KB / 2.9 KB", ((TextView) view.findViewById(R.id.textCount)).getText().toString());

        view.findViewById(R.id.btnSelectFile).performClick();
        idle();
        FileListFragment files = find(activity, FileListFragment.class);
        // Row 0 is clicked first. After that, position 2 holds f1, as the next assertion checks.
        files.fileListView.getAdapter().getView(0, null, files.fileListView).performClick();
        View second = files.fileListView.getAdapter().getView(2, null, files.fileListView);
        assertEquals("f1 is the torrent's first file", "f1", ((TextView) second.findViewById(R.id.textTitle)).getText().toString());
        // Unticking f1 leaves one file of 2000 bytes: 2000 / 1024 ≈ 1.95, shown as 2.0 KB.
        second.findViewById(R.id.checkBox).performClick();
        files.getView().findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals("File: 1 / 2\nSize: 2.0 KB / 2.9 KB", ((TextView) view.findViewById(R.id.textCount)).getText().toString());

        File folder = tmp.newFolder("downloads");
        view.findViewById(R.id.btnSelectFolder).performClick();
        idle();
        // Navigates the chooser straight to the new folder instead of tapping through rows, then
        // confirms it with the chooser dialog's OK.
        find(activity, BaseFileListFragment.class).navigateTo(folder.getPath());
        idle();
        find(activity, FileChooserDialog.class).getView().findViewById(R.id.btnOK).performClick();
        idle();
        ((CheckBox) view.findViewById(R.id.checkPause)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.checkSequenceDownload)).setChecked(false);
        // The pause and sequential boxes are set just before OK; the status map then shows
        // is_paused true and sequential_download false.
        view.findViewById(R.id.btnOK).performClick();
        idle();
        String hash = "b44c15d826aca61a7e873aa08392b8cc2d151d66";
        assertEquals(true, status(hash).get("is_paused"));
        assertEquals(false, status(hash).get("sequential_download"));
        // total_wanted counts only the ticked file's bytes, so unticking f1 brings it down from
        // 3000 to 2000.
        assertEquals(2000L, status(hash).get("total_wanted"));
        assertEquals(folder.getPath(), status(hash).get("save_path"));
    }

    @Test
    public void severalTorrentFilesAreAddedAtOnceAndADuplicateOffersItsTrackers() throws Exception {
        TestTorrents.write(tmp.getRoot(), "alpha", 1000);
        pick("alpha.torrent", "beta.torrent");
        assertEquals(2, Torrent.getInstance().getTorrents().size());
        // With two torrents picked, both are added at once and no add dialog is left open.
        assertEquals(null, find(activity, TorrentAddDialog.class));

        // Clears beta's trackers, so the count after the duplicate prompt shows only what the
        // prompt added back.
        Torrent.getInstance().replaceTorrentTrackers("b44c15d826aca61a7e873aa08392b8cc2d151d66", "");
        TorrentAddDialog.showDialog(activity, beta.getPath(), null, false);
        idle();
        // Adding a hash that is already in the engine does not open the add dialog; it asks
        // whether to take the duplicate's trackers instead.
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals(activity.getString(R.string.app_confirm_torrent_duplicated),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<?> trackers = (List<?>) Torrent.getInstance().getTorrentTrackers("b44c15d826aca61a7e873aa08392b8cc2d151d66").get("trackers");
        // Accepting puts back one tracker taken from beta.torrent, and the torrent count stays at
        // two, so no second copy is added.
        assertEquals(1, trackers.size());
        assertEquals(2, Torrent.getInstance().getTorrents().size());
    }

    @Test
    public void aMagnetLinkFromTheClipboardIsAddedAndListed() throws Exception {
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=gamma";
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", magnet));
        // The magnet dialog is filled in from the clipboard, which is why the link is placed there
        // first.
        fab(R.id.fabItemAddMagnet);
        assertEquals(magnet, ((TextView) dialog().findViewById(R.id.editText)).getText().toString());
        dialog().findViewById(R.id.btnOK).performClick();
        // The display name gamma comes from the link's dn parameter.
        TorrentAddDialog add = addDialog();
        assertEquals("gamma", ((TextView) add.getView().findViewById(R.id.textName)).getText().toString());
        ((CheckBox) add.getView().findViewById(R.id.checkPause)).setChecked(true);
        add.getView().findViewById(R.id.btnOK).performClick();
        // Waits 2.1 seconds after OK before reading the engine status and the tab's list.
        settle(2100);

        String hash = "0123456789abcdef0123456789abcdef01234567";
        assertEquals(true, status(hash).get("is_paused"));
        // The hash is read from the link's btih part, and the downloads tab's hashes list must
        // show the new torrent.
        assertTrue(TestTorrents.tab(activity, 0).hashes.contains(hash));
    }

    @Test
    public void aTorrentUrlIsFetchedOverHttpIntoTheAddDialog() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(beta.toPath()))));
        // Binds to loopback with port 0, so the system picks a free port; the URL is built from
        // getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/files/beta.torrent";
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
            fab(R.id.fabItemAddUrl);
            dialog().findViewById(R.id.btnOK).performClick();
            TorrentAddDialog add = addDialog();
            // takeRequest blocks until the fetch has reached the server, and the path shows the
            // URL was used as pasted.
            assertEquals("/files/beta.torrent", server.takeRequest().getRequestUrl().encodedPath());
            assertEquals("beta", ((TextView) add.getView().findViewById(R.id.textName)).getText().toString());
            add.getView().findViewById(R.id.btnOK).performClick();
            // The count is checked straight after OK, with no idle step in between.
            assertEquals(1, Torrent.getInstance().getTorrents().size());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aChosenGroupIsTheSaveFolder() throws Exception {
        // A relative group: its folder sits under the download path, as the save_path assertion at
        // the end shows.
        GroupItem movies = new GroupItem("Movies", 0, "Movies", null, true);
        GroupManager.getInstance().addGroup(movies);
        // Makes the group's folder on disk before the add dialog opens.
        new File(movies.getDisplayPath()).mkdirs();
        TorrentAddDialog.showDialog(activity, beta.getPath(), null, false);
        View view = addDialog().getView();
        view.findViewById(R.id.layoutFolderGroup).performClick();
        idle();
        // Picks entry 1 of the group list, which the next assertion confirms is Movies.
        TestTorrents.choose(1);
        assertEquals("Movies", ((TextView) view.findViewById(R.id.textGroup)).getText().toString());
        // Once a group is chosen, the manual folder button is disabled, so the save folder comes
        // from the group alone.
        assertFalse(view.findViewById(R.id.btnSelectFolder).isEnabled());
        view.findViewById(R.id.btnOK).performClick();
        assertEquals(AppSettings.getInstance().getDownloadPath() + "/Movies", status("b44c15d826aca61a7e873aa08392b8cc2d151d66").get("save_path"));
    }
}
