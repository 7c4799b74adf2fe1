/*
 * Checks the copy queue's rules on real local folders. Each copy test builds a local FileCopyJob
 * with job, hands it to the CopyJobQueue singleton, and waits in waitForQueue until the queue's
 * job list is empty. It then reads the files the job left behind. waitForQueue idles Robolectric's
 * main looper between polls, so anything waiting on that looper gets to run. The last test does
 * not use the queue: it checks only the ClipboardManager2 singleton and which destinations
 * canPaste accepts.
 */
package com.priroren.zdownload.filemanager.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the copy queue's jobs follow: conflicts, resume, the path filter, moves, and where a paste may go. */
@RunWith(RobolectricTestRunner.class)
public class CopyRulesTest {

    /**
     * Each test gets fresh src and dst folders, so no test sees files another one copied.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anExistingTargetIsKeptUnlessOverwriteIsAskedAndSubfoldersAreMade() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(new File(src, "d/one.txt"), "one");
        write(new File(src, "d/sub/two.txt"), "two");
        write(new File(dst, "d/one.txt"), "old");

        // keepSource true, overwrite false: the existing d/one.txt keeps "old", while
        // d/sub/two.txt is copied and its folders are made on the way. The total of 6 is the 3
        // bytes of "one" plus the 3 of "two", so the kept target still counts in the size.
        BaseCopyJob job = run(src, dst, true, false, false, "d");
        assertEquals("old", read(new File(dst, "d/one.txt")));
        assertEquals("two", read(new File(dst, "d/sub/two.txt")));
        assertEquals(6, job.getTotalSize());

        // The same job with overwrite true replaces the old target.
        run(src, dst, true, true, false, "d");
        assertEquals("one", read(new File(dst, "d/one.txt")));
        assertTrue("a copy keeps the source", new File(src, "d/sub/two.txt").exists());
    }

    @Test
    public void resumeTakesATargetOfFullLengthAsDone() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(new File(src, "a.bin"), "new!");
        write(new File(dst, "a.bin"), "old!");

        // "new!" and "old!" are both 4 bytes, so with resume the target counts as finished and
        // keeps its content even though overwrite is true.
        run(src, dst, true, true, true, "a.bin");
        assertEquals("old!", read(new File(dst, "a.bin")));
        // Cutting the target to 2 bytes makes it shorter than the source, so the next resumed run
        // writes it again.
        write(new File(dst, "a.bin"), "ol");
        run(src, dst, true, true, true, "a.bin");
        assertEquals("a shorter target is written again", "new!", read(new File(dst, "a.bin")));
    }

    @Test
    public void aMoveSkipsWhatThePathFilterRefusesAndRemovesTheSource() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(new File(src, "t/movie.mkv"), "data");
        write(new File(src, "t/movie.mkv.zeta_part"), "part");
        // keepSource false makes this job a move.
        FileCopyJob job = job(src, dst, false, false, false, "t");
        // Names ending in .zeta_part get false from the callback and are left out of the target.
        job.setPathCallback(name -> !name.endsWith(".zeta_part"));
        CopyJobQueue.getInstance().addJob(job, false);
        waitForQueue();

        assertArrayEquals(new String[] { "movie.mkv" }, new File(dst, "t").list());
        assertFalse(new File(src, "t/movie.mkv").exists());
    }

    @Test
    public void aPasteGoesToAnotherFolderOrTabButNotAShareRoot() {
        // A local tab at /a and an SMB tab at a server root, used as paste destinations below.
        FileTabItem local = new FileTabItem(FileTabItem.FileType.LOCAL, null, "/a", null, null, null);
        FileTabItem smb = new FileTabItem(FileTabItem.FileType.SMB, null, "smb://host/", null, null, null);
        ClipboardManager2 clipboard = ClipboardManager2.getInstance();
        // A Drive selection goes on the clipboard first, so the next copyPaths can be seen to
        // replace it.
        clipboard.copyFiles("/", new FileTabItem(FileTabItem.FileType.GD, null, "/", null, null, null),
                Collections.singletonList(new com.google.api.services.drive.model.File()), "root");
        clipboard.copyPaths("/a/", local, Collections.singletonList("/a/x"));
        assertFalse("the Drive selection is replaced", clipboard.hasDriveFiles());
        assertTrue(clipboard.isCopyOperation());
        // "/a//" is the folder the paths came from, written with extra slashes; the paste is still
        // refused there, while a subfolder accepts it.
        assertFalse(clipboard.canPaste("/a//", local));
        assertTrue(clipboard.canPaste("/a/b", local));
        // A paste straight into the server root is refused; one into a share under it is allowed.
        assertFalse(clipboard.canPaste("smb://host/", smb));
        assertTrue(clipboard.canPaste("smb://host/share/", smb));
        // A cut taken from "/a" without a trailing slash replaces the copy and turns the operation
        // into a move.
        clipboard.cutPaths("/a", local, Arrays.asList("/a/x"));
        assertFalse(clipboard.isCopyOperation());
        clipboard.clear();
        assertFalse(clipboard.canPaste("/a/b", local));
    }

    /** A local-to-local job as a paste builds it (the fifth argument keeps the source). */
    private static FileCopyJob job(File src, File dst, boolean keepSource, boolean overwrite, boolean resume, String name) {
        // One absolute source path under src, and two local FileTabItems for the two ends; the
        // fourth argument is null for local jobs.
        return new FileCopyJob(Collections.singletonList(new File(src, name).getAbsolutePath()), src.getAbsolutePath(),
                dst.getAbsolutePath(), null, keepSource, overwrite, resume,
                new FileTabItem(FileTabItem.FileType.LOCAL, null, src.getAbsolutePath(), null, null, null),
                new FileTabItem(FileTabItem.FileType.LOCAL, null, dst.getAbsolutePath(), null, null, null));
    }

    /**
     * Returns the finished job so a test can read its totals after the queue is done with it.
     */
    private static BaseCopyJob run(File src, File dst, boolean keepSource, boolean overwrite, boolean resume, String name)
            throws Exception {
        FileCopyJob job = job(src, dst, keepSource, overwrite, resume, name);
        CopyJobQueue.getInstance().addJob(job, false);
        waitForQueue();
        return job;
    }

    private static void waitForQueue() throws Exception {
        // At most 200 rounds of 25 ms, about five seconds, before the assertion below fails the
        // test.
        for (int i = 0; i < 200 && !CopyJobQueue.getInstance().getJobs().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(CopyJobQueue.getInstance().getJobs().isEmpty());
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders such as d/sub are made first, so fixtures can name nested paths directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
