/*
 * Runs the app's HTTP helpers against a MockWebServer that is started before each test and shut
 * down after it. HttpRequest is checked for a form post and an error code; HttpRequester for a
 * file download with progress and for a redirect it cannot follow; UrlUtils.normalizeUrl for query
 * rewriting. Callbacks arrive through the main looper, so each async test sets a one-element done
 * flag in its callback, and waitFor drives the looper until the flag is set. Responses are queued
 * in the order the requests are made, and takeRequest reads back what a helper sent.
 */
package com.galnoto.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvabex.network.HttpRequester;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two HTTP helpers against a loopback server: a text request and a file download with progress. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes one test instance per test method, so each test gets its own server, and queued
     * responses never carry over.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all. Each round idles
        // the main looper so callbacks posted there can run.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the loopback server", done[0]);
    }

    @Test
    public void textRequestPostsFormAndAnswersBodyOrError() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no"));
        // Arrays let the anonymous callback pass results back. The slots hold the status code, the
        // body text and the error.
        final Object[] result = new Object[3];
        final boolean[] done = {false};
        HttpRequest.SimpleHttpCallback callback = new HttpRequest.SimpleHttpCallback() {
            @Override
            public void onResult(HttpRequest request, int code, String data, Throwable tr) {
                result[0] = code;
                result[1] = data;
                result[2] = tr;
                done[0] = true;
            }
        };

        // Two responses were queued: this first request gets the 200 body, and the second gets the
        // 404.
        new HttpRequest(RuntimeEnvironment.getApplication(), "POST", server.url("/q").toString(),
                new HttpRequest.RequestParams("k", "v"), callback, null).execute();
        waitFor(done);
        assertEquals(200, result[0]);
        assertEquals("hello", result[1]);
        String sent = server.takeRequest().getBody().readUtf8();
        // The sent body must hold a name="k" part, the form of a multipart field, along with the
        // value v.
        assertTrue(sent, sent.contains("name=\"k\"") && sent.contains("v"));

        // The same callback and flag are reused, so the flag is cleared before the second request.
        done[0] = false;
        new HttpRequest(RuntimeEnvironment.getApplication(), "GET", server.url("/missing").toString(), null, callback, null).execute();
        waitFor(done);
        assertEquals(404, result[0]);
        // On a 404 the callback gets no body text, but it does get an exception.
        assertNull(result[1]);
        assertTrue(result[2] instanceof Exception);
    }

    @Test
    public void fileDownloadWritesTheBodyAndReportsProgress() throws Exception {
        byte[] body = new byte[100 * 1024];
        // The bytes cycle through 0 to 255, so a shifted or dropped chunk would change the file's
        // content.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File file = tmp.newFile("down.bin");
        final List<Long> progress = new ArrayList<>();
        final File[] completed = new File[1];
        final boolean[] done = {false};

        new HttpRequester.RequestBuilder(RuntimeEnvironment.getApplication())
                .setUrl(server.url("/file").toString())
                .setFile(file)
                .setCallback(new HttpRequester.RequestCallback() {
                    @Override
                    protected void onProgress(Call call, Response response, long read, long total) {
                        // Every progress call must report the full body length, 102400 bytes, as
                        // the total.
                        assertEquals(body.length, total);
                        progress.add(read);
                    }

                    @Override
                    protected void onComplete(Call call, Response response, String content, File contentFile) {
                        completed[0] = contentFile;
                        done[0] = true;
                    }
                }).build().start();
        waitFor(done);

        assertEquals(file, completed[0]);
        assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(file.toPath())));
        // More than one report shows the body was read in several chunks. The last count must
        // equal all 102400 bytes.
        assertTrue(progress.size() > 1);
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));
    }

    @Test
    public void normalizeUrlKeepsValuesWithEqualsSignsOrALoneEscape() {
        // An equals sign inside a value becomes %3D, and %20 is rewritten as +.
        assertEquals("http://h/p?t=abc%3D%3D&q=a+b", UrlUtils.normalizeUrl("http://h/p?t=abc==&q=a%20b"));
        assertEquals("http://h/p?a=b%3Dc", UrlUtils.normalizeUrl("http://h/p?a=b=c"));
        // A percent sign not followed by two hex digits is left as it is.
        assertEquals("http://h/p?q=100%&k=v", UrlUtils.normalizeUrl("http://h/p?q=100%&k=v"));
        assertEquals("an empty value is still dropped", "http://h/p?k=v", UrlUtils.normalizeUrl("http://h/p?a=&k=v"));
    }

    @Test
    public void redirectThatCannotBeFollowedEndsInFailureWithItsCode() throws Exception {
        // The client has nowhere to go without a Location header, so the request cannot complete.
        server.enqueue(new MockResponse().setResponseCode(302)); // no Location header
        final int[] code = {-1};
        final boolean[] done = {false};

        new HttpRequester.RequestBuilder(RuntimeEnvironment.getApplication())
                .setUrl(server.url("/moved").toString())
                .setCallback(new HttpRequester.RequestCallback() {
                    @Override
                    protected void onFailure(Call call, int c, Throwable throwable) {
                        code[0] = c;
                        done[0] = true;
                    }
                }).build().start();
        waitFor(done);

        // The redirect's own status code, not a made-up one, is what reaches onFailure.
        assertEquals(302, code[0]);
    }
}
