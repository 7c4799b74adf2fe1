/*
 * Checks that the sort state and Wi-Fi history singletons save each change through
 * ObjectFileStore, by reading the saved files back directly. It also checks FileUtil's results: 0
 * for success and -1 for failure from its int methods, and true or false from move. Before each
 * test, the Robolectric application is handed to AppUtils.
 */
package com.priroren.zdownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnoto.util.ObjectFileStore;
import com.priroren.zdownload.setting.list.WifiHistoryList;
import com.priroren.zdownload.util.sort.SortManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sort state and Wi-Fi history stores (saved as object files), and FileUtil's copy, move and delete. */
@RunWith(RobolectricTestRunner.class)
public class StoresAndFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void context() {
        // Runs before every test, so the singletons and FileUtil are used only after AppUtils has
        // this test's application.
        AppUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sortStateIsKeptPerListAndSaved() {
        SortManager sorts = SortManager.getInstance();
        sorts.setSelectedKeyAndOrder("rss_items", "date", false);
        // setSelectedKeyAndOrder only sets a list that has no selection yet, so the second call
        // leaves date selected.
        sorts.setSelectedKeyAndOrder("rss_items", "title", true);
        assertEquals("an existing selection stays", "date", sorts.getItem("rss_items").getSelectedKey());
        // setSelectedKey and setOrder do change an existing selection. The order is kept per key,
        // so date stays false while title becomes true.
        sorts.setSelectedKey("rss_items", "title");
        sorts.setOrder("rss_items", true);

        SortManager.SortItem item = sorts.getItem("rss_items");
        assertEquals("title", item.getSelectedKey());
        assertTrue(item.getCurrentOrder());
        assertFalse(item.getOrder("date"));

        // Each change is saved at once, so the file already holds the latest state.
        Map<String, SortManager.SortItem> saved = (Map<String, SortManager.SortItem>)
                ObjectFileStore.loadInternal(RuntimeEnvironment.getApplication(), "sort_data.dat");
        assertEquals("title", saved.get("rss_items").getSelectedKey());
        assertTrue(saved.get("rss_items").getCurrentOrder());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wifiHistoryRejectsEmptyAndDuplicatesAndSaves() {
        WifiHistoryList history = WifiHistoryList.getInstance();
        assertTrue(history.addItem("home-net"));
        // addItem returns false for a duplicate or an empty name, and adds nothing.
        assertFalse(history.addItem("home-net"));
        assertFalse(history.addItem(""));
        assertTrue(history.addItem("office"));
        history.removeItem("office");

        assertTrue(history.contains("home-net"));
        assertFalse(history.contains("office"));
        List<String> saved = (List<String>) ObjectFileStore.loadInternal(RuntimeEnvironment.getApplication(),
                "wifi_history_list.dat");
        assertTrue(saved.contains("home-net"));
        assertFalse(saved.contains("office"));
        // Removes the remaining entry, so the singleton and its file carry nothing into other
        // tests.
        history.removeItem("home-net");
    }

    @Test
    public void copyMoveAndDeleteOnAFolder() throws Exception {
        File src = tmp.newFile("a.txt");
        Files.write(src.toPath(), "content".getBytes("UTF-8"));
        File copy = new File(tmp.getRoot(), "b.txt");

        assertEquals(0, FileUtil.copyFile(src, copy));
        assertEquals("content", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // A second copy onto the same path returns -1 and leaves the existing copy in place.
        assertEquals("an existing destination is not overwritten", -1, FileUtil.copyFile(src, copy));

        File dir = new File(tmp.getRoot(), "dir");
        assertEquals(0, FileUtil.makeDirs(dir.getPath()));
        File moved = new File(dir, "c.txt");
        assertTrue(FileUtil.move(copy, moved));
        assertFalse(copy.exists());
        assertTrue(moved.exists());
        // The size of a folder sums its files, so the one 7-byte file gives 7.
        assertEquals(7, FileUtil.getSize(dir));

        // removeFile deletes the folder together with its contents.
        assertEquals(0, FileUtil.removeFile(dir.getPath()));
        assertFalse(dir.exists());
        assertEquals(0, FileUtil.deleteFile(src.getPath()));
        assertFalse(src.exists());
    }

    @Test
    public void aFailedCopyIsReportedAndAMoveKeepsItsSource() throws Exception {
        File src = tmp.newFile("keep.txt");
        Files.write(src.toPath(), "content".getBytes("UTF-8"));
        File dst = new File(tmp.getRoot(), "missing/deeper/keep.txt"); // makeDirs makes the last level only

        // Both calls fail because missing/deeper is never made, and the failed moveFile leaves the
        // source and its content intact.
        assertEquals(-1, FileUtil.copyFile(src, dst));
        assertEquals(-1, FileUtil.moveFile(src, dst, false, true));
        assertEquals("content", new String(Files.readAllBytes(src.toPath()), "UTF-8"));
    }
}
