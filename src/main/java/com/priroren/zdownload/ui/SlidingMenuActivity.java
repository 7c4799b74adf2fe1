package com.priroren.zdownload.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.PreferenceStore;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.priroren.zdownload.SlideMenuFragment;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.download.DownloadTabFragment;
import com.priroren.zdownload.filemanager.FileManagerHomeFragment;
import com.priroren.zdownload.rss.RssFeedTabFragment;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.SettingMenuFragment;
import com.priroren.zdownload.share.ShareMenuFragment;

import com.priroren.zdownload.R;

import java.util.ArrayList;

/**
 * Base of the main screen: a content frame that shows one menu screen at a time and a side menu
 * (SlideMenuFragment) that picks it. The side menu lies in a support DrawerLayout, reached through
 * getSlidingMenu(). Group 0 of the menu is its header; group 1 holds the visible menu items, in the
 * order of getMenuItems(). The screen of a menu item is tagged with the item's name.
 */
public abstract class SlidingMenuActivity extends TitleBarActivity
        implements SlidingActivityBase, SlideMenuFragment.SlideMenuProvider {

    public static class MenuItem2 {
        public final String name;
        public final int titleRes;
        public final int iconRes;
        final Class<? extends Fragment> fragmentClass;

        MenuItem2(String name, int titleRes, int iconRes, Class<? extends Fragment> fragmentClass) {
            this.name = name;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.fragmentClass = fragmentClass;
        }
    }

    // "setting" stays last: the menu dialog of AppSettings leaves the last entry out when it hides it.
    private static final MenuItem2[] MENU_ITEMS = {
            new MenuItem2("browser", R.string.app_menu_browser, R.drawable.ic_language_white_24dp, BrowserFragment.class),
            new MenuItem2("downloads", R.string.app_menu_downloads, R.drawable.ic_arrow_downward_white_24dp, DownloadTabFragment.class),
            new MenuItem2("file_manager", R.string.app_menu_file_manager, R.drawable.ic_folder_white_24dp, FileManagerHomeFragment.class),
            new MenuItem2("rss_feed", R.string.app_menu_rss_feed, R.drawable.ic_rss_feed_white_24dp, RssFeedTabFragment.class),
            new MenuItem2("share", R.string.app_menu_share, R.drawable.ic_network_wifi_white_18dp, ShareMenuFragment.class),
            new MenuItem2("setting", R.string.app_menu_setting, R.drawable.ic_settings_white_24dp, SettingMenuFragment.class),
    };

    private static final String MENU_FRAGMENT_TAG = "slide_menu";
    private static final String LAST_MENU_KEY = "last_menu_key";

    private static ArrayList<MenuItem2> visibleItems;

    private DrawerLayout drawerLayout;
    private SlidingMenu slidingMenu;
    private SlideMenuFragment menuFragment;
    private String selectedKey;

    public static MenuItem2[] getMenuItems() {
        return MENU_ITEMS;
    }

    public static boolean isMenuVisibleByDefault(String name) {
        return true;
    }

    /**
     * Rereads which menu items are shown (prefs "menu_visible_<name>").
     */
    public static void loadVisibleMenuItems() {
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        for (MenuItem2 item : MENU_ITEMS) {
            if (AppSettings.getBooleanPref("menu_visible_" + item.name, isMenuVisibleByDefault(item.name))) {
                items.add(item);
            }
        }
        visibleItems = items;
    }

    private static ArrayList<MenuItem2> getVisibleItems() {
        if (visibleItems == null) {
            loadVisibleMenuItems();
        }
        return visibleItems;
    }

    /**
     * Position of the menu key among the shown items (child of group 1), -1 when it is not shown.
     */
    public static int findMenuIndex(String key) {
        ArrayList<MenuItem2> items = getVisibleItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private static MenuItem2 findMenuItem(String key) {
        for (MenuItem2 item : MENU_ITEMS) {
            if (item.name.equals(key)) {
                return item;
            }
        }
        return null;
    }

    private static String findMenuKey(Fragment fragment) {
        for (MenuItem2 item : MENU_ITEMS) {
            if (item.fragmentClass == fragment.getClass()) {
                return item.name;
            }
        }
        return null;
    }

    /**
     * Called when the side menu has closed.
     */
    protected void onSlideMenuClosed() {
    }

    /**
     * True while no back press is pending.
     */
    protected boolean isBackPressReset() {
        return true;
    }

    /**
     * The menu key shown first.
     */
    protected String getDefaultMenuKey() {
        return "downloads";
    }

    @Override
    protected View createContentView() {
        return getLayoutInflater().inflate(R.layout.app_sliding_menu_layout, null);
    }

    @Override
    protected View[] createLeftButtons() {
        return null;
    }

    @Override
    protected View[] createRightButtons() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each menu screen has its own title bar.
        getHeaderContainer().setVisibility(View.GONE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer would take focus to close itself on Back; Back goes to onBackPressed instead,
        // which decides with getSlidingMenu().isMenuShowing().
        drawerLayout.setFocusable(false);
        slidingMenu = new SlidingMenu(drawerLayout, GravityCompat.START);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (!isBackPressReset()) {
                    onSlideMenuClosed();
                }
            }
        });
    }

    /**
     * The side menu is made once onCreate has run to its end, so that it starts on the screen the
     * subclass has shown there, or else on getDefaultMenuKey().
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportFragmentManager().executePendingTransactions();
        String menuKey = getDefaultMenuKey();
        Fragment current = getCurrentFragment();
        if (current != null && current.getTag() != null) {
            menuKey = current.getTag();
        }

        Bundle args = new Bundle();
        args.putString("menu_key", menuKey);
        menuFragment = new SlideMenuFragment();
        menuFragment.setArguments(args);
        menuFragment.setMenuProvider(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, menuFragment, MENU_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public boolean hasFragment(String key) {
        return getSupportFragmentManager().findFragmentByTag(key) != null;
    }

    /**
     * The screen of the menu key: the one shown if there is one, else a new one. Null for an
     * unknown key.
     */
    public Fragment getMenuFragment(String key) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(key);
        if (fragment != null) {
            return fragment;
        }
        MenuItem2 item = findMenuItem(key);
        if (item == null) {
            return null;
        }
        return Fragment.instantiate(this, item.fragmentClass.getName());
    }

    /**
     * Shows the fragment in the content frame and closes the side menu.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        String key = findMenuKey(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, key);
        if (addToBackStack) {
            transaction.addToBackStack(key);
        }
        transaction.commitAllowingStateLoss();

        findViewById(R.id.progressLoading).setVisibility(View.GONE);

        if (key != null) {
            selectedKey = key;
            try {
                menuFragment.refreshMenu();
            } catch (Exception e) {
            }
        }

        slidingMenu.showContent(true);
    }

    public void showLoading() {
        findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);
    }

    /**
     * Selects the menu item of the key in the side menu, which shows its screen. A key that is not
     * shown in the menu is ignored.
     */
    public void selectMenuKey(String key) {
        int index = findMenuIndex(key);
        if (index < 0) {
            return;
        }
        refreshSlideMenu(1, index);
    }

    public void refreshSlideMenu(int group, int child) {
        try {
            menuFragment.selectItem(group, child);
        } catch (Exception e) {
        }
    }

    // SlideMenuFragment.SlideMenuProvider

    @Override
    public int getGroupCount2() {
        return 2;
    }

    @Override
    public int getChildCount(int groupPosition) {
        return groupPosition == 1 ? getVisibleItems().size() : 0;
    }

    @Override
    public int getSelectedGroup() {
        return 1;
    }

    @Override
    public int getSelectedChild() {
        return Math.max(findMenuIndex(selectedKey), 0);
    }

    @Override
    public View getGroupView2(int groupPosition, View convertView, ViewGroup parent) {
        if (groupPosition == 0) {
            TextView header = new TextView(this);
            header.setText(R.string.app_name);
            header.setTextColor(0xfff0f0f4);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.app_icon, 0, 0, 0);
            header.setCompoundDrawablePadding(CommonUtils.dpToPx(this, 12));
            int padding = CommonUtils.dpToPx(this, 16);
            header.setPadding(padding, padding, padding, padding);
            return header;
        }

        View line = new View(this);
        line.setBackgroundColor(0xff202020);
        line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return line;
    }

    @Override
    public View getChildView2(int groupPosition, int childPosition, View convertView, ViewGroup parent, boolean isLastChild) {
        View view = convertView;
        if (view == null || view.findViewById(R.id.textCount) == null) {
            view = getLayoutInflater().inflate(R.layout.app_slide_menu_item, parent, false);
        }

        MenuItem2 item = getVisibleItems().get(childPosition);

        ((ImageView) view.findViewById(R.id.imageIcon)).setImageResource(item.iconRes);
        ((TextView) view.findViewById(R.id.textTitle)).setText(item.titleRes);

        TextView countView = (TextView) view.findViewById(R.id.textCount);
        int count = 0;
        if (item.name.equals("downloads")) {
            try {
                count = DownloadManager.getInstance().getItems().size() + Torrent.getInstance().count();
            } catch (Exception e) {
            }
        }
        countView.setText("" + count);
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        view.setBackgroundColor(item.name.equals(selectedKey) ? 0x33ffffff : 0x00000000);
        return view;
    }

    @Override
    public boolean onChildClick2(AdapterView<?> parent, View v, int groupPosition, int childPosition, long id) {
        if (groupPosition != 1) {
            return false;
        }

        MenuItem2 item = getVisibleItems().get(childPosition);
        selectedKey = item.name;
        PreferenceStore.putString(getApplicationContext(), LAST_MENU_KEY, item.name);

        if (hasFragment(item.name)) {
            // Already on screen: only the menu closes.
            slidingMenu.showContent(true);
            try {
                menuFragment.refreshMenu();
            } catch (Exception e) {
            }
        } else {
            showFragment(getMenuFragment(item.name), false);
        }
        return true;
    }
}
