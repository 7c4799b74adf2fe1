/*
 * Lists the sources one torrent uses to find peers: fixed rows for DHT, local peer discovery and
 * peer exchange, followed by the trackers. updateTorrent fetches a single map from Torrent that
 * holds both the tracker list and the per-source peer counts, and then refreshes. getItemCount
 * adds three to the tracker count so that list positions match the row layout in getRowView.
 */
package com.priroren.zdownload.torrent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.setting.AppSettings;

import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Map;

public class TorrentTrackersFragment extends TorrentListFragment {
    Map<String, Object> info;
    ArrayList<Map<String, Object>> trackers;

    @Override
    protected View getRowView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            row = inflater.inflate(R.layout.app_torrent_view_trackers_cell, null);
        }

        TextView textView1 = (TextView)row.findViewById(R.id.textTitle1);
        TextView textView2 = (TextView)row.findViewById(R.id.textTitle2);
        TextView textView3 = (TextView)row.findViewById(R.id.textTitle3);
        // The detail lines are blanked first, so an early return or a swallowed error does not
        // leave text from another row in a recycled view.
        textView2.setText("");
        textView3.setText("");

        // A missing key or a null info map throws here and is swallowed. The row then keeps
        // whatever was set before the failure, with blank detail lines.
        try {
            String s;

            // The first three rows are DHT, local peer discovery and peer exchange; trackers follow.
            if (position == 0) {
                s = getActivity().getString(R.string.app_torrent_dht);
                textView1.setText(new StringBuilder().append("[").append(s).append("]").toString());
                boolean dhtOn = (Boolean) info.get("dht_enable");
                // The Smart DHT state comes from an app preference that defaults to on, while the
                // DHT flag itself comes from the torrent's map.
                boolean smartDhtEnabled = AppSettings.getBooleanPref("torrent_torrent_enable_dht_smart", true);
                String dhtStatus = getString(dhtOn ? R.string.app_active : R.string.app_inactive) + " - Smart DHT " + getString(smartDhtEnabled ? R.string.app_active : R.string.app_inactive);
                textView2.setText(dhtStatus);
                int dhtCount = (Integer) info.get("dht_count");
                s = new StringBuilder().append(getString(R.string.app_torrent_peer)).append(": ").append(dhtCount).toString();
                textView3.setText(s);
            } else if (position == 1) {
                s = getActivity().getString(R.string.app_torrent_local_peer_discovery);
                textView1.setText(new StringBuilder().append("[").append(s).append("]").toString());
                // Whether the source is on is read through Torrent.isEnabled with a setting key,
                // not from the map; only the peer count is per torrent.
                boolean lsdOn = Torrent.getInstance().isEnabled("torrent_torrent_enable_local_peer_discovery_v2");
                textView2.setText(lsdOn ? R.string.app_active : R.string.app_inactive);
                int lsdCount = (Integer) info.get("lsd_count");
                s = new StringBuilder().append(getString(R.string.app_torrent_peer)).append(": ").append(lsdCount).toString();
                textView3.setText(s);
            } else if (position == 2) {
                s = getActivity().getString(R.string.app_torrent_peer_exchange);
                textView1.setText(new StringBuilder().append("[").append(s).append("]").toString());
                boolean pexOn = Torrent.getInstance().isEnabled("torrent_torrent_enable_peer_exchange");
                textView2.setText(pexOn ? R.string.app_active : R.string.app_inactive);
                int pexCount = (Integer) info.get("pex_count");
                s = new StringBuilder().append(getString(R.string.app_torrent_peer)).append(": ").append(pexCount).toString();
                textView3.setText(s);
            } else {
                // Tracker rows come after the three fixed rows, e.g. position 5 shows
                // trackers.get(2).
                Map<String, Object> item = trackers.get(position - 3);
                String url = (String) item.get("url");
                String message = (String) item.get("message");
                boolean isWorking = (Boolean) item.get("is_working");
                boolean isUpdating = (Boolean) item.get("updating");
                boolean isVerified = (Boolean) item.get("verified");
                int nextAnnounce = (Integer) item.get("next_announce_in");
                textView1.setText(url != null ? url : "");

                // A non-empty tracker message replaces the state line, and the announce countdown
                // is then not shown.
                if (message != null && message.length() > 0) {
                    textView2.setText(message);
                    return row;
                }

                // Updating wins over working, working over verified, and anything else reads as
                // not contacted.
                String state = getString(isUpdating ? R.string.app_torrent_tracker_state_updating :
                        (isWorking ? R.string.app_torrent_tracker_state_working :
                                (isVerified ? R.string.app_torrent_tracker_state_verified :
                                        R.string.app_torrent_tracker_state_not_contacted)));

                // The separator is added only for a non-empty state, so an empty string leaves
                // just the countdown.
                s = !state.isEmpty() ? state + ", " : state;
                Torrent torrent = Torrent.getInstance();
                // The countdown is formatted with unit suffixes supplied by the Torrent instance.
                s += SizeFormatter.formatDuration(nextAnnounce, torrent.dayPostfix, torrent.hourPostfix, torrent.minPostfix, torrent.secPostfix);
                textView2.setText(s);
            }
        } catch (Exception e) {
        }

        return row;
    }

    @Override
    protected void styleListView(ListView listView) {
    }

    @Override
    protected void updateTorrent(String hash) {
        try {
            // If this call throws, info and trackers keep their previous values, and the list
            // still refreshes below.
            info = Torrent.getInstance().getTorrentTrackers(hash);
            trackers = (ArrayList<Map<String, Object>>)info.get("trackers");
        } catch (Exception e) {
        }
        refreshList();
    }

    @Override
    protected int getItemCount() {
        // Returns zero until a tracker list has loaded, so the three fixed rows appear only once
        // one exists.
        return (trackers == null) ? 0 : trackers.size() + 3;
    }
}
