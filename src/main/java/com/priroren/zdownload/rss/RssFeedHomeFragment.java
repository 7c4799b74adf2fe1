/*
 * Holds the RSS screen as two sub-tabs: the feed list, followed by the filter list managed by
 * RssFilterManager. A sort tap is forwarded as a SORT_CLICKED_NOTI broadcast that carries the name
 * of the current tab, and the tab fragments react to it.
 */
package com.priroren.zdownload.rss;

import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.R;
import com.priroren.zdownload.Tab;
import com.priroren.zdownload.TabbedFragment;

import java.util.ArrayList;

public class RssFeedHomeFragment extends TabbedFragment {
    /**
     * The posted value is "feed" or "filter", and this lets each tab fragment tell whether the
     * sort tap is meant for it.
     */
    public static final String SORT_CLICKED_NOTI = "NOTI_SORT_CLICKED_RssFeedHomeFragment";

    @Override
    protected ArrayList<Tab> createTabs() {
        ArrayList<Tab> list = new ArrayList<>();
        TextView text1 = new TextView(getActivity());
        text1.setText(R.string.app_sub_tab_rss_list);
        text1.setTextColor(0xFF808080);
        TextView text2 = new TextView(getActivity());
        text2.setText(R.string.app_sub_tab_rss_filter);
        text2.setTextColor(0xFF808080);
        list.add(new Tab(text1, new RssFeedListFragment()));
        list.add(new Tab(text2, new RssFilterManager()));
        return list;
    }

    public void onSortClicked() {
        // The indexes follow the order in which createTabs adds the tabs, so reordering them there
        // means changing this mapping too.
        final int current_index = getCurrentTab();
        if (current_index == 0) {
            NotificationCenter.getInstance().postNotification(SORT_CLICKED_NOTI, "feed");
        } else if (current_index == 1) {
            NotificationCenter.getInstance().postNotification(SORT_CLICKED_NOTI, "filter");
        }
    }
}
