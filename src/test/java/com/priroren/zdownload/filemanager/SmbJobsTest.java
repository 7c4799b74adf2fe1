package com.priroren.zdownload.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.TorrentPickActivity;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.filemanager.samba.SmbItemRepository;
import com.priroren.zdownload.filemanager.samba.SmbScanner;
import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.setting.SettingsFragment;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The SMB jobs from the app's start against Debian's smbd on 127.0.0.1 (Smbd): saved servers and the
 * scan, the SMB tab, opening through the relay, the settings' SMB folder picker, copies through the copy
 * queue; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {

    static final String MOVE_PATH = "torrent_directories_move_completed_downloads_to_path";

    static Smbd smbd;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<FileRelayService> relay;
    private FileManagerHomeFragment manager;
    private SmbItem server;
    private File download;

    @BeforeClass
    public static void startSmbd() throws Exception {
        smbd = new Smbd();
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        smbd.stop();
    }

    /** Servers and tabs live in singletons that outlive a test: start from none and one local tab. */
    @Before
    public void clean() throws Exception {
        for (SmbItem item : new ArrayList<>(SmbItemRepository.getInstance().getItems()))
            SmbItemRepository.getInstance().remove(item);
        while (FileTabManager.getInstance().getTabs().size() > 1)
            FileTabManager.getInstance().removeTab(1);
        FileUtils.cleanDirectory(smbd.share);
        download = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Download");
        download.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_path", download.getPath()).commit();
        FileTabManager.getInstance().getTabs().get(0).setPath(download.getPath());
        server = new SmbItem("nas", smbd.address(), "", Smbd.USER, Smbd.PASSWORD);
    }

    @After
    public void close() {
        if (relay != null)
            relay.destroy();
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    private MainActivity start(String menuKey) {
        return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("menu_key", menuKey));
    }

    /** Clicks the title bar button whose content matches. */
    static void clickTitleButton(Activity activity, Predicate<View> match) {
        ((View) find(activity.getWindow().getDecorView(), match).getParent()).performClick();
        idle();
    }

    static Predicate<View> image(int drawable) {
        return v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable;
    }

    static void clickPopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    static void clickPopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                clickPopupItem(popup.getMenu().getItem(i).getItemId());
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the latest dialog's text field and confirms it. */
    static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    // ---- servers ----

    /** The server manager, opened from the file manager's settings button. */
    private Activity openServerManager() {
        MainActivity home = start("file_manager");
        clickTitleButton(home, image(R.drawable.ic_settings_white_24dp));
        return start(FileManagerServerListActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static void fillServerDialog(String title, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.editAddress)).setText(smbd.address());
        ((TextView) dialog.findViewById(R.id.editUserName)).setText(Smbd.USER);
        ((TextView) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    static View serverRow(Activity servers) {
        ListView list = (ListView) servers.findViewById(R.id.listView);
        return list.getAdapter().getView(0, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.textTitle)).getText().toString();
    }

    // Job 1: with no server saved, the add menu leads to the server manager, whose FAB adds one once its test
    // listing passes.
    @Test
    public void serverManagerAddsTheServer() throws Exception {
        MainActivity home = start("file_manager");
        clickTitleButton(home, image(R.drawable.ic_add_white_24dp));
        clickPopupItem(home.getString(R.string.app_filemanager_server_manager_samba));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("tab_index", -1));
        Activity servers = start(FileManagerServerListActivity.class, intent);

        servers.findViewById(R.id.fab).performClick();
        idle();
        fillServerDialog("nas", Smbd.PASSWORD);
        waitFor("the server", () -> SmbItemRepository.getInstance().getItems().size() == 1);
        idle();
        assertEquals("nas (" + smbd.address() + ")", title(serverRow(servers)));
        assertEquals(Smbd.USER, ((TextView) serverRow(servers).findViewById(R.id.textSubtitle)).getText().toString());
    }

    // Job 1: the row menu edits and deletes a server; the lite edition keeps one server.
    @Test
    public void serverManagerEditsDeletesAndKeepsTheLiteLimit() throws Exception {
        SmbItemRepository.getInstance().upsert(server);
        Activity servers = openServerManager();
        servers.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(servers.getString(R.string.app_max_count_lite_format, 1), message());

        serverRow(servers).findViewById(R.id.btnControl).performClick();
        clickPopupItem(R.id.menu_action_edit);
        fillServerDialog("office", Smbd.PASSWORD);
        waitFor("the edit", () -> SmbItemRepository.getInstance().getItems().get(0).getTitle().equals("office"));
        idle();
        assertEquals("office (" + smbd.address() + ")", title(serverRow(servers)));

        serverRow(servers).findViewById(R.id.btnControl).performClick();
        clickPopupItem(R.id.menu_action_delete);
        confirm();
        assertEquals(0, SmbItemRepository.getInstance().getItems().size());
        assertEquals(0, ((ListView) servers.findViewById(R.id.listView)).getAdapter().getCount());
    }

    // Job 1: the Scan button runs the network scan, with its progress, and the strip shows what it found
    // (nothing here: finding servers takes NetBIOS on a LAN).
    @Test
    public void scanRunsAndShowsWhatItFound() throws Exception {
        Activity servers = openServerManager();
        waitFor("the first scan", () -> !SmbScanner.getInstance().isScanning());
        View progress = servers.findViewById(R.id.progBar);
        ((View) find(servers.getWindow().getDecorView(), v -> v instanceof TextView
                && servers.getString(R.string.app_smb_scan).equals(((TextView) v).getText().toString())).getParent()).performClick();
        for (int i = 0; i < 20 && progress.getVisibility() != View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("the scan's end", () -> progress.getVisibility() == View.GONE);
        assertEquals(SmbScanner.getInstance().getResults().size(),
                ((RecyclerView) servers.findViewById(R.id.scanList)).getAdapter().getItemCount());
    }

    // ---- the SMB tab ----

    /** Saves the server and opens its tab from the file manager's add button. */
    private BaseFileListFragment openSmbTab() throws Exception {
        SmbItemRepository.getInstance().upsert(server);
        MainActivity home = start("file_manager");
        clickTitleButton(home, image(R.drawable.ic_add_white_24dp));
        clickPopupItem(home.getString(R.string.app_filemanager_tab_smb) + " - " + server);
        manager = (FileManagerHomeFragment) home.getCurrentFragment();
        return page(1);
    }

    /** The page of tab index, once shown. */
    private BaseFileListFragment page(int index) throws Exception {
        manager.pager.setCurrentItem(index);
        String id = FileTabManager.getInstance().getTabs().get(index).getId();
        waitFor("the page", () -> manager.fragments.get(id) != null && manager.fragments.get(id).getView() != null);
        return manager.fragments.get(id);
    }

    /** The names the list shows once loaded, the ".." row left out. */
    static List<String> rows(BaseFileListFragment page) throws Exception {
        waitFor("the list", () -> page.getView() != null && page.progressLayout.getVisibility() == View.GONE);
        return rowsNow(page);
    }

    static List<String> rowsNow(BaseFileListFragment page) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < page.listView.getAdapter().getCount(); i++)
            names.add(title(page.listView.getAdapter().getView(i, null, page.listView)));
        return names;
    }

    /** The position of the row that shows this name. */
    static int position(BaseFileListFragment page, String name) throws Exception {
        rows(page);
        for (int i = 0; i < page.listView.getAdapter().getCount(); i++) {
            TextView title = (TextView) page.listView.getAdapter().getView(i, null, page.listView).findViewById(R.id.textTitle);
            if (title != null && name.equals(title.getText().toString()))
                return i;
        }
        throw new AssertionError("no row " + name);
    }

    static void tap(BaseFileListFragment page, String name) throws Exception {
        int position = position(page, name);
        page.listView.performItemClick(null, position, position);
        idle();
    }

    static void rowMenu(BaseFileListFragment page, String name, int action) throws Exception {
        page.listView.getAdapter().getView(position(page, name), null, page.listView).findViewById(R.id.btnControl).performClick();
        clickPopupItem(action);
    }

    static void toolbarAction(BaseFileListFragment page, int action) {
        page.toolbar.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    // Job 2: the SMB tab lists the server's shares at its root, then a share's files.
    @Test
    public void smbTabListsSharesThenFiles() throws Exception {
        smbd.file("a.txt", "hello");
        BaseFileListFragment page = openSmbTab();
        assertEquals(Arrays.asList("data"), rows(page));
        tap(page, "data");
        assertEquals(Arrays.asList("a.txt"), rows(page));
    }

    // Job 2: rename, delete and new folder in the SMB tab change the share.
    @Test
    public void smbTabRenamesDeletesAndMakesFolders() throws Exception {
        smbd.file("a.txt", "hello");
        smbd.file("b.txt", "bye");
        BaseFileListFragment page = openSmbTab();
        tap(page, "data");

        rowMenu(page, "a.txt", R.id.menu_action_edit);
        enter("renamed.txt");
        assertEquals(Arrays.asList("b.txt", "renamed.txt"), rows(page));
        assertEquals("hello", read(new File(smbd.share, "renamed.txt")));

        rowMenu(page, "b.txt", R.id.menu_action_delete);
        confirm();
        assertEquals(Arrays.asList("renamed.txt"), rows(page));
        assertFalse(new File(smbd.share, "b.txt").exists());

        toolbarAction(page, R.id.menu_action_new_folder);
        enter("docs");
        waitFor("the new folder", () -> rowsNow(page).contains("docs"));
        assertTrue(new File(smbd.share, "docs").isDirectory());
    }

    /**
     * Taps a media file in the share and runs the relay. The engine starts the relay once a process, at
     * its first start (an earlier test's here): that start is made again, then run as Android would.
     */
    private Intent openThroughRelay(String name) throws Exception {
        BaseFileListFragment page = openSmbTab();
        tap(page, "data");
        tap(page, name);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        FileRelayService.startRelay();
        relay = Robolectric.buildService(FileRelayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        return shadowOf(page.getActivity()).getNextStartedActivity();
    }

    private static HttpURLConnection get(String url, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    // Job 2: a media file opens at the relay's /smb/ address, which streams it from the share.
    @Test
    public void mediaFileOpensThroughTheRelay() throws Exception {
        smbd.file("song.mp3", "music");
        Intent view = openThroughRelay("song.mp3");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith("http://127.0.0.1:61093/smb/"));
        assertEquals("music", body(get(view.getDataString())));
    }

    // Job 2: a .torrent on the share opens the add dialog, which reads it through its smb:// URL.
    @Test
    public void torrentFileOpensTheAddDialog() throws Exception {
        FileUtils.writeByteArrayToFile(new File(smbd.share, "film.torrent"), ("d4:infod6:lengthi3e4:name5:a.txt"
                + "12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaaee").getBytes(StandardCharsets.ISO_8859_1));
        BaseFileListFragment page = openSmbTab();
        tap(page, "data");
        tap(page, "film.torrent");
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("the torrent's name", () -> "a.txt".equals(((TextView) dialog.findViewById(R.id.textName)).getText().toString()));
    }

    /** Taps the settings row of key and picks the saved server among the folder choices. */
    private SettingsFragment chooseServerForSetting(String key) {
        SmbItemRepository.getInstance().upsert(server);
        MainActivity activity = start("setting");
        SettingsFragment settings = TestTorrents.find(activity, SettingsFragment.class);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(activity.getString(R.string.app_filemanager_tab_smb) + " - " + server, choices.getAdapter().getItem(2));
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        idle();
        return settings;
    }

    static SmbSelectDialogFragment picker(SettingsFragment settings) {
        return TestTorrents.find(settings.getActivity(), SmbSelectDialogFragment.class);
    }

    // Job 2: the folder for completed downloads offers the saved server; unpaid, its picker stops at the pro message.
    @Test
    public void settingsOfferTheServerBehindTheProGate() throws Exception {
        SettingsFragment settings = chooseServerForSetting(MOVE_PATH);
        assertEquals(settings.getString(R.string.app_pro_feature_message), message());
        assertNull(picker(settings));
    }

    /** The paid edition, for the test below alone. */
    @Implements(AppUtils.class)
    public static class PaidEdition {
        @Implementation
        protected static boolean isProLocked() {
            return false;
        }
    }

    // Job 2, paid: the SMB picker refuses the root that lists the shares, then stores the chosen folder with
    // its credentials and shows it without them.
    @Test
    @Config(shadows = PaidEdition.class, instrumentedPackages = "com.priroren.zdownload.util.AppUtils")
    public void smbPickerStoresTheChosenFolder() throws Exception {
        SettingsFragment settings = chooseServerForSetting(MOVE_PATH);
        SmbSelectDialogFragment picker = picker(settings);
        assertEquals(Arrays.asList("data"), rows(picker.fileListFragment));
        View ok = picker.getDialog().findViewById(R.id.btnOK);
        ok.performClick();
        idle();
        assertEquals(settings.getString(R.string.app_filemanager_cannot_selected_root), ShadowToast.getTextOfLatestToast());

        tap(picker.fileListFragment, "data");
        ok.performClick();
        String url = "smb://" + Smbd.USER + ":" + Smbd.PASSWORD + "@" + smbd.address() + "//data/";
        waitFor("the stored folder", () -> url.equals(PreferenceManager.getDefaultSharedPreferences(settings.getActivity()).getString(MOVE_PATH, "")));
        assertEquals("smb://" + smbd.address() + "//data/", settings.findPreference(MOVE_PATH).getSummary().toString());
    }

    // ---- copies ----

    // Job 3: a copy from the SMB tab pasted in the local tab comes down through the copy queue.
    @Test
    public void copyFromSmbPastesIntoTheLocalTab() throws Exception {
        smbd.file("a.txt", "hello");
        BaseFileListFragment smb = openSmbTab();
        tap(smb, "data");
        rowMenu(smb, "a.txt", R.id.menu_action_copy);
        toolbarAction(page(0), R.id.menu_action_paste);
        waitFor("the copy", () -> new File(download, "a.txt").exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("hello", read(new File(download, "a.txt")));
        assertTrue(new File(smbd.share, "a.txt").exists());
    }

    // Job 3: a folder cut in the local tab and pasted in the SMB tab moves up to the share.
    @Test
    public void cutFromLocalPastesIntoTheSmbTab() throws Exception {
        File folder = new File(download, "up");
        FileUtils.writeStringToFile(new File(folder, "b.txt"), "bye", StandardCharsets.UTF_8);
        BaseFileListFragment smb = openSmbTab();
        tap(smb, "data");
        rowMenu(page(0), "up", R.id.menu_action_cut);
        toolbarAction(page(1), R.id.menu_action_paste);
        waitFor("the move", () -> !folder.exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("bye", read(new File(smbd.share, "up/b.txt")));
        assertEquals(Arrays.asList("up"), rows(smb));
    }

    // Job 3: a torrent that completes is moved ("Move" chosen) to the smb:// folder of the settings.
    @Test
    public void completedTorrentMovesToTheSmbFolder() throws Exception {
        File data = new File(download, "moved.bin");
        FileUtils.writeStringToFile(data, "hello", StandardCharsets.UTF_8);
        File torrent = new File(download.getParentFile(), "moved.torrent");
        FileUtils.writeByteArrayToFile(torrent, ("d4:infod6:lengthi5e4:name9:moved.bin12:piece lengthi16384e"
                + "6:pieces20:aaaaaaaaaaaaaaaaaaaaee").getBytes(StandardCharsets.ISO_8859_1));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("torrent_directories_enable_move_completed_downloads_to_path", true)
                .putString("torrent_directories_type_move_completed_downloads_to_path", "0")
                .putString(MOVE_PATH, "smb://" + Smbd.USER + ":" + Smbd.PASSWORD + "@" + smbd.address() + "//data/").commit();
        List<String> before = new ArrayList<>(Torrent.getInstance().getTorrents());
        start(TorrentPickActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        try {
            waitFor("the move", () -> !data.exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
            assertEquals("hello", read(new File(smbd.share, "moved.bin")));
        } finally {
            // The engine outlives the test: the torrent goes, as the next tests count theirs.
            for (String hash : Torrent.getInstance().getTorrents())
                if (!before.contains(hash))
                    Torrent.getInstance().removeTorrentSynchronously(hash, false, false);
        }
    }

    // ---- the rules the jobs rest on ----

    // A server that refuses the test listing is not saved; the dialog stays, with the server's reason.
    @Test
    public void serverDialogSavesNothingTheServerRefuses() throws Exception {
        Activity servers = openServerManager();
        servers.findViewById(R.id.fab).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fillServerDialog("nas", "wrong");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Logon failure"));
        assertTrue(dialog.isShowing());
        assertEquals(0, SmbItemRepository.getInstance().getItems().size());
    }

    // The tab of a server that refuses the login shows the refusal instead of a list.
    @Test
    public void smbTabShowsTheServersRefusal() throws Exception {
        server.password = "wrong";
        BaseFileListFragment page = openSmbTab();
        assertEquals(Arrays.asList(), rows(page));
        assertEquals(View.VISIBLE, page.infoLayout.getVisibility());
        assertTrue(page.infoText.getText().toString(), page.infoText.getText().toString().contains("Logon failure"));
    }

    // Credential URLs: domain;user:password@ goes before the host, unless the URL has some or a part is empty.
    @Test
    public void credentialUrlsCarryDomainUserAndPassword() throws Exception {
        String share = "smb://10.0.0.2/data/";
        assertEquals("smb://work;ann:pw@10.0.0.2/data/", FileTabManager.addCredentials(share, "work", "ann", "pw"));
        assertEquals("smb://ann:pw@10.0.0.2/data/", FileTabManager.addCredentials(share, "", "ann", "pw"));
        assertEquals(share, FileTabManager.addCredentials(share, "work", "ann", ""));
        assertEquals(share, FileTabManager.addCredentials(share, null, "", "pw"));
        assertEquals("smb://bob:x@10.0.0.2/data/", FileTabManager.addCredentials("smb://bob:x@10.0.0.2/data/", "", "ann", "pw"));
        assertEquals(share, FileTabManager.stripUserInfo("smb://work;ann:pw@10.0.0.2/data/"));

        // A password with a space, '@' and a non-ASCII letter reaches jcifs as typed, and the host stays the host.
        String url = FileTabManager.addCredentials(share, "", "ann", "p w@ü");
        SmbFile file = new SmbFile(url);
        assertEquals("10.0.0.2", file.getServer());
        assertEquals("p w@ü", ((NtlmPasswordAuthentication) file.getPrincipal()).getPassword());
        assertEquals(share, FileTabManager.stripUserInfo(url));
    }

    // The relay answers a range with 206, a known ETag with 304 and a range past the end with 416.
    @Test
    public void relayAnswersRangesAndKnownVersions() throws Exception {
        smbd.file("clip.mp4", "01234");
        String url = openThroughRelay("clip.mp4").getDataString();
        HttpURLConnection part = get(url, "Range", "bytes=1-2");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1-2/5", part.getHeaderField("Content-Range"));
        assertEquals("12", body(part));
        assertEquals(304, get(url, "If-None-Match", part.getHeaderField("ETag")).getResponseCode());
        HttpURLConnection past = get(url, "Range", "bytes=9-");
        assertEquals(416, past.getResponseCode());
        assertEquals("bytes */5", past.getHeaderField("Content-Range"));
    }

    // The relay token is the folder's URL with the tab's credentials; a token without them is refused.
    @Test
    public void relayTokenCarriesTheCredentials() throws Exception {
        smbd.file("clip.mp4", "01234");
        String url = openThroughRelay("clip.mp4").getDataString();
        String token = Uri.parse(url).getPathSegments().get(1);
        assertEquals("smb://" + Smbd.USER + ":" + Smbd.PASSWORD + "@" + smbd.address() + "/data", AppUtils.decrypt(token, 10));
        assertEquals(500, get(url.replace(token, AppUtils.getPathToken("smb://" + smbd.address() + "/data", 10))).getResponseCode());
    }

    // Paste: never at the root that lists the shares; inside a share once the clipboard holds a file.
    @Test
    public void pasteIsOfferedInsideAShareOnly() throws Exception {
        FileUtils.writeStringToFile(new File(download, "c.txt"), "c", StandardCharsets.UTF_8);
        openSmbTab();
        rowMenu(page(0), "c.txt", R.id.menu_action_copy);
        BaseFileListFragment smb = page(1);
        assertFalse(smb.toolbar.getMenu().findItem(R.id.menu_action_paste).isEnabled());
        tap(smb, "data");
        assertTrue(smb.toolbar.getMenu().findItem(R.id.menu_action_paste).isEnabled());
    }

    // A folder cut from the share comes down whole, then leaves the share.
    @Test
    public void cutFromTheShareMovesAWholeFolder() throws Exception {
        smbd.file("docs/sub/x.txt", "x");
        BaseFileListFragment smb = openSmbTab();
        tap(smb, "data");
        rowMenu(smb, "docs", R.id.menu_action_cut);
        toolbarAction(page(0), R.id.menu_action_paste);
        waitFor("the move", () -> !new File(smbd.share, "docs").exists() && CopyJobQueue.getInstance().getJobs().isEmpty());
        assertEquals("x", read(new File(download, "docs/sub/x.txt")));
    }

    // The lite edition keeps one SMB tab.
    @Test
    public void liteEditionKeepsOneSmbTab() throws Exception {
        openSmbTab();
        clickTitleButton(manager.getActivity(), image(R.drawable.ic_add_white_24dp));
        clickPopupItem(manager.getString(R.string.app_filemanager_tab_smb) + " - " + server);
        assertEquals(manager.getString(R.string.app_max_count_lite_format, 1), message());
        assertEquals(1, FileTabManager.getInstance().countOf(FileTabItem.FileType.SMB));
    }
}
