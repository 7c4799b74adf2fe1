/*
 * Screen fragment for downloads: a child `TabListFragment` shows four status-filter tabs, each a
 * `DownloadStatusFragment`, under a header with sort-type and sort-order controls. `tabListener`
 * builds the tabs and fills `countViews`, which `refreshCounts` later writes using torrent counts
 * plus the web-download count. A `Timer` started in `onHide2` refreshes the counts every two
 * seconds on the main thread and dispatches `reloadListNoti` with `currentFilter`. The add menu
 * feeds URLs to `DownloadManager` and magnets or torrent files to `Torrent`. Observers registered
 * in `onCreate` are removed in `onDestroy`.
 */
package com.priroren.zdownload.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.Tab;
import com.priroren.zdownload.TabbedFragment;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.filemanager.FileSelectDialog;
import com.priroren.zdownload.filemanager.TorrentFileBrowser;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.widget.EditDialog;

import com.priroren.zdownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

public class DownloadTabFragment extends MenuFragment {

    /**
     * Sent with the selected filter index (`currentFilter`) as its object whenever the list should
     * reload: on timer ticks, tab changes and sort changes.
     */
    public static final String reloadListNoti = "NOTI_RELOAD_DOWNLOAD_LIST";
    /**
     * Appending the class makes the key "NOTI_RELOAD_STATUS" followed by "class
     * com.priroren.zdownload.download.DownloadTabFragment", so it cannot clash with a plain
     * "NOTI_RELOAD_STATUS".
     */
    public static final String reloadStatusNoti = "NOTI_RELOAD_STATUS" + String.valueOf(DownloadTabFragment.class);

    boolean proEnabled = false;
    /**
     * One count label per tab, assigned in `createTabs`; until then the entries are null, and
     * `refreshCounts` fails inside its own catch.
     */
    TextView[] countViews = new TextView[4];
    /**
     * Index (0–3) of the selected tab, used as the previous tab in `onTabSelected` before it is
     * overwritten.
     */
    int currentFilter = 0;
    String[] statusFilterNames;
    TextView statusView;
    View sortView;
    TextView sortTypeView;
    ImageView orderImage;
    TextView editLabel;

    /**
     * Set only by `onHide2`; `onShow2` and `onDestroy` cancel it and clear it.
     */
    Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        proEnabled = !AppUtils.isProLocked();
        // `createTabs` reads indexes 0–3, so this array needs at least four names.
        statusFilterNames = getResources().getStringArray(R.array.app_torrent_status_filter);

        NotificationCenter.getInstance().addObserver(DownloadManager.CHANGED_COUNT_NOTI, this, "notiDownloadChangedCount");
        NotificationCenter.getInstance().addObserver(reloadStatusNoti, this, "notiReloadStatus");
        NotificationCenter.getInstance().addObserver("NOTI_EDIT_MODE_CHECK_MANAGER", this, "notiEditMode");

        // Does nothing while `editLabel` is null; `createRightButtons` calls it again once the
        // label exists.
        updateEditLabel();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Persists the download list whenever this screen is destroyed, in addition to the
        // manager's 30-second saves.
        DownloadManager.getInstance().save();

        NotificationCenter.getInstance().removeObserver(DownloadManager.CHANGED_COUNT_NOTI, this);
        NotificationCenter.getInstance().removeObserver(reloadStatusNoti, this);
        NotificationCenter.getInstance().removeObserver("NOTI_EDIT_MODE_CHECK_MANAGER", this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing calls `onShow2`, which stops the timer, and resuming calls `onHide2`, which
        // starts it, so the refresh runs only while the fragment is resumed.
        super.onPause();
        onShow2();
    }

    @Override
    public void onResume() {
        super.onResume();
        onHide2();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.app_menu_fragment_download, null);
            AppUtils.applyTheme(view);

            try {
                statusView = (TextView) view.findViewById(R.id.textStatus);
                updateStatusVisibility();
            } catch (Exception e) {
            }

            // A fresh `TabListFragment` is added only on first creation. After recreation the
            // framework restores the child, and its listener is set again here because a plain
            // field is not part of saved state.
            if (savedInstanceState == null) {
                TabListFragment fragment = new TabListFragment();
                fragment.setListener(tabListener);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, fragment);
                transaction.commit();
            } else {

                List<Fragment> fragments = getChildFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof TabListFragment) {
                            ((TabListFragment)fragment).setListener(tabListener);
                        }
                    }
                }
            }

            return view;
        } catch (Exception e) {
        }
        return null;
    }

    // stops the periodic status refresh
    @Override
    public void onShow2() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // starts refreshing counts and the list every 2 seconds on the main thread
    @Override
    public void onHide2() {
        // Any earlier timer is cancelled first, so only one timer runs. Ticks fire on the timer
        // thread, so work is posted to the main looper before touching views.
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshCounts();
                                NotificationCenter.getInstance().dispatchNotification(reloadListNoti, currentFilter);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }, 2000L, 2000L);
        } catch (Exception e) {
        }
    }



    /**
     * Tab host whose tabs come entirely from `listener`, so `setListener` must be called before it
     * creates its tabs; `createTabs` fails with a null listener.
     */
    static public class TabListFragment extends TabbedFragment {
        interface TabListener {
            ArrayList<Tab> createTabs();

            void onTabSelected(int position);
        }

        public void setListener(TabListener listener) {
            this.listener = listener;
        }

        TabListener listener;

        @Override
        protected int getTabBarHeight() {
            // Tab bar height is 40 dp, converted for the current screen density.
            return CommonUtils.dpToPx(getActivity(), 40);
        }

        @Override
        protected int getOffscreenLimit() {
            return 1;
        }

        @Override
        protected void onPageChanged(int index) {
            // Page changes are forwarded only when a listener is set.
            if (listener != null) {
                listener.onTabSelected(index);
            }
        }

        @Override
        protected ArrayList<Tab> createTabs() {
            return listener.createTabs();
        }
    }

    /**
     * The status line (rate plus storage) updates only while it is visible. Index 0 adds the
     * web-download count to the torrent count: 5 torrents and 2 download items show "7". Any
     * failure, such as null labels, is ignored.
     */
    private void refreshCounts() {
        try {
            Torrent torrent = Torrent.getInstance();
            if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
                torrent.refreshDiskSpace();
                torrent.updateRateText();
                String text = String.format(Locale.ENGLISH,"%s, %s", torrent.getRateText(), torrent.getStorageStatusText(getActivity()));
                statusView.setText(text);
            }

            {
                int[] counts = torrent.refreshCounts();
                for (int i = 0; i < 4; ++i) {
                    int count = counts[i];
                    if (i == 0) {
                        count += DownloadManager.getInstance().getItems().size();
                    }
                    countViews[i].setText(count + "");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the tab list it built so `onTabSelected` can reach each tab's fragment.
     */
    TabListFragment.TabListener tabListener = new TabListFragment.TabListener() {

        ArrayList<Tab> tabs;

        @Override
        public void onTabSelected(int position) {

            // The tab being left gets `onShow2` and the new tab gets `onHide2`; this must run
            // before `currentFilter` changes, because the old index identifies the tab being left.
            try {
                ((DownloadStatusFragment)tabs.get(currentFilter).fragment).onShow2();
                ((DownloadStatusFragment)tabs.get(position).fragment).onHide2();
            } catch (Exception e) {
            }

            currentFilter = position;
            // Caches are cleared before the reload notification so the new filter is computed from
            // fresh data.
            Torrent.getInstance().invalidateAllCaches();
            NotificationCenter.getInstance().postNotification(reloadListNoti, currentFilter);
        }

        @Override
        public ArrayList<Tab> createTabs() {
            ArrayList<Tab> tabs = new ArrayList<>();
            // Each tab is a vertical pair of bold 10 sp centered labels (name, count), with a
            // `DownloadStatusFragment` whose "status_filter" argument is the tab index.
            for (int i = 0; i < 4; ++i) {
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView textName = new TextView(getActivity());
                textName.setTextSize(10);
                textName.setTypeface(null, Typeface.BOLD);
                textName.setGravity(Gravity.CENTER_HORIZONTAL);

                TextView textCount = new TextView(getActivity());
                textCount.setTextSize(10);
                textCount.setTypeface(null, Typeface.BOLD);
                textCount.setGravity(Gravity.CENTER_HORIZONTAL);

                textName.setText(statusFilterNames[i]);
                layout.addView(textName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(textCount, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                countViews[i] = textCount;

                Fragment fragment = new DownloadStatusFragment();

                Bundle args = new Bundle();
                args.putInt("status_filter", i);
                fragment.setArguments(args);

                Tab tab = new Tab(layout, fragment);
                tabs.add(tab);
            }

            // Runs after all four count labels exist, so the counts appear as soon as the tabs are
            // built.
            refreshCounts();
            this.tabs = tabs;
            return tabs;
        }
    };

    @NotificationCenter.NotificationHandler
    public void notiDownloadChangedCount(Object object) {

        refreshCounts();
    }

    @NotificationCenter.NotificationHandler
    public void notiReloadStatus(Object object) {

        updateStatusVisibility();
    }

    @NotificationCenter.NotificationHandler
    public void notiEditMode(Object object) {

        updateEditLabel();

    }

    /**
     * Shows Done while `CheckManager` is in edit mode and Edit otherwise.
     */
    private void updateEditLabel() {
        if (editLabel != null) {
            editLabel.setText(CheckManager.getInstance().isEditMode() ? R.string.app_done : R.string.app_edit);
        }
    }

    private void updateStatusVisibility() {
        try {
            if (statusView != null) {
                // The status line is shown unless the setting is explicitly turned off.
                if (AppSettings.getBooleanPref("interface_download_show_status", true)) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Before `createHeaderView` sets `sortTypeView` and `orderImage`, the null views throw and the
     * update is skipped.
     */
    private void updateSortStatus() {
        try {
            sortTypeView.setText(Torrent.getInstance().getSortTitle());
            if (Torrent.getInstance().isSortAscending()) {
                orderImage.setImageResource(R.drawable.ic_change_history_white_18dp);
            } else {
                orderImage.setImageResource(R.drawable.ic_details_white_18dp);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Offers three add actions — URL, magnet link and torrent file — and always reports the click
     * as handled.
     */
    private void showAddMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.app_download_status_context_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                if (id == R.id.menu_download_status_add_url) {
                    addUrl();
                } else if (id == R.id.menu_download_status_add_magnet) {
                    addMagnetLink();
                } else if (id == R.id.menu_download_status_add_torrent) {
                    addTorrentFile();
                }

                return true;
            }
        });
        menu.show();
    }

    private void addTorrentFile() {
        TorrentFileBrowser browser = new TorrentFileBrowser();
        Bundle args = new Bundle();
        // Opens in the last folder used, or the torrent save path if none is stored;
        // `onDirectoryChanged` stores each change for next time.
        String path = PreferenceStore.getString(getActivity(), "select_torrents_path", AppSettings.getInstance().getTorrentSavePath());
        args.putString("init_dir", path);
        browser.setArguments(args);
        browser.setListener(new FileSelectDialog.FileSelectListener() {

            @Override
            public void onFilesSelected(String path, List<File> files) {

                Torrent.getInstance().addTorrents(files, AppSettings.getInstance().getDownloadPath(), true);
            }

            @Override
            public void onDirectoryChanged(String path) {

                PreferenceStore.putString(getActivity(), "select_torrents_path", path);
            }
        });
        browser.show(getChildFragmentManager(), "select_torrents");
    }

    private void addMagnetLink() {

        // Prefilled only when the first clipboard item's text starts with "magnet"; non-text clips
        // throw inside the catch and leave it null.
        String magnet = null;

        try {
            ClipboardManager clipMan = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipMan.hasPrimaryClip()) {
                ClipData clip = clipMan.getPrimaryClip();
                if (clip.getItemCount() > 0) {
                    String uri = clip.getItemAt(0).getText().toString();
                    if (uri.startsWith("magnet")) {
                        magnet = uri;
                    }
                }
            }
        } catch (Exception e) {
        }

        EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_torrent_add_magnet_link), magnet, null, null, false, false, 8192, 1, new EditDialog.EditDialogCallback() {

            @Override
            public void onEditReady(EditText editText) {
                // Turns the input into a multi-line box showing up to 10 lines, so long links stay
                // readable.
                editText.setSingleLine(false);
                editText.setTextSize(14);
                editText.setMaxLines(10);
            }

            @Override
            public void onConfirm(String text) {
                // Empty input is ignored; any other text goes to `TorrentAddDialog` unchecked.
                if (text.length() > 0) {
                    TorrentAddDialog.showDialog(getChildFragmentManager(), text, null, false);
                }
            }

            @Override
            public void onCancel2(String text) {

            }
        });
        dialog.show();

    }


    private void addUrl() {

        String url = null;

        try {
            ClipboardManager clipMan = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipMan.hasPrimaryClip()) {
                ClipData clip = clipMan.getPrimaryClip();
                if (clip.getItemCount() > 0) {
                    String uri = clip.getItemAt(0).getText().toString();
                    // The "http" prefix also matches "https" links.
                    if (uri.startsWith("http")) {
                        url = uri;
                    }
                }
            }
        } catch (Exception e) {
        }

        EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_downloads_fab_add_url), url, null, null, false, false, 8192, 1, new EditDialog.EditDialogCallback() {

            @Override
            public void onEditReady(EditText editText) {
                editText.setSingleLine(false);
                editText.setTextSize(14);
                editText.setMaxLines(10);
            }

            @Override
            public void onConfirm(String text) {
                if (text.length() > 0) {
                    try {
                        // Text without a scheme gives a null scheme, so the check throws, the
                        // error is printed and nothing is added.
                        Uri uri = Uri.parse(text);
                        // magnet links and .torrent files go to the torrent dialog, everything else is a web download
                        if (uri.getScheme().equalsIgnoreCase("magnet") || FilenameUtils.getExtension(uri.getPath()).equalsIgnoreCase("torrent")) {
                            TorrentAddDialog.showDialog(getChildFragmentManager(), text, null, false);
                        } else {
                            // Only URLs that `BrowserFragment` accepts become download items; any
                            // other URL is dropped without a message.
                            if (BrowserFragment.isDownloadableUrl(text)) {
                                DownloadItem item = new DownloadItem(null, text, null, null, null);
                                DownloadManager.getInstance().addItem(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel2(String text) {

            }
        });
        dialog.show();


    }

    private void showSortMenu(View anchor) {

        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.inflate(R.menu.app_torrent_list_sort_type_menu);

        try {
            String sortType = Torrent.getInstance().getSortType();
            // Marks the current sort type by appending a check mark to the menu item at the index
            // `sortIndexOrDefault` returns.
            MenuItem item = menu.getMenu().getItem(Torrent.sortIndexOrDefault(sortType));
            item.setTitle(item.getTitle() + "  \u221a");
        } catch (Exception e) {
        }

        try {
            // While pro is locked, dynamic sort types are labelled as pro-only, and choosing one
            // opens the pro dialog without changing the sort.
            if (AppUtils.isProLocked()) {
    			String desc = getString(R.string.app_pro_only_short);
    			Menu menu1 = menu.getMenu();
    			for (int i=0; i<menu1.size(); ++i) {
    				MenuItem item     = menu1.getItem(i);
    				String sortKey = sortKeyFor(item.getItemId());
    				if (Torrent.isDynamicSortType(sortKey)) {
    					item.setTitle(item.getTitle() + " - " + desc);
    				}
    			}
    		}
        } catch (Exception e) {
    	}


        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                String sortType = sortKeyFor(item.getItemId());

                if (AppUtils.isProLocked() && Torrent.isDynamicSortType(sortType)) {
                    AppUtils.showProDialog();
                    return true;
                }

                Torrent.getInstance().setSortType(sortType);
                updateSortStatus();
                NotificationCenter.getInstance().postNotification(reloadListNoti, currentFilter);
                return true;
            }
        });
        menu.show();

    }

    /**
     * Flips ascending and descending, updates the header icon and reloads the current tab.
     */
    private void toggleSortOrder(View anchor) {

        boolean order = !Torrent.getInstance().isSortAscending();
        Torrent.getInstance().setSortAscending(order);
        updateSortStatus();
        NotificationCenter.getInstance().postNotification(reloadListNoti, currentFilter);
    }

    /**
     * Maps a sort-menu item id to its sort key; an unknown id falls back to "queue".
     */
    private String sortKeyFor(int menuItemId) {
        String sortType="queue";
        if (menuItemId == R.id.menu_torrent_list_sort_queue) {
            sortType="queue";
        } else if (menuItemId == R.id.menu_torrent_list_sort_added_time) {
            sortType="added_time";
        } else if (menuItemId == R.id.menu_torrent_list_sort_priority) {
            sortType="priority";
        } else if (menuItemId == R.id.menu_torrent_list_sort_title) {
            sortType="title";
        } else if (menuItemId == R.id.menu_torrent_list_sort_total_size) {
            sortType="total_size";
        } else if (menuItemId == R.id.menu_torrent_list_sort_recv_size) {
            sortType="recv_size";
        } else if (menuItemId == R.id.menu_torrent_list_sort_download_rate) {
            sortType="download_rate";
        } else if (menuItemId == R.id.menu_torrent_list_sort_upload_rate) {
            sortType="upload_rate";
        } else if (menuItemId == R.id.menu_torrent_list_sort_eta) {
            sortType="eta";
        } else if (menuItemId == R.id.menu_torrent_list_sort_progress) {
            sortType="progress";
        }
        return sortType;
    }

    @Override
    protected int getRootId() {
        return R.id.download_tab_fragment;
    }

    @Override
    protected String getTitleText() {
        return getActivity().getString(R.string.app_menu_downloads);
    }

    @Override
    protected View[] createRightButtons() {

        ImageView addImage = new ImageView(getActivity());
        addImage.setImageResource(R.drawable.ic_add_white_24dp);
        editLabel = new TextView(getActivity());
        editLabel.setTypeface(null, Typeface.BOLD);
        editLabel.setTextColor(Color.WHITE);
        updateEditLabel();

        // Above API 15 only the edit label is shown. Otherwise index 0 is the add button and index
        // 1 is the edit label, which `onRightButtonClick` mirrors.
        if (Build.VERSION.SDK_INT > 15) {
            return new View[] {editLabel};
        }
        return new View[] {addImage, editLabel};
    }

    @Override
    protected void onRightButtonClick(View anchor, int index) {
        // Example: on API 14, index 0 opens the add menu and index 1 toggles edit mode; on newer
        // APIs the single button at index 0 toggles edit mode.
        if (Build.VERSION.SDK_INT > 15 || index != 0) {
            CheckManager.getInstance().toggleEditMode();
        } else {
            showAddMenu(anchor);
        }
    }

    @Override
    protected View createHeaderView() {

        // Stores the sort views that `updateSortStatus` writes, so the final call here shows the
        // current sort as soon as the header exists.
        View sortLayout = getActivity().getLayoutInflater().inflate(R.layout.app_torrent_list_sort, null);
        sortView = sortLayout;

        sortTypeView = (TextView)sortLayout.findViewById(R.id.textSortType);
        orderImage = (ImageView)sortLayout.findViewById(R.id.imageOrder);
        ImageView imageArrow = (ImageView)sortLayout.findViewById(R.id.imageDropdownArrow);
        imageArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_18dp);

        View sortTypeLayout = sortLayout.findViewById(R.id.layoutSortType);
        View sortOrderLayout = sortLayout.findViewById(R.id.layoutSortOrder);

        sortTypeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        sortOrderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSortOrder(v);
            }
        });

        updateSortStatus();

        return sortLayout;
    }
}
