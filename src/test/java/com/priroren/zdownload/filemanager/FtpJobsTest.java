/*
 * Robolectric tests drive the app's FTP features against an embedded Apache FtpServer listening on
 * loopback. Before each test, the saved FTP servers and every non-local tab are cleared, and a
 * fresh server is started whose two users share one temporary root folder: joe may write and
 * reader may not. Activities are opened through start(), which records their controllers so the
 * teardown destroys them before stopping the server. Work the app runs in the background is
 * awaited with waitFor, which alternates short sleeps with idling the main looper. Small helpers
 * locate right buttons, row popups, dialog fields and list rows, so each test reads as a sequence
 * of user actions.
 */
package com.priroren.zdownload.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.ftp.FtpListFragment;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.FileCopyJob;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.setting.SettingsFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The FTP client jobs against Apache FtpServer on 127.0.0.1: servers, the FTP tab, copies. */
@RunWith(RobolectricTestRunner.class)
public class FtpJobsTest {

    /**
     * Gives each test fresh folders: the server root and the local folders the copy tests create.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Newest first, because start() inserts at index 0, so teardown destroys the most recently
     * opened activity first.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private FtpServer server;
    private File root;
    /**
     * Known only after the server has started, because the listener asks for port 0.
     */
    private int port;

    @Before
    public void startServer() throws Exception {
        // Both managers are singletons that outlive a test, so items left by an earlier test would
        // otherwise appear in menus and trip the one-server limit the tests assert.
        FtpManager.getInstance().getItems().clear();
        // Keeps only local tabs, so index 0 of the tab list is the local tab that the copy test
        // uses.
        FileTabManager.getInstance().getTabs().removeIf(tab -> tab.getType() != FileTabItem.FileType.LOCAL);
        root = tmp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real one is read back from the listener
        // after start.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        // Both users get the temporary root as their home; only joe receives WritePermission, so
        // reader can list folders but has writes refused, which the picker test relies on to get
        // "Permission denied.".
        for (String name : new String[] {"joe", "reader"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword("pw");
            user.setHomeDirectory(root.getPath());
            user.setAuthorities(name.equals("joe") ? Collections.<Authority>singletonList(new WritePermission()) : Collections.<Authority>emptyList());
            factory.getUserManager().save(user);
        }
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        // Each activity is paused, stopped and destroyed before the server stops, so none of them
        // keeps talking to a server that is gone.
        for (ActivityController<?> activity : activities)
            activity.pause().stop().destroy();
        server.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        activities.add(0, activity);
        // Runs work that setup posted to the main looper, so callers see a settled screen.
        idle();
        return activity.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the app started has led to done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of a 10 ms sleep followed by an idle, roughly ten seconds; the final
        // call asserts, so a condition that never turns true fails the test rather than hanging
        // it.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /** The wrapper TitleBarFragment puts around a right button: the last view tagged with its index. */
    static View rightButton(View view, int index) {
        // A view counts only if its tag equals the boxed index and it has a click listener;
        // children are searched afterwards and any match among them replaces it, so the last match
        // in depth-first order wins.
        View found = Integer.valueOf(index).equals(view.getTag()) && view.hasOnClickListeners() ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = rightButton(((ViewGroup) view).getChildAt(i), index);
                found = child != null ? child : found;
            }
        return found;
    }

    /** With no FTP server saved, the home screen's add menu offers the FTP page of the server manager. */
    private FtpListFragment openFtpServers() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "file_manager"));
        // Right button 0 of the file manager's title bar opens the add popup.
        rightButton(main.getCurrentFragment().getView(), 0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is fired through the shadow's listener; it starts another activity instead of
        // acting in place, and that intent is read next.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0x9301));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Expects tab 1 of the server manager; the same intent then starts that activity, and its
        // tab 1 fragment is cast to FtpListFragment.
        assertEquals(1, intent.getIntExtra("tab_index", 0));
        FileManagerServerListActivity servers = start(FileManagerServerListActivity.class, intent);
        ServerManagerTabs tabs = (ServerManagerTabs) servers.getSupportFragmentManager().getFragments().get(0);
        return (FtpListFragment) tabs.getTabFragment(1);
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the message view of a standard alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void fill(Dialog dialog, String title, String host, int port, String user, String password) {
        ((TextView) dialog.findViewById(R.id.editTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.editHost)).setText(host);
        ((TextView) dialog.findViewById(R.id.editPort)).setText("" + port);
        ((TextView) dialog.findViewById(R.id.editUserName)).setText(user);
        ((TextView) dialog.findViewById(R.id.editPassword)).setText(password);
        // Pressing OK makes the dialog connect before it saves, so callers must wait: a wrong
        // password leaves it open with the server's "Access denied." toast.
        dialog.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void ftpServersAreAddedEditedAndDeletedAfterTheirConnectionTest() throws Exception {
        FtpListFragment list = openFtpServers();
        list.getView().findViewById(R.id.fab).performClick();
        idle();
        final Dialog add = ShadowDialog.getLatestDialog();
        fill(add, "home", "127.0.0.1", port, "joe", "wrong");
        // The toast text comes from the server's reply to the failed login.
        waitFor(() -> "Access denied.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isShowing());
        assertTrue(FtpManager.getInstance().getItems().isEmpty());
        fill(add, "home", "127.0.0.1", port, "joe", "pw");
        // With the right password the server is saved and the dialog closes.
        waitFor(() -> FtpManager.getInstance().getItems().size() == 1);
        assertFalse(add.isShowing());
        ListView rows = list.getView().findViewById(R.id.listView);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("home (127.0.0.1)", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        // The subtitle joins port, user name and the passive-mode label, for example "2121, joe, "
        // followed by that label.
        assertEquals(port + ", joe, " + list.getString(R.string.app_ftp_edit_passive_mode),
                ((TextView) row.findViewById(R.id.textSubtitle)).getText().toString());

        // A second add attempt hits the limit and shows the max-count message formatted with 1.
        list.getView().findViewById(R.id.fab).performClick();
        idle();
        assertEquals(list.getString(R.string.app_max_count_lite_format, 1), message(ShadowDialog.getLatestDialog()));

        popup(rows, 0, R.id.menu_action_edit);
        final Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((TextView) edit.findViewById(R.id.editHost)).getText().toString());
        fill(edit, "office", "127.0.0.1", port, "joe", "pw");
        // Editing also connects first, so the test waits for the dialog to close rather than
        // checking at once.
        waitFor(() -> !edit.isShowing());
        assertEquals(1, FtpManager.getInstance().getItems().size());
        assertEquals("office (127.0.0.1)", FtpManager.getInstance().getItems().get(0).toString());

        popup(rows, 0, R.id.menu_action_delete);
        // button1 is the positive button of the delete confirmation.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(FtpManager.getInstance().getItems().isEmpty());
        assertEquals(0, rows.getAdapter().getCount());
    }

    /** Adds a tab for the first FTP server through the home screen's add menu. */
    static void addFtpTab(FileManagerHomeFragment home) {
        rightButton(home.getView(), 0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(home.getString(R.string.app_filemanager_tab_ftp) + " - " + FtpManager.getInstance().getItems().get(0), menu.getMenu().findItem(0x9301).getTitle());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0x9301));
        idle();
    }

    private FileManagerFragment2 openFtpTab() throws Exception {
        // Saving a server first gives the add popup an FTP entry to offer.
        FtpManager.getInstance().saveItem(new FtpItem("home", "127.0.0.1", port, "joe", "pw", null, false, 2, "", false, false));
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "file_manager"));
        FileManagerHomeFragment home = (FileManagerHomeFragment) main.getCurrentFragment();
        addFtpTab(home);
        // The page of the current tab is looked up by that tab's id in the home fragment's map.
        final FileManagerFragment2 tab = (FileManagerFragment2) home.fragments.get(FileTabManager.getInstance().getTabs().get(home.pager.getCurrentItem()).getId());
        // entries stays null until the first listing has arrived from the server.
        waitFor(() -> tab.entries != null);
        return tab;
    }

    static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textTitle)).getText().toString();
    }

    /** The row showing that name, or -1. */
    static int row(ListView list, String name) {
        // The search starts at row 1, so row 0 is never returned; -1 means no later row shows the
        // name.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (title(list, i).equals(name))
                return i;
        return -1;
    }

    static void write(File file, String text) throws Exception {
        // Creates parent folders so nested names such as media/x/y.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ftpTabListsRenamesMakesFoldersAndDeletes() throws Exception {
        for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt", "docs/e.txt", "media/x/y.txt"})
            write(new File(root, name), name);
        FileManagerFragment2 tab = openFtpTab();
        ListView list = tab.listView;
        assertEquals(1 + 2 + 3, list.getAdapter().getCount());
        assertEquals("docs", title(list, 1));
        assertEquals("media", title(list, 2));
        assertEquals(View.VISIBLE, tab.noticeText.getVisibility());
        // A second FTP tab is refused with the same one-item limit dialog.
        addFtpTab((FileManagerHomeFragment) tab.getParentFragment());
        assertEquals(tab.getString(R.string.app_max_count_lite_format, 1), message(ShadowDialog.getLatestDialog()));

        // The assertions follow folders in name order: renaming docs to papers gives media,
        // papers, so row 2 is papers; adding new gives media, new, papers; deleting row 1 (media,
        // with nested x/y.txt) leaves new at row 1.
        popup(list, 1, R.id.menu_action_edit);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.editText)).setText("papers");
        rename.findViewById(R.id.btnOK).performClick();
        // Checks both the server's disk and the refreshed list, since the rename reaches them at
        // different times.
        waitFor(() -> new File(root, "papers/e.txt").exists() && title(list, 2).equals("papers"));

        tab.toolbar.getMenu().performIdentifierAction(R.id.menu_action_new_folder, 0);
        Dialog folder = ShadowDialog.getLatestDialog();
        ((TextView) folder.findViewById(R.id.editText)).setText("new");
        folder.findViewById(R.id.btnOK).performClick();
        waitFor(() -> new File(root, "new").isDirectory() && title(list, 2).equals("new"));

        popup(list, 1, R.id.menu_action_delete);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> !new File(root, "media").exists() && title(list, 1).equals("new"));
    }

    /** Picks an item of a row's context menu. */
    static void popup(ListView list, int row, int item) {
        // The row view is built fresh from the adapter, and its control button opens the popup;
        // the item is then picked by id.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnControl).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void ftpTabOpensMediaThroughTheRelayAndATorrentInTheAddDialog() throws Exception {
        // Ten bytes, so the range request from byte 4 should return the last six, "456789".
        write(new File(root, "media/pic.png"), "0123456789");
        // A minimal torrent whose name field is x.txt, the name the add dialog is expected to
        // show.
        write(new File(root, "media/t.torrent"), "d4:infod6:lengthi3e4:name5:x.txt12:piece lengthi16384e6:pieces20:01234567890123456789ee");
        final FileManagerFragment2 tab = openFtpTab();
        final ListView list = tab.listView;
        // Row 1 is the media folder, the only folder in the root.
        list.performItemClick(null, 1, 1);
        waitFor(() -> row(list, "pic.png") > 0);

        list.performItemClick(null, row(list, "pic.png"), 0);
        // Tapping the image starts a view intent with type image/png whose data URL points at the
        // relay.
        Intent view = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        // The relay service is created and started by hand, so the test can fetch the URL from it
        // directly.
        ServiceController<FileRelayService> relay = Robolectric.buildService(FileRelayService.class).create().startCommand(0, 1);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(view.getDataString()).openConnection();
            assertEquals(200, http.getResponseCode());
            assertEquals("0123456789", new String(IOUtils.toByteArray(http.getInputStream()), "UTF-8"));
            http = (HttpURLConnection) new URL(view.getDataString()).openConnection();
            http.setRequestProperty("Range", "bytes=4-");
            // A Range request must get 206 Partial Content carrying only the requested tail.
            assertEquals(206, http.getResponseCode());
            assertEquals("456789", new String(IOUtils.toByteArray(http.getInputStream()), "UTF-8"));
            // Replacing the file name points at a file the server lacks, which must answer 404.
            http = (HttpURLConnection) new URL(view.getDataString().replace("pic.png", "gone.png")).openConnection();
            assertEquals(404, http.getResponseCode());
        } finally {
            // Destroyed in finally, even when an assertion above fails.
            relay.destroy();
        }

        list.performItemClick(null, row(list, "t.torrent"), 0);
        idle();
        // Opening the torrent adds a TorrentAddDialog as the tab's first child fragment.
        final TorrentAddDialog add = (TorrentAddDialog) tab.getChildFragmentManager().getFragments().get(0);
        // The name field is filled only after the torrent has been read from the server, hence the
        // wait.
        waitFor(() -> "x.txt".equals(((TextView) add.getDialog().findViewById(R.id.textName)).getText().toString()));
    }

    /** The paste in a tab's toolbar; off Wi-Fi it asks first, and the answer is yes. */
    static void paste(BaseFileListFragment tab) {
        idle();
        // performIdentifierAction returns true only if the paste item handled the action.
        assertTrue(tab.toolbar.getMenu().performIdentifierAction(R.id.menu_action_paste, 0));
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.app_general_transfer_policy_violation), message(ask));
        // button1 answers yes to the transfer policy question, letting the copy start.
        ask.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void copiesRunFromFtpToLocalAndMovesFromLocalToFtp() throws Exception {
        write(new File(root, "docs/e.txt"), "e");
        write(new File(root, "docs/sub/f.txt"), "f");
        File local = tmp.newFolder("local");
        write(new File(local, "l.txt"), "l");
        // A local file already at the target path, used to show the copy leaves it unchanged.
        write(new File(local, "docs/e.txt"), "kept");
        final FileManagerFragment2 ftp = openFtpTab();
        FileManagerHomeFragment home = (FileManagerHomeFragment) ftp.getParentFragment();
        // Tab 0 is the local tab kept by the setup.
        final FileManagerFragment files = (FileManagerFragment) home.fragments.get(FileTabManager.getInstance().getTabs().get(0).getId());
        files.navigateTo(local.getPath());
        waitFor(() -> row(files.listView, "l.txt") > 0);

        popup(ftp.listView, row(ftp.listView, "docs"), R.id.menu_action_copy);
        paste(files);
        // The copy is finished when the nested file exists and the job queue has emptied.
        waitFor(() -> new File(local, "docs/sub/f.txt").exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("f", read(new File(local, "docs/sub/f.txt")));
        // The existing local file keeps its content: the copy did not overwrite it.
        assertEquals("kept", read(new File(local, "docs/e.txt")));
        assertTrue(new File(root, "docs/e.txt").exists());

        // Checking the row makes it the selection that cut then acts on.
        files.listView.setItemChecked(row(files.listView, "l.txt"), true);
        files.actionMode.getMenu().performIdentifierAction(R.id.menu_action_cut, 0);
        paste(ftp);
        waitFor(() -> new File(root, "l.txt").exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("l", read(new File(root, "l.txt")));
        // The move removed its source once the upload finished.
        assertFalse(new File(local, "l.txt").exists());
        waitFor(() -> row(ftp.listView, "l.txt") > 0);
    }

    /** Resume on, overwrite off (as a finished download is moved): a shorter file on the server is completed, not kept. */
    @Test
    public void anUploadResumesAPartialFileOnTheServer() throws Exception {
        File local = tmp.newFolder("up");
        write(new File(local, "a.bin"), "0123456789");
        // The server already holds the first four of the ten bytes; the test expects all ten
        // afterwards, not the partial file left as it was.
        write(new File(root, "a.bin"), "0123");
        FtpItem item = new FtpItem("home", "127.0.0.1", port, "joe", "pw", null, false, 2, "", false, false);
        CopyJobQueue.getInstance().addJob(new FileCopyJob(Collections.singletonList(new File(local, "a.bin").getPath()), local.getPath(), "/", null,
                true, false, true, new FileTabItem(FileTabItem.FileType.LOCAL, null, local.getPath(), null, null, null), new FileTabItem(item)), false);
        // The queue empties when the job ends, whether it succeeded or failed.
        waitFor(() -> CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("0123456789", read(new File(root, "a.bin")));
    }

    /** Error path: a target server that refuses the login ends the copy with that error, not as done. */
    @Test
    public void aCopyToAServerThatRefusesTheLoginEndsWithItsError() throws Exception {
        File local = tmp.newFolder("refused");
        write(new File(local, "a.bin"), "0123");
        // A wrong password, so the target server refuses the login.
        FtpItem item = new FtpItem("home", "127.0.0.1", port, "joe", "wrong", null, false, 2, "", false, false);
        FileCopyJob job = new FileCopyJob(Collections.singletonList(new File(local, "a.bin").getPath()), local.getPath(), "/", null,
                false, false, false, new FileTabItem(FileTabItem.FileType.LOCAL, null, local.getPath(), null, null, null), new FileTabItem(item));
        CopyJobQueue.getInstance().addJob(job, false);
        waitFor(() -> CopyJobQueue.getInstance().getJobs().isEmpty());
        // A refused job records an error instead of ending as done.
        assertNotNull(job.getError());
        assertTrue("a move keeps its source", new File(local, "a.bin").exists());
    }

    /** Keeps the folder the FTP folder picker reports. */
    public static class Picked implements FtpSelectDialogFragment.OnFtpPathSelected {
        /**
         * Static, so the test sees the result whichever listener instance the picker ends up
         * calling after the arguments are parceled.
         */
        static FtpItem item;

        @Override
        public void onPathSelected(FtpItem picked) {
            item = picked;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing: the class holds no instance state and exists only to be passed as a
         * Parcelable argument.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    static <T> T fragment(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            // Depth-first: a fragment of the type is returned at once; otherwise the search
            // descends only into fragments that are added.
            Object found = type.isInstance(fragment) ? fragment : fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (found != null)
                return type.cast(found);
        }
        return null;
    }

    /** Opens the FTP folder picker as the remote folder setting does, once past its gate. */
    static FtpSelectDialogFragment pick(MainActivity main, FtpItem item) throws Exception {
        // Built directly with the listener and item arguments, skipping the setting's pro gate
        // that the test checks separately.
        FtpSelectDialogFragment picker = new FtpSelectDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("listener", new Picked());
        arguments.putSerializable("item", new FileTabItem(item));
        picker.setArguments(arguments);
        picker.show(main.getSupportFragmentManager(), null);
        idle();
        // The picker shows its folders through a nested FileManagerFragment2; the wait ensures the
        // root listing has arrived.
        final FileManagerFragment2 folders = fragment(picker.getChildFragmentManager(), FileManagerFragment2.class);
        waitFor(() -> row(folders.listView, "media") > 0);
        return picker;
    }

    @Test
    public void remoteFolderSettingStopsAtTheProGateAndTheFtpPickerTestsItsFolderForWriting() throws Exception {
        FtpItem item = new FtpItem("home", "127.0.0.1", port, "joe", "pw", null, false, 2, "", false, false);
        FtpManager.getInstance().saveItem(item);
        new File(root, "media").mkdir();
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "setting"));
        ListView settings = fragment(main.getSupportFragmentManager(), SettingsFragment.class).getView().findViewById(android.R.id.list);
        for (int i = 0; i < settings.getCount(); i++)
            if (settings.getItemAtPosition(i) instanceof Preference && "download_path_torrents_remote".equals(((Preference) settings.getItemAtPosition(i)).getKey()))
                settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
        idle();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 1 is the saved FTP server, labeled like the add popup entry.
        assertEquals(main.getString(R.string.app_filemanager_tab_ftp) + " - home (127.0.0.1)", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
        idle();
        // Choosing it stops at the pro feature message instead of opening the picker.
        assertEquals(main.getString(R.string.app_pro_feature_message), message(ShadowDialog.getLatestDialog()));

        // Reset, because the static field would otherwise keep a result from an earlier test.
        Picked.item = null;
        FtpSelectDialogFragment readOnly = pick(main, new FtpItem("ro", "127.0.0.1", port, "reader", "pw", null, false, 2, "", false, false));
        // OK tests the folder for writing first; the read-only user is refused, the picker stays
        // open, and nothing is reported.
        readOnly.getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> "Permission denied.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(readOnly.isAdded() && Picked.item == null);

        FtpSelectDialogFragment picker = pick(main, item);
        final FileManagerFragment2 folders = fragment(picker.getChildFragmentManager(), FileManagerFragment2.class);
        folders.listView.performItemClick(null, row(folders.listView, "media"), 0);
        // media is empty, so entering it gives an empty listing.
        waitFor(() -> folders.entries != null && folders.entries.length == 0);
        picker.getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> Picked.item != null);
        // The chosen folder comes back as a blob URI built from the server id and the path.
        assertEquals("ftp-blob://" + item.getId() + "/media/", Picked.item.toBlobUri());
        // The write test leaves no file behind in the folder.
        assertEquals(0, new File(root, "media").list().length);
    }
}
