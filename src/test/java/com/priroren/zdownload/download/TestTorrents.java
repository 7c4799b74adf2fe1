package com.priroren.zdownload.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.setting.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the torrent job tests: .torrent files, the app started on an intent past its first-launch
 * dialog with any network allowed, and the engine, selection, sort and groups emptied (they outlive a test).
 */
public final class TestTorrents {

    private TestTorrents() {
    }

    /** A .torrent named name: one file of sizes[0] bytes, or a folder name of files named in reverse index order (..., f1, f0). */
    public static File write(File dir, String name, long... sizes) throws Exception {
        StringBuilder info = new StringBuilder("d");
        long total = 0;
        if (sizes.length == 1) {
            info.append("6:lengthi").append(sizes[0]).append('e');
        } else {
            info.append("5:filesl");
            for (int i = 0; i < sizes.length; i++)
                info.append("d6:lengthi").append(sizes[i]).append("e4:pathl2:f").append(sizes.length - 1 - i).append("ee");
            info.append('e');
        }
        for (long size : sizes)
            total += size;
        info.append("4:name").append(name.length()).append(':').append(name).append("12:piece lengthi16384e6:pieces");
        int pieces = (int) Math.max(1, (total + 16383) / 16384) * 20;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("d8:announce27:http://127.0.0.1:1/announce4:info" + info + pieces + ":").getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[pieces]);
        out.write("ee".getBytes(StandardCharsets.ISO_8859_1));
        File file = new File(dir, name + ".torrent");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    public static MainActivity start(Intent intent) {
        reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static MainActivity startMenu(String key) {
        return start(new Intent(Intent.ACTION_MAIN).putExtra("menu_key", key));
    }

    public static void reset() {
        PreferenceStore.putLong(RuntimeEnvironment.getApplication(), "init_app", 1L);
        AppSettings.setStringPref("download_network_usage", "2");
        for (String hash : Torrent.getInstance().getTorrents())
            Torrent.getInstance().removeTorrentSynchronously(hash, false, false);
        Torrent.getInstance().invalidateAllCaches();
        Torrent.getInstance().setSortType("queue");
        Torrent.getInstance().setSortAscending(true);
        CheckManager.getInstance().setEditMode(false);
        CheckManager.getInstance().clearChecked();
        GroupManager.getInstance().getGroups().clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers (real time) fire, then runs what they posted. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The first fragment of type under activity, depth first. */
    public static <T> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The first fragment of type among fragments and their children, depth first. */
    public static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager().getFragments(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /** The list of the downloads screen's tab filter. */
    public static DownloadStatusFragment tab(FragmentActivity activity, int filter) {
        return (DownloadStatusFragment) find(activity, DownloadTabFragment.TabListFragment.class).getTabFragment(filter);
    }

    /** The row of hash in a downloads list, as its adapter binds it (null when not listed). */
    public static View row(DownloadStatusFragment list, String hash) {
        int index = list.hashes.indexOf(hash);
        return index < 0 ? null : list.adapter.getChildView(1, index, false, null, list.listView);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps entry index of the latest list dialog. */
    public static void choose(int index) {
        ListView list = ((AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }
}
