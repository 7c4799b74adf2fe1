/*
 * Runs a loopback MockWebServer whose dispatch answers any path starting with /feed with a fixed
 * two-item feed. It answers any path starting with /a.torrent with a small torrent and every other
 * path with 404. The constructor sets this object as dispatcher before starting, so every request
 * goes through dispatch. The static helpers drive Robolectric's paused main looper and the RSS
 * screens. startRss opens the RSS menu, and waitFor polls until work from other threads has
 * landed. choose and confirm act on the latest dialog, which must be a support AlertDialog.
 */
package com.priroren.zdownload.rss;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A loopback feed host (feed.xml, a.torrent, anything else 404) and the screen steps the RSS tests share. */
public class RssTestSupport extends Dispatcher {
    /**
     * A bencoded single-file torrent: file a.txt of length 3, piece length 16384 and a
     * 20-character pieces string.
     */
    public static final String TORRENT = "d4:infod6:lengthi3e4:name5:a.txt12:piece lengthi16384e6:pieces20:01234567890123456789ee";
    /**
     * The &amp; is there because this string is placed raw inside the feed XML, where the reader
     * decodes it to &.
     */
    public static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&amp;dn=beta";

    public final MockWebServer server = new MockWebServer();

    public RssTestSupport() throws IOException {
        // The dispatcher is set before start, so no request reaches the server's default queue.
        server.setDispatcher(this);
        // Port 0 lets the system choose a free port, and url reads it back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The prefix match covers /feed and /feed.xml with any query. Alpha one has guid g1 and a
        // torrent enclosure that points back to this server, while Beta two has only a magnet
        // link.
        if (request.getPath().startsWith("/feed"))
            return new MockResponse().setBody("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test feed</title>"
                    + "<link>" + url("/site") + "</link><description>About</description>"
                    + "<item><title>Alpha one</title><guid>g1</guid><link>" + url("/alpha.html") + "</link>"
                    + "<enclosure type=\"application/x-bittorrent\" url=\"" + url("/a.torrent") + "\" length=\"3\"/></item>"
                    + "<item><title>Beta two</title><guid>g2</guid><magnetURI>" + MAGNET + "</magnetURI></item>"
                    + "</channel></rss>");
        if (request.getPath().startsWith("/a.torrent"))
            return new MockResponse().setBody(new Buffer().write(TORRENT.getBytes(StandardCharsets.ISO_8859_1)));
        return new MockResponse().setResponseCode(404);
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (readers and downloads answer from their own threads). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Each of the 1500 rounds advances looper time by 100 ms and sleeps 20 ms of real time, so
        // the wait gives up after about 30 real seconds.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static MainActivity startRss() {
        // The menu_key extra opens the RSS feed menu. setup() takes the activity through its
        // lifecycle, and idle then runs whatever it posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "rss_feed")).setup().get();
        idle();
        return main;
    }

    /** A row of a list as its adapter binds it. */
    public static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a fresh view on each call.
        return list.getAdapter().getView(position, null, list);
    }

    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        // Walks the tree depth first and collects the text of each visible, non-empty TextView,
        // buttons included, each followed by '|'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the latest list dialog (a feed, filter or item menu). */
    public static void choose(int which) {
        // The latest dialog is cast to the support AlertDialog, so any other kind of dialog throws
        // ClassCastException here.
        ListView list = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        list.performItemClick(null, which, 0);
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the work the click posted
     * runs.
     */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
