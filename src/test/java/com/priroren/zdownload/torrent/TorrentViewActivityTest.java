/*
 * Opens the torrent details screen for one test torrent, which TestTorrents writes into a
 * temporary folder and adds to the engine. The tests then press the header buttons, the action
 * menu and the controls in each tab, and check each effect through the engine's status and file
 * maps. open() resets TestTorrents first, so the engine holds only this torrent, and it waits with
 * settle() before looking up the details fragment.
 */
package com.priroren.zdownload.torrent;

import static com.priroren.zdownload.download.TestTorrents.choose;
import static com.priroren.zdownload.download.TestTorrents.dialog;
import static com.priroren.zdownload.download.TestTorrents.find;
import static com.priroren.zdownload.download.TestTorrents.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.filemanager.BaseFileListFragment;
import com.priroren.zdownload.filemanager.FileChooserDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A torrent's details (TorrentViewActivity with extra "hash", as a downloads row opens it): header, menu, tabs. */
@RunWith(RobolectricTestRunner.class)
public class TorrentViewActivityTest {

    /**
     * Info hash of the torrent added in open(); the activity is opened with it, and every status
     * query uses it.
     */
    static final String HASH = "b44c15d826aca61a7e873aa08392b8cc2d151d66";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TorrentViewActivity activity;
    TorrentDetailsFragment details;

    @Before
    public void open() throws Exception {
        TestTorrents.reset();
        // Writes a torrent named beta whose files are 1000 and 2000 bytes, f1 and f0 as the tests
        // show, and adds it with the temporary folder as its save path.
        Torrent.getInstance().addTorrents(Arrays.asList(TestTorrents.write(tmp.getRoot(), "beta", 1000, 2000)), tmp.getRoot().getPath(), true);
        activity = Robolectric.buildActivity(TorrentViewActivity.class, new Intent().putExtra("hash", HASH)).setup().get();
        // Lets the engine and the screen load the torrent before the fragment is looked up.
        TestTorrents.settle(200);
        details = find(activity, TorrentDetailsFragment.class);
    }

    private Map<String, Object> status() {
        return Torrent.getInstance().getTorrentStatusWithHash(HASH);
    }

    private void action(int index) {
        // Opens the action menu and picks the entry at the given index. Entries are chosen by
        // position, so reordering the menu changes which action each test runs.
        activity.findViewById(R.id.btnAction).performClick();
        idle();
        choose(index);
    }

    /** Row position of a tab's list, as its adapter binds it. */
    private View row(ListView list, int position) {
        // Binds a fresh row through the adapter, so the checked views reflect the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void headerPausesResumesAndTheMenuActsOnTheTorrent() throws Exception {
        assertEquals("beta", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        // The resume button toggles: the first click pauses the torrent, and the second resumes
        // it.
        activity.findViewById(R.id.btnResume).performClick();
        assertEquals(true, status().get("is_paused"));
        activity.findViewById(R.id.btnResume).performClick();
        assertEquals(false, status().get("is_paused"));

        action(0);
        ((TextView) dialog().findViewById(R.id.editText)).setText("http://127.0.0.1:2/a\nhttp://127.0.0.1:3/b\n");
        dialog().findViewById(R.id.btnOK).performClick();
        assertEquals(2, status().get("num_tracker"));

        File data = new File(tmp.getRoot(), "beta");
        data.mkdirs();
        // Both files are written at their full sizes, so the recheck that action 1 starts finds
        // all the data and progress reaches 1.
        Files.write(new File(data, "f1").toPath(), new byte[1000]);
        Files.write(new File(data, "f0").toPath(), new byte[2000]);
        action(1);
        assertEquals(1f, status().get("progress"));

        // Action 3 shares the torrent's magnet link through ACTION_SEND.
        action(3);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("magnet:?xt=urn:btih:" + HASH));

        action(4);
        // Action 4 opens the speed limit dialog, whose upload rate reads unlimited by default.
        assertEquals(activity.getString(R.string.app_setting_unlimited), ((TextView) dialog().findViewById(R.id.textUploadRate)).getText().toString());
        dialog().dismiss();

        activity.findViewById(R.id.btnDelete).performClick();
        idle();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Torrent.getInstance().getTorrents().isEmpty());
        assertTrue("the screen closes with its torrent", activity.isFinishing());
    }

    @Test
    public void infoTabMovesTheSavePathAndSetsSequential() throws Exception {
        TorrentInfoFragment info = (TorrentInfoFragment) details.getTabFragment(0);
        // Row 3 of the info tab holds the sequential download checkbox; changing it is written
        // straight to the engine.
        CheckBox sequential = row(info.listView, 3).findViewById(R.id.check);
        sequential.setChecked(!sequential.isChecked());
        assertEquals(sequential.isChecked(), status().get("sequential_download"));

        File target = tmp.newFolder("moved");
        // Row 2's button opens a folder chooser. Navigating its file list to the target and
        // pressing OK moves the save path, and row 2's description then shows the new path.
        row(info.listView, 2).findViewById(R.id.btnControl).performClick();
        idle();
        FileChooserDialog chooser = find(activity, FileChooserDialog.class);
        find(activity, BaseFileListFragment.class).navigateTo(target.getPath());
        idle();
        chooser.getView().findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(target.getPath(), status().get("save_path"));
        assertEquals(target.getPath(), ((TextView) row(info.listView, 2).findViewById(R.id.textDesc)).getText().toString());
    }

    @Test
    public void filesTabSkipsAFileAndOpensOne() throws Exception {
        details.selectTab(1);
        idle();
        TorrentFileTreeFragment files = (TorrentFileTreeFragment) details.getTabFragment(1);
        // Clicking row 0 opens the torrent's folder, after which row 1 is f0 and row 2 is f1,
        // although f1 is the torrent's first file.
        files.listView2.performItemClick(row(files.listView2, 0), 0, 0);
        // Unchecking f1 sets its priority to 0, which leaves only f0's 2000 bytes wanted.
        row(files.listView2, 2).findViewById(R.id.checkBox).performClick();
        List<?> priorities = (List<?>) Torrent.getInstance().getTorrentFiles(HASH).get("files");
        assertEquals("f1 is the torrent's first file", 0, ((Map<?, ?>) priorities.get(0)).get("priority"));
        assertEquals(2000L, status().get("total_wanted"));

        File f0 = new File(tmp.getRoot(), "beta/f0");
        f0.getParentFile().mkdirs();
        // The file must exist on disk before clicking its row opens it.
        Files.write(f0.toPath(), new byte[1000]);
        files.listView2.performItemClick(row(files.listView2, 1), 1, 1);
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("beta/f0"));

        details.selectTab(3);
        idle();
        TorrentTrackersFragment trackers = (TorrentTrackersFragment) details.getTabFragment(3);
        // Four rows, the last of them being the torrent's own announce URL.
        assertEquals(4, trackers.listView.getAdapter().getCount());
        assertEquals("http://127.0.0.1:1/announce", ((TextView) row(trackers.listView, 3).findViewById(R.id.textTitle1)).getText().toString());
    }
}
