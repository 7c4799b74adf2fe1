/*
 * Robolectric tests that drive the downloads screen of MainActivity through its views, menus and
 * dialogs, then check both what the screen shows and the state of the Torrent singleton. Before
 * each test, three torrents are written into a temporary folder and added to Torrent. Only "alpha"
 * has its data file in place, which is why it shows as seeding. The hashes list keeps the order in
 * which the torrents were added (alpha, beta, gamma), and the order assertions compare against it.
 * TestTorrents helpers start the menu, find fragments, tabs and rows, pick popup items, return the
 * current dialog, and idle or settle the main looper so that each click takes effect before the
 * next check.
 */
package com.priroren.zdownload.download;

import static com.priroren.zdownload.download.TestTorrents.choose;
import static com.priroren.zdownload.download.TestTorrents.dialog;
import static com.priroren.zdownload.download.TestTorrents.idle;
import static com.priroren.zdownload.download.TestTorrents.row;
import static com.priroren.zdownload.download.TestTorrents.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.filemanager.BaseFileListFragment;
import com.priroren.zdownload.torrent.TorrentViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The downloads screen (menu key "downloads"): status tabs, sort, edit mode, the row menu and removing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    /**
     * A fresh folder for each test holds the torrent files and their data, and is removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity activity;
    DownloadTabFragment screen;
    /**
     * The first tab, which lists every torrent; most of the row lookups and order checks use it.
     */
    DownloadStatusFragment all;
    List<String> hashes;

    @Before
    public void startWithThreeTorrents() throws Exception {
        activity = TestTorrents.startMenu("downloads");
        File dir = tmp.getRoot();
        // Writes alpha's full 1000-byte payload, so that torrent starts out complete.
        Files.write(new File(dir, "alpha").toPath(), new byte[1000]);
        Torrent.getInstance().addTorrents(Arrays.asList(TestTorrents.write(dir, "alpha", 1000),
                TestTorrents.write(dir, "beta", 1000, 2000), TestTorrents.write(dir, "gamma", 500)), dir.getPath(), true);
        hashes = Torrent.getInstance().getTorrents();
        screen = TestTorrents.find(activity, DownloadTabFragment.class);
        all = tab(activity, 0);
        // Settles the looper for 2100 ms so the tabs show the newly added torrents before any
        // assertion.
        TestTorrents.settle(2100);
    }

    /**
     * Reads the title shown on the given torrent's row in the all tab.
     */
    private String title(String hash) {
        return ((TextView) row(all, hash).findViewById(R.id.textTitle)).getText().toString();
    }

    /**
     * Edit mode and normal mode each have their own toolbar, so the action is sent to whichever
     * one is active for the current mode.
     */
    private void toolbar(int id) {
        (CheckManager.getInstance().isEditMode() ? all.editToolbar : all.normalToolbar).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void tabsCountTorrentsByStatusAndARowTapOpensItsDetails() throws Exception {
        // The expected counts put all three torrents in tab 0, beta and gamma in tab 1, the
        // seeding alpha alone in tab 2, and nothing paused in tab 3.
        assertEquals("3", screen.countViews[0].getText().toString());
        assertEquals("2", screen.countViews[1].getText().toString());
        assertEquals("1", screen.countViews[2].getText().toString());
        assertEquals("0", screen.countViews[3].getText().toString());
        assertEquals("alpha", title(hashes.get(0)));
        assertEquals("Seeding", ((TextView) row(all, hashes.get(0)).findViewById(R.id.textStatus2)).getText().toString());

        // Tapping a row's status area starts TorrentViewActivity, with that torrent's hash as the
        // "hash" extra.
        row(all, hashes.get(2)).findViewById(R.id.layoutStatus).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(hashes.get(2), started.getStringExtra("hash"));

        Torrent.getInstance().pauseTorrent(hashes.get(1));
        // Clears Torrent's cached status so the next refresh sees the pause.
        Torrent.getInstance().invalidateAllCaches();
        TestTorrents.settle(2100);
        // Pausing beta moves it from tab 1 to tab 3.
        assertEquals("1", screen.countViews[1].getText().toString());
        assertEquals("1", screen.countViews[3].getText().toString());
        TestTorrents.find(activity, DownloadTabFragment.TabListFragment.class).selectTab(3);
        idle();
        assertEquals(Arrays.asList(hashes.get(1)), tab(activity, 3).hashes);
    }

    @Test
    public void editModeSelectsAllPausesResumesAndMovesInTheQueue() throws Exception {
        ((View) screen.editLabel.getParent()).performClick();
        idle();
        assertTrue(CheckManager.getInstance().isEditMode());
        assertEquals(View.VISIBLE, all.editToolbar.getVisibility());

        toolbar(R.id.menu_download_status_toolbar_select_all);
        toolbar(R.id.menu_download_status_toolbar_pause_selected);
        // Filter 3 is the same paused set that tab 3 counts; all three torrents are in it after
        // pausing.
        assertEquals(3, Torrent.getInstance().getTorrentsByFilter(3).size());
        toolbar(R.id.menu_download_status_toolbar_resume_selected);
        assertEquals(0, Torrent.getInstance().getTorrentsByFilter(3).size());

        toolbar(R.id.menu_download_status_toolbar_select_all);
        row(all, hashes.get(2)).findViewById(R.id.viewCheck).performClick();
        toolbar(R.id.menu_download_status_toolbar_up_selected);
        // The expected order shows only gamma being moved: it rises one place past beta while
        // alpha stays first.
        assertEquals(Arrays.asList(hashes.get(0), hashes.get(2), hashes.get(1)), all.hashes);
        toolbar(R.id.menu_download_status_toolbar_down_selected);
        // Moving gamma down again puts it back in the order the torrents were added.
        assertEquals(hashes, all.hashes);
        toolbar(R.id.menu_download_status_toolbar_down_selected);
        assertEquals("the last row stays last", hashes, all.hashes);
    }

    @Test
    public void sortMenuSortsTheListAndLocksTheDynamicSorts() {
        // Opens the sort-type popup; the same menu object is reused further down.
        screen.sortView.findViewById(R.id.layoutSortType).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_torrent_list_sort_total_size));
        idle();
        assertEquals("Total size", screen.sortTypeView.getText().toString());
        // Sorted by total size ascending: gamma (500), alpha (1000), beta (1000 + 2000).
        assertEquals(Arrays.asList(hashes.get(2), hashes.get(0), hashes.get(1)), all.hashes);

        screen.sortView.findViewById(R.id.layoutSortOrder).performClick();
        idle();
        // Tapping the order control reverses the list.
        assertEquals(Arrays.asList(hashes.get(1), hashes.get(0), hashes.get(2)), all.hashes);

        // Progress sort is labelled as Pro only; choosing it keeps the earlier sort type and shows
        // a dialog instead.
        assertTrue(menu.getMenu().findItem(R.id.menu_torrent_list_sort_progress).getTitle().toString().endsWith("Pro only"));
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_torrent_list_sort_progress));
        idle();
        assertEquals("total_size", Torrent.getInstance().getSortType());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void rowMenuOpensTheFileSetsPriorityAndRateLimitPausesForceStartsAndOpensTheFolder() {
        String hash = hashes.get(0);
        View control = row(all, hash).findViewById(R.id.btnControl);
        control.performClick();
        idle();
        // Each choose index picks a position in the row menu: 0 opens the file, 1 the folder, 2
        // priority, 3 rate limit, 4 force start, 5 pause, 6 remove.
        choose(0);
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening a file sends an ACTION_VIEW intent pointing at alpha's data file.
        assertTrue(open.getData().getPath().endsWith("/alpha"));

        control.performClick();
        idle();
        choose(2);
        SeekBar priority = dialog().findViewById(R.id.seekBar);
        priority.setProgress(7);
        dialog().findViewById(R.id.btnOK).performClick();
        assertEquals(7, Torrent.getInstance().getTorrentPriority(hash));

        control.performClick();
        idle();
        choose(3);
        ((SeekBar) dialog().findViewById(R.id.seekBarDownloadRate)).setProgress(100);
        // A slider value of 100 is shown as 100.0 KB/s and stored as 100 × 1024 = 102400 bytes per
        // second.
        assertEquals("100.0 KB/s", ((TextView) dialog().findViewById(R.id.textDownloadRate)).getText().toString());
        dialog().findViewById(R.id.btnOK).performClick();
        assertEquals(102400, Torrent.getInstance().getTorrentDownloadLimit(hash));
        // Setting only the download rate leaves the upload limit at 0.
        assertEquals(0, Torrent.getInstance().getTorrentUploadLimit(hash));

        control.performClick();
        idle();
        choose(5);
        assertEquals(true, Torrent.getInstance().getTorrentStatusWithHash(hash).get("is_paused"));
        control.performClick();
        idle();
        choose(4);
        // Force start clears the paused flag set just before.
        assertEquals(false, Torrent.getInstance().getTorrentStatusWithHash(hash).get("is_paused"));

        control.performClick();
        idle();
        choose(1);
        BaseFileListFragment files = TestTorrents.find(activity, BaseFileListFragment.class);
        // Opening the folder shows the file manager at the torrent's save path, which is the
        // temporary folder.
        assertEquals(new File(tmp.getRoot().getPath()), new File(files.getTabItem().getPath()));
    }

    /** "beta" holds f1 (1000 bytes) then f0 (2000 bytes); its list shows the larger first. */
    @Test
    public void aFileOpenedByItsIndexIsTheTorrentsFileAtThatIndex() throws Exception {
        File beta = new File(tmp.getRoot(), "beta");
        beta.mkdirs();
        // Beta's data files are written now because its torrent is already added and the opened
        // file has to exist.
        Files.write(new File(beta, "f0").toPath(), new byte[2000]);
        Files.write(new File(beta, "f1").toPath(), new byte[1000]);
        Torrent.getInstance().showTorrentFiles(hashes.get(1), 0);
        // The file opened is f1, the torrent's file at index 0, not f0, which sits first in the
        // size-sorted list.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().getPath().endsWith("/beta/f1"));
    }

    @Test
    public void removeDialogDeletesFilesOnlyWhenAskedAndRemembersTheChoice() throws Exception {
        File data = new File(tmp.getRoot(), "alpha");
        File kept = new File(tmp.getRoot(), "gamma");
        // Gamma gets a data file so the test can show that it is left on disk.
        Files.write(kept.toPath(), new byte[500]);

        row(all, hashes.get(0)).findViewById(R.id.btnControl).performClick();
        idle();
        choose(6);
        AlertDialog remove = (AlertDialog) dialog();
        // Ticks the dialog's first item before confirming, and the screen remembers this choice.
        remove.getListView().performItemClick(remove.getListView().getChildAt(0), 0, 0);
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With that item ticked, removing alpha also deletes its data file.
        assertFalse(data.exists());
        assertFalse(Torrent.getInstance().getTorrents().contains(hashes.get(0)));

        DownloadStatusFragment.showRemoveDialog(activity, Arrays.asList(hashes.get(2)));
        idle();
        remove = (AlertDialog) dialog();
        // The same click now unticks the remembered choice, so gamma is removed but its file
        // stays.
        remove.getListView().performItemClick(remove.getListView().getChildAt(0), 0, 0);
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("the remembered choice was unticked", kept.exists());
        assertEquals(Arrays.asList(hashes.get(1)), Torrent.getInstance().getTorrents());
        // Gamma's row is gone from the all tab, and beta's row remains.
        assertNull(row(all, hashes.get(2)));
        assertNotNull(row(all, hashes.get(1)));
    }
}
