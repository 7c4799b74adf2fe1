/*
 * Hosts five tabs for one torrent: info, files, peers, trackers and pieces. Each tab's fragment
 * gets the same arguments bundle, so all of them read the same "hash". onCreate stores that hash
 * before the base class sets up, and onTabSelected uses it to enable sequentialBox only on the
 * second tab, and only when the torrent's storage mode is not 2.
 */
package com.priroren.zdownload.torrent;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.Tab;
import com.priroren.zdownload.TabbedFragment;
import com.priroren.zdownload.Torrent;

import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Map;

public class TorrentDetailsFragment extends TabbedFragment {
    String hash;
    CheckBox sequentialBox;

    @Override
    protected void onTabSelected(int position) {
        super.onTabSelected(position);
        try {
            if (sequentialBox != null) {
                try {
                    Map<String, Object> fileMap = Torrent.getInstance().getTorrentFiles(hash);
                    boolean isFinished = (Boolean)fileMap.get("is_finished");
                } catch (Exception e) {
                }

                // Index 1 is the files tab in createTabs order. If the Torrent lookup throws,
                // setEnabled is never reached and the box keeps its current state.
                sequentialBox.setEnabled(position == 1 && Torrent.getInstance().getStorageModeWithHash(hash) != 2);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected int getOffscreenLimit() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The hash is stored before super.onCreate, so it is already set during the base
            // class's setup. With no arguments bundle the exception is swallowed and hash stays
            // null.
            hash = getArguments().getString("hash");
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTabBarHeight() {
        // The tab bar height is 35 dp converted to pixels for the current screen density.
        return CommonUtils.dpToPx(getActivity(), 35);
    }

    @Override
    protected ArrayList<Tab> createTabs() {
        ArrayList<Tab> tabs = new ArrayList<Tab>();
        Tab tab;

        // Tab order matters: onTabSelected treats index 1 as the files tab.
        TextView tabBarView = new TextView(getActivity());
        tabBarView.setText(R.string.app_torrent_view_info);
        TorrentInfoFragment infoFragment = new TorrentInfoFragment();
        // Every child shares this fragment's arguments bundle, so each reads the same "hash" key.
        infoFragment.setArguments(getArguments());
        tab = new Tab(tabBarView, infoFragment);
        tabs.add(tab);

        tabBarView = new TextView(getActivity());
        tabBarView.setText(R.string.app_torrent_view_files);
        TorrentFileTreeFragment fileFragment = new TorrentFileTreeFragment();
        fileFragment.setArguments(getArguments());
        tab = new Tab(tabBarView, fileFragment);
        tabs.add(tab);

        tabBarView = new TextView(getActivity());
        tabBarView.setText(R.string.app_torrent_view_peers);
        TorrentPeersFragment peerFragment = new TorrentPeersFragment();
        peerFragment.setArguments(getArguments());
        tab = new Tab(tabBarView, peerFragment);
        tabs.add(tab);

        tabBarView = new TextView(getActivity());
        tabBarView.setText(R.string.app_torrent_view_trackers);
        TorrentTrackersFragment trackerFragment = new TorrentTrackersFragment();
        trackerFragment.setArguments(getArguments());
        tab = new Tab(tabBarView, trackerFragment);
        tabs.add(tab);

        tabBarView = new TextView(getActivity());
        tabBarView.setText(R.string.app_torrent_view_pieces);
        // The pieces tab uses RefreshingFragment directly, which redraws its piece map every two
        // seconds while resumed.
        RefreshingFragment pieceFragment = new RefreshingFragment();
        pieceFragment.setArguments(getArguments());
        tab = new Tab(tabBarView, pieceFragment);
        tabs.add(tab);

        return tabs;
    }
}
