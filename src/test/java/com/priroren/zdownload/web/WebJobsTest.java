/*
 * Starts the app's web interface service through its settings, as the app does, and talks to its
 * HTTP API over loopback with OkHttp, checking that commands reach the Torrent engine and that
 * queries reflect its state. settings() empties the engine, points its save path at a temporary
 * folder and writes a free port into the preferences. turnOn() then sets the enable flag, which
 * makes the app request a service start; Robolectric records that request and the test replays it.
 * call() idles the main looper after each response, so queued command work has run before the next
 * query, and stop() destroys the service to free the port.
 */
package com.priroren.zdownload.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priroren.zdownload.AndroidKeyManagerNames;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.service.WebInterfaceService;
import com.priroren.zdownload.setting.AppSettings;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The web interface (WebInterfaceService and TorrentWebServer) on loopback, started by its settings. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    /**
     * Info hash of the magnet link; a torrent added from the link alone has no metadata, so it
     * stays in the metadata state.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    private static final String MAGNET = "magnet:?xt=urn:btih:" + HASH + "&dn=film";
    /**
     * A bencoded torrent holding a single 3-byte file named a.txt; ISO_8859_1 turns each char into
     * exactly one byte.
     */
    private static final byte[] TORRENT = ("d4:infod6:lengthi3e4:name5:a.txt12:piece lengthi16384e"
            + "6:pieces20:aaaaaaaaaaaaaaaaaaaaee").getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private OkHttpClient client = new OkHttpClient();
    private String base;
    private ServiceController<WebInterfaceService> service;

    @Before
    public void settings() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again when the try block ends.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // The app's settings object outlives Robolectric's application of one test: it is joined to this
        // test's preferences as its constructor joins it at the app's start.
        prefs.registerOnSharedPreferenceChangeListener(AppSettings.getInstance());
        // The engine is a singleton that lives across tests, so torrents left by earlier tests are
        // removed first.
        Torrent t = Torrent.getInstance();
        for (String hash : t.getTorrents())
            t.removeTorrentWithStorageCheck(hash, false, false);
        t.setSavePath(tmp.getRoot().getPath());
        // commit() writes synchronously, so the port is stored before the service starts and reads
        // it.
        prefs.edit().putString("torrent_web_interface_port", "" + port).putString("download_network_usage", "2").commit();
    }

    @After
    public void stop() {
        if (service != null)
            service.destroy();
    }

    /** Turns the web interface on in the settings and runs the start command the app asks for. */
    private void turnOn() {
        // Committing the enable flag is what makes the app call startService, through the settings
        // listener registered in settings().
        prefs.edit().putBoolean("torrent_web_interface_enable", true).commit();
        // Replays the recorded start intent as the first start command, with no flags and start id
        // 1.
        service = Robolectric.buildService(WebInterfaceService.class, started()).create().startCommand(0, 1);
    }

    private static Intent started() {
        Intent intent;
        // Drains started-service intents until one for WebInterfaceService appears, and fails when
        // the queue runs out.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(WebInterfaceService.class.getName()))
                return intent;
        throw new AssertionError("WebInterfaceService not started");
    }

    /** GET, or POST of the form when one is given; commands run later on the main looper. */
    private Response call(String path, RequestBody form, String... header) throws IOException {
        Request.Builder request = new Request.Builder().url(base + path);
        for (int i = 0; i < header.length; i += 2)
            request.header(header[i], header[i + 1]);
        Response response = client.newCall(form == null ? request.build() : request.post(form).build()).execute();
        // Commands are carried out on the main thread, so idling the main looper here makes their
        // effects visible to the next call.
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    private String text(String path, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2)
            body.add(form[i], form[i + 1]);
        // No pairs makes a GET; otherwise the pairs are POSTed as a URL-encoded form.
        Response response = call(path, form.length == 0 ? null : body.build());
        return response.code() + " " + response.body().string();
    }

    private JSONObject torrent(String hash) throws Exception {
        // Strips the "200 " prefix, then scans the list for the hash and returns null when it is
        // absent.
        JSONArray list = new JSONArray(text("/query/torrents").substring(4));
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("hash").equals(hash))
                return list.getJSONObject(i);
        return null;
    }

    private String upload(String field) throws Exception {
        RequestBody file = RequestBody.create(MediaType.parse("application/x-bittorrent"), TORRENT);
        // The field files[] goes to upload_files and any other field name goes to upload; both
        // must answer Ok.
        Response response = call("/command/" + (field.equals("files[]") ? "upload_files" : "upload"),
                new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(field, "a.torrent", file).build());
        assertEquals("Ok.", response.body().string());
        // The engine computes the hash, so the new torrent is found by its file name a.txt.
        JSONArray list = new JSONArray(text("/query/torrents").substring(4));
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("name").equals("a.txt"))
                return list.getJSONObject(i).getString("hash");
        throw new AssertionError("not added: " + list);
    }

    @Test
    public void settingStartsAndStopsTheWebInterfaceThatListsAddsPausesResumesAndDeletes() throws Exception {
        turnOn();
        assertTrue(text("/").contains("/query/torrents"));
        assertEquals("200 2", text("/version/api"));
        assertEquals("200 Ok.", text("/command/download", "urls", MAGNET));
        // A magnet without metadata reports metaDL; pause turns it into pausedDL, resume returns
        // it to metaDL, and delete empties the list.
        assertEquals("metaDL", torrent(HASH).getString("state"));
        text("/command/pause", "hash", HASH);
        assertEquals("pausedDL", torrent(HASH).getString("state"));
        text("/command/resume", "hash", HASH);
        assertEquals("metaDL", torrent(HASH).getString("state"));
        text("/command/delete", "hashes", HASH);
        assertEquals("200 []", text("/query/torrents"));

        // Turning the setting off makes the app request a stop. After the recorded stop intent is
        // checked, destroying the controller shuts the server.
        prefs.edit().putBoolean("torrent_web_interface_enable", false).commit();
        assertEquals(WebInterfaceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        // Once the service is destroyed nothing listens on the port, so the request must fail with
        // an IOException.
        try {
            text("/version/api");
            fail("still serving");
        } catch (IOException expected) {
        }
    }

    @Test
    public void anotherStartCommandKeepsTheOneServerThatStoppingStops() throws Exception {
        turnOn();
        prefs.edit().putBoolean("torrent_web_interface_enable_upnp", false).commit();
        // A second start command, with start id 2 and UPnP turned off, must keep the running
        // server, and a single destroy must still stop it.
        service.withIntent(started()).startCommand(0, 2);
        assertEquals("200 2", text("/version/api"));
        service.destroy();
        service = null;
        try {
            text("/version/api");
            fail("still serving");
        } catch (IOException expected) {
        }
    }

    @Test
    public void everythingButVersionAndLoginAsksForTheLoginOrItsCookie() throws Exception {
        // The auth settings are committed before turnOn(), so the server starts with the password
        // already set.
        prefs.edit().putBoolean("torrent_web_interface_enable_auth", true)
                .putString("torrent_web_interface_auth_password", "secret").commit();
        turnOn();
        Response refused = call("/query/torrents", null);
        assertEquals(401, refused.code());
        assertEquals("Basic realm=\"Checkout\"", refused.header("WWW-Authenticate"));
        // Both version endpoints answer without any login.
        assertEquals("200 2", text("/version/api_min"));
        assertEquals("200 v3.2.0", text("/version/qbittorrent"));
        // The first Basic header is refused and the second is accepted.
        assertEquals(401, call("/query/torrents", null, "Authorization", "Basic YWRtaW46d3Jvbmc=").code());
        assertEquals(200, call("/query/torrents", null, "Authorization", "Basic YWRtaW46c2VjcmV0").code());
        // The form login with a wrong password answers 401.
        assertTrue(text("/login", "username", "admin", "password", "wrong").startsWith("401"));

        Response login = call("/login", new FormBody.Builder().add("username", "admin").add("password", "secret").build());
        assertEquals("Ok.", login.body().string());
        // Keeps only the name=value part of the cookie and drops the attributes after the first
        // semicolon.
        String cookie = login.header("Set-Cookie").split(";")[0];
        assertTrue(cookie.startsWith("SID="));
        assertEquals(200, call("/query/torrents", null, "Cookie", cookie).code());
        // Logging out ends the session, so the same cookie is refused afterwards.
        assertEquals(200, call("/logout", null, "Cookie", cookie).code());
        assertEquals(401, call("/query/torrents", null, "Cookie", cookie).code());
    }

    @Test
    public void commandsAndQueriesReachTheEngine() throws Exception {
        turnOn();
        String hash = upload("torrentfile");
        Torrent t = Torrent.getInstance();
        JSONArray files = new JSONArray(text("/query/propertiesFiles/" + hash).substring(4));
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        assertEquals(3, files.getJSONObject(0).getLong("size"));
        assertEquals("200 []", text("/query/propertiesTrackers/" + hash));

        // topPrio sets 255 and decreasePrio lowers it to 254; bottomPrio followed by increasePrio
        // leaves 1.
        text("/command/topPrio", "hashes", hash);
        assertEquals(255, t.getTorrentPriority(hash));
        text("/command/decreasePrio", "hashes", hash);
        assertEquals(254, t.getTorrentPriority(hash));
        text("/command/bottomPrio", "hashes", hash);
        text("/command/increasePrio", "hashes", hash);
        assertEquals(1, t.getTorrentPriority(hash));

        // The torrent is first set to sequential off explicitly, so the toggle has a known
        // starting point and must turn it on.
        text("/command/sequential_download", "hash", hash, "enable", "false");
        assertEquals(false, torrent(hash).getBoolean("seq_dl"));
        text("/command/toggleSequentialDownload", "hashes", hash);
        assertEquals(true, torrent(hash).getBoolean("seq_dl"));

        text("/command/pauseAll");
        assertEquals("pausedDL", torrent(hash).getString("state"));
        // With no peers and no data, resumeAll leaves the torrent in stalledDL.
        text("/command/resumeAll");
        assertEquals("stalledDL", torrent(hash).getString("state"));

        File content = new File(t.getSavePathWithHash(hash), "a.txt");
        content.getParentFile().mkdirs();
        // All three bytes are written into the save path, so the recheck finds the content
        // complete and progress is 1.0.
        Files.write(content.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        text("/command/recheck", "hash", hash);
        assertEquals(1.0, torrent(hash).getDouble("progress"), 0);

        // deletePerm removes the torrent, so the torrent uploaded again through upload_files comes
        // back with the same hash from the same bytes.
        text("/command/deletePerm", "hashes", hash);
        assertEquals(hash, upload("files[]"));
        // /json/torrents answers exactly as /query/torrents does, while an unknown json name gets
        // 404.
        assertEquals(text("/query/torrents"), text("/json/torrents"));
        assertTrue(text("/json/global_status").startsWith("200 [{\"battery_level\""));
        assertTrue(text("/json/policy_error").startsWith("200 [{\"policy_error\""));
        assertTrue(text("/json/other").startsWith("404"));
    }

    @Test
    public void torrentStatesTakeTheWebApiNames() throws Exception {
        turnOn();
        Torrent t = Torrent.getInstance();
        text("/command/download", "urls", MAGNET);
        assertEquals("metaDL", torrent(HASH).getString("state"));
        // While metadata is missing, the name field holds the localized downloading-metadata text
        // instead of a name.
        assertEquals(app.getString(R.string.app_torrent_status_downloading_metadata), torrent(HASH).getString("name"));

        String hash = upload("torrentfile");
        // The state names follow completeness and pause: stalledDL while running with nothing
        // downloaded, pausedUP once a recheck finds all the data while paused, and stalledUP after
        // resuming. eta is -1 when nothing is left to fetch.
        assertEquals("stalledDL", torrent(hash).getString("state"));
        assertEquals("a.txt", torrent(hash).getString("name"));
        t.pauseTorrent(hash);
        assertEquals("pausedDL", torrent(hash).getString("state"));
        File content = new File(t.getSavePathWithHash(hash), "a.txt");
        content.getParentFile().mkdirs();
        Files.write(content.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        t.forceRecheck(hash);
        assertEquals("pausedUP", torrent(hash).getString("state"));
        t.resumeTorrent(hash);
        assertEquals("stalledUP", torrent(hash).getString("state"));
        assertEquals(-1, torrent(hash).getLong("eta"));
    }

    @Test
    public void syncListsEachRemovedTorrentOnce() throws Exception {
        turnOn();
        text("/command/download", "urls", MAGNET);
        String kept = upload("torrentfile");
        // The reply's rid is the request's rid plus one (4 gives 5); the first request gets a full
        // update listing both torrents.
        JSONObject first = new JSONObject(text("/sync/maindata?rid=4").substring(4));
        assertEquals(5, first.getInt("rid"));
        assertTrue(first.getBoolean("full_update"));
        assertEquals(2, first.getJSONObject("torrents").length());

        // After the delete, the next sync lists the removed hash exactly once and keeps the other
        // torrent; the sync after that lists none removed.
        text("/command/delete", "hashes", HASH);
        JSONObject second = new JSONObject(text("/sync/maindata?rid=5").substring(4));
        assertEquals("[\"" + HASH + "\"]", second.getJSONArray("torrents_removed").toString());
        assertNotNull(second.getJSONObject("torrents").getJSONObject(kept));
        JSONObject third = new JSONObject(text("/sync/maindata?rid=6").substring(4));
        assertEquals(0, third.getJSONArray("torrents_removed").length());
    }

    @Test
    public void sslSettingServesHttpsWithTheAppKeystore() throws Exception {
        // Called before a service with SSL turned on is started.
        AndroidKeyManagerNames.install();
        prefs.edit().putBoolean("torrent_web_interface_use_ssl", true).commit();
        turnOn();
        // The same bundled truststore as in the share test lets the client accept the web
        // interface's certificate once base uses the https scheme.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(app.getResources().openRawResource(R.raw.truststore), "ztorrent".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        client = client.newBuilder().sslSocketFactory(tls.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]).build();
        base = base.replace("http:", "https:");
        assertEquals("200 2", text("/version/api"));
    }
}
