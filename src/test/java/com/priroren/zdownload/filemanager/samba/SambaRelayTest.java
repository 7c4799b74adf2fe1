/*
 * Starts FileRelayService under Robolectric and fetches one ten-byte local file from the relay
 * over real HTTP on SambaRelay.PORT. Before each test, the setup writes the file under a folder
 * and a name that hold spaces and non-ASCII letters. It builds the URL from AppUtils.getPathToken
 * of the file's absolute path plus the URL-encoded name, then starts the service. Each test then
 * opens requests with get and reads them with body, checking status codes, Content-Range, ETag and
 * the bytes returned.
 */
package com.priroren.zdownload.filemanager.samba;

import static org.junit.Assert.assertEquals;

import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The relay's answers for a local file: whole, ranges, validators, and paths it can't serve. */
@RunWith(RobolectricTestRunner.class)
public class SambaRelayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServiceController<FileRelayService> service;
    String url;

    @Before
    public void startRelay() throws Exception {
        // The folder "ä b" and the name "clip ü.mp4" make both the token and the encoded name
        // carry spaces and non-ASCII characters.
        File file = new File(tmp.newFolder("ä b"), "clip ü.mp4");
        Files.write(file.toPath(), "0123456789".getBytes("UTF-8"));
        url = "http://127.0.0.1:" + SambaRelay.PORT + "/file/" + AppUtils.getPathToken(file.getAbsolutePath(), 10) + "/"
                + URLEncoder.encode(file.getName(), "UTF-8");
        service = Robolectric.buildService(FileRelayService.class).create().startCommand(0, 1);
    }

    @After
    public void stopRelay() {
        // SambaRelay.PORT is a fixed constant, so each test's service is destroyed before the next
        // one starts another.
        service.destroy();
    }

    @Test
    public void wholeFileAndRanges() throws Exception {
        HttpURLConnection whole = get(url, null, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertEquals("0123456789", body(whole));
        // The full response's ETag is kept, to check that a range of the same file carries the
        // same one.
        String etag = whole.getHeaderField("ETag");

        HttpURLConnection part = get(url, "bytes=2-5", null);
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));
        assertEquals(etag, part.getHeaderField("ETag"));

        HttpURLConnection tail = get(url, "bytes=7-", null);
        assertEquals("bytes 7-9/10", tail.getHeaderField("Content-Range"));
        assertEquals("789", body(tail));

        HttpURLConnection beyond = get(url, "bytes=10-12", null);
        assertEquals(416, beyond.getResponseCode());
        assertEquals("bytes */10", beyond.getHeaderField("Content-Range"));

        HttpURLConnection over = get(url, "bytes=7-20", null);
        assertEquals(206, over.getResponseCode());
        assertEquals("an end past the file is clamped to its last byte", "bytes 7-9/10", over.getHeaderField("Content-Range"));
        assertEquals("789", body(over));
    }

    @Test
    public void validatorsAndPathsItCannotServe() throws Exception {
        HttpURLConnection whole = get(url, null, null);
        body(whole);
        String etag = whole.getHeaderField("ETag");
        // An If-None-Match equal to the current ETag gets 304 and no body.
        assertEquals(304, get(url, null, etag).getResponseCode());
        HttpURLConnection stale = get(url, "bytes=2-5", null);
        // Set after get returned but before the response code is read: HttpURLConnection sends
        // request headers only when it connects.
        stale.setRequestProperty("If-Range", "\"other\"");
        assertEquals("a stale If-Range gets the whole file", 200, stale.getResponseCode());
        assertEquals("0123456789", body(stale));

        // An unknown first path segment answers 404.
        assertEquals(404, get("http://127.0.0.1:" + SambaRelay.PORT + "/other/x/y", null, null).getResponseCode());
        // A well-formed token for a file that does not exist answers 500, not 404.
        String missing = "http://127.0.0.1:" + SambaRelay.PORT + "/file/"
                + AppUtils.getPathToken(tmp.getRoot() + "/none.mp4", 10) + "/none.mp4";
        assertEquals(500, get(missing, null, null).getResponseCode());
    }

    /**
     * Only opens the connection; the request goes out when a caller asks for the response code, a
     * header or the body, so properties can still be added.
     */
    private static HttpURLConnection get(String url, String range, String ifNoneMatch) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            http.setRequestProperty("Range", range);
        if (ifNoneMatch != null)
            http.setRequestProperty("If-None-Match", ifNoneMatch);
        return http;
    }

    private static String body(HttpURLConnection http) throws Exception {
        try (InputStream in = http.getInputStream()) {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        }
    }
}
