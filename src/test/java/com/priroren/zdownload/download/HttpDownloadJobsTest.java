/*
 * Runs the app's HTTP download paths under Robolectric against a loopback MockWebServer. Its
 * dispatcher answers every request with throttled bytes of DATA and records each Range header.
 * Per-test fields (rate, rangeAnswer, rangeShift, disposition, contentType) shape those answers.
 * UI tests open MainActivity through open(), act on views and dialogs, and poll with waitFor,
 * which both advances the main looper and sleeps so that network threads and their posted UI work
 * move on together. Later tests build DownloadItem and DownSection objects directly to check
 * resuming, range refusal, naming and queue rules. stop() empties the shared DownloadManager
 * singleton, because its items outlive a test.
 */
package com.priroren.zdownload.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.CountBadge;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** HTTP downloads from the app's start against a loopback server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadJobsTest {
    /**
     * 3 * 1024 * 1024 + 123 = 3,145,851 bytes; at the default 256 KiB per 50 ms an answer takes
     * about 12 chunks, roughly 0.6 s, while 16 KiB per 50 ms stretches it to about 9.6 s.
     */
    static final byte[] DATA = new byte[3 * 1024 * 1024 + 123];
    static {
        // Each byte depends on its position (i = 7 gives 217 + 1 = 218), so a part written at the
        // wrong offset fails the assertArrayEquals checks on the saved file.
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) (i * 31 + i / 7);
    }

    final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds to this list on server threads while the test thread reads it, hence a
     * thread-safe list; a null entry records a request sent without a Range header.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Bytes per 50 ms of each answer; the answer to a Range header (206, 200 or 416); how far before the asked start a 206 begins. */
    int rate = 256 * 1024, rangeAnswer = 206;
    /**
     * Example: with rangeShift 1000 and "bytes=5000-" asked, the 206 body starts at byte 4000 and
     * its Content-Range says so.
     */
    long rangeShift;
    /**
     * When null, the matching header is left out of the answer.
     */
    String disposition, contentType;
    ActivityController<MainActivity> controller;
    File dir;

    @Before
    public void start() throws Exception {
        // The checks run in order: 416 applies only to ranged requests, so a retry without Range
        // still gets the whole file with 200; otherwise a ranged request gets 206.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                ranges.add(range);
                // Every answer, whatever its code, is throttled to rate bytes per 50 ms.
                MockResponse answer = new MockResponse().throttleBody(rate, 50, TimeUnit.MILLISECONDS);
                if (disposition != null)
                    answer.setHeader("Content-Disposition", disposition);
                if (contentType != null)
                    answer.setHeader("Content-Type", contentType);
                if (range != null && rangeAnswer == 416)
                    return answer.setResponseCode(416);
                if (range == null || rangeAnswer == 200)
                    return answer.setBody(new Buffer().write(DATA));
                // For "bytes=2048-" the substring from index 6 up to '-' is "2048"; subtracting
                // rangeShift is clamped at 0. Any end value in the header is ignored, and the body
                // always runs to the last byte of DATA.
                int begin = (int) Math.max(0, Long.parseLong(range.substring(6, range.indexOf('-'))) - rangeShift);
                return answer.setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + begin + "-" + (DATA.length - 1) + "/" + DATA.length)
                        .setBody(new Buffer().write(Arrays.copyOfRange(DATA, begin, DATA.length)));
            }
        });
        // Port 0 lets the system pick a free port; server.url() later builds URLs with it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Files from an earlier test would change the names the app picks (for example "done
        // 1.bin"), so the download folder is emptied first.
        dir = new File(AppSettings.getInstance().getDownloadPath());
        for (File file : dir.listFiles())
            file.delete();
    }

    @After
    public void stop() throws Exception {
        // The manager is a singleton, so its running downloads are stopped and its list is cleared
        // before the next test.
        DownloadManager.getInstance().stopAll(false);
        DownloadManager.getInstance().getItems().clear();
        // controller stays null in tests that never open the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        server.shutdown();
    }

    /** MainActivity on a menu key, past the first-start network question ("Any network"). */
    private Activity open(String menuKey) {
        // setup() runs the activity through create, start and resume; the following idle(0) runs
        // the posted work that shows the first-start dialog, which is then taken as the latest
        // dialog.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_key", menuKey)).setup();
        idle(0);
        Dialog setup = ShadowDialog.getLatestDialog();
        ((RadioButton) setup.findViewById(R.id.radioAnyNetwork)).setChecked(true);
        setup.findViewById(R.id.btnDone).performClick();
        return controller.get();
    }

    private void addUrl(Activity activity, String path) {
        // Opens the add-URL dialog, types the loopback URL for path and confirms; the item is
        // added on the main thread before this returns.
        activity.findViewById(R.id.fabItemAddUrl).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(server.url(path).toString());
        dialog.findViewById(R.id.btnOK).performClick();
        idle(0);
    }

    /**
     * idleFor moves the paused main looper's clock ahead by ms and runs the tasks that fall due;
     * idle(0) runs only what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Up to 1000 rounds of a 10 ms looper advance plus 10 ms of real sleep, so about 10 s before
     * failing; the sleep lets OkHttp threads progress and the idle delivers what they posted.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Lets the calls a stop cancelled report back, as they do long before a user's next tap. */
    private static void settle() throws InterruptedException {
        // Real time is needed because cancelled calls report from background threads; idle(0) then
        // runs the callbacks they posted.
        Thread.sleep(300);
        idle(0);
    }

    private static DownloadItem item(int index) {
        return DownloadManager.getInstance().getItems().get(index);
    }

    private static void chooseItem(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle(0);
    }

    private byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /**
     * Depth-first search that also tests view itself and returns the first match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The count under the "All" tab of the Downloads screen. */
    private static String allCount(Activity activity) {
        ArrayList<View> tabs = new ArrayList<>();
        // The count is taken to be the sibling right after the first view whose text is "All", so
        // this depends on the tab's child order.
        activity.getWindow().getDecorView().findViewsWithText(tabs, "All", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup tab = (ViewGroup) tabs.get(0).getParent();
        return ((TextView) tab.getChildAt(tab.indexOfChild(tabs.get(0)) + 1)).getText().toString();
    }

    // Job 1: a URL from the Downloads FAB "Add URL" becomes a row of the web downloads group.
    @Test
    public void addUrlFromFabShowsTheRow() throws Exception {
        Activity activity = open("downloads");
        addUrl(activity, "/files/fab.bin");

        // The item is counted as soon as the dialog confirms, before any byte arrives.
        assertEquals(1, DownloadManager.getInstance().countItems());
        waitFor("the row", () -> activity.findViewById(R.id.textTitle) != null);
        assertEquals("fab.bin", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("1", allCount(activity));
    }

    // Job 1: the browser's download popup opens the URL elsewhere, downloads it or copies the link.
    @Test
    public void browserDownloadPopupOpensDownloadsAndCopies() throws Exception {
        Activity activity = open("browser");
        String url = server.url("/files/page.bin").toString();
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        // The same popup is raised three times and entries 0, 1 and 2 are chosen in turn; the
        // three checks below match them in that order: the started activity, the new item and the
        // clipboard.
        for (int choice = 0; choice < 3; choice++) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "attachment; filename=\"popup.bin\"",
                    "application/octet-stream", DATA.length);
            idle(0);
            chooseItem(choice);
        }

        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("popup.bin", item(0).getFileName());
        assertEquals(url, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("the download", () -> item(0).isComplete());
    }

    // Job 1: "Save link" of the browser's link menu (long press, told through the page's script interface).
    @Test
    public void browserLinkMenuSavesTheLink() throws Exception {
        Activity activity = open("browser");
        // The page's script interface is fetched from the WebView shadow; onData is called by
        // reflection, with the link as its second argument.
        Object script = shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("jsinterface");
        Method onData = script.getClass().getMethod("onData", String.class, String.class, String.class);
        onData.setAccessible(true);
        onData.invoke(script, "", server.url("/files/link.bin").toString(), "");
        idle(0);
        // Entry 1 of the link menu starts the download of that link.
        chooseItem(1);

        assertEquals(server.url("/files/link.bin").toString(), item(0).getUrl());
        waitFor("the download", () -> item(0).isComplete());
    }

    // Job 2: a download in three ranged parts, its progress in the row, the whole file in the end.
    @Test
    public void downloadInPartsShowsProgressInTheRow() throws Exception {
        AppSettings.setIntPref("web_download_threads_per_download", 3);
        // 16 KiB per 50 ms keeps the transfer near 9.6 s, so the row still shows "received /
        // total" while the item is downloading.
        rate = 16 * 1024;
        Activity activity = open("downloads");
        addUrl(activity, "/files/parts.bin");

        waitFor("the row's progress", () -> activity.findViewById(R.id.textStatus) != null && ((TextView) activity
                .findViewById(R.id.textStatus)).getText().toString().contains("/" + SizeFormatter.formatSize((double) DATA.length)));
        assertTrue(item(0).isDownloading());
        // The ".zdownload" temp file disappears only once the download is done.
        waitFor("the download", () -> !dir.toPath().resolve("parts.bin.zdownload").toFile().exists());
        assertArrayEquals(DATA, saved("parts.bin"));
        assertEquals("bytes=0-", ranges.get(0));
        // At least three requests were made and no Range value repeats, so no part was asked for
        // twice.
        assertTrue(ranges.toString(), ranges.size() >= 3 && new HashSet<>(ranges).size() == ranges.size());
    }

    // Job 3: the row menu stops and starts (the download goes on from the bytes written) and removes.
    @Test
    public void rowMenuStopsStartsAndRemoves() throws Exception {
        rate = 32 * 1024;
        Activity activity = open("downloads");
        addUrl(activity, "/files/row.bin");
        // The first waitFor ensures bytes exist to resume from; the second waits until the row's
        // control button is bound.
        waitFor("some bytes", () -> item(0).getReceivedSize() > 0);
        waitFor("the row", () -> activity.findViewById(R.id.btnControl) != null);

        activity.findViewById(R.id.btnControl).performClick();
        idle(0);
        chooseItem(0);
        // After entry 0 (stop), settle lets the cancelled call report so received size and temp
        // file length agree.
        settle();
        long written = item(0).getReceivedSize();
        assertFalse(item(0).isDownloading());
        assertEquals(written, new File(dir, "row.bin.zdownload").length());

        activity.findViewById(R.id.btnControl).performClick();
        idle(0);
        chooseItem(0);
        waitFor("the second request", () -> ranges.size() == 2);
        // The restart asks from exactly the bytes already written.
        assertEquals("bytes=" + written + "-", ranges.get(1));

        activity.findViewById(R.id.btnControl).performClick();
        idle(0);
        // Entry 1 asks to remove; the positive button of the confirmation then removes the item
        // and its temp file.
        chooseItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, DownloadManager.getInstance().countItems());
        assertFalse(new File(dir, "row.bin.zdownload").exists());
    }

    // Job 4: on completion the file gets a free name, a toast and a notification tell of it, the count drops.
    @Test
    public void completionRenamesNotifiesAndCounts() throws Exception {
        Activity activity = open("downloads");
        idle(11000);
        // An existing one-byte "done.bin" forces the finished file to "done 1.bin" and must stay
        // untouched.
        Files.write(new File(dir, "done.bin").toPath(), new byte[1]);
        addUrl(activity, "/files/done.bin");
        assertEquals("1", allCount(activity));

        CountBadge badge = find(activity.getWindow().getDecorView(), CountBadge.class);
        assertEquals("1", badge.getText().toString());
        // The item leaves the list on completion, which hides the badge and drops the All count to
        // 0.
        waitFor("the download", () -> DownloadManager.getInstance().countItems() == 0);
        assertEquals(View.GONE, badge.getVisibility());
        assertArrayEquals(DATA, saved("done 1.bin"));
        assertEquals(1, saved("done.bin").length);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("done 1.bin"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("done 1.bin", shadowOf(notifications).getNotification(257).extras.getString("android.text"));
        assertEquals("0", allCount(activity));
    }

    // Job 5: one download at a time; the list is saved to download.dat and read back on the next start.
    @Test
    public void queueLimitAndSavedList() throws Exception {
        // With the limit at 1, the second URL waits while the first downloads.
        AppSettings.setIntPref("web_download_number_of_download", 1);
        rate = 64 * 1024;
        Activity activity = open("downloads");
        addUrl(activity, "/files/first.bin");
        addUrl(activity, "/files/second.bin");
        assertTrue(item(0).isDownloading());
        assertFalse(item(1).isDownloading());

        // A separate manager reads the saved list while the singleton keeps running, proving that
        // both items and the second's name were written.
        DownloadManager next = new DownloadManager();
        next.setContext(RuntimeEnvironment.getApplication());
        next.load();
        assertEquals(2, next.countItems());
        assertEquals(server.url("/files/second.bin").toString(), next.getItems().get(1).getUrl());
        assertEquals("second.bin", next.getItems().get(1).getFileName());

        // Once the first finishes it leaves the list, so the second moves to index 0.
        waitFor("the second started", () -> item(0).getFileName().equals("second.bin") && item(0).isDownloading());
        waitFor("the second done", () -> DownloadManager.getInstance().countItems() == 0);
        assertArrayEquals(DATA, saved("second.bin"));
    }

    private DownloadItem add(String path, String name) {
        AppSettings.setStringPref("download_network_usage", "2");
        // Paths starting with "/" become loopback URLs; anything else, such as a data URL, is used
        // as given. A null name lets the app choose one.
        DownloadItem item = new DownloadItem(null, path.startsWith("/") ? server.url(path).toString() : path, name, null, null);
        DownloadManager.getInstance().addItem(item);
        return item;
    }

    @Test
    public void partsGoToTheLargestIdleSectionThenToABusyOneOfFiftyMegabytes() {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Call call = client.newCall(new okhttp3.Request.Builder().url(server.url("/")).build());
        DownSectionManager sections = new DownSectionManager();
        // small spans 1000 bytes and is idle; busyHuge spans 2000 to 80 << 20 (83,886,080) and has
        // a running call; idle spans the 5 MiB from 90 << 20 to 95 << 20.
        DownSection small = section(sections, 0, 1000, null), busyHuge = section(sections, 2000, 80 << 20, call),
                idle = section(sections, 90 << 20, 95 << 20, null);
        // Among idle sections the largest is picked.
        assertSame(idle, sections.pickSectionToDownload());
        idle.call = new WeakReference<>(call);
        small.call = new WeakReference<>(call);
        // With no idle section left, busyHuge is picked, as its span is above fifty megabytes.
        assertSame(busyHuge, sections.pickSectionToDownload());
        busyHuge.end = 3000;
        assertSame(idle, sections.pickSectionToDownload());
        // Releasing small while begin <= end keeps it at index 0; after begin moves to 1001, past
        // end 1000, the release drops it and busyHuge becomes index 0.
        sections.releaseSection(small);
        assertSame(small, sections.getSection(0));
        small.begin = 1001;
        sections.releaseSection(small);
        assertSame(busyHuge, sections.getSection(0));
    }

    @Test
    public void aOneByteSectionIsKeptAndPicked() {
        DownSectionManager sections = new DownSectionManager();
        // Bounds are inclusive, so begin 5 and end 5 is one byte left, and the section is neither
        // dropped nor skipped.
        DownSection last = section(sections, 5, 5, null);
        sections.releaseSection(last);
        assertSame(last, sections.getSection(0));
        assertSame(last, sections.pickSectionToDownload());
    }

    private static DownSection section(DownSectionManager sections, long begin, long end, okhttp3.Call call) {
        DownSection section = new DownSection();
        section.begin = begin;
        section.end = end;
        // The call is held through a WeakReference; null marks the section as idle.
        section.call = call == null ? null : new WeakReference<>(call);
        return sections.addSection(section);
    }

    @Test
    public void serverWithoutRangesLosesTheStoppedPartAndRangeRefused416IsAskedAgainWithout() throws Exception {
        // The server ignores Range with 200, so stopping loses the part: received size returns to
        // 0 and the temp file is deleted.
        rangeAnswer = 200;
        rate = 32 * 1024;
        DownloadItem whole = add("/files/whole.bin", null);
        waitFor("some bytes", () -> whole.getReceivedSize() > 0);
        whole.finishDownload(null, true);
        assertEquals(0, whole.getReceivedSize());
        assertFalse(new File(dir, "whole.bin.zdownload").exists());

        rangeAnswer = 416;
        rate = 1024 * 1024;
        ranges.clear();
        DownloadItem refused = add("/files/refused.bin", null);
        waitFor("the download", () -> refused.isComplete() && new File(dir, "refused.bin").exists());
        assertArrayEquals(DATA, saved("refused.bin"));
        // Exactly two requests: the ranged one refused with 416, then one without a Range header.
        assertEquals(Arrays.asList("bytes=0-", null), ranges);
    }

    @Test
    public void contentRangeNotStartingWhereAskedIsNotWritten() throws Exception {
        rate = 32 * 1024;
        rangeShift = 1000;
        DownloadItem item = add("/files/shifted.bin", null);
        // More than 2000 bytes ensures the resumed request's start minus 1000 stays above 0, so
        // the answer really begins earlier than asked.
        waitFor("some bytes", () -> item.getReceivedSize() > 2000);
        item.finishDownload(null, true);
        long written = item.getReceivedSize();
        settle();
        item.start();
        waitFor("the refusal", () -> ranges.size() >= 2 && !item.isDownloading());

        assertEquals(written, item.getReceivedSize());
        // The shifted 206 is refused without writing, so the temp file still holds exactly the
        // first written bytes of DATA.
        assertArrayEquals(Arrays.copyOf(DATA, (int) written), saved("shifted.bin.zdownload"));
    }

    @Test
    public void contentDispositionNamesOnlyAnUnnamedDownload() throws Exception {
        // The server's filename is percent-encoded and saved with "%20" turned into a space, and
        // only the item added without a name uses it.
        disposition = "attachment; filename=\"from%20server.bin\"";
        add("/files/unnamed", null);
        add("/files/named", "given.bin");
        waitFor("both downloads", () -> new File(dir, "from server.bin").exists() && new File(dir, "given.bin").exists());
        assertArrayEquals(DATA, saved("from server.bin"));
        assertArrayEquals(DATA, saved("given.bin"));
    }

    @Test
    public void dataUrlIsDecodedAndTheFileTakesTheFirstFreeName() throws Exception {
        // "clash.txt" and "clash 1.txt" are taken, so the decoded data goes to "clash 2.txt"; a
        // data URL needs no network, so idle(0) is enough.
        Files.write(new File(dir, "clash.txt").toPath(), new byte[1]);
        Files.write(new File(dir, "clash 1.txt").toPath(), new byte[2]);
        add("data:text/plain;base64,aGVsbG8gd29ybGQ=", "clash.txt");
        idle(0);
        assertEquals("hello world", new String(saved("clash 2.txt"), "UTF-8"));
        assertEquals(2, saved("clash 1.txt").length);
    }

    @Test
    public void resumeAllStartsNoMoreThanTheLimitBesideTheActiveOnes() throws Exception {
        AppSettings.setIntPref("web_download_number_of_download", 2);
        rate = 16 * 1024;
        for (String name : new String[] {"a", "b", "c", "d"})
            add("/files/" + name, null);
        // Four items with a limit of 2 leave two active; stopping item 0 drops that to one.
        assertEquals(2, DownloadManager.getInstance().countActive());
        item(0).finishDownload(null, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ACTION_NOTI_RESUME_ALL_ZTORRENT"));
        idle(0);
        // Resume-all fills the one free slot in list order, so item 0 restarts and item 2 stays
        // waiting.
        assertEquals(2, DownloadManager.getInstance().countActive());
        assertTrue(item(0).isDownloading());
        assertFalse(item(2).isDownloading());
    }

    @Test
    public void aNameFixedByItsMimeTypeKeepsItsTempFile() throws Exception {
        // With this MIME mapping the unnamed download takes the name "pic.jpg" from its
        // Content-Type.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        contentType = "image/jpeg";
        rate = 32 * 1024;
        DownloadItem item = add("/files/pic", null);
        waitFor("some bytes", () -> item.getReceivedSize() > 0);
        item.finishDownload(null, true);
        settle();
        long written = item.getReceivedSize();
        assertEquals("pic.jpg", item.getFileName());
        // The temp file keeps the name first given, "pic.zdownload", even though the file name
        // changed.
        assertEquals(written, new File(dir, "pic.zdownload").length());

        DownloadManager.getInstance().save();
        DownloadManager next = new DownloadManager();
        next.setContext(RuntimeEnvironment.getApplication());
        next.load();
        DownloadItem loaded = next.getItems().get(0);
        // The saved list maps the renamed item back to its old temp file, so removing it deletes
        // that file.
        assertEquals("the next start goes on from the bytes written", written, loaded.getReceivedSize());
        next.removeItem(loaded);
        assertFalse("the temp file is removed", new File(dir, "pic.zdownload").exists());
    }
}
