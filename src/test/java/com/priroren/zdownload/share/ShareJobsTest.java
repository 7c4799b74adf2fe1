/*
 * Drives the share settings screen and the HTTP and FTP share services under Robolectric, then
 * talks to the running servers over loopback with OkHttp and Commons Net. Before each test,
 * network() points both share roots at a fresh temporary folder and the HTTP port at a free port.
 * Clicking a share switch only asks Android to start a service, so run() takes the start intent
 * that Robolectric recorded and replays it as a create and start command. Tests keep their
 * controllers in the fields http, ftp and activity, so that stop() destroys whatever is still
 * running and the servers release their ports before the next test.
 */
package com.priroren.zdownload.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.AndroidKeyManagerNames;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.net.ftp.FTPClient;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The share screen, the HTTP share (ShareHTTPService, the engine's web server, ShareHttpServer) and the FTP switch. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; the share root and the files
     * placed outside it in the path test both live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Not final because the HTTPS test replaces it with a client that trusts the app's bundled
     * truststore.
     */
    private OkHttpClient client = new OkHttpClient();
    private File root;
    /**
     * The port comes from freePort() in network(), and base is the loopback URL built on it; the
     * HTTPS test rewrites base to the https scheme.
     */
    private int port;
    private String base;
    private ActivityController<MainActivity> activity;
    /**
     * Null until a test starts the service; a test that destroys a controller itself sets the
     * field back to null, so stop() does not destroy it a second time.
     */
    private ServiceController<?> http;
    private ServiceController<?> ftp;

    @Before
    public void network() throws Exception {
        // Gives the Wi-Fi connection a fixed address, so the status rows, which show this address
        // with each server's port, have a known title.
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .setInetAddress(InetAddress.getByName("192.168.1.5"));
        root = tmp.newFolder("share");
        // Both services serve the same root, so one file written there is seen by both the HTTP
        // download and the FTP listing.
        PreferenceStore.putString(app, "wifi_wwwroot_path", root.getPath());
        PreferenceStore.putString(app, "wifi_ftproot_path", root.getPath());
        port = freePort();
        // The port preference is stored as a string, hence the concatenation with an empty string.
        PreferenceStore.putString(app, "wifi_http_port_v2", "" + port);
        base = "http://127.0.0.1:" + port;
    }

    @After
    public void stop() {
        // Destroying the services runs their shutdown, which releases their listening sockets
        // before the next test chooses a port.
        if (http != null)
            http.destroy();
        if (ftp != null)
            ftp.destroy();
        if (activity != null)
            activity.destroy();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes when the try block
        // ends, so the number is free again for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Intent started(Class<? extends Service> type) {
        Intent intent;
        // Drains Robolectric's queue of started-service intents and discards entries for other
        // services until one for the given class turns up. Each call consumes what it reads, so a
        // later call sees only later starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static boolean stopped(Class<? extends Service> type) {
        // Drains the queue of stopped-service intents in the same way as started(), but returns
        // false instead of failing, so the caller makes the assertion.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return true;
        return false;
    }

    /** Runs the start command the app asked for, as Android would. */
    private static <T extends Service> ServiceController<T> run(Class<T> type) {
        // startCommand(0, 1) passes no flags and start id 1. Idling the main looper afterwards
        // lets posted work, such as status updates to the screen or a toast, run before the test
        // checks for it.
        ServiceController<T> service = Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private ListView openShareScreen() {
        // The menu_key extra asks MainActivity to open its share section; setup() takes the
        // activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "share")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // find() also searches child fragment managers, so a nested settings fragment is found;
        // android.R.id.list is the ListView that a preference fragment shows its rows in.
        return find(activity.get().getSupportFragmentManager()).getView().findViewById(android.R.id.list);
    }

    private static ShareSettingsFragment find(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            // Searches depth first and returns the first ShareSettingsFragment it meets; it
            // descends only into fragments that are added.
            ShareSettingsFragment found = fragment instanceof ShareSettingsFragment ? (ShareSettingsFragment) fragment
                    : fragment.isAdded() ? find(fragment.getChildFragmentManager()) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static int position(ListView list, String key) {
        // Scans the adapter rows in order, and the instanceof check skips rows that are not
        // Preferences; an unknown key fails with the key as the message.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                return i;
        throw new AssertionError(key);
    }

    private static Preference click(ListView list, String key) {
        int i = position(list, key);
        // Passes a row view built by the adapter for that position, as performItemClick expects a
        // view. The preference then handles the click itself, toggling a checkbox or opening a
        // dialog.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the preference after the click, so callers can read its new state.
        return (Preference) list.getItemAtPosition(i);
    }

    /** Types the value into the preference's dialog and presses OK. */
    private static void edit(ListView list, String key, String value) {
        EditTextPreference preference = (EditTextPreference) click(list, key);
        // Clicking an EditTextPreference opens its dialog; the value is typed straight into the
        // dialog's EditText, and the positive button saves it to the preference.
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ListView list, String key) {
        return ((Preference) list.getItemAtPosition(position(list, key))).getTitle().toString();
    }

    private Response call(String path, RequestBody body, String... header) throws IOException {
        Request.Builder request = new Request.Builder().url(base + path);
        // The header arguments come in name and value pairs: index i holds a name and i + 1 its
        // value.
        for (int i = 0; i < header.length; i += 2)
            request.header(header[i], header[i + 1]);
        // A null body makes a GET; any other body is sent as a POST. execute() blocks until the
        // server answers.
        return client.newCall(body == null ? request.build() : request.post(body).build()).execute();
    }

    private String text(String path) throws IOException {
        Response response = call(path, null);
        // Joins the status code and the body, so 200 and abc give "200 abc"; callers strip the
        // first four characters to reach a JSON body.
        return response.code() + " " + response.body().string();
    }

    @Test
    public void shareScreenSwitchesStartAndStopBothSharesShowTheirAddressesAndKeepTheirSettings() throws Exception {
        // Exactly three ASCII bytes, which the download check expects back as abc.
        Files.write(new File(root, "a.txt").toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        ListView list = openShareScreen();
        // The FTP port, user and password are entered through the screen's dialogs, so the FTP
        // service can only use them if the screen saved them.
        int ftpPort = freePort();
        edit(list, "wifi_ftp_port_v2", "" + ftpPort);
        edit(list, "wifi_ftp_username", "joe");
        edit(list, "wifi_ftp_password", "pw");

        CheckBoxPreference httpSwitch = (CheckBoxPreference) click(list, "share_enable_http");
        // The click only asked for the service to start; run() carries out that start.
        http = run(ShareHTTPService.class);
        assertEquals("http://192.168.1.5:" + port, title(list, "share_status"));
        assertTrue(httpSwitch.isChecked());
        assertEquals("200 abc", text("/file_down/a.txt"));

        CheckBoxPreference ftpSwitch = (CheckBoxPreference) click(list, "share_enable_ftp");
        ftp = run(ShareFTPService.class);
        // The FTP status row is updated asynchronously, so the test polls up to 500 times, 10 ms
        // apart (about five seconds), and idles the main looper each time so posted updates reach
        // the row.
        for (int i = 0; i < 500 && !title(list, "share_status2").startsWith("ftp:"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The status shows the user name and the port but not the password.
        assertEquals("ftp://joe@192.168.1.5:" + ftpPort, title(list, "share_status2"));
        assertTrue(ftpSwitch.isChecked());
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", ftpPort);
        assertTrue(client.login("joe", "pw"));
        // Passive mode makes the client open the data connection to the server.
        client.enterLocalPassiveMode();
        // The listing holds the one file written at the start of the test.
        assertEquals("a.txt", client.listNames()[0]);
        client.disconnect();

        // Clicking the checked switches again unchecks them, which asks Android to stop each
        // service.
        click(list, "share_enable_http");
        click(list, "share_enable_ftp");
        assertTrue(stopped(ShareHTTPService.class));
        assertTrue(stopped(ShareFTPService.class));
        // The stop is only recorded, so destroying the controller is what runs the service's
        // shutdown; the field is then nulled so stop() skips it.
        http.destroy();
        http = null;
        ftp.destroy();
        ftp = null;
        // Lets the status updates that the stopping servers posted reach the rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HTTP " + app.getString(R.string.app_share_wifi_server_has_stopped), title(list, "share_status"));
        assertEquals("FTP " + app.getString(R.string.app_share_wifi_server_has_stopped), title(list, "share_status2"));
        assertFalse(ShareHTTPService.isServerRunning() || ShareFTPService.isServerRunning());
    }

    @Test
    public void httpSwitchTurnsBackOffWhenThePortIsTaken() throws Exception {
        ListView list = openShareScreen();
        // Holding the port open inside this try block makes the server's bind fail; the socket is
        // released when the block ends.
        try (ServerSocket taken = new ServerSocket(port)) {
            CheckBoxPreference httpSwitch = (CheckBoxPreference) click(list, "share_enable_http");
            http = run(ShareHTTPService.class);
            // On a bind failure the service shows this toast and the switch is unchecked.
            assertEquals(app.getString(R.string.app_share_wifi_start_server_bind_error), ShadowToast.getTextOfLatestToast());
            assertFalse(httpSwitch.isChecked());
        }
    }

    @Test
    public void httpShareServesItsPageListsDownloadsAndTakesUploads() throws Exception {
        // One folder and one file, so the order of the listing can be checked: the folder at index
        // 0, then the file.
        new File(root, "sub").mkdir();
        Files.write(new File(root, "a.txt").toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // Starts the service without the screen; it still has to request a service start, because
        // run() fails when no start was recorded.
        ShareHTTPService.start();
        http = run(ShareHTTPService.class);

        String page = text("/");
        // The page must link to the listing and upload endpoints that the calls below use.
        assertTrue(page, page.startsWith("200 ") && page.contains("/file_list") && page.contains("/upload_file"));
        // substring(4) drops the "200 " prefix that text() adds.
        JSONObject top = new JSONObject(text("/file_list/").substring(4));
        assertEquals(root.getAbsolutePath() + "/", top.getString("system_path"));
        JSONArray items = top.getJSONArray("items");
        assertEquals("sub", items.getJSONObject(0).getString("name"));
        assertTrue(items.getJSONObject(0).getBoolean("dir"));
        assertEquals("a.txt", items.getJSONObject(1).getString("name"));
        // size_real is the exact byte count of the three-byte file.
        assertEquals(3, items.getJSONObject(1).getLong("size_real"));
        assertEquals("200 abc", text("/file_down/a.txt"));

        // The upload below names no folder yet lands in sub, the folder this listing opened.
        assertEquals("/sub", new JSONObject(text("/file_list/sub").substring(4)).getString("dir"));
        RequestBody file = RequestBody.create(MediaType.parse("text/plain"), "hello");
        Response upload = call("/upload_file", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("filename", "up.txt", file).build());
        assertTrue(upload.body().string().contains("success"));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "sub/up.txt").toPath()), StandardCharsets.US_ASCII));
        assertEquals("200 hello", text("/file_down/sub/up.txt"));
    }

    @Test
    public void httpsShareAsksForItsLogin() throws Exception {
        // Called before a service with HTTPS turned on is started.
        AndroidKeyManagerNames.install();
        PreferenceStore.putBoolean(app, "wifi_http_enable_https", true);
        PreferenceStore.putString(app, "wifi_http_username", "joe");
        PreferenceStore.putString(app, "wifi_http_password", "pw");
        ShareHTTPService.start();
        http = run(ShareHTTPService.class);
        // Loads the app's bundled PKCS12 truststore and builds a TLS context from it, so OkHttp
        // accepts the server's certificate; the first trust manager of the default algorithm is
        // the X509 one.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(app.getResources().openRawResource(R.raw.truststore), "ztorrent".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        client = client.newBuilder().sslSocketFactory(tls.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]).build();
        // Same port, now spoken to over TLS.
        base = base.replace("http:", "https:");

        Response refused = call("/file_list/", null);
        assertEquals(401, refused.code());
        assertEquals("Basic realm=\"Checkout\"", refused.header("WWW-Authenticate"));
        // A wrong credential header gets the same 401 as no header at all; the second header is
        // accepted.
        assertEquals(401, call("/file_list/", null, "Authorization", "Basic am9lOndyb25n").code());
        assertEquals(200, call("/file_list/", null, "Authorization", "Basic am9lOnB3").code());
    }

    @Test
    public void httpShareRefusesPathsOutsideItsFolders() throws Exception {
        // secret.txt sits in the root of the temporary folder, one level above the shared folder.
        Files.write(tmp.newFile("secret.txt").toPath(), "secret".getBytes(StandardCharsets.US_ASCII));
        ShareHTTPService.start();
        http = run(ShareHTTPService.class);
        // %2F keeps the slashes inside one path segment, so OkHttp does not resolve the dots
        // itself; the server must refuse a path that climbs out of its root.
        assertTrue(text("/file_list/..%2F..").startsWith("500"));
        assertTrue(text("/file_down/..%2Fsecret.txt").startsWith("500"));
        Response upload = call("/upload_file", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("filename", "../up.txt", RequestBody.create(MediaType.parse("text/plain"), "x")).build());
        // A file name that climbs out of the root is refused, and no file is written beside the
        // share folder.
        assertEquals(500, upload.code());
        assertFalse(new File(tmp.getRoot(), "up.txt").exists());
        // The server keeps its certificate file in the app's files folder; a request that climbs
        // from the web root toward that file must get 404.
        assertTrue(new File(app.getFilesDir(), "__wwwroot__pem/ssl.pem").exists());
        assertTrue(text("/..%2F__wwwroot__pem%2Fssl.pem").startsWith("404"));
    }
}
