/*
 * Checks three utilities under Robolectric: NotificationCenter delivering posts through the main
 * looper, PreferenceStore round trips for each value type, and CompressionUtils unpacking gzip and
 * zip files to a target path. The notification test uses the shared NotificationCenter instance
 * and removes its observer at the end. The archive test writes all of its files into a
 * TemporaryFolder.
 */
package com.galnoto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NotificationCenter dispatch, PreferenceStore and the archive unpacking the IP-filter download uses. */
@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterward, so archive files from
     * different tests never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records every payload it receives. Only onThing has the handler annotation, which lets the
     * test tell annotated methods from plain ones.
     */
    public static class Receiver {
        final List<Object> got = new ArrayList<>();

        @NotificationCenter.NotificationHandler
        public void onThing(Object data) {
            got.add(data);
        }

        public void notAnnotated(Object data) {
            got.add(data);
        }
    }

    @Test
    public void postedNotificationReachesAnnotatedHandlerOnMainLooperUntilRemoved() {
        NotificationCenter center = NotificationCenter.getInstance();
        Receiver receiver = new Receiver();
        // Observers are registered by method name, one notification name for each method.
        center.addObserver("NOTI_THING", receiver, "onThing");
        center.addObserver("NOTI_PLAIN", receiver, "notAnnotated");

        center.postNotification("NOTI_THING", "one");
        // The plain method is registered too; the count of one after idling shows it is never
        // called.
        center.postNotification("NOTI_PLAIN", "ignored");
        assertTrue("posting is asynchronous", receiver.got.isEmpty());
        // Running the main looper's queued tasks delivers what postNotification scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.got.size());
        assertEquals("one", receiver.got.get(0));

        // After removal, the second post must add nothing, so the size stays at one.
        center.removeObserver(receiver);
        center.postNotification("NOTI_THING", "two");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.got.size());
    }

    @Test
    public void preferenceStoreKeepsEachTypeAndDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.putString(context, "s", "text");
        PreferenceStore.putInt(context, "i", 7);
        // 1L << 40 is beyond int range, so the check shows the long value comes back whole.
        PreferenceStore.putLong(context, "l", 1L << 40);
        PreferenceStore.putBoolean(context, "b", true);
        PreferenceStore.putFloat(context, "f", 1.5f);

        assertEquals("text", PreferenceStore.getString(context, "s", null));
        assertEquals(7, PreferenceStore.getInt(context, "i", 0));
        assertEquals(1L << 40, PreferenceStore.getLong(context, "l", 0));
        assertTrue(PreferenceStore.getBoolean(context, "b", false));
        assertEquals(1.5f, PreferenceStore.getFloat(context, "f", 0f), 0f);
        // A missing key gives back the default passed in, and getStringOrEmpty gives an empty
        // string, not null.
        assertEquals("", PreferenceStore.getStringOrEmpty(context, "missing"));
        assertEquals(3, PreferenceStore.getInt(context, "missing", 3));
        // Reading the SharedPreferences named PREFERENCES_NAME directly, with mode 0, shows which
        // file PreferenceStore writes to.
        assertEquals("text", context.getSharedPreferences(PreferenceStore.PREFERENCES_NAME, 0).getString("s", null));
    }

    @Test
    public void gzipAndZipArchivesUnpackToTheTargetFile() throws Exception {
        // One range line as payload. Both archives carry these same bytes, so each output can be
        // compared byte for byte.
        byte[] rules = "1.2.3.0 - 1.2.3.255 , 000 , test\n".getBytes("UTF-8");
        File gz = tmp.newFile("filter.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(rules);
        }
        File zip = tmp.newFile("filter.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds just this one entry, so its first entry is the payload.
            out.putNextEntry(new ZipEntry("ipfilter.dat"));
            out.write(rules);
            out.closeEntry();
        }

        File fromGz = new File(tmp.getRoot(), "a.dat");
        File fromZip = new File(tmp.getRoot(), "b.dat");
        assertTrue(CompressionUtils.gunzipFile(gz.getPath(), fromGz.getPath()));
        assertTrue(CompressionUtils.unzipFirstFile(zip.getPath(), fromZip.getPath()));
        assertArrayEquals(rules, Files.readAllBytes(fromGz.toPath()));
        assertArrayEquals(rules, Files.readAllBytes(fromZip.toPath()));
        // Feeding a zip to gunzipFile must give false, since a zip is not gzip data.
        assertFalse(CompressionUtils.gunzipFile(zip.getPath(), new File(tmp.getRoot(), "c.dat").getPath()));
    }
}
