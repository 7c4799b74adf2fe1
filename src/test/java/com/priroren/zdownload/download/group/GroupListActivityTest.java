/*
 * Robolectric tests for the list of download-folder groups and its lite limit of two. Before each
 * test, openFromSettings opens the list the way settings does: it fires the group preference's
 * click handler and builds GroupListActivity from the intent that click starts. add opens the edit
 * dialog through the FAB, and menu runs a row popup's edit or delete item. Assertions check
 * GroupManager's groups, the folders on disk and the list adapter.
 */
package com.priroren.zdownload.download.group;

import static com.priroren.zdownload.download.TestTorrents.dialog;
import static com.priroren.zdownload.download.TestTorrents.find;
import static com.priroren.zdownload.download.TestTorrents.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.TestTorrents;
import com.priroren.zdownload.filemanager.BaseFileListFragment;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.SettingsFragment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Download-folder groups: the list settings opens, its add, edit and delete, and the lite edition's limit. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

    /**
     * Gives a scratch folder for the absolute path that the edit step switches a group to.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    GroupListActivity activity;
    /**
     * Read once in setup. The tests check it again after later adds, edits and deletes, so they
     * rely on it following the manager's current groups.
     */
    List<GroupItem> groups;

    @Before
    public void openFromSettings() {
        // Starts the app on the settings menu, where the download_path_group preference lives.
        MainActivity main = TestTorrents.startMenu("setting");
        Preference entry = find(main, SettingsFragment.class).findPreference("download_path_group");
        // Calls the preference's click listener directly; the activity it starts is recorded by
        // the shadow and not launched.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its list and FAB are live
        // before the tests click them.
        activity = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
        idle();
        groups = GroupManager.getInstance().getGroups();
    }

    /**
     * Leaves the dialog open with the name filled in, so the caller decides whether to press OK.
     */
    private Dialog add(String name) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        Dialog edit = dialog();
        ((TextView) edit.findViewById(R.id.editName)).setText(name);
        return edit;
    }

    /**
     * Opens the row's popup through its control button, then calls the popup's click listener
     * directly with the menu item, because a shadow popup is not clicked on screen.
     */
    private void menu(int position, int item) {
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(position, null, list).findViewById(R.id.btnControl).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void groupsAreAddedEditedAndDeleted() throws Exception {
        Dialog edit = add("Movies");
        edit.findViewById(R.id.btnOK).performClick();
        idle();
        // The dialog closes on a valid OK, and the relative group's folder is created under the
        // download path.
        assertFalse(edit.isShowing());
        String movies = AppSettings.getInstance().getDownloadPath() + "/Movies";
        assertTrue("the folder is made", new File(movies).isDirectory());
        assertEquals(movies, groups.get(0).getDisplayPath());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        File music = tmp.newFolder("music");
        menu(0, R.id.menu_download_group_list_edit);
        edit = dialog();
        ((TextView) edit.findViewById(R.id.editName)).setText("Music");
        ((CheckBox) edit.findViewById(R.id.checkRelativePath)).setChecked(false);
        edit.findViewById(R.id.btnPath).performClick();
        idle();
        BaseFileListFragment chooser = find(activity, BaseFileListFragment.class);
        ((Toolbar) chooser.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_go, 0);
        Menu go = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("the chooser offers the groups", "Movies", go.getItem(go.size() - 1).getTitle().toString());
        chooser.navigateTo(music.getPath());
        idle();
        find(activity, FileChooserDialog.class).getView().findViewById(R.id.btnOK).performClick();
        idle();
        // After OK in the chooser, the dialog's path field holds the full chosen path.
        assertEquals(music.getPath(), ((TextView) edit.findViewById(R.id.textPath)).getText().toString());
        edit.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals("Music", groups.get(0).name);
        assertEquals(music.getPath(), groups.get(0).getDisplayPath());
        // The row's subtitle shows the group's path, so the adapter is refreshed after the edit.
        assertEquals(music.getPath(), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textSubtitle)).getText().toString());

        menu(0, R.id.menu_download_group_list_delete);
        // Deleting the only group empties both the manager's list and the adapter.
        assertTrue(groups.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theLiteEditionKeepsTwoGroups() {
        // OK is pressed on each dialog in turn, and a single idle runs after both.
        add("One").findViewById(R.id.btnOK).performClick();
        add("Two").findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(2, groups.size());
        activity.findViewById(R.id.fab).performClick();
        idle();
        View message = dialog().findViewById(android.R.id.message);
        // The third add is refused with the limit message formatted with 2, and the group count
        // stays at 2.
        assertEquals(activity.getString(R.string.app_torrent_group_limit_format, 2), ((TextView) message).getText().toString());
        assertEquals(2, groups.size());
    }
}
