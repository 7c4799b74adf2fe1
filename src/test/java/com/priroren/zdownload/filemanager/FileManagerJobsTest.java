/*
 * Robolectric tests that drive the file manager through the FileManagerScreen helper: tabs and
 * their lite limit, listing, sorting and hidden files, rename, new folder and delete, copy and
 * move through the copy job queue and its service, opening and sending files, creating torrents,
 * and serving files over local HTTP through the relay. Each test builds a screen from a menu key,
 * makes files under the download path with write, and waits with idle or waitUntil before
 * asserting. close calls closeAll after every test. layout, confirmEdit and sortBy are steps
 * shared by several tests.
 */
package com.priroren.zdownload.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoto.util.ObjectFileStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.browser.FileCopyDialog;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.service.FileCopyService;
import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The file manager's jobs, driven from the app's start with the menu key "file_manager". */
@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {

    /**
     * Set at the start of each test from a menu key: file_manager opens the file manager,
     * downloads opens the downloads screen.
     */
    FileManagerScreen screen;

    @After
    public void close() {
        // Runs after every test, including failed ones, through the static closeAll rather than
        // the field.
        FileManagerScreen.closeAll();
    }

    @Test
    public void tabsAreAddedWithinTheLiteLimitSavedAndClosed() throws Exception {
        screen = new FileManagerScreen("file_manager");
        screen.clickRightButton(R.drawable.ic_add_white_24dp);
        // The add button's popup offers one local entry and three server kinds; a saved FTP server
        // adds its own entry.
        assertEquals(Arrays.asList("Local", "Google Drive", "Samba servers", "FTP servers"),
                FileManagerScreen.popupTitles());

        FtpItem server = new FtpItem("box", "127.0.0.1", 1, "u", "p", "/", false, 2, "", false, false);
        FtpManager.getInstance().saveItem(server);
        try {
            screen.clickRightButton(R.drawable.ic_add_white_24dp);
            FileManagerScreen.clickPopupItem("FTP - box (127.0.0.1)");
            screen.clickRightButton(R.drawable.ic_add_white_24dp);
            FileManagerScreen.clickPopupItem("FTP - box (127.0.0.1)");
            // The first FTP pick adds a tab and the second adds none, so the app's local tab plus
            // one FTP tab makes 2.
            assertEquals("one FTP tab in the lite edition", 2, FileTabManager.getInstance().getTabs().size());
        } finally {
            FtpManager.getInstance().removeItem(server);
        }
        screen.clickRightButton(R.drawable.ic_add_white_24dp);
        FileManagerScreen.clickPopupItem("Local");
        // The new local tab is placed before the FTP tab, which moves the FTP tab to index 2.
        assertEquals("local tabs come first", FileTabItem.FileType.FTP, FileTabManager.getInstance().getTabs().get(2).getType());
        // The tab list is written to file_list_tab.dat in internal storage, and the stored list
        // holds the same 3 tabs.
        List<?> saved = (List<?>) ObjectFileStore.loadInternal(RuntimeEnvironment.getApplication(), "file_list_tab.dat");
        assertEquals(3, saved.size());

        screen.clickRightButton(R.drawable.ic_add_white_24dp);
        FileManagerScreen.clickPopupItem("Local");
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        // A further local tab is refused with the message formatted with 2, and the tab count
        // stays at 3.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_max_count_lite_format, 2),
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        assertEquals(3, FileTabManager.getInstance().getTabs().size());

        screen.clickRightButton(R.drawable.ic_remove_white_24dp);
        screen.clickRightButton(R.drawable.ic_remove_white_24dp);
        // Two removals leave two tabs: one is removed and the other is refused because a local tab
        // must remain.
        assertEquals("the last local tab stays", 2, FileTabManager.getInstance().getTabs().size());
        RecyclerView strip = screen.home().tabRecycler;
        // The strip has no children until it is measured and laid out, so it must be laid out
        // before getChildAt(1) is clicked.
        layout(strip);
        strip.getChildAt(1).performClick();
        FileManagerScreen.idle();
        screen.clickRightButton(R.drawable.ic_remove_white_24dp);
        assertEquals(FileTabItem.FileType.LOCAL, FileTabManager.getInstance().getTabs().get(0).getType());
        // With the FTP tab selected, remove closes it and leaves one LOCAL tab.
        assertEquals(1, FileTabManager.getInstance().getTabs().size());

        screen.clickRightButton(R.drawable.ic_add_white_24dp);
        FileManagerScreen.clickPopupItem("Samba servers");
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(FileManagerServerListActivity.class.getName(), started.getComponent().getClassName());
        // Choosing Samba starts the server list activity with tab_index 0, and that activity's
        // ServerManagerTabs opens on tab 0.
        assertEquals(0, started.getIntExtra("tab_index", -1));
        FileManagerServerListActivity servers = Robolectric.buildActivity(FileManagerServerListActivity.class, started).setup().get();
        FileManagerScreen.idle();
        assertEquals(0, ((ServerManagerTabs) servers.getSupportFragmentManager().getFragments().get(0)).getCurrentTab());
        // The settings button opens the same server list activity.
        screen.clickRightButton(R.drawable.ic_settings_white_24dp);
        assertEquals(FileManagerServerListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localFolderListsSortsShowsHiddenAndGoesToFolders() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        new File(dir, "b").mkdirs();
        new File(dir, "__torrents__").mkdirs();
        // a.txt gets 30 bytes and an old modification time; c.bin gets 10 bytes and the current
        // time, so the sorts below give the two files different orders.
        write(new File(dir, "a.txt"), 30).setLastModified(1000000000000L);
        write(new File(dir, "c.bin"), 10);
        write(new File(dir, ".h"), 1);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A real 8×8 PNG is written so the list makes a thumbnail for it.
        try (OutputStream out = new FileOutputStream(new File(dir, "p.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.reload();
        ImageView icon = (ImageView) screen.row("p.png").findViewById(R.id.imageFileType);
        // The row's icon switches to CENTER_CROP once the thumbnail is set; the waitUntil polls
        // until that happens.
        FileManagerScreen.waitUntil("thumbnail", () -> icon.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // The image is removed again so the row lists below stay fixed.
        new File(dir, "p.png").delete();
        screen.reload();
        // By default, ".." comes first, then folders, then files by name; .h is not listed while
        // hidden files are off.
        assertEquals(Arrays.asList("..", "__torrents__", "b", "a.txt", "c.bin"), screen.rows());

        // sortBy(1) puts c.bin before a.txt, and choosing the same option again reverses that. In
        // every order, ".." and the folders keep the first three places.
        sortBy(screen, 1);
        assertEquals(Arrays.asList("..", "__torrents__", "b", "c.bin", "a.txt"), screen.rows());
        sortBy(screen, 1);
        assertEquals("the same order again flips it", Arrays.asList("..", "__torrents__", "b", "a.txt", "c.bin"), screen.rows());
        sortBy(screen, 2);
        // Option 2 gives a.txt then c.bin, and choosing it again reverses them, so only rows 3 to
        // 5 are compared.
        assertEquals(Arrays.asList("a.txt", "c.bin"), screen.rows().subList(3, 5));
        sortBy(screen, 2);
        assertEquals(Arrays.asList("c.bin", "a.txt"), screen.rows().subList(3, 5));

        AppSettings.setBooleanPref("filemanager_show_hidden_files", true);
        // The preference is written directly, so the settings listener is called by hand to pass
        // the change on to the list.
        AppSettings.getInstance().onSharedPreferenceChanged(null, "filemanager_show_hidden_files");
        assertTrue(screen.rows().contains(".h"));

        GroupItem films = new GroupItem("Films", 0, "films", null, true);
        GroupManager.getInstance().addGroup(films);
        try {
            screen.toolbarAction(R.id.menu_action_go);
            // The go popup lists the download folder, the torrent folder and each group; choosing
            // Films opens the group's folder under the download path.
            assertTrue(FileManagerScreen.popupTitles().containsAll(Arrays.asList("Download folder", "Torrent folder", "Films")));
            FileManagerScreen.clickPopupItem("Films");
            assertEquals(new File(dir, "films").getAbsolutePath(), screen.path());
        } finally {
            // Removes the group by its current index, so the tests that follow start without it.
            GroupManager.getInstance().removeGroup(GroupManager.getInstance().getGroups().indexOf(films));
        }
        screen.toolbarAction(R.id.menu_action_go);
        FileManagerScreen.clickPopupItem("Torrent folder");
        assertEquals(new File(AppSettings.getInstance().getTorrentSavePath()).getAbsolutePath(), screen.path());
    }

    @Test
    public void theSaveFolderOfATorrentOpensInTheFirstTab() throws Exception {
        screen = new FileManagerScreen("downloads");
        File dir = new File(AppSettings.getInstance().getDownloadPath(), "sub");
        dir.mkdirs();
        write(new File(dir, "s.txt"), 5);
        String torrent = Torrent.getInstance().createTorrent(dir + "/s.torrent", new String[] { dir + "/s.txt" },
                new String[0], null, "", "", false);
        Torrent.getInstance().uploadTorrentFile(torrent, dir.getAbsolutePath());
        // Characters 20 to 60 of the magnet link are the 40-character hash after the
        // "magnet:?xt=urn:btih:" prefix. openSaveFolder with that hash moves the app from the
        // downloads screen to the file manager.
        Torrent.getInstance().openSaveFolder(Torrent.getInstance().getMagnetLinkFromFile(torrent).substring(20, 60));
        FileManagerScreen.idle();
        // The first tab now shows the folder the torrent was uploaded with, and the torrent's file
        // is listed in it.
        assertEquals(dir.getAbsolutePath(), screen.path());
        assertTrue(screen.rows().contains("s.txt"));
    }

    @Test
    public void renameNewFolderAndDelete() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        write(new File(dir, "a.txt"), 5);
        screen.reload();

        // The Rename action opens a text dialog that confirmEdit fills in and confirms.
        screen.rowAction("a.txt", "Rename");
        confirmEdit("r.txt");
        assertTrue(new File(dir, "r.txt").isFile());
        assertTrue(screen.rows().contains("r.txt"));

        screen.toolbarAction(R.id.menu_action_new_folder);
        confirmEdit("n");
        assertTrue(new File(dir, "n").isDirectory());
        // Creating a folder also shows a toast confirming it.
        assertEquals("Folder created.", ShadowToast.getTextOfLatestToast());

        screen.rowAction("n", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileManagerScreen.idle();
        assertFalse(new File(dir, "n").exists());
        assertFalse(screen.rows().contains("n"));
    }

    @Test
    public void copyAndCutArePastedThroughTheQueue() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        write(new File(dir, "a.txt"), 5);
        new File(dir, "b").mkdirs();
        new File(dir, "c").mkdirs();
        screen.reload();

        // Ticking a row opens action mode, whose copy item puts a.txt on the clipboard.
        screen.page().listView.setItemChecked(screen.rows().indexOf("a.txt"), true);
        screen.page().actionMode.getMenu().performIdentifierAction(R.id.menu_action_copy, 0);
        // Paste is disabled while the current folder is the one the copied file came from.
        assertFalse("not into its own folder", screen.page().toolbar.getMenu().findItem(R.id.menu_action_paste).isEnabled());
        screen.tap("b");
        screen.toolbarAction(R.id.menu_action_paste);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TransferStatusDialog);
        // Pasting shows the transfer dialog and requests the copy service to start.
        assertTrue(FileManagerScreen.requested(FileCopyService.class, true));
        // Waits until the job queue has emptied, which is when the copy has finished.
        FileManagerScreen.waitUntil("copied", () -> CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals(5, new File(dir, "b/a.txt").length());
        assertTrue("a copy keeps the source", new File(dir, "a.txt").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the queue is empty, the dialog closes and the service is asked to stop.
        assertTrue(FileManagerScreen.requested(FileCopyService.class, false));

        screen.tap("..");
        screen.rowAction("a.txt", "Cut");
        screen.tap("c");
        screen.toolbarAction(R.id.menu_action_paste);
        FileManagerScreen.waitUntil("moved", () -> CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals(5, new File(dir, "c/a.txt").length());
        // Cut runs through the same queue but deletes the source once it has been copied.
        assertFalse("a cut removes the source", new File(dir, "a.txt").exists());
    }

    @Test
    public void aMoveIntoAFolderThatHasOneOfTheFilesKeepsThatSource() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        File source = new File(dir, "src/A");
        source.mkdirs();
        new File(dir, "dst/A").mkdirs();
        write(new File(source, "x.txt"), 5);
        write(new File(source, "y.txt"), 7);
        write(new File(dir, "dst/A/x.txt"), 1);
        // Moves src/A into dst, where dst/A already holds a one-byte x.txt.
        FileCopyDialog move = new FileCopyDialog(screen.activity, new ArrayList<File>(Arrays.asList(source)), new File(dir, "dst"), true);
        move.show();
        // The dialog closes once the move has finished.
        FileManagerScreen.waitUntil("moved", () -> !move.isShowing());
        assertEquals(7, new File(dir, "dst/A/y.txt").length());
        assertFalse(new File(source, "y.txt").exists());
        assertEquals("the existing target is kept", 1, new File(dir, "dst/A/x.txt").length());
        // y.txt is moved. The existing x.txt is skipped, so the target keeps its 1 byte and the
        // source keeps its 5 bytes.
        assertEquals("and so is the source it skipped", 5, new File(source, "x.txt").length());
    }

    @Test
    public void aQueuedCopyIsCancelledFromTheDialogItsNotificationOpens() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        write(new File(dir, "a.txt"), 5);
        new File(dir, "b").mkdirs();
        screen.reload();
        screen.rowAction("a.txt", "Copy");
        screen.tap("b");
        // The job waits in the queue: its task is held, not run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.toolbarAction(R.id.menu_action_paste);
        assertEquals(1, CopyJobQueue.getInstance().getJobs().size());

        // Building the service shows the queued job as a foreground notification; nothing has been
        // copied, so its title reads 0 B/0 B - 0%.
        FileCopyService service = Robolectric.buildService(FileCopyService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("0 B/0 B - 0%", notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog is dismissed first, so that its appearance after the notification's intent is
        // started shows the notification reopened it.
        FileManagerScreen.start(shadowOf(notification.contentIntent).getSavedIntent());
        FileManagerScreen.idle();

        TransferStatusDialog dialog = (TransferStatusDialog) ShadowDialog.getLatestDialog();
        assertTrue("the notification opens the dialog", dialog.isShowing());
        RecyclerView list = dialog.recyclerView;
        layout(list);
        // The row's control button asks for confirmation, and the positive button removes the job
        // from the queue.
        list.getChildAt(0).findViewById(R.id.btnControl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileManagerScreen.idle();
        assertTrue(CopyJobQueue.getInstance().getJobs().isEmpty());
        assertFalse(dialog.isShowing());
        // The job never ran, so nothing was copied into b, and the dialog closes once the queue is
        // empty.
        assertFalse(new File(dir, "b/a.txt").exists());
    }

    @Test
    public void openSendAndSendMagnet() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        write(new File(dir, "a.txt"), 5);
        String torrent = Torrent.getInstance().createTorrent(dir + "/a.torrent", new String[] { dir + "/a.txt" },
                new String[0], null, "", "", false);
        screen.reload();
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.Viewer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_SEND }) {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType("text/plain");
            packages.addIntentFilterForActivity(viewer, filter);
        }
        screen.tap("a.txt");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // A tap opens the file directly with a content URI, not a file path.
        assertEquals("content", view.getData().getScheme());

        screen.rowAction("a.txt", "Open");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The Open action starts a chooser that wraps the same VIEW intent.
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        screen.rowAction("a.txt", "Send");
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Send shares the same content URI as EXTRA_STREAM.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.rowAction("a.torrent", "Send magnet link");
        Intent magnet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Send magnet link shares the link read from the torrent file as plain text.
        assertEquals(Torrent.getInstance().getMagnetLinkFromFile(torrent), magnet.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(magnet.getStringExtra(Intent.EXTRA_TEXT).startsWith("magnet:?xt=urn:btih:"));

        screen.tap("a.torrent");
        // Tapping a .torrent opens the add dialog as a child fragment of the current page.
        assertTrue(screen.page().getChildFragmentManager().getFragments().get(0) instanceof TorrentAddDialog);
    }

    @Test
    public void createTorrentInAChosenFolderAndSeedIt() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        write(new File(dir, "a.txt"), 5);
        new File(dir, "out").mkdirs();
        // Sets the folder the create dialog starts in to the download path.
        AppSettings.setStringPref("torrent_create_dir", dir.getAbsolutePath());
        screen.reload();
        screen.rowAction("a.txt", "Create torrent");
        Dialog create = ShadowDialog.getLatestDialog();
        // The file name field defaults to the chosen file's name with .torrent added.
        assertEquals("a.txt.torrent", ((TextView) create.findViewById(R.id.editFileName)).getText().toString());

        create.findViewById(R.id.btnSelectFolder).performClick();
        FileManagerScreen.idle();
        FileChooserDialog chooser = (FileChooserDialog) screen.activity.getSupportFragmentManager().findFragmentByTag("");
        // The chooser lists only folders, so a.txt is not one of its rows.
        assertFalse("folders only", FileManagerScreen.rows(chooser.fileListFragment).contains("a.txt"));
        FileManagerScreen.tap(chooser.fileListFragment, "out");
        FileManagerScreen.loaded(chooser.fileListFragment);
        chooser.getView().findViewById(R.id.btnOK).performClick();
        FileManagerScreen.idle();
        String out = new File(dir, "out").getAbsolutePath();
        assertEquals(out, ((TextView) create.findViewById(R.id.textSavePath)).getText().toString());
        // OK puts the chosen folder into the dialog's save path and closes the chooser.
        assertFalse(chooser.isAdded());

        create.findViewById(R.id.btnOK).performClick();
        // Waits until the latest dialog is an alert, which is then confirmed with its positive
        // button.
        FileManagerScreen.waitUntil("created", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileManagerScreen.idle();
        String hash = Torrent.getInstance().getMagnetLinkFromFile(out + "/a.txt.torrent").substring(20, 60);
        // The torrent file is saved in out, but seeding uses the folder that holds a.txt as its
        // save path.
        assertEquals("seeded from the file's folder", dir.getAbsolutePath(), Torrent.getInstance().getSavePathWithHash(hash));
    }

    @Test
    public void torrentFileBrowserPicksATorrentForTheAddDialog() throws Exception {
        screen = new FileManagerScreen("downloads");
        File dir = new File(AppSettings.getInstance().getTorrentSavePath());
        new File(dir, "d").mkdirs();
        write(new File(dir, "a.txt"), 5);
        Torrent.getInstance().createTorrent(dir + "/x.torrent", new String[] { dir + "/a.txt" }, new String[0], null, "", "", false);
        screen.activity.findViewById(R.id.fabItemAddTorrents).performClick();
        FileManagerScreen.idle();
        Fragment downloads = FileManagerScreen.find(screen.activity.getSupportFragmentManager(), "select_torrents");
        TorrentFileBrowser browser = (TorrentFileBrowser) downloads.getChildFragmentManager().findFragmentByTag("select_torrents");
        // The browser lists its folder in the background, so the test waits until files is set.
        FileManagerScreen.waitUntil("listed", () -> browser.files != null);
        List<String> names = new ArrayList<String>();
        for (File file : browser.files)
            names.add(file.getName());
        // Only "..", folders and .torrent files are listed, so a.txt is left out.
        assertEquals(Arrays.asList("..", "d", "x.torrent"), names);
        // OK stays disabled until a torrent row is clicked.
        assertFalse(browser.okButton.isEnabled());

        browser.listView.getAdapter().getView(2, null, browser.listView).performClick();
        browser.okButton.performClick();
        FileManagerScreen.idle();
        // OK opens the add dialog inside the downloads fragment with the picked torrent.
        assertTrue(downloads.getChildFragmentManager().getFragments().get(0) instanceof TorrentAddDialog);
    }

    @Test
    public void aFileNoViewerTakesIsOpenedThroughTheRelay() throws Exception {
        screen = new FileManagerScreen("file_manager");
        File dir = new File(AppSettings.getInstance().getDownloadPath());
        // Writes ten bytes, 0 to 9, as text, so a byte range can be checked by value; the space in
        // the name is part of the case.
        Files.write(new File(dir, "a b.mp4").toPath(), "0123456789".getBytes("UTF-8"));
        screen.reload();
        ComponentName player = new ComponentName("player.app", "player.app.Player");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The player takes only http video, so the app must open the file through the relay
        // instead of a content URI.
        packages.addIntentFilterForActivity(player, filter);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // test fails if the app uses a URI the player does not take.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FileRelayService.startRelay();
        Intent relay = FileManagerScreen.request(FileRelayService.class, true);
        // Runs the service with the start intent the relay requested, so its HTTP server is up
        // before the tap.
        ServiceController<FileRelayService> service = Robolectric.buildService(FileRelayService.class, relay).create().startCommand(0, 1);
        try {
            screen.tap("a b.mp4");
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The intent's URI points at the relay on the loopback address.
            assertEquals("127.0.0.1:61093", view.getData().getAuthority());
            HttpURLConnection http = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
            // Requests bytes 2 to 5 inclusive, so a 206 partial response carries the four
            // characters "2345".
            http.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, http.getResponseCode());
            assertEquals("2345", new String(IOUtils.toByteArray(http.getInputStream()), "UTF-8"));
        } finally {
            // Destroys the service even if an assertion fails, so later tests do not inherit its
            // server.
            service.destroy();
        }
    }

    /** Lays a list out as the screen would, so that its rows exist. */
    private static void layout(View list) {
        // Fixes the list at 480×800, so a RecyclerView creates its first rows and getChildAt
        // returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static void confirmEdit(String text) {
        // Acts on whichever dialog opened last, so callers must run it straight after the action
        // that opens the text dialog.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText(text);
        edit.findViewById(R.id.btnOK).performClick();
        FileManagerScreen.idle();
    }

    private static void sortBy(FileManagerScreen screen, int which) throws Exception {
        screen.toolbarAction(R.id.menu_action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks option which in the sort dialog's list; clicking the option already in use
        // reverses the order.
        dialog.getListView().performItemClick(null, which, which);
        FileManagerScreen.idle();
    }

    static File write(File file, int size) throws Exception {
        // Writes size zero bytes, replacing any file already there, and returns the file so that
        // calls like setLastModified can be chained.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
