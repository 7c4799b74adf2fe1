/*
 * Starts MainActivity as a launcher, or with a menu key, and checks the first screen it shows. On
 * the first run a NetworkSetupDialog shows over the downloads tab, and the slide menu lists its
 * items. A second start after the user picked a screen restores that screen without the dialog.
 * start returns the ActivityController so a test can take the first activity down through pause,
 * stop and destroy before starting again.
 */
package com.priroren.zdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.download.DownloadTabFragment;
import com.priroren.zdownload.filemanager.FileManagerHomeFragment;
import com.priroren.zdownload.rss.RssFeedTabFragment;
import com.priroren.zdownload.setting.SettingMenuFragment;
import com.priroren.zdownload.share.ShareMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: first run, a second start, and the screen of each menu key. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The controller is returned rather than the activity so a test can finish the lifecycle
     * itself. The idle runs the work posted during setup.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The intent a home-screen launcher sends.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstStartShowsTheNetworkDialogAndTheMenuListsItsItems() {
        MainActivity activity = start(launcher()).get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NetworkSetupDialog);
        assertTrue(dialog.isShowing());
        assertTrue(activity.getCurrentFragment() instanceof DownloadTabFragment);

        // Group 1 of the slide menu holds six entries, and the first child's title view shows the
        // browser menu string.
        ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.list_slide_menu);
        assertEquals(6, menu.getExpandableListAdapter().getChildrenCount(1));
        TextView first = (TextView) menu.getExpandableListAdapter().getChildView(1, 0, false, null, menu)
                .findViewById(R.id.textTitle);
        assertEquals(activity.getString(R.string.app_menu_browser), first.getText().toString());
    }

    @Test
    public void secondStartShowsTheLastMenuScreenWithoutTheDialog() {
        ActivityController<MainActivity> first = start(launcher());
        // The first run's dialog is dismissed before choosing the RSS screen through
        // selectMenuKey.
        ShadowDialog.getLatestDialog().dismiss();
        first.get().selectMenuKey("rss_feed");
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        // Resets Robolectric's dialog record so the first run's dialogs cannot satisfy the check
        // made after the second start.
        ShadowDialog.reset();

        MainActivity second = start(launcher()).get();
        assertTrue(second.getCurrentFragment() instanceof RssFeedTabFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either the latest dialog is something other than NetworkSetupDialog, or it is not
        // showing.
        assertFalse(dialog instanceof NetworkSetupDialog && dialog.isShowing());
    }

    @Test
    public void eachMenuKeyShowsItsScreen() {
        // keys[i] pairs with screens[i]: both arrays must keep the same length and order.
        String[] keys = {"browser", "downloads", "file_manager", "rss_feed", "share", "setting"};
        Class<?>[] screens = {BrowserFragment.class, DownloadTabFragment.class, FileManagerHomeFragment.class,
                RssFeedTabFragment.class, ShareMenuFragment.class, SettingMenuFragment.class};
        for (int i = 0; i < keys.length; i++) {
            // Each key gets its own freshly started activity, so one screen's state cannot leak
            // into the next check.
            MainActivity activity = start(new Intent(Intent.ACTION_MAIN).putExtra("menu_key", keys[i])).get();
            Fragment screen = activity.getCurrentFragment();
            assertNotNull(keys[i], screen);
            assertEquals(keys[i], screens[i], screen.getClass());
            // A resumed fragment with a view shows the transaction completed, not merely that the
            // fragment was created.
            assertTrue(keys[i], screen.isResumed() && screen.getView() != null);
        }
    }
}
