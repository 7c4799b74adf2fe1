/*
 * Lists the connected peers of one torrent, taken from the peers map that TorrentViewActivity
 * holds rather than fetched here. updateTorrent reads that list, sorts it in place by total bytes
 * transferred, and then refreshes. getRowView puts each peer's address, speeds and client on the
 * first line, with its country flag, and its progress and totals on the second. styleListView
 * loads the two labels the rows use.
 */
package com.priroren.zdownload.torrent;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.CountryIconCache;

import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class TorrentPeersFragment extends TorrentListFragment {
    Map<String, Object> info;
    ArrayList<Map<String, Object>> peers;
    int pieceCount;
    String downloadedLabel, uploadedLabel;

    @Override
    protected View getRowView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            row = inflater.inflate(R.layout.app_torrent_view_peers_cell, null);
        }

        ImageView imageView = (ImageView)row.findViewById(R.id.imageCountry);
        TextView textView1 = (TextView)row.findViewById(R.id.textTitle1);
        TextView textView2 = (TextView)row.findViewById(R.id.textTitle2);
        Map<String, Object> item = peers.get(position);
        String ip = (String)item.get("ip");
        String country = (String)item.get("country");
        String client = (String)item.get("client");
        int upSpeed = (Integer)item.get("up_speed");
        int downSpeed = (Integer)item.get("down_speed");
        long totalDown = (Long)item.get("total_download");
        long totalUp = (Long)item.get("total_upload");
        int numPieces = (Integer)item.get("num_pieces");
        int progressPPM = (Integer)item.get("progress_ppm");

        // An empty country skips the lookup. Flags are fetched by lowercase code, and a missing
        // icon hides the image view.
        Bitmap flag = country.isEmpty() ? null : CountryIconCache.getInstance().getIcon(country.toLowerCase());
        if (flag != null) {
            imageView.setImageBitmap(flag);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Parts per million to percent with decimals, e.g. 523456 becomes 52.3456 and is shown as
        // 52.3%.
        float progress = progressPPM / 10000.0f;

        String text1 = String.format(Locale.getDefault(), "%s, ↓ %s, ↑ %s, %s",
                ip,
                SizeFormatter.formatSize(downSpeed),
                SizeFormatter.formatSize(upSpeed),
                client);
        String text2;

        // A complete peer shows a plain 100%. Any lower value is wrapped in red and parsed with
        // Html.fromHtml. In both templates the doubled %% becomes a single literal percent sign.
        if (progressPPM >= 1000000) {
            text2 = String.format(Locale.getDefault(),
                    "100%%, %s: %s, %s: %s",
                    downloadedLabel, SizeFormatter.formatSize(totalDown),
                    uploadedLabel, SizeFormatter.formatSize(totalUp));
            textView2.setText(text2);
        } else {
            text2 = String.format(Locale.getDefault(),
                    "<font color='#b05050'>%.1f%%</font>, %s: %s, %s: %s",
                    progress,
                    downloadedLabel, SizeFormatter.formatSize(totalDown),
                    uploadedLabel, SizeFormatter.formatSize(totalUp));
            textView2.setText(Html.fromHtml(text2));
        }

        textView1.setText(text1);

        return row;
    }

    @Override
    protected void styleListView(ListView listView) {
        // getRowView formats these labels into every row; if they are unset, String.format prints
        // them as "null".
        downloadedLabel = getString(R.string.app_torrent_info_downloaded);
        uploadedLabel = getString(R.string.app_torrent_info_uploaded);
    }

    @Override
    protected void updateTorrent(String hash) {
        try {
            Map<String, Object> statusMap = Torrent.getInstance().getTorrentStatusWithHash(hash);
            int state = (Integer)statusMap.get("state");
            // State 5 sorts by upload totals; every other state sorts by download totals.
            String key = state == 5 ? "total_upload" : "total_download";

            // The map belongs to the activity; TorrentInfoFragment's stopPolling reads the same
            // peers list.
            info = ((TorrentViewActivity)getActivity()).peers;
            if (info != null) {
                peers = (ArrayList<Map<String, Object>>)info.get("peers");
                pieceCount = (Integer)info.get("num_pieces");

                final String fKey = key;
                // Sorts the activity's list in place, largest first. For example, totals 500 and
                // 200 compare as -1, so 500 comes first. Comparing the longs directly avoids the
                // overflow that subtracting them could cause.
                Collections.sort(peers, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> v1, Map<String, Object> v2) {
                        long n1 = (Long)v1.get(fKey);
                        long n2 = (Long)v2.get(fKey);
                        return n1 == n2 ? 0 : (n2 > n1 ? 1 : -1);
                    }
                });
            }
        } catch (Exception e) {
        }
        // Runs even after a failure, so the list redraws with whatever peers were set last.
        refreshList();
    }

    @Override
    protected int getItemCount() {
        return (peers == null) ? 0 : peers.size();
    }
}
