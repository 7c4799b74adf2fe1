/*
 * Lists fixed facts about one torrent as rows. Each row pairs a title with a key into the info map
 * loaded from Torrent. onCreate builds the item array before calling super.onCreate. updateTorrent
 * fetches the info map, recomputes maxProgress from the peers held by TorrentViewActivity, and
 * refreshes the list, and getRowView then formats each key in its own way. The save_path row
 * carries a button that opens a directory chooser; after a pick it sets the new save path and
 * reloads the info.
 */
package com.priroren.zdownload.torrent;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.AppUtils;

import com.priroren.zdownload.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TorrentInfoFragment extends TorrentListFragment {
    Map<String, Object> info;
    /**
     * A whole percent that feeds the availability row, recomputed on each updateTorrent.
     */
    int maxProgress = 0;
    /**
     * Sets the row order and count; getItemCount reports 0 until both this and info are set.
     */
    private InfoItem[] items;

    // Lets the user pick a new save path, unless the storage is being moved right now.
    private void startPolling() {
        try {
            // Uses the lite status call; a null flag counts as not moving.
            Boolean moving = (Boolean)Torrent.getInstance().getTorrentStatusWithHashLite(torrentHash).get("moving_storage");
            if (moving != null && moving) {
                AppUtils.showToast(getActivity(), R.string.app_torrent_moving_storage_desc, Toast.LENGTH_LONG);
                return;
            }
            // The chooser opens at the torrent's current save path.
            final FileChooserDialog dialog = FileChooserDialog.create("", Torrent.getInstance().getSavePathWithHash(torrentHash), false, false, false);
            dialog.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onPathSelected(String directory) {
                    dialog.dismiss();
                    try {
                        Torrent.getInstance().setSavePathWithHash(torrentHash, directory);
                        // Reloads info so the save_path row redraws with the new path, or with the
                        // moving-storage text if the info now reports a move.
                        updateTorrent(torrentHash);
                        refreshList();
                    } catch (Exception e) {
                        // A failure to set the path is shown as a long toast with the exception
                        // text.
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.show(getChildFragmentManager(), null);
        } catch (Exception e) {
        }
    }

    // Highest download progress among the peers, in percent.
    private void stopPolling() {
        try {
            // Reset first, so a failed lookup or an empty peer list leaves 0, and the availability
            // row then shows "--".
            maxProgress = 0;
            ArrayList<Map<String, Object>> peers = (ArrayList<Map<String, Object>>)((TorrentViewActivity)getActivity()).peers.get("peers");
            for (Map<String, Object> peer : peers) {
                // progress_ppm is parts per million; integer division by 10000 gives whole
                // percent, e.g. 987654 ppm becomes 98.
                int progress = (Integer)peer.get("progress_ppm") / 10000;
                if (maxProgress < progress) maxProgress = progress;
                // The scan stops once any peer reaches 100 percent.
                if (maxProgress >= 100) return;
            }
        } catch (Exception e) {
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected View getRowView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The button listener is attached only when the row is first inflated. Recycled rows keep
        // it, and it acts on torrentHash rather than on the row.
        if (row == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            row = inflater.inflate(R.layout.app_torrent_view_info_cell, null);
            row.findViewById(R.id.btnControl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPolling();
                }
            });
        }

        // A missing key or a wrong type throws a cast or null exception inside this block. It is
        // swallowed, so the row keeps whatever text it last showed.
        try {
            InfoItem item = items[position];
            Object value = info.get(item.key);

            TextView titleView = (TextView)row.findViewById(R.id.textTitle);
            TextView descView = (TextView)row.findViewById(R.id.textDesc);
            CheckBox check = (CheckBox)row.findViewById(R.id.check);
            View control = row.findViewById(R.id.btnControl);
            descView.setAutoLinkMask(Linkify.WEB_URLS);
            // The button is hidden by default and shown again only for save_path, because a
            // recycled row may still carry another key's state.
            control.setVisibility(View.GONE);

            CharSequence desc;
            if (item.key.equals("sequential_download")) {
                descView.setVisibility(View.GONE);
                check.setVisibility(View.VISIBLE);
                check.setChecked((Boolean)value);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle writes straight to the engine; the info map is not reloaded
                        // here.
                        Torrent.getInstance().setSeqDownload(torrentHash, isChecked);
                    }
                });
                titleView.setText(item.title);
                desc = "";
            } else {
                descView.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
                titleView.setText(item.title + ":");

                // Worked cases: a fully downloaded torrent shows "--". Otherwise a best peer at
                // 100 shows plain "100%", a best peer at 40 shows "40%" in red, and 0 shows "--".
                if (item.key.equals("availability")) {
                    Long done = (Long)info.get("total_wanted_done");
                    Long total = (Long)info.get("total_size");
                    if (done >= total) {
                        desc = "--";
                    } else if (maxProgress == 100) {
                        desc = new StringBuilder().append(String.format(Locale.ENGLISH, "%d", maxProgress)).append("%").toString();
                    } else if (maxProgress > 0) {
                        desc = Html.fromHtml(String.format(Locale.ENGLISH, "<font color='#b05050'>%d%%</font>", maxProgress));
                    } else {
                        desc = "--";
                    }
                } else if (item.key.equals("total_wanted_done") || item.key.equals("total_size")) {
                    // The value is parsed through its string form, so this works whether the map
                    // holds a Long or an Integer.
                    desc = new StringBuilder().append(StringUtils2.formatNumber(value.toString())).append(" bytes (").append(SizeFormatter.formatSize(Double.valueOf(value.toString()))).append(")").toString();
                } else if (item.key.equals("creation_date")) {
                    // creation_date is in seconds, so it is multiplied by 1000 for Date. It is
                    // printed in the device locale and default time zone.
                    long v = (Long)value;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
                    desc = sdf.format(new Date(v * 1000));
                } else if (item.key.equals("total_pieces")) {
                    // Rendered as count times piece size, e.g. 1200 pieces read "1200 X " followed
                    // by the formatted piece_length.
                    int pieceSize = (Integer)info.get("piece_length");
                    desc = new StringBuilder().append(value.toString()).append(" X ").append(SizeFormatter.formatSize(pieceSize)).toString();
                } else if (item.key.equals("save_path")) {
                    control.setVisibility(View.VISIBLE);
                    Boolean moving = (Boolean)info.get("moving_storage");
                    // While storage is moving, the row shows a fixed message and returns early,
                    // skipping the setText of desc below; the button stays visible.
                    if (moving != null && moving) {
                        descView.setText(R.string.app_torrent_moving_storage);
                        return row;
                    } else {
                        desc = value.toString();
                    }
                } else {
                    desc = value.toString();
                }
            }

            descView.setText(desc);
        } catch (Exception e) {
        }

        return row;
    }

    @Override
    protected void updateTorrent(String hash) {
        // A null or empty hash is ignored, keeping the previous info.
        if (hash != null && !hash.isEmpty()) {
            info = Torrent.getInstance().getTorrentInfo(hash);
            // stopPolling is called for its peer scan, which updates maxProgress before the list
            // redraws.
            stopPolling();
            refreshList();
        }
    }

    @Override
    protected int getItemCount() {
        if (info == null || items == null) return 0;
        return items.length;
    }

    @Override
    protected void onFragmentReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getString needs the attached fragment that onCreate provides. The array is filled before
        // super.onCreate so it exists for anything the base class does there.
        items = new InfoItem[] {
                new InfoItem(getString(R.string.app_torrent_info_total_size), "total_size"),
                new InfoItem(getString(R.string.app_torrent_info_downloaded), "total_wanted_done"),
                new InfoItem(getString(R.string.app_torrent_info_save_as), "save_path"),
                new InfoItem(getString(R.string.app_torrent_sequential_download), "sequential_download"),
                new InfoItem(getString(R.string.app_torrent_info_availability), "availability"),
                new InfoItem(getString(R.string.app_torrent_info_pieces), "total_pieces"),
                new InfoItem(getString(R.string.app_torrent_info_create_on), "creation_date"),
                new InfoItem(getString(R.string.app_torrent_info_created_by), "creator"),
                new InfoItem(getString(R.string.app_torrent_info_hash), "hash"),
                new InfoItem(getString(R.string.app_torrent_info_comment), "comment"),
        };

        super.onCreate(savedInstanceState);
    }

    /**
     * Pairs a localized title with its key in info. The availability key is computed from other
     * values and maxProgress instead of being read directly.
     */
    class InfoItem {
        public String title;
        public String key;

        InfoItem(String title, String key) {
            this.title = title;
            this.key = key;
        }
    }
}
