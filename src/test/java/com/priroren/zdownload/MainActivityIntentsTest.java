/*
 * Drives MainActivity through the intents it is started with or receives again, the results it
 * gets back and its Back key, and checks which screen, dialog or session state follows. Every test
 * builds a fresh activity through start, which runs the full lifecycle and then drains the main
 * looper. That drain lets posted fragment transactions and dialogs run before any assertion, and
 * each onNewIntent call is followed by the same drain. Torrent.getInstance() and the default
 * shared preferences outlive a single test, so the tests that depend on them set that state before
 * starting the activity.
 */
package com.priroren.zdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.filemanager.FileManagerHomeFragment;
import com.priroren.zdownload.filemanager.TransferStatusDialog;
import com.priroren.zdownload.rss.RssFeedTabFragment;
import com.priroren.zdownload.rss.RssItemListActivity;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.SettingMenuFragment;
import com.priroren.zdownload.util.SdCardAccess;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Intents and results that reach MainActivity, and what its Back key does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentsTest {

    /**
     * setup() takes the activity through create, start and resume. The idle that follows runs the
     * work those callbacks posted to the main thread, so getCurrentFragment reflects the intent.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds an ACTION_MAIN intent carrying one menu key under the given extra name. The tests use
     * it with menu_key and menu_key_from_notibar.
     */
    private static Intent menu(String extra, String key) {
        return new Intent(Intent.ACTION_MAIN).putExtra(extra, key);
    }

    /**
     * Casts the most recent dialog to the support AlertDialog, so it fails with ClassCastException
     * if another dialog type was shown last. The idle lets the button's listener finish its posted
     * work.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webLinkOpensTheBrowser() {
        // The VIEW address reaches BrowserFragment as its "url" argument, not only as the
        // activity's intent data.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page")));
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("http://127.0.0.1/page", activity.getCurrentFragment().getArguments().getString("url"));
    }

    @Test
    public void menuKeysShowTheirScreenAndTheNotificationBarsOnlyWhileTorrentsDownload() {
        // pauseAll first, so nothing is downloading when the notification-bar key is first sent
        // below.
        Torrent.getInstance().pauseAll();
        MainActivity activity = start(menu("menu_key", "file_manager"));
        assertTrue(activity.getCurrentFragment() instanceof FileManagerHomeFragment);

        activity.onNewIntent(menu("menu_key", "setting"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SettingMenuFragment);

        activity.onNewIntent(menu("menu_key_from_notibar", "rss_feed"));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing downloading, the notification-bar key leaves the settings screen in place.
        assertTrue("nothing downloads", activity.getCurrentFragment() instanceof SettingMenuFragment);
        // Opening a magnet link into the files directory gives the session a torrent, after which
        // the same notification-bar key switches to the RSS tab.
        Torrent.getInstance().openMagnetLink("magnet:?xt=urn:btih:8e2ab1fb2e1ee5e9c0b47e7c1dbb5f0e92d7d0a3&dn=menu",
                activity.getFilesDir().getPath(), false);
        activity.onNewIntent(menu("menu_key_from_notibar", "rss_feed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof RssFeedTabFragment);
    }

    @Test
    public void rssFilterExtraOpensTheFiltersItems() {
        RssFilterItem filter = new RssFilterItem(-1, "Weekly", "weekly", false, true, false, false);
        // The filter travels as an extra on a plain ACTION_MAIN intent.
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).putExtra("rss_filter", filter));
        // Robolectric records started activities instead of launching them, so the list screen is
        // checked through its intent while the RSS tab stays current underneath.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(RssItemListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Weekly", list.getStringExtra("title"));
        assertTrue(activity.getCurrentFragment() instanceof RssFeedTabFragment);
    }

    @Test
    public void fileCopyExtraShowsAndHidesTheTransferDialog() {
        // The file-copy extra rides along with a menu key. The dialog reference is kept so the
        // later intent can be shown to hide that same instance.
        MainActivity activity = start(menu("menu_key", "downloads").putExtra("show_file_copy_dialog", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransferStatusDialog && dialog.isShowing());
        // An intent carrying only the extra set to false is enough to hide the dialog.
        activity.onNewIntent(new Intent().putExtra("show_file_copy_dialog", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mountedStorageOffersARestartOfTheSession() {
        start(new Intent(Intent.ACTION_MAIN));
        // The mount broadcast goes through the application, and the idle delivers it to the
        // activity's receiver, which shows a dialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/media_rw/1234-5678")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        // After the positive answer, the session reports that it is not started.
        assertFalse(Torrent.getInstance().isStarted());
    }

    @Test
    public void grantedSdCardRootIsSavedAndAPrimaryTreeRefused() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Two document trees are tried: one on the primary volume and one on a removable volume
        // named by its id.
        String[] trees = { "content://com.android.externalstorage.documents/tree/primary%3A",
                "content://com.android.externalstorage.documents/tree/1234-5678%3A" };
        // For each tree, the grant dialog is shown and accepted, then the picker result is fed
        // back with read and write grant flags, as the system picker returns them.
        for (String tree : trees) {
            SdCardAccess.showGrantDialog(activity);
            click(DialogInterface.BUTTON_POSITIVE);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            shadowOf(Looper.getMainLooper()).idle();
            // The primary tree is refused: nothing is stored, and the dialog that follows is
            // closed with its negative button before the next pass.
            if (tree.contains("primary")) {
                assertNull(PreferenceStore.getString(activity, SdCardAccess.TREE_URI_KEY, null));
                click(DialogInterface.BUTTON_NEGATIVE);
            }
        }
        // Only the removable tree's URI is kept under TREE_URI_KEY.
        assertEquals(trees[1], PreferenceStore.getString(activity, SdCardAccess.TREE_URI_KEY, null));
    }

    @Test
    public void backQuitsOnTheSecondPressAndHintsOnlyTheFirstTwoTimes() {
        // Three separate launches. The quit hint shows on launches one and two only, so the count
        // of hints shown outlives each activity instance, while the second press finishes every
        // time.
        for (int launch = 1; launch <= 3; launch++) {
            ShadowToast.reset();
            MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(launch <= 2, ShadowToast.showedToast(activity.getString(R.string.app_quit_message)));
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backInDoublePressModeQuitsOnlyWithinItsDelay() {
        // "0" selects double-press mode. commit() writes synchronously, so the activity reads the
        // value when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("on_backpressed", "0").commit();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Closing the sliding menu first keeps Back from being spent on the menu.
        activity.getSlidingMenu().showContent(false);
        activity.onBackPressed();
        // Advancing the clock by 700 ms lets the first press lapse, so the press after it counts
        // as a new first press and only the third press finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        activity.getSlidingMenu().showContent(false);
        activity.onBackPressed();
        assertFalse("the first press has expired", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInRestartModeRestartsAnIdleSessionInsteadOfQuitting() {
        // "2" selects restart mode. Every torrent is removed so the session is idle when Back is
        // pressed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("on_backpressed", "2").commit();
        Torrent torrent = Torrent.getInstance();
        for (String hash : torrent.getTorrents())
            torrent.removeTorrentChecked(hash, false, false);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        activity.onBackPressed();
        // Two presses in a row neither finish the activity nor leave the session started.
        assertFalse(activity.isFinishing());
        assertFalse(torrent.isStarted());
    }
}
