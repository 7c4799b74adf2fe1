/*
 * Shows the saved RSS filters as a list, with an optional battery-optimization header row, and
 * lets the user add, edit, open, sort and remove filters. Filters are stored as one serialized
 * list in ITEMS_FILE. reloadFilters reads that file, keeps an unsorted copy, sorts the working
 * list and redraws. Each change made in the UI goes through saveAndRefreshFilters, which writes
 * the list back in file order and triggers a feed check, and then through reloadFilters. The
 * static helpers let other code load the file, or drop the filters of one feed and broadcast
 * RELOAD_RSS_FILTER_NOTI.
 */
package com.priroren.zdownload.rss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.NotificationCenter;
import com.galnoto.widget.FloatingActionButton;
import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;
import com.galnoto.util.ObjectFileStore;
import com.priroren.zdownload.backup.BackupHelper;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.util.sort.SortManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Set;

public class RssFilterManager extends SortableListFragment {
    public static final String NEED_NOTI_CHECK = "NOTI_NEED_NOTI_CHECK";
    public static final String RELOAD_RSS_FILTER_NOTI = "NOTI_RELOAD_RSS_FILTER";

    public static final String ITEMS_FILE = "noti_items.dat";

    /**
     * Display list in the current sort order. It is package-visible because RemoveConfirmListener
     * removes entries from it directly. List-view positions map to it after headerCount is
     * subtracted.
     */
    ArrayList<RssFilterItem> filterItems;

    // The items as last read from ITEMS_FILE, before sorting
    private ArrayList<RssFilterItem> fileOrderItems = new ArrayList<RssFilterItem>();

    // 1 while a battery optimization header row is shown at the top of the list
    private int headerCount = 1;

    /**
     * Reads the stored list with no sorting. Callers in this file check the result for null before
     * using it.
     */
    public static ArrayList<RssFilterItem> loadNotiItems(Context context) {
        ArrayList<RssFilterItem> items = (ArrayList) ObjectFileStore.loadInternal(context, ITEMS_FILE);
        return items;
    }

    /**
     * Works on the file instead of on any fragment's list, so it runs even when no filter list is
     * on screen. A filter is dropped only when its feed_rowid equals the given id exactly.
     */
    public static void removeItemsForFeed(Context context, long feed_rowid) {
        ArrayList<RssFilterItem> items = (ArrayList) ObjectFileStore.loadInternal(context, ITEMS_FILE);
        if (items != null) {
            ArrayList<RssFilterItem> items_for_remove = new ArrayList<RssFilterItem>();
            for (RssFilterItem item : items) {
                if (item.feed_rowid == feed_rowid) items_for_remove.add(item);
            }

            // The file is rewritten and the reload broadcast only when at least one filter
            // matched. A feed with no filters therefore causes no write.
            if (items_for_remove.size() > 0) {
                items.removeAll(items_for_remove);
                saveNotiItems(context, items);
                // Observers such as notiReload react by reading the file again.
                NotificationCenter.getInstance().postNotification(RELOAD_RSS_FILTER_NOTI, null);
            }
        }
    }

    public static void saveNotiItems(Context context, ArrayList<RssFilterItem> items) {
        ObjectFileStore.saveInternal(context, items, ITEMS_FILE);
    }

    private void showItemMenu(final RssFilterItem item, final int index) {
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getDisplayName())
                .setCancelable(true)
                .setItems(
                        R.array.app_selector_rss_filter_list_action,
                        new FilterActionListener(this, item, index))
                .setNegativeButton(R.string.app_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
    }

    final void openItemList(RssFilterItem item, int index) {
        // The filter item itself travels as the rss_filter extra, and its display name becomes the
        // title of the opened list.
        Intent i = new Intent(getActivity(), RssItemListActivity.class);
        i.putExtra("title", item.getDisplayName());
        i.putExtra("rss_filter", item);
        FragmentUtil.startActivityWithTransition(getActivity(), i);
    }

    private void addFilter() {
        // Lite builds allow only one filter. When one or more already exist, a message is shown
        // and no dialog opens.
        if (AppUtils.isLiteVersion()
                && filterItems != null && filterItems.size() >= 1) {
            AppUtils.showMessage(R.string.app_rss_feed_filter_lite_version_limit, getActivity());
            return;
        }

        // With no feeds in the store, a toast is shown instead of the dialog.
        if (RssFeedManager.getInstance().getFilterStore().count() == 0) {
            AppUtils.showToast(getActivity(), R.string.app_rss_feed_add_no_feed_error, Toast.LENGTH_SHORT);
            return;
        }

        new RssFilterDialog(getActivity(), null, new RssFilterDialog.FilterListener() {
            @Override
            public void save(RssFilterItem item, boolean edit) {
                // The item is appended only when save reports edit as false. An item that is
                // already in the list is saved in place.
                if (!edit) {
                    if (filterItems == null)
                        filterItems = new ArrayList<RssFilterItem>();
                    filterItems.add(item);
                }
                saveAndRefreshFilters();
                reloadFilters();
                BackupHelper.requestBackup(AppUtils.getAppContext());
            }
        }).show();
    }

    private void showNotiDefaultsDialog() {

        // Preselects the stored position, or position 3 when nothing is stored yet.
        int index = AppSettings.getIntPref("rss_feed_noti_defaults", 3);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_rss_feed_filter_noti_setting)
                .setNegativeButton(R.string.app_cancel, null)
                .setSingleChoiceItems(
                        R.array.app_setting_entries_rss_feed_noti_defaults,
                        index, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                                // Stores the chosen position as its decimal string, for example
                                // "2" for the third row.
                                AppSettings.setStringPref(
                                        "rss_feed_noti_defaults", "" + item);
                            }
                        }).create().show();
    }

    /**
     * Writes the current list to the file in creation order, then asks the feed manager to
     * re-check against it.
     */
    final void saveAndRefreshFilters() {
        saveNotiItems(getActivity().getApplicationContext(), itemsInFileOrder());
        RssFeedManager.getInstance().notifyActiveCheck(getActivity().getApplicationContext());
    }

    /**
     * Rebuilds the list in file order for saving. Items that still exist keep their position in
     * the file, and new items follow in display order. Example: the file holds A, B, C and the
     * display list holds C, A, D, with B removed and D added. The result is A, C, D.
     */
    private ArrayList<RssFilterItem> itemsInFileOrder() {
        if (filterItems == null) return filterItems;
        // The set compares by identity, so each entry matches only the exact object loaded from
        // the file, even when two filters are equal.
        Set<RssFilterItem> current = Collections.newSetFromMap(new IdentityHashMap<RssFilterItem, Boolean>());
        current.addAll(filterItems);
        ArrayList<RssFilterItem> ordered = new ArrayList<RssFilterItem>();
        for (RssFilterItem item : fileOrderItems) {
            // remove both tests membership and uses it up. After this loop the set holds only
            // items added since the last load.
            if (current.remove(item)) ordered.add(item);
        }
        for (RssFilterItem item : filterItems) {
            if (current.contains(item)) ordered.add(item);
        }
        return ordered;
    }

    private void refreshBatteryOptimization() {
        try {

            // headerCount is cleared first, so an exception or a device below M leaves no header
            // row. It becomes 1 only when the app is not exempt from battery optimization.
            headerCount = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = AppUtils.getAppContext().getPackageName();
                PowerManager pm = (PowerManager) AppUtils.getAppContext().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    headerCount = 1;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the row branch below resets the visibility and listeners
        // that the header branch clears.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater()
                    .inflate(R.layout.app_default_cell, null);
        }
        TextView txtTitle = (TextView) convertView.findViewById(R.id.textTitle);
        TextView txtSubTitle = (TextView) convertView.findViewById(R.id.textSubtitle);
        TextView txtSubTitle2 = (TextView) convertView.findViewById(R.id.textSubtitle2);
        TextView txtSubTitle3 = (TextView) convertView.findViewById(R.id.textSubtitle3);
        View layoutContent = convertView.findViewById(R.id.layoutContent);
        View btnControl = convertView.findViewById(R.id.btnControl);


        // With headerCount 1 the header is at position 0. With headerCount 0 the test compares
        // against -1 and never matches.
        if (position == (headerCount - 1)) {
            layoutContent.setOnClickListener(null);
            layoutContent.setOnLongClickListener(null);
            btnControl.setOnClickListener(null);

            txtSubTitle.setVisibility(View.GONE);
            txtSubTitle2.setVisibility(View.GONE);
            txtSubTitle3.setVisibility(View.GONE);
            btnControl.setVisibility(View.GONE);

            txtTitle.setText(R.string.app_battery_optimization_on);

            return convertView;
        }

        // Converts a list position into a filterItems index. For example, row 3 with a header
        // becomes item 2.
        position -= headerCount;

        txtSubTitle2.setVisibility(View.VISIBLE);
        txtSubTitle3.setVisibility(View.VISIBLE);
        btnControl.setVisibility(View.VISIBLE);


        txtSubTitle2.setGravity(Gravity.LEFT);
        final RssFilterItem item = filterItems.get(position);
        final int index = position;

        txtTitle.setText(item.getDisplayName());

        txtSubTitle.setText(getString(R.string.app_rss_feed_filter_keyword) + ": "
                + item.filter);

        String feed_title = getString(R.string.app_all_feed);
        // A feed_rowid above zero names a single feed; any other value shows the "all feeds"
        // label. An id that the store can no longer resolve is shown in red through the HTML
        // below.
        if (item.feed_rowid > 0) {
            feed_title = RssFeedManager.getInstance().getFilterStore().getDisplayName(item.feed_rowid);
            if (feed_title == null) {
                feed_title = "<font color='#c03030'>"
                        + getString(R.string.app_rss_feed_not_exist) + "</font>";
            }
        }

        // Html.fromHtml renders the font tag that the missing-feed case uses.
        txtSubTitle2.setText(Html.fromHtml(getString(R.string.app_feed) + ": " + feed_title));

        // Flag labels are joined with ", " in a fixed order: regex, notify, auto download,
        // seed-only. For example, notify together with seed-only gives those two labels separated
        // by a comma.
        String subTitle3 = "";

        if (item.regExp) {
            subTitle3 = getString(R.string.app_rss_feed_filter_keyword_type_regex);
        }

        if (item.notify) {
            if (subTitle3.length() > 0)
                subTitle3 += ", ";
            subTitle3 += getString(R.string.app_rss_feed_filter_notify);
        }

        // Auto Download
        if (item.auto_download) {
            if (subTitle3.length() > 0)
                subTitle3 += ", ";
            subTitle3 += getString(R.string.app_rss_feed_filter_auto_download);
        }

        if (item.auto_download_seed_only) {
            if (subTitle3.length() > 0)
                subTitle3 += ", ";
            subTitle3 += getString(R.string.app_rss_feed_filter_auto_download_seed_only);
        }

        txtSubTitle3.setText(subTitle3);

        // An empty flag line is hidden so the cell does not keep a blank row.
        if (subTitle3.length() == 0) {
            txtSubTitle3.setVisibility(View.GONE);
        }

        btnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(item, index);
            }
        });

        layoutContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList(item, index);
            }
        });
        layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press edits the item in place. The listener only saves and reloads,
                // because the item is already in filterItems.
                new RssFilterDialog(getActivity(), item,
                        new RssFilterDialog.FilterListener() {
                            @Override
                            public void save(RssFilterItem item, boolean edit) {
                                saveAndRefreshFilters();
                                reloadFilters();
                            }
                        }).show();
                return true;
            }
        });
        return convertView;
    }

    @Override
    protected void setupViews(View view) {
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.attachToAbsListView(listView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFilter();
            }
        });

        // The list is loaded before the observer is registered. onDestroy removes this observer
        // again.
        reloadFilters();

        NotificationCenter.getInstance().addObserver(RELOAD_RSS_FILTER_NOTI, this, "notiReload");
    }

    @Override
    protected void onSortKeyChanged(String key) {
        // Only the "filter" key opens the dialog. RssFeedHomeFragment posts this same string when
        // its filter tab is the current tab.
        if (key.equals("filter")) {
            showSortDialog();
        }
    }

    @Override
    public void onHide2() {
        super.onHide2();

        // The header row is computed again, so that getItemCount2 and createItemView agree with
        // the current exemption state.
        refreshBatteryOptimization();

        adapter.notifyDataSetChanged();
    }


    @Override
    protected int getItemCount2() {
        // No header row is shown when there are no filters. Zero filters give zero rows, while 3
        // filters with the battery header give 4 rows.
        int count = (filterItems != null) ? filterItems.size() : 0;
        if (count > 0) count += headerCount;
        return count;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.app_rss_noti_list;
    }

    @Override
    protected SortOption[] createSortOptions() {
        // Registers reg_date with order false for this fragment's sort key before the two options
        // are offered.
        SortManager.getInstance().setSelectedKeyAndOrder(getSortKey(), "reg_date", false);
        return new SortOption[]{
                new SortOption("name", R.string.app_sort_by_name),
                new SortOption("reg_date", R.string.app_sort_by_date)
        };
    }

    @Override
    protected String getSortKey() {
        // createSortOptions and reloadFilters both use this key to read the selection from
        // SortManager.
        return "rss_filter_list";
    }

    @Override
    protected void onSortApplied() {
        reloadFilters();
    }

    public void reloadFilters() {
        try {
            filterItems = loadNotiItems(getActivity().getApplicationContext());
            // The copy is taken before sorting, so fileOrderItems keeps the file's order, which
            // itemsInFileOrder restores when saving.
            fileOrderItems = new ArrayList<RssFilterItem>();
            if (filterItems != null) fileOrderItems.addAll(filterItems);
            final SortManager.SortItem sortItem = SortManager.getInstance().getItem(getSortKey());
            // For name, the comparison result is negated when getCurrentOrder is true. For
            // example, "b" against "a" compares positive, becomes negative, and so "b" comes
            // first.
            if (sortItem.getSelectedKey().equals("name")) {
                Collections.sort(filterItems, new Comparator<RssFilterItem>() {
                    @Override
                    public int compare(RssFilterItem lhs, RssFilterItem rhs) {
                        return lhs.getDisplayName().compareTo(rhs.getDisplayName())
                                * (sortItem.getCurrentOrder() ? -1 : 1);
                    }
                });
            } else if (sortItem.getSelectedKey().equals("reg_date")) {
                // The file is kept in creation order, so reg_date with order false needs no sort,
                // and order true is a plain reverse.
                if (sortItem.getCurrentOrder()) {
                    Collections.reverse(filterItems);
                }
            }
        } catch (Exception exp) {
            // Any failure is printed, including sorting a list that came back null, and the list
            // then falls back to empty below.
            exp.printStackTrace();
        }
        if (filterItems == null) filterItems = new ArrayList<RssFilterItem>();

        // The header row is computed before the redraw so that the row count matches the new list.
        refreshBatteryOptimization();

        adapter.notifyDataSetChanged();
    }

    @NotificationCenter.NotificationHandler
    public void notiReload(Object arg) {
        reloadFilters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(RELOAD_RSS_FILTER_NOTI, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header row is computed again on resume because the exemption can change while the
        // fragment is not showing.
        refreshBatteryOptimization();
        adapter.notifyDataSetChanged();
    }
}
