package com.priroren.zdownload.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.filemanager.model.FileTabManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;

/** The file manager as the tests drive it: started from MainActivity with its menu key. */
class FileManagerScreen {

    final MainActivity activity;

    FileManagerScreen(String menuKey) {
        // Each test downloads to a folder of its own; tabs live in a singleton that outlives a
        // test: start from the one local tab, at that folder.
        File download = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Download/zdownload");
        download.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_path", download.getAbsolutePath()).commit();
        while (FileTabManager.getInstance().getTabs().size() > 1)
            FileTabManager.getInstance().removeTab(1);
        FileTabManager.getInstance().getTabs().get(0).setPath(download.getAbsolutePath());
        activity = start(new Intent(Intent.ACTION_MAIN).putExtra("menu_key", menuKey));
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

    static MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Ends the activities a test started, so none of them answers the next test's notifications. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : started)
            controller.pause().stop().destroy();
        started.clear();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        assertTrue("timed out: " + what, condition.call());
    }

    FileManagerHomeFragment home() {
        return (FileManagerHomeFragment) activity.getSupportFragmentManager().findFragmentByTag("file_manager");
    }

    /** The page of the current tab, once its list is loaded. */
    BaseFileListFragment page() throws Exception {
        waitUntil("page", () -> current() != null);
        return loaded(current());
    }

    static BaseFileListFragment loaded(BaseFileListFragment page) throws Exception {
        waitUntil("list", () -> page.getView() != null && page.progressLayout.getVisibility() == View.GONE);
        return page;
    }

    private BaseFileListFragment current() {
        FileManagerHomeFragment home = home();
        return home.fragments.get(FileTabManager.getInstance().getTabs().get(home.pager.getCurrentItem()).getId());
    }

    /** Reads the current folder again, as a swipe on the list does. */
    void reload() throws Exception {
        page().reload(false);
        idle();
    }

    /** Taps an item of the current page's toolbar. */
    void toolbarAction(int id) throws Exception {
        page().toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The folder the current page shows, without a trailing slash. */
    String path() throws Exception {
        return new java.io.File(page().getCurrentPath()).getAbsolutePath();
    }

    /** Clicks the title bar's right button that shows this drawable. */
    void clickRightButton(int drawable) {
        View image = find(home().getView().getRootView(), v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
        ((View) image.getParent()).performClick();
        idle();
    }

    static void clickPopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    static List<String> popupTitles() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < popup.getMenu().size(); i++)
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    /** The names in the current page's list, as its rows show them. */
    List<String> rows() throws Exception {
        return rows(page());
    }

    static List<String> rows(BaseFileListFragment page) throws Exception {
        ListView list = loaded(page).listView;
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(com.priroren.zdownload.R.id.textTitle)).getText().toString());
        }
        return names;
    }

    /** The row of the current page's list that shows this name. */
    View row(String name) throws Exception {
        ListView list = page().listView;
        List<String> names = rows();
        int position = names.indexOf(name);
        assertTrue(name + " in " + names, position >= 0);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row that shows this name. */
    void tap(String name) throws Exception {
        tap(page(), name);
    }

    static void tap(BaseFileListFragment page, String name) throws Exception {
        int position = rows(page).indexOf(name);
        assertTrue(name, position >= 0);
        page.listView.performItemClick(null, position, 0);
        idle();
    }

    /** Picks an item of the menu behind a row's control button. */
    void rowAction(String name, String action) throws Exception {
        row(name).findViewById(com.priroren.zdownload.R.id.btnControl).performClick();
        clickPopupItem(action);
    }

    /** Whether the app asked to start (or stop) this service since the last look. */
    static boolean requested(Class<?> service, boolean start) {
        return request(service, start) != null;
    }

    /** The app's latest unseen request to start (or stop) this service, or null. */
    static Intent request(Class<?> service, boolean start) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = start ? app.getNextStartedService() : app.getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        }
        return null;
    }

    /** The fragment, among these and their children, whose child manager holds the tag. */
    static Fragment find(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.getChildFragmentManager().findFragmentByTag(tag) != null)
                return fragment;
            Fragment found = find(fragment.getChildFragmentManager(), tag);
            if (found != null)
                return found;
        }
        return null;
    }

    interface Match {
        boolean test(View view);
    }

    static View find(View view, Match match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
