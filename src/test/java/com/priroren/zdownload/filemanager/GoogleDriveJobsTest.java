/*
 * Drives the Google Drive features of the file manager end to end under Robolectric, against a
 * DriveStandInServer started for each test on a fresh temporary folder, then checks the narrower
 * rules behind them. Each test seeds the server through its own Drive client (put). It then works
 * the UI through small helpers that click title-bar buttons, popup items, row menus and dialogs,
 * and checks the outcome both on screen (rows) and on the server (names). Work off the main thread
 * is awaited with waitFor, which keeps advancing the main looper while it polls. Tabs and the
 * torrent engine outlive a test, so start and stop reset them, and every launched activity is
 * recorded for teardown.
 */
package com.priroren.zdownload.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnoto.widget.AsyncImageView;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.priroren.zdownload.DriveStandInServer;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.TorrentPickActivity;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.DriveCopyJob;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.SettingsFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The Google Drive jobs from the app's start against the stand-in Drive server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {
    /**
     * The account every test signs in as: the picker's answer, the test's own Drive client and the
     * expected tab user name all use it.
     */
    static final String ACCOUNT = "user@example.com";
    /**
     * Google Drive's MIME type for folders; put with this type and no data creates a folder, and
     * queries filter on it.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";

    /** A .torrent of one 5-byte file. */
    static byte[] torrent(String name) {
        // A bencoded dictionary whose info holds a length of 5, the name with its length prefix, a
        // piece length of 16384 and a 20-byte pieces string. ISO_8859_1 maps each char to one
        // byte, so the prefix taken from name.length() matches the bytes for single-byte names
        // such as "film.mkv".
        return ("d4:infod6:lengthi5e4:name" + name.length() + ":" + name + "12:piece lengthi16384e"
                + "6:pieces20:aaaaaaaaaaaaaaaaaaaaee").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Temporary directory that backs the server's storage; deleted in stop.
     */
    java.io.File folder;
    DriveStandInServer server;
    Drive drive;
    /**
     * The app's download path; tab 0 is pointed here, so local pastes land in it and local sources
     * are read from it.
     */
    java.io.File download;
    /**
     * Every controller that launch builds, so stop can pause, stop and destroy each one.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void start() throws Exception {
        folder = Files.createTempDirectory("drive").toFile();
        server = new DriveStandInServer(folder);
        // server.start() returns the root URL, which is published as a system property before the
        // test's own Drive client is built; stop clears it again.
        System.setProperty(DriveStandInServer.ROOT_URL_PROPERTY, server.start());
        drive = DriveUtils.createDriveForAccount(ACCOUNT);
        download = new java.io.File(AppSettings.getInstance().getDownloadPath());
        download.mkdirs();
        // Only the first, local tab is kept, and its path is set to the download folder, so tab
        // positions in the tests start from a known layout.
        closeDriveTabs();
        FileTabManager.getInstance().getTabs().get(0).setPath(download.getAbsolutePath());
    }

    /** Tabs outlive a test: no later one should open a Drive tab without the stand-in. */
    static void closeDriveTabs() {
        // Keeps removing the tab at index 1 until a single tab is left.
        while (FileTabManager.getInstance().getTabs().size() > 1)
            FileTabManager.getInstance().removeTab(1);
    }

    @After
    public void stop() {
        // Activities are torn down before the server stops and its folder is deleted.
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        // the engine stand-in outlives a test: forget the torrents this one added
        for (String hash : Torrent.getInstance().getTorrents())
            Torrent.getInstance().removeTorrentSynchronously(hash, false, false);
        // Drive tabs a test added are dropped here as well as in start.
        closeDriveTabs();
        server.stop();
        FileUtils.deleteQuietly(folder);
        System.clearProperty(DriveStandInServer.ROOT_URL_PROPERTY);
    }

    static void idle() {
        // Advances the main looper's clock by 10 ms and runs whatever became due, so posted UI
        // callbacks and results handed back to the main thread get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 rounds, each one idling the looper and then sleeping 10 ms of real time
        // so background threads can progress. The condition is checked once more in the assertion,
        // so a timeout fails with the given message instead of hanging.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.call());
    }

    /** A file or folder put on the stand-in by another Drive client. */
    File put(String parent, String name, String mime, byte[] data) throws Exception {
        // A null parent leaves parents unset, so the file is filed at the Drive root; null data
        // makes a metadata-only create, which is how folders are made.
        File meta = new File().setName(name).setMimeType(mime)
                .setParents(parent == null ? null : Collections.singletonList(parent));
        return data == null ? drive.files().create(meta).execute()
                : drive.files().create(meta, new ByteArrayContent(mime, data)).execute();
    }

    List<String> names(String query) throws Exception {
        // Runs the query on the server and sorts the names, so assertions don't depend on the
        // order the server lists in.
        List<String> names = new ArrayList<>();
        for (File file : drive.files().list().setQ(query).execute().getFiles())
            names.add(file.getName());
        Collections.sort(names);
        return names;
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is recorded
        // for teardown, and the looper is idled so work posted at startup runs.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** MainActivity on a menu key, past the first start's network question ("Any network"). */
    MainActivity open(String menuKey) {
        // The latest dialog is taken to be the first start's network question; "Any network" is
        // checked and Done pressed so the test continues on the chosen screen.
        MainActivity activity = launch(MainActivity.class, new Intent().putExtra("menu_key", menuKey));
        Dialog setup = ShadowDialog.getLatestDialog();
        ((RadioButton) setup.findViewById(R.id.radioAnyNetwork)).setChecked(true);
        setup.findViewById(R.id.btnDone).performClick();
        return activity;
    }

    /** Clicks the title-bar button that shows this drawable. */
    static boolean click(View view, int drawable) {
        // Depth-first search for an ImageView whose drawable was created from this resource id.
        // The click goes to its parent, the button that wraps the icon, and the first match ends
        // the search with true.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable)
            return ((View) view.getParent()).performClick();
        // A view that isn't a ViewGroup skips the loop, so a non-matching leaf returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), drawable))
                return true;
        return false;
    }

    static void popupItem(int index) {
        // Calls the latest popup's listener directly with the item at this index, as a tap would;
        // openDriveTab uses index 1 of the add menu to add a Drive tab.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
    }

    static void popupItemWithId(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Like popupItem, but picks the item by menu id; rowMenu uses it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    static FileManagerHomeFragment home(MainActivity activity) {
        return (FileManagerHomeFragment) activity.getCurrentFragment();
    }

    static BaseFileListFragment page(MainActivity activity, int tab) {
        // Pages are kept by tab id, so the tab's position is first turned into its id through
        // FileTabManager.
        return home(activity).fragments.get(FileTabManager.getInstance().getTabs().get(tab).getId());
    }

    /** Answers the account picker the page started, as the picker would. */
    static void answerPicker(Activity activity, int resultCode) {
        // Skips any other activity started for a result until it reaches the one with the
        // account-picker request code.
        ShadowActivity.IntentForResult picker;
        do
            picker = shadowOf(activity).getNextStartedActivityForResult();
        while (picker.requestCode != GDFileListFragment.REQUEST_ACCOUNT_PICKER);
        // The same extras, with ACCOUNT as the picked name, go with either result code; only the
        // code differs between a pick and a cancel.
        shadowOf(activity).receiveResult(picker.intent, resultCode,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        idle();
    }

    /** The file manager with a Drive tab added from its add menu and the account picked. */
    GDFileListFragment openDriveTab() throws Exception {
        MainActivity activity = open("file_manager");
        // Taps the add button in the title bar, then the second popup item adds the Drive tab at
        // position 1, and the picker is answered with RESULT_OK.
        click(home(activity).getView().getRootView(), R.drawable.ic_add_white_24dp);
        popupItem(1);
        answerPicker(activity, Activity.RESULT_OK);
        return listed((GDFileListFragment) page(activity, 1));
    }

    static GDFileListFragment listed(GDFileListFragment page) throws Exception {
        // Ready means the progress view is gone and either items or a load error has been set.
        waitFor("the list", () -> page.progressLayout.getVisibility() == View.GONE
                && (page.items != null || page.loadError != null));
        return page;
    }

    /** Title and subtitle of each row below the ".." row. */
    static List<String> rows(GDFileListFragment page) throws Exception {
        listed(page);
        List<String> rows = new ArrayList<>();
        // Position 0 is the ".." row, so rows start at 1; each row is rendered fresh from the
        // adapter, giving strings such as "notes.txt 2.0 KB" or "Movies Folders".
        for (int i = 1; i < page.adapter.getCount(); i++) {
            View row = page.adapter.getView(i, null, page.listView);
            rows.add(((TextView) row.findViewById(R.id.textTitle)).getText() + " " + ((TextView) row.findViewById(R.id.textSubtitle)).getText());
        }
        return rows;
    }

    static List<String> rows(DriveTrashFragment page) throws Exception {
        waitFor("the trash", () -> page.progressLayout.getVisibility() == View.GONE);
        List<String> rows = new ArrayList<>();
        // The trash screen has no ".." row, so it starts at 0; a null trashItems gives an empty
        // list.
        for (int i = 0; page.trashItems != null && i < page.trashItems.length; i++)
            rows.add(((TextView) page.adapter.getView(i, null, page.listView).findViewById(R.id.textTitle)).getText().toString());
        return rows;
    }

    static void rowMenu(BaseFileListFragment page, int position, int id) {
        // Renders the row and clicks its control button, which opens the row's popup; the menu
        // item is then chosen by id.
        page.adapter.getView(position, null, page.listView).findViewById(R.id.btnControl).performClick();
        popupItemWithId(id);
    }

    /** The position of the row that shows this name. */
    static int rowOf(BaseFileListFragment page, String name) {
        // The loop has no bound of its own, so the name must be shown in the list; rows without a
        // title view are passed over.
        for (int i = 0; ; i++) {
            TextView title = (TextView) page.adapter.getView(i, null, page.listView).findViewById(R.id.textTitle);
            if (title != null && name.equals(title.getText().toString()))
                return i;
        }
    }

    static void edit(String text) {
        // Fills the latest dialog's text field and presses OK; used for the new-folder name and
        // for a rename.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void paste(BaseFileListFragment page) throws Exception {
        // Fires this page's toolbar paste, then waits until the copy queue has no jobs left, so
        // the copy has ended when paste returns.
        page.toolbar.getMenu().performIdentifierAction(R.id.menu_action_paste, 0);
        idle();
        waitFor("the copy queue", () -> CopyJobQueue.getInstance().getJobs().isEmpty());
    }

    /** The trash screen the Trash button opens. */
    DriveTrashFragment openTrash(GDFileListFragment page) {
        page.trashCountView.performClick();
        // The button only starts an intent, which Robolectric records rather than runs, so the
        // recorded intent is launched here to reach the trash fragment.
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        return launch(GDTrashActivity.class, intent).trashFragment;
    }

    // Job 1: a Drive tab from the add menu, the account from the picker; folders with sizes and thumbnails.
    @Test
    public void driveTabPicksTheAccountAndBrowsesFolders() throws Exception {
        // Root gets the Movies folder and notes.txt (2048 bytes); pic.png (100 bytes) goes inside
        // Movies.
        File movies = put(null, "Movies", FOLDER, null);
        put(null, "notes.txt", "text/plain", new byte[2048]);
        File picture = put(movies.getId(), "pic.png", "image/png", new byte[100]);

        GDFileListFragment page = openDriveTab();
        assertEquals(ACCOUNT, page.getTabItem().getUserName());
        // Folders show "Folders" as subtitle; 2048 bytes show as 2.0 KB (2048 / 1024 = 2.0).
        assertEquals(Arrays.asList("Movies Folders", "notes.txt 2.0 KB"), rows(page));
        // The trash button's text ends with the count in parentheses; nothing is trashed yet.
        waitFor("the trash count", () -> page.trashCountView.getText().toString().endsWith("(0)"));

        // Position 1 is Movies, the first row after ".."; clicking it opens the folder.
        page.listView.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("pic.png 100 B"), rows(page));
        AsyncImageView thumbnail = (AsyncImageView) page.adapter.getView(1, null, page.listView).findViewById(R.id.imageFileType);
        // The row's thumbnail view loads from the thumbnailLink the server reports for pic.png.
        assertEquals(drive.files().get(picture.getId()).setFields("thumbnailLink").execute().getThumbnailLink(), thumbnail.getURL());

        // ".." at position 0 goes back to the root, where Movies and notes.txt make two rows
        // again.
        page.listView.performItemClick(null, 0, 0);
        assertEquals(2, rows(page).size());
    }

    // Job 2: new folder, rename, two files trashed in one batch, the trash count.
    @Test
    public void newFolderRenameAndTrash() throws Exception {
        put(null, "a.txt", "text/plain", new byte[10]);
        put(null, "b.txt", "text/plain", new byte[10]);
        GDFileListFragment page = openDriveTab();

        page.toolbar.getMenu().performIdentifierAction(R.id.menu_action_new_folder, 0);
        edit("New");
        waitFor("the new folder", () -> rows(page).contains("New Folders"));
        // The server then holds exactly one folder, named New.
        assertEquals(Arrays.asList("New"), names("mimeType = '" + FOLDER + "'"));

        // Positions are 0 "..", 1 New, 2 a.txt; a.txt is renamed to c.txt.
        rowMenu(page, 2, R.id.menu_action_edit);
        edit("c.txt");
        waitFor("the new name", () -> rows(page).contains("c.txt 10 B") && !rows(page).contains("a.txt 10 B"));

        // After the rename the sorted rows are New, b.txt and c.txt, so positions 2 and 3 are the
        // two files, deleted together from the action mode.
        page.listView.setItemChecked(2, true);
        page.listView.setItemChecked(3, true);
        page.actionMode.getMenu().performIdentifierAction(R.id.menu_action_delete, 0);
        waitFor("the trashed files gone", () -> rows(page).equals(Arrays.asList("New Folders")));
        // Both are trashed rather than deleted, so the trashed query still finds them.
        assertEquals(Arrays.asList("b.txt", "c.txt"), names("trashed = true"));
        waitFor("the trash count", () -> page.trashCountView.getText().toString().endsWith("(2)"));
    }

    // Job 3: the trash screen lists, restores one, deletes one for good, restores all, empties.
    @Test
    public void trashScreenRestoresDeletesAndEmpties() throws Exception {
        // Four files are created and trashed through the client, so the tab's root lists none
        // while the trash screen shows all four.
        for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt"})
            drive.files().update(put(null, name, "text/plain", new byte[10]).getId(), new File().setTrashed(true)).execute();
        GDFileListFragment page = openDriveTab();
        DriveTrashFragment trash = openTrash(page);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "d.txt"), rows(trash));

        // Restoring the first trash row, a.txt, leaves three in the trash, lists a.txt in the tab
        // and shows the restored toast.
        rowMenu(trash, 0, R.id.menu_action_restore);
        waitFor("a.txt restored", () -> rows(trash).size() == 3 && rows(page).equals(Arrays.asList("a.txt 10 B")));
        assertEquals(trash.getString(R.string.app_restored_from_trash), ShadowToast.getTextOfLatestToast());

        // b.txt is now first; deleting it for good removes it from the server, while the '.txt'
        // query still finds the trashed c.txt and d.txt.
        rowMenu(trash, 0, R.id.menu_action_delete);
        confirm();
        waitFor("b.txt deleted", () -> rows(trash).equals(Arrays.asList("c.txt", "d.txt")));
        assertEquals(Arrays.asList("a.txt", "c.txt", "d.txt"), names("name contains '.txt'"));
        waitFor("the trash count", () -> page.trashCountView.getText().toString().endsWith("(2)"));

        // Restore all empties the trash screen and the tab lists all three files.
        trash.toolbar.getMenu().performIdentifierAction(R.id.menu_action_restore_all, 0);
        confirm();
        waitFor("all restored", () -> rows(trash).isEmpty() && rows(page).size() == 3);

        // The tab's first item is trashed straight on the server and the trash screen reloaded to
        // pick it up; emptying a one-item trash closes the screen. The final query leaving c.txt
        // and d.txt shows that first item was a.txt.
        drive.files().update(page.items[0].file.getId(), new File().setTrashed(true)).execute();
        trash.reload(false);
        waitFor("one in the trash", () -> rows(trash).size() == 1);
        trash.toolbar.getMenu().performIdentifierAction(R.id.menu_action_empty_trash, 0);
        confirm();
        waitFor("the screen closed", () -> trash.getActivity().isFinishing());
        assertEquals(Arrays.asList("c.txt", "d.txt"), names("name contains '.txt'"));
    }

    // Job 4: a Drive folder pasted in the local tab comes down, a local file pasted in a Drive folder goes up.
    @Test
    public void copiesGoToAndFromDriveThroughTheQueue() throws Exception {
        // Seeded Random gives the same contents on every run, and the byte-for-byte compares below
        // catch any lost or reordered data.
        byte[] remote = new byte[300000], local = new byte[600000];
        new Random(1).nextBytes(remote);
        new Random(2).nextBytes(local);
        File sub = put(null, "Sub", FOLDER, null);
        put(sub.getId(), "remote.bin", "application/octet-stream", remote);
        Files.write(new java.io.File(download, "local.bin").toPath(), local);
        GDFileListFragment page = openDriveTab();
        MainActivity activity = (MainActivity) page.getActivity();

        // Row 1 is the folder Sub; copying it and pasting in the local tab (page 0) downloads the
        // folder with its file.
        rowMenu(page, 1, R.id.menu_action_copy);
        home(activity).pager.setCurrentItem(0);
        paste(page(activity, 0));
        assertArrayEquals(remote, Files.readAllBytes(new java.io.File(download, "Sub/remote.bin").toPath()));
        // A copy leaves exactly one Sub on the server.
        assertEquals(Arrays.asList("Sub"), names("name = 'Sub'"));

        // local.bin is found by name in the local list and copied; back in the Drive tab, row 1
        // opens Sub and the paste goes there.
        rowMenu(page(activity, 0), rowOf(page(activity, 0), "local.bin"), R.id.menu_action_copy);
        home(activity).pager.setCurrentItem(1);
        page.listView.performItemClick(null, 1, 1);
        listed(page);
        paste(page);
        // 600000 / 1024 = 585.9375, shown as "585.9 KB".
        waitFor("the upload listed", () -> rows(page).contains("local.bin 585.9 KB"));
        // The upload is found by its parent's id and its name, then its content is downloaded to
        // compare.
        File uploaded = drive.files().list().setQ("'" + sub.getId() + "' in parents and name = 'local.bin'").execute().getFiles().get(0);
        assertArrayEquals(local, IOUtils.toByteArray(drive.files().get(uploaded.getId()).executeMediaAsInputStream()));
        assertTrue("a copy keeps its source", new java.io.File(download, "local.bin").exists());
    }

    // Job 5: a file opens through the relay's /gd/ address (with a range); a .torrent opens the add dialog.
    @Test
    public void filesOpenThroughTheRelay() throws Exception {
        byte[] clip = new byte[5000];
        new Random(3).nextBytes(clip);
        put(null, "clip.mp4", "video/mp4", clip);
        put(null, "film.torrent", "application/x-bittorrent", torrent("film.mkv"));
        GDFileListFragment page = openDriveTab();
        // FileRelayService is created and started so the relay address answers; finally destroys
        // it even when an assertion fails.
        ServiceController<FileRelayService> relay = Robolectric.buildService(FileRelayService.class).create().startCommand(0, 1);
        try {
            // clip.mp4 sorts before film.torrent, so it is position 1; clicking it starts a view
            // intent with the file's type and a relay URL.
            page.listView.performItemClick(null, 1, 1);
            Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
            assertEquals("video/mp4", view.getType());
            HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
            // Asks for bytes from 1000 to the end of the 5000-byte file: the answer is 206 Partial
            // Content with Content-Range 1000-4999/5000 and the 4000 bytes from offset 1000.
            connection.setRequestProperty("Range", "bytes=1000-");
            assertEquals(206, connection.getResponseCode());
            assertEquals("bytes 1000-4999/5000", connection.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(clip, 1000, 5000), IOUtils.toByteArray(connection.getInputStream()));

            // film.torrent is position 2; the add dialog's name field shows the name read from the
            // torrent's info, film.mkv.
            page.listView.performItemClick(null, 2, 2);
            waitFor("the torrent's name", () -> {
                TextView name = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textName);
                return name != null && "film.mkv".equals(name.getText().toString());
            });
        } finally {
            relay.destroy();
        }
    }

    // Job 5: the Drive folder picker of a settings row; the unpaid edition stops it at the pro gate.
    @Test
    public void settingsDrivePickerReachesTheProGate() throws Exception {
        MainActivity activity = open("setting");
        SettingsFragment settings = TestTorrents.find(activity, SettingsFragment.class);
        ListView list = settings.getListView();
        // Finds the row whose adapter item is that very preference object and clicks it as a tap
        // would.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference("download_path_torrents_remote"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the dialog is the Drive label; picking it brings up the pro-feature
        // message.
        assertEquals(activity.getString(R.string.app_filemanager_tab_gd), choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.app_pro_feature_message), message.getText().toString());
    }

    // Rules: a cancelled picker leaves a sign-in button that asks again; a second Drive tab is a lite limit.
    @Test
    public void signInButtonAndTheLiteTabLimit() throws Exception {
        MainActivity activity = open("file_manager");
        click(home(activity).getView().getRootView(), R.drawable.ic_add_white_24dp);
        popupItem(1);
        // Cancelling the picker leaves the page without an account.
        answerPicker(activity, Activity.RESULT_CANCELED);
        GDFileListFragment page = (GDFileListFragment) page(activity, 1);
        // The sign-in button is the first child of the first child of row 0; its text is the
        // credentials setting string.
        Button signIn = (Button) ((ViewGroup) ((ViewGroup) page.adapter.getView(0, null, page.listView)).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.app_google_drive_credentials_setting), signIn.getText().toString());
        signIn.performClick();
        answerPicker(activity, Activity.RESULT_OK);
        // After the second answer the list loads; the server holds no files, so there are no rows.
        assertEquals(Collections.emptyList(), rows(page));

        click(home(activity).getView().getRootView(), R.drawable.ic_add_white_24dp);
        popupItem(1);
        // Adding another Drive tab leaves the count at two (local plus one Drive) and shows the
        // lite limit message formatted with 1.
        assertEquals(2, FileTabManager.getInstance().getTabs().size());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.app_max_count_lite_format, 1), message.getText().toString());
    }

    // Rule: a saved Drive tab signs in with its own account when the app starts again.
    @Test
    public void savedDriveTabListsAtTheNextStart() throws Exception {
        put(null, "a.txt", "text/plain", new byte[10]);
        openDriveTab();
        // The first activity is torn down and removed from started, so stop doesn't tear it down
        // twice; the Drive tab stays in FileTabManager.
        started.remove(0).pause().stop().destroy();
        // Plain launch rather than open, because the network question belongs to the first start.
        MainActivity activity = launch(MainActivity.class, new Intent().putExtra("menu_key", "file_manager"));
        home(activity).pager.setCurrentItem(1);
        idle();
        GDFileListFragment page = (GDFileListFragment) page(activity, 1);
        // The saved tab lists the file without any picker being answered.
        assertEquals(Arrays.asList("a.txt 10 B"), rows(page));
    }

    // Rules of the upload: folders are found or made by name, a file of the same name is kept, not doubled.
    @Test
    public void uploadFindsFoldersAndSkipsExistingFiles() throws Exception {
        // The folder isn't made here: commons-io writeStringToFile creates missing parent
        // directories.
        java.io.File up = new java.io.File(download, "up");
        GDFileListFragment page = openDriveTab();
        MainActivity activity = (MainActivity) page.getActivity();
        BaseFileListFragment local = page(activity, 0);
        for (String content : new String[] {"first", "second"}) {
            // Same file name each round, holding "first" and then "second"; the name contains a
            // single quote, the character Drive queries use to delimit strings.
            FileUtils.writeStringToFile(new java.io.File(up, "it's.txt"), content, StandardCharsets.UTF_8);
            home(activity).pager.setCurrentItem(0);
            // Reloaded so the local list shows the new folder before its row is looked up by name.
            local.reload(false);
            waitFor("the local list", () -> local.progressLayout.getVisibility() == View.GONE);
            rowMenu(local, rowOf(local, "up"), R.id.menu_action_copy);
            home(activity).pager.setCurrentItem(1);
            paste(page);
        }
        // After two uploads the root holds a single "up", so the second round found the folder by
        // name.
        assertEquals(Arrays.asList("up"), names("'root' in parents"));
        File folder = drive.files().list().setQ("name = 'up'").execute().getFiles().get(0);
        List<File> inside = drive.files().list().setQ("'" + folder.getId() + "' in parents").execute().getFiles();
        // One file inside, still holding "first": the second upload kept the existing file instead
        // of replacing it or adding another.
        assertEquals(1, inside.size());
        assertEquals("first", IOUtils.toString(drive.files().get(inside.get(0).getId()).executeMediaAsInputStream(), StandardCharsets.UTF_8));
    }

    // Rule: a cut from Drive deletes the sources for good once they are copied (not to the trash).
    @Test
    public void cutFromDriveDeletesTheSources() throws Exception {
        put(null, "gone.txt", "text/plain", "bye".getBytes(StandardCharsets.UTF_8));
        GDFileListFragment page = openDriveTab();
        MainActivity activity = (MainActivity) page.getActivity();
        // Row 1 is gone.txt, cut and then pasted into the local tab.
        rowMenu(page, 1, R.id.menu_action_cut);
        home(activity).pager.setCurrentItem(0);
        paste(page(activity, 0));
        assertEquals("bye", FileUtils.readFileToString(new java.io.File(download, "gone.txt"), StandardCharsets.UTF_8));
        // The source is gone from the server and the trash is empty, so it was deleted for good.
        assertEquals(Collections.emptyList(), names("name = 'gone.txt'"));
        assertEquals(Collections.emptyList(), names("trashed = true"));
    }

    // Error path: a copy to an FTP target that can't be reached ends with that error, not as done.
    @Test
    public void aCopyToAnUnreachableTargetEndsWithItsError() throws Exception {
        File file = put(null, "x.txt", "text/plain", new byte[1]);
        // Binding port 0 takes a free port, and closing it right away leaves a port with nothing
        // listening, so connecting to it fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // The job is built directly, with a GD tab item for ACCOUNT at "/" as source and an FTP
        // item on localhost at the closed port as target.
        DriveCopyJob job = new DriveCopyJob(Collections.singletonList(file), "/", null, true, false,
                new FileTabItem(FileTabItem.FileType.GD, null, "/", null, ACCOUNT, null),
                new FileTabItem(new FtpItem("off", "127.0.0.1", closed.getLocalPort(), "joe", "pw", null, false, 2, "", false, false)));
        CopyJobQueue.getInstance().addJob(job, false);
        // The queue drops the job when it ends, whether or not it succeeded, so the error is
        // checked afterwards.
        waitFor("the job's end", () -> CopyJobQueue.getInstance().getJobs().isEmpty());
        assertNotNull(job.getError());
    }

    // Rules of the trash queries: only what was trashed itself is listed and counted; its children go with it.
    @Test
    public void trashListsOnlyExplicitlyTrashedItems() throws Exception {
        // box holds inner.txt, and only box itself is trashed.
        File folder = put(null, "box", FOLDER, null);
        put(folder.getId(), "inner.txt", "text/plain", new byte[10]);
        drive.files().update(folder.getId(), new File().setTrashed(true)).execute();
        GDFileListFragment page = openDriveTab();
        // The root lists nothing: box is trashed and inner.txt isn't at the root.
        assertEquals(Collections.emptyList(), rows(page));
        // The count is 1, not 2, because inner.txt wasn't trashed itself.
        waitFor("the trash count", () -> page.trashCountView.getText().toString().endsWith("(1)"));
        DriveTrashFragment trash = openTrash(page);
        assertEquals(Arrays.asList("box"), rows(trash));

        trash.toolbar.getMenu().performIdentifierAction(R.id.menu_action_empty_trash, 0);
        confirm();
        waitFor("the screen closed", () -> trash.getActivity().isFinishing());
        // Emptying the trash took inner.txt with box, so neither is found.
        assertEquals(Collections.emptyList(), names("name = 'inner.txt' or name = 'box'"));
    }

    // Error path: a listing that fails shows its error, in the Drive tab and on the trash screen.
    @Test
    public void failedListingsShowTheirError() throws Exception {
        GDFileListFragment page = openDriveTab();
        // With the server stopped, the reload fails and the tab's info view shows a non-empty
        // error; the trash screen opened afterwards fails the same way.
        server.stop();
        page.reload(false);
        waitFor("the tab's error", () -> page.infoLayout.getVisibility() == View.VISIBLE);
        assertFalse(page.infoText.getText().toString().isEmpty());
        DriveTrashFragment trash = openTrash(page);
        waitFor("the trash's error", () -> trash.infoLayout.getVisibility() == View.VISIBLE);
        assertFalse(trash.infoText.getText().toString().isEmpty());
    }

    // Rules of the drive URIs: google-drive:// settings values and the relay's /gd/ address.
    @Test
    public void driveUrisAreBuiltAndParsed() {
        String uri = DriveUtils.buildDriveUri("a+b c@example.com", "id&1");
        // Form encoding turns '+' into %2B, '@' into %40, a space into '+' and '&' into %26, so
        // both values parse back unchanged.
        assertEquals("google-drive://drive/?account=a%2Bb+c%40example.com&folder_id=id%261", uri);
        DriveUtils.DriveUri parsed = DriveUtils.parseDriveUri(uri);
        assertEquals("a+b c@example.com", parsed.account);
        assertEquals("id&1", parsed.folderId);
        // A missing folder_id gives a null folderId; another scheme or no scheme parses to null; a
        // null folder id builds nothing.
        assertNull(DriveUtils.parseDriveUri("google-drive://drive/?account=x").folderId);
        assertNull(DriveUtils.parseDriveUri("smb://host/share"));
        assertNull(DriveUtils.parseDriveUri("no scheme"));
        assertNull(DriveUtils.buildDriveUri(ACCOUNT, null));

        // The relay path carries the account with '@' as %40, the file id, the size 5 and the name
        // with its space as '+'.
        assertEquals("http://127.0.0.1:61093/gd/user%40example.com/F1/5/my+clip.mp4",
                DriveUtils.buildDownloadUrl(ACCOUNT, "F1", "my clip.mp4", 5));
        // An empty account or a null file id yields no URL.
        assertNull(DriveUtils.buildDownloadUrl("", "F1", "a", 1));
        assertNull(DriveUtils.buildDownloadUrl(ACCOUNT, null, "a", 1));
    }
}
