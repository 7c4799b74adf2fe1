/*
 * Shows web downloads and torrents as two groups of one expandable list, lets the user act on
 * single entries through dialogs and on checked torrents through an edit toolbar, and adds new
 * downloads from a floating action menu. reloadList fills items from DownloadManager (only when
 * statusFilter is 0) and hashes from Torrent for the filter, and the adapter reads both fields by
 * position; every torrent row bind fetches a fresh status map for its hash. Checked hashes and
 * edit mode live in the CheckManager singleton, not in the fragment. NotificationCenter observers
 * added in onCreate and removed in onDestroy drive reloads, re-binding and toolbar refreshes, and
 * updateToolbars recomputes which edit actions are enabled after selection or mode changes.
 */
package com.priroren.zdownload.download;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;

import com.github.clans.fab.FloatingActionButton;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.widget.FloatingActionMenu;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.filemanager.FileSelectDialog;
import com.priroren.zdownload.filemanager.TorrentFileBrowser;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.TorrentSimpleSettingDialog;
import com.priroren.zdownload.torrent.TorrentViewActivity;
import com.priroren.zdownload.ui.BaseFragment;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.SlidingMenuActivity;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.EditDialog;
import com.priroren.zdownload.widget.ZProgressView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Fragment whose arguments may carry an int "status_filter" choosing which torrents
 * Torrent.getTorrentsForFilter returns; a filter of 0 also shows web downloads and group captions.
 */
public class DownloadStatusFragment extends BaseFragment {

    /**
     * Values compared with Torrent.getSortIndex(); updateToolbars enables moving torrents up or
     * down only when the index equals SORT_NONE.
     */
    static private final int SORT_NONE  = 0;
    static private final int SORT_FIRST = 1;
    static private final int SORT_LAST  = 2;

    public static final String NOTI_DOWN_STATUS_REFRESH     = "NOTI_DOWN_STATUS_REFRESH";
    /**
     * Observed by this fragment; posting it makes resetSelectionCheck drop checks for torrents no
     * longer listed.
     */
    public static final String NOTI_DOWN_STATUS_RESET_CHECK = "NOTI_DOWN_STATUS_RESET_CHECK";
    /**
     * Ids set on inflated rows so getChildView can tell whether a recycled convertView has the
     * layout for its group; a row with the wrong id is inflated again.
     */
    private static final int DOWNLOAD_CELL_ID = R.id.download_status_download_cell;
    private static final int TORRENT_CELL_ID  = R.id.download_status_torrent_cell;

    Toolbar normalToolbar;
    Toolbar       editToolbar;
    TorrentListAdapter adapter;
    ExpandableListView listView;

    /**
     * Web downloads shown as group 0; null whenever statusFilter is not 0, which gives that group
     * no children.
     */
    ArrayList<DownloadItem> items;
    /**
     * Torrent hashes shown as group 1, in list order; also the set that selection counts, select
     * all and queue moves work over.
     */
    ArrayList<String>       hashes;

    /**
     * Labels below are read once in onCreate from string resources, so binding a row does not look
     * them up again.
     */
    String peersLabel;
    String trackersLabel;
    String secLabel;
    String seedsLabel;
    String ratioLabel;
    String dayPostfix;
    String hourPostfix;
    String minPostfix;
    String secPostfix;
    String etaLabel;
    String limitLabel;

    FloatingActionMenu  fabMenu;
    String              movingLabel;
    String              pausedLabel;
    String              waitingLabel;
    String priorityLabel;
    /**
     * Captured in onCreate and passed to the Torrent status text helpers when building row text.
     */
    boolean darkTheme = false;

    /**
     * Read from the "status_filter" argument; stays 0 when there are no arguments. notiReload
     * ignores reload notices for any other filter value.
     */
    int statusFilter = 0;
    /**
     * True while the list's scroll state is not idle; notiReload skips its refresh then, so rows
     * are not rebuilt while the list is moving.
     */
    boolean scrolling = false;
    /**
     * True between onResume and onPause; notiReload reloads only while it is set.
     */
    boolean resumed   = false;

    /**
     * Toggle state of the select all action: the first call checks every torrent, the next clears
     * them. Reset by clearSelection and by resetSelectionCheck when no listed torrent stays
     * checked.
     */
    private boolean allSelected = false;

    /**
     * Shared by the normal and the edit toolbar; returning false for an unknown id leaves the item
     * unhandled here.
     */
    Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_download_status_toolbar_simple_settings) {
                TorrentSimpleSettingDialog dlg = new TorrentSimpleSettingDialog();
                dlg.setCancelable(true);
                dlg.show(getChildFragmentManager(), "setting_torrent");

            } else if (id == R.id.menu_download_status_toolbar_select_all) {
                selectAll();

            } else if (id == R.id.menu_download_status_toolbar_resume_selected) {
                resumeSelected();

            } else if (id == R.id.menu_download_status_toolbar_pause_selected) {
                pauseSelected();

            } else if (id == R.id.menu_download_status_toolbar_remove_selected) {
                removeSelected();

            } else if (id == R.id.menu_download_status_toolbar_up_selected) {
                moveUpSelected();

            } else if (id == R.id.menu_download_status_toolbar_down_selected) {
                moveDownSelected();

            } else if (id == R.id.menu_download_status_toolbar_edit_mode) {
                // Flips the edit mode held by CheckManager; this handler does not call
                // updateToolbars or refresh the list itself.
                CheckManager.getInstance().setEditMode(!CheckManager.getInstance().isEditMode());

            } else {
                return false;
            }
            return true;
        }
    };

	/*-------------------------------------------------------------------------
	class TorrentViewHolder
	--------------------------------------------------------------------------*/
    class TorrentViewHolder {
        CheckBox	checkBox;
        TextView	titleView;
        TextView	statusView;
        TextView	statusView2;
        TextView	statusView3;
        ProgressBar progressBar;
        View		controlButton;
        View		statusLayout;

        @Override
        protected void finalize() throws Throwable {
            String d = "finalize - " + String.valueOf(this.getClass());
            super.finalize();
        }
    }

	/*-------------------------------------------------------------------------
	class TorrentListAdapter
	--------------------------------------------------------------------------*/
    class TorrentListAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean hasStableIds() {
            // Child ids are plain positions, which change whenever the lists reload, so ids cannot
            // be stable.
            return false;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // With two group types, each group's caption is only recycled for the same group.
            return groupPosition;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Group 0 counts items and any other group counts hashes; a null list counts as 0,
            // which is what group 0 gets whenever statusFilter is not 0.
            if (groupPosition == 0) {
                if (items != null) {
                    return items.size();
                }
                return 0;
            } else {
                if (hashes != null) {
                    return hashes.size();
                }
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            int itemCount = getChildrenCount(0);
            int torrentCount = getChildrenCount(1);

            // Captions appear only in the unfiltered view and only when both groups have entries;
            // otherwise an empty View takes the caption's place. Example: 3 downloads and 0
            // torrents give two blank captions.
            if (statusFilter != 0 || itemCount <= 0 || torrentCount <= 0) {
                return new View(getActivity());
            }

            TextView view = null;

            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            }

            // A recycled view is reused only when it is a TextView already marked with the caption
            // id; anything else is replaced by a newly styled TextView.
            if (view == null || view.getId() != R.id.download_status_group_cell) {
                view = new TextView(getActivity());
                view.setTextSize(13);
                view.setBackgroundResource(
                        AppUtils.isDarkTheme() ? R.color.dark_list_header_back
                                : R.color.light_list_header_back);
                int padding = CommonUtils.dpToPx(getActivity(), 6);
                int padding_1 = CommonUtils.dpToPx(getActivity(), 1);
                view.setPadding(padding, padding_1, padding, padding_1);
            }
            view.setText(groupPosition == 0 ? R.string.app_web_downloads : R.string.app_torrents);

            // Marks the caption so the next call can reuse it.
            view.setId(R.id.download_status_group_cell);
            return view;
        }

        /**
         * The tag of the clicked view is the torrent hash set on the row's status area; a long
         * press starts a selection with that torrent.
         */
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemLongClick(v.getTag().toString());
                return true;
            }
        };
        /**
         * A tap either toggles the torrent's check in edit mode or opens its detail screen, see
         * onItemClick.
         */
        View.OnClickListener	 clickListener     = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v.getTag().toString());
            }
        };

        /**
         * Builds one row; any exception during binding is swallowed and the view built so far, or
         * the recycled convertView, is returned as is.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                if (groupPosition == 0) {
                    final DownloadItem item = items.get(childPosition);

                    // A recycled torrent row carries TORRENT_CELL_ID, so it fails this test and a
                    // download row is inflated instead.
                    if (view == null || view.getId() != DOWNLOAD_CELL_ID) {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        view = layoutInflater.inflate(R.layout.app_download_cell, null);
                        view.setId(DOWNLOAD_CELL_ID);
                    }

                    ImageView   imageView   = (ImageView) view.findViewById(R.id.imageFileType);
                    TextView    titleView   = (TextView) view.findViewById(R.id.textTitle);
                    TextView    statusView  = (TextView) view.findViewById(R.id.textStatus);
                    ZProgressView progress = (ZProgressView) view.findViewById(R.id.progView);

                    // A new listener is set on each bind so it captures the item now shown;
                    // recycled rows show different items over time.
                    view.findViewById(R.id.btnControl).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showItemMenu(item);
                        }
                    });

                    String filename = item.getFileName();

                    imageView.setImageResource(SizeFormatter.getFileIconRes(filename));
                    titleView.setText(filename);

                    progress.setProgress(item.getSections(), item.getReceivedSize(), item.getTotalSize());

                    String statusText = null;
                    // With a known total the line reads speed per second, received over total and
                    // an ETA from the remaining bytes and the speed cut to int; with a total of 0
                    // or less it shows only received bytes and speed.
                    if (item.getTotalSize() > 0) {
                        statusText = String.format(Locale.getDefault(), "%s/%s, %s/%s, %s: %s",
                                SizeFormatter.formatSize(item.getSpeed()), secLabel,
                                SizeFormatter.formatSize((double) item.getReceivedSize()),
                                SizeFormatter.formatSize((double) item.getTotalSize()),
                                etaLabel,
                                SizeFormatter.formatEta(item.getTotalSize() - item.getReceivedSize(),
                                        (int) item.getSpeed(), dayPostfix, hourPostfix, minPostfix, secPostfix));
                    } else {
                        statusText = String
                                .format(Locale.getDefault(), "%s, %s", SizeFormatter.formatSize((double) item.getReceivedSize()), SizeFormatter.formatSize(item.getSpeed()));
                    }
                    // The paused line, plus any error message after a dash, is added only for
                    // items that are neither complete nor downloading.
                    if (!item.isComplete()) {
                        if (!item.isDownloading()) {
                            statusText += "\r\n" + getActivity().getString(R.string.app_paused);
                            if (item.getErrorMessage() != null) {
                                statusText += " - " + item.getErrorMessage();
                            }
                        }
                    }
                    statusView.setText(statusText);

                    return view;

                } else if (groupPosition == 1) {
                    final String hash = hashes.get(childPosition);
                    // The status map is fetched on every bind, and each value is cast to the type
                    // this row expects; if a key is absent and the map yields null, unboxing it
                    // below throws and the outer catch ends the bind.
                    Map<String, Object> status = Torrent.getInstance().getTorrentStatusWithHash(hash);
                    String name = (String) status.get("name");
                    Integer state = (Integer) status.get("state");
                    Boolean is_paused = (Boolean) status.get("is_paused");
                    Boolean auto_managed = (Boolean) status.get("auto_managed");
                    Long completed_time = (Long) status.get("completed_time");
                    Long total_wanted_done = (Long) status.get("total_wanted_done");
                    Long total_wanted = (Long) status.get("total_wanted");
                    Long all_time_upload = (Long) status.get("all_time_upload");
                    Long all_time_download = (Long) status.get("all_time_download");
                    Float progress = (Float) status.get("progress");
                    Integer priority = (Integer) status.get("priority");
                    Integer download_rate = (Integer) status.get("download_rate");
                    Integer upload_rate = (Integer) status.get("upload_rate");
                    Integer download_payload_rate = (Integer) status.get("download_payload_rate");
                    Integer upload_payload_rate = (Integer) status.get("upload_payload_rate");
                    Integer num_seeds = (Integer) status.get("num_seeds");
                    Integer num_peers = (Integer) status.get("num_peers");
                    Integer connect_candidates = (Integer) status.get("connect_candidates");
                    Integer num_tracker = (Integer) status.get("num_tracker");
                    Boolean moving_storage = (Boolean) status.get("moving_storage");
                    Integer upload_limit = (Integer) status.get("upload_limit");
                    Integer download_limit = (Integer) status.get("download_limit");

                    String error = (String) status.get("error");

                    // A row with the torrent id but no holder tag is also inflated again.
                    // Listeners attached here read the hash from their view's tag at click time,
                    // so they stay right after recycling because the tags are reset on every bind.
                    if (view == null || view.getId() != TORRENT_CELL_ID || view.getTag() == null) {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        view = layoutInflater.inflate(R.layout.app_download_torrent_cell, null);
                        view.setId(TORRENT_CELL_ID);

                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progBar);
                        // Matches the progress fraction times 100 set further down.
                        progressBar.setMax(100);

                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.viewCheck);
                        checkBox.setVisibility(View.VISIBLE);

                        TorrentViewHolder viewHolder = new TorrentViewHolder();
                        viewHolder.checkBox = checkBox;
                        viewHolder.titleView = (TextView) view.findViewById(R.id.textTitle);
                        viewHolder.statusView = (TextView) view.findViewById(R.id.textStatus);
                        viewHolder.statusView2 = (TextView) view.findViewById(R.id.textStatus2);
                        viewHolder.statusView3 = (TextView) view.findViewById(R.id.textStatus3);
                        viewHolder.progressBar = progressBar;
                        viewHolder.controlButton = view.findViewById(R.id.btnControl);
                        viewHolder.statusLayout = view.findViewById(R.id.layoutStatus);

                        // Checks or unchecks the hash in CheckManager to match the box, posts the
                        // check update and refreshes the toolbar enablement; exceptions are
                        // ignored.
                        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String hash = (String) view.getTag();
                                    CheckBox checkBox = (CheckBox) view;
                                    boolean checked = checkBox.isChecked();
                                    CheckManager manager = CheckManager.getInstance();
                                    if (checked) {
                                        manager.checkItem(hash);
                                    } else {
                                        manager.uncheckItem(hash);
                                    }
                                    CheckManager.notifyUpdateCheck();
                                    updateToolbars();
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        });
                        // Fetches the status again at click time so the menu reflects the current
                        // pause state. A torrent counts as paused only when paused and not auto
                        // managed: is_paused true with auto_managed true gives false, so the menu
                        // offers the running labels and action 5 pauses.
                        viewHolder.controlButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String hash = (String) view.getTag();
                                    Map<String, Object> status = Torrent.getInstance().getTorrentStatusWithHash(hash);
                                    String name = (String) status.get("name");
                                    boolean is_paused = (boolean) status.get("is_paused");
                                    boolean auto_managed = (boolean) status.get("auto_managed");
                                    boolean isActionPaused = is_paused && !auto_managed;
                                    showTorrentMenu(hash, name, isActionPaused);
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        });
                        // Set once here for the first bind; the tag is overwritten on every later
                        // bind.
                        viewHolder.statusLayout.setTag(hash);
                        viewHolder.statusLayout.setOnLongClickListener(longClickListener);
                        viewHolder.statusLayout.setOnClickListener(clickListener);

                        view.setTag(viewHolder);
                    }

                    TorrentViewHolder viewHolder = (TorrentViewHolder) view.getTag();
                    CheckBox checkBox = viewHolder.checkBox;
                    TextView titleView = viewHolder.titleView;

                    TextView statusView = viewHolder.statusView;
                    TextView statusView2 = viewHolder.statusView2;
                    TextView statusView3 = viewHolder.statusView3;
                    ProgressBar progressBar = viewHolder.progressBar;
                    View controlButton = viewHolder.controlButton;
                    View statusLayout = viewHolder.statusLayout;

                    // Recycled holders still carry the previous row's hash in these tags, so all
                    // three are reset before any click can read them.
                    checkBox.setTag(hash);
                    controlButton.setTag(hash);
                    statusLayout.setTag(hash);

                    titleView.setText(name);

                    Context context = getActivity().getApplicationContext();
                    Spanned status2Text = null;
                    // Treated as finished when state equals 5 or a positive completion time is
                    // reported; completed_time being null would throw on unboxing and end the
                    // bind.
                    boolean is_completed = (state == 5) || (completed_time > 0);

                    // Branches are tried in order: moving storage, then progress of 1 or more or
                    // finished, then in progress. Percentages use one decimal, so progress 0.4567
                    // shows as 45.7%.
                    if (moving_storage) {
                        status2Text = Html.fromHtml(
                                CommonUtils.toColoredHtml(movingLabel, "7DBC42") + " - " + String
                                        .format(Locale.ENGLISH, "%.1f%%", progress * 100));

                    } else if (progress >= 1 || is_completed) {
                        String statusText;
                        // A finished torrent shows the seeding text, with the paused label added
                        // when paused; one at full progress but not finished shows its state text
                        // and percentage instead.
                        if (is_completed) {
                            statusText = Torrent.getSeedingStatusText(context, darkTheme);
                        } else {
                            statusText = Torrent.getStatusText(context, state, darkTheme, false);
                        }
                        if (is_completed) {
                            if (is_paused) {
                                statusText = statusText + " - " + pausedLabel;
                                status2Text = Html.fromHtml(statusText);
                            } else {
                                status2Text = Html.fromHtml(statusText);
                            }
                        } else {
                            statusText = statusText + " - " + String
                                    .format(Locale.ENGLISH, "%.1f%%", progress * 100);
                            status2Text = Html.fromHtml(statusText);
                        }

                    } else {
                        String statusText;
                        String statusText2 = "";
                        // A paused auto managed torrent shows the green waiting label, a paused
                        // one the paused label; a running one shows its state text plus an ETA
                        // from remaining wanted bytes at the payload download rate.
                        if (is_paused) {
                            statusText = auto_managed ? CommonUtils
                                    .toColoredHtml(waitingLabel, "7DBC42") : pausedLabel;
                        } else {
                            statusText = Torrent.getStatusText(context, state, darkTheme, false);
                            statusText2 = ", " + etaLabel + ": " + SizeFormatter.formatEta(total_wanted - total_wanted_done,
                                    download_payload_rate,
                                    dayPostfix, hourPostfix, minPostfix, secPostfix);
                        }
                        String s = statusText + " - " + String.format(Locale.ENGLISH, "%.1f%%", progress * 100) + statusText2;
                        status2Text = Html.fromHtml(s);
                    }
                    statusView2.setText(status2Text);

                    // The error line is shown only for a non-empty error; otherwise it is hidden
                    // and cleared so a recycled row does not keep an old message.
                    if (error != null && !error.isEmpty()) {
                        statusView3.setVisibility(View.VISIBLE);
                        statusView3.setText(error);
                    } else {
                        statusView3.setVisibility(View.GONE);
                        statusView3.setText("");
                    }

                    // The cast truncates, so progress 0.999 gives 99, not 100.
                    progressBar.setProgress((int) (progress * 100));

                    // Rate setting 2 shows total rate with payload rate in brackets, 0 shows
                    // payload rates only, and any other value shows total rates only.
                    int measuringMethods = AppSettings.getInstance().getRateMeasuringMethods();
                    String limitText = "";
                    // The limit line is added only when a limit is positive; with only a download
                    // limit set it holds just the down part and no comma, and the comma appears
                    // only when both are set.
                    if (upload_limit > 0 || download_limit > 0) {
                        limitText += "\n" + limitLabel + ":";
                        if (download_limit > 0) {
                            limitText += " \u2193" + SizeFormatter
                                    .formatSize((double) download_limit) + "/" + secPostfix;
                        }
                        if (upload_limit > 0) {
                            if (download_limit > 0) {
                                limitText += ",";
                            }
                            limitText += " \u2191" + SizeFormatter
                                    .formatSize((double) upload_limit) + "/" + secPostfix;
                        }
                    }

                    String speedText;
                    if (measuringMethods == 2) {
                        // Both total and payload rates
                        speedText = String.format(Locale.ENGLISH, "\u2193%s(%s)/%s, \u2191%s(%s)/%s",
                                SizeFormatter.formatSize((double) download_rate), SizeFormatter.formatSize((double) download_payload_rate), secLabel,
                                SizeFormatter.formatSize((double) upload_rate), SizeFormatter.formatSize((double) upload_payload_rate), secLabel);
                    } else {
                        speedText = String.format(Locale.ENGLISH, "\u2193%s/%s, \u2191%s/%s",
                                SizeFormatter.formatSize((double) (measuringMethods == 0 ? download_payload_rate : download_rate)),
                                secLabel,
                                SizeFormatter.formatSize((double) (measuringMethods == 0 ? upload_payload_rate : upload_rate)),
                                secLabel);
                    }

                    // Three lines: peers as connected over candidates, seeds, trackers and
                    // priority; the speed text; then done over wanted bytes, all-time upload and
                    // the ratio to three decimals. Ratio is upload over download, e.g. 150 over
                    // 100 gives 1.500, and 0 when nothing was downloaded so there is no division
                    // by zero.
                    String statusStr = String.format(Locale.ENGLISH,
                            "%s: %d/%d, S: %d, T: %d, %s: %d\n%s\n\u2193%s/%s, \u2191%s, %s: %.3f%s",
                            peersLabel, num_peers, connect_candidates, num_seeds, num_tracker,
                            priorityLabel, priority,
                            speedText,
                            SizeFormatter.formatSize((double) total_wanted_done),
                            SizeFormatter.formatSize((double) total_wanted),
                            SizeFormatter.formatSize((double) all_time_upload),
                            ratioLabel, (all_time_download > 0) ? (double) all_time_upload / (double) all_time_download : 0,
                            limitText);
                    statusView.setText(statusStr);

                    // Check state and box visibility come from CheckManager on every bind, so a
                    // recycled row never keeps a stale check and boxes show only in edit mode.
                    boolean isChecked = CheckManager.getInstance().isChecked(hash);
                    setBoxChecked(checkBox, isChecked);

                    int visibility = CheckManager.getInstance().isEditMode() ? View.VISIBLE : View.GONE;
                    checkBox.setVisibility(visibility);

                    return view;
                }
            } catch (Exception ex) {
                // ignore
            }
            // Reached for a group position other than 0 or 1 and after a swallowed exception.
            return view;
        }
    }

    private void setBoxChecked(CheckBox checkBox, boolean checked){
        checkBox.setChecked(checked);
    }

    /**
     * The label array is chosen by download state, so entry 0 reads as the matching start or stop
     * action. Entry 0 starts a stopped item or calls finishDownload(null, true) on a running one;
     * entry 1 asks for confirmation before removing the item from DownloadManager. The confirm
     * builder is made for every choice but shown only for entry 1.
     */
    private void showItemMenu(final DownloadItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setTitle(item.getFileName());

        int id = !item.isDownloading() ? R.array.app_download_action_download_paused : R.array.app_download_action_download;

        builder.setItems(id, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.app_confirm_remove);
                dialog.setNegativeButton(R.string.app_cancel, null);

                switch (i) {
                case 0:
                    if (!item.isDownloading())
                    {
                        item.start();
                    } else {
                        item.finishDownload(null, true);
                    }
                    break;

                case 1:
                    dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DownloadManager.getInstance().removeItem(item);
                        }
                    });
                    dialog.create().show();
                    break;
                }
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * A null hash is ignored. In edit mode a tap flips the torrent's check, posts the update,
     * re-binds rows and refreshes the toolbar; otherwise TorrentViewActivity opens with the hash
     * as the "hash" extra. Exceptions are printed, not rethrown.
     */
    private void onItemClick(String hash) {
        if (hash == null) {
            return;
        }
        try {
            if (CheckManager.getInstance().isEditMode()) {
                CheckManager manager = CheckManager.getInstance();
                if (manager.isChecked(hash)) {
                    manager.uncheckItem(hash);
                } else {
                    manager.checkItem(hash);
                }
                CheckManager.notifyUpdateCheck();
                adapter.notifyDataSetChanged();
                updateToolbars();

            } else {
                // ---------------------------------------------------------------------------- //
                // Open torrent view
                // ---------------------------------------------------------------------------- //
                Intent intent = new Intent(getActivity(), TorrentViewActivity.class);
                intent.putExtra("hash", hash);
                FragmentUtil.startActivityWithTransition(getActivity(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The indices handled below must line up with the label order of the array ActionMenuAdapter
     * loads for the same pause state. Each action has its own try so a failing call closes the
     * menu without crashing.
     */
    private void showTorrentMenu(final String hash, String name, final boolean isPaused) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setNegativeButton(R.string.app_cancel, null);

        dialog.setTitle(name);
        dialog.setAdapter(new ActionMenuAdapter(isPaused), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    try {
                        Torrent.getInstance().openTorrentFiles(hash);
                    } catch (Exception ex) { }
                    break;

                case 1:
                    // Open folder
                    try {
                        // The save folder is opened only when the sliding menu has a
                        // "file_manager" entry; otherwise a long toast is shown.
                        if (SlidingMenuActivity.findMenuIndex("file_manager") >= 0) {
                            Torrent.getInstance().openSaveFolder(hash);
                        } else {
                            AppUtils.showToast(getActivity(), R.string.app_menu_not_found_file_manager, Toast.LENGTH_LONG);
                        }
                    } catch (Exception ex) { }
                    break;

                case 2:
                    // Priority
                    try {
                        showPriorityDialog(hash);
                    } catch (Exception ex) { }
                    break;

                case 3:
                    try {
                        showFiles(hash);
                    } catch (Exception ex) { }
                    break;

                case 4:
                    // Force start
                    try {
                        Torrent.getInstance().forceStart(hash);
                    } catch (Exception ex) { }
                    break;

                case 5:
                    // Resume / Pause
                    try {
                        // Uses the pause state captured when the menu was built, not a fresh
                        // status.
                        if (isPaused) {
                            Torrent.getInstance().resumeTorrent(hash);
                        } else {
                            Torrent.getInstance().pauseTorrent(hash);
                        }
                    } catch (Exception ex) { }
                    break;

                case 6:
                    // Remove
                    try {
                        // removeOne runs only when handleMovingStorage returns false.
                        if (!Torrent.getInstance().handleMovingStorage(hash)) {
                            removeOne(hash);
                        }
                    } catch (Exception ex) { }
                    break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
    }

	/*-------------------------------------------------------------------------
	class ActionMenuAdapter
	--------------------------------------------------------------------------*/
    class ActionMenuAdapter extends BaseAdapter {
        String[] actionLabels;
        boolean isPaused = false;

        ActionMenuAdapter(boolean paused) {
            isPaused = paused;
            int id = paused ? R.array.app_download_action_torrent_paused : R.array.app_download_action_torrent;
            actionLabels = getResources().getStringArray(id);
        }

        @Override
        public int getCount() {
            return actionLabels.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.app_download_action_menu_item, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.textTitle);
            View deviderView = view.findViewById(R.id.divider);

            textView.setText(actionLabels[i]);

            // Rows 2 and 4 show a divider, every other row hides it, which splits the actions into
            // groups.
            int visibility = 1;

            if (i != 2 && i != 4) {
                visibility = 0;
            }
            deviderView.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    /**
     * Pop-up menu of actions on the checked torrents; with none checked, force start, re-announce
     * and force re-check are removed, leaving only the settings entry.
     */
    private void showTorrentContextMenu(View view) {
        PopupMenu menu = new PopupMenu(getActivity(), view);
        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.app_torrent_context_menu, menu.getMenu());

        if (selectedCount() == 0) {
            menu.getMenu().removeItem(R.id.menu_torrent_action_force_start);
            menu.getMenu().removeItem(R.id.menu_torrent_action_reannounce);
            menu.getMenu().removeItem(R.id.menu_torrent_action_force_recheck);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_torrent_action_reannounce) {
                    // Re-announce
                    for (String hash : selectedHashes()) {
                        Torrent.getInstance().forceReannounce(hash);
                        Torrent.getInstance().forceDHTAnnounce(hash);
                    }
                } else if (id == R.id.menu_torrent_action_force_recheck) {
                    // Force re-check
                    for (String hash : selectedHashes()) {
                        Torrent.getInstance().forceRecheck(hash);
                    }

                } else if (id == R.id.menu_torrent_action_force_start) {
                    // Force Start
                    for (String hash : selectedHashes()) {
                        Torrent.getInstance().forceStart(hash);
                    }

                } else if (id == R.id.menu_torrent_action_show_setting) {
                    // Setting
                    TorrentSimpleSettingDialog dlg = new TorrentSimpleSettingDialog();
                    dlg.setCancelable(true);
                    dlg.show(getChildFragmentManager(), "setting_torrent");
                }
                return true;
            }
        });

        menu.show();
    }

    /**
     * A null hash is ignored. Clears all checks, checks this torrent, posts the update and then
     * toggles edit mode, so a long press in normal mode enters edit mode with one torrent checked;
     * in edit mode it toggles the mode off after the check.
     */
    private void onItemLongClick(String hash) {
        if (hash == null) {
            return;
        }
        clearSelection();
        CheckManager.getInstance().checkItem(hash);
        CheckManager.notifyUpdateCheck();
        CheckManager.getInstance().toggleEditMode();
    }

    /**
     * Toolbars must exist before updateToolbars, which reads the edit toolbar's menu.
     */
    private void setupView(View view) {
        initToolbars(view);

        updateToolbars();
    }

    /**
     * Each toolbar gets its own menu, and both share the same click handler.
     */
    private void initToolbars(View view) {
        normalToolbar = (Toolbar) view.findViewById(R.id.toolbarNormal);
        editToolbar = (Toolbar) view.findViewById(R.id.toolbarEdit);

        normalToolbar.inflateMenu(R.menu.app_download_status_toolbar_normal);
        editToolbar.inflateMenu(R.menu.app_download_status_toolbar_edit);

        normalToolbar.setOnMenuItemClickListener(menuClickListener);
        editToolbar.setOnMenuItemClickListener(menuClickListener);
    }

    /**
     * Opens a RateLimitDialog for the given torrent.
     */
    private void showFiles(String hash) {
        RateLimitDialog dialog = new RateLimitDialog(getActivity(), hash);
        dialog.show();
    }

    /**
     * Wraps one hash in a list so the shared remove dialog can be used.
     */
    private void removeOne(String hash) {
        ArrayList<String> hashes = new ArrayList<String>();
        hashes.add(hash);
        showRemoveDialog(getActivity(), hashes);
    }

    /**
     * The current priority is read from the lite status map and handed to the dialog as the
     * starting value.
     */
    private void showPriorityDialog(String hash) {
        Map<String, Object> status = Torrent.getInstance().getTorrentStatusWithHashLite(hash);
        Integer origPriority = (Integer) status.get("priority");

        TorrentPriorityDialog dialog = new TorrentPriorityDialog(getActivity(), hash, origPriority);
        dialog.show();
    }

    private void noop() {
    }

    /**
     * Resets allSelected too, so the next select all checks everything again; any exception is
     * ignored.
     */
    private void clearSelection() {
	    try {
	        allSelected = false;
			CheckManager.getInstance().clearChecked();
			CheckManager.notifyUpdateCheck();
			adapter.notifyDataSetChanged();

		} catch (Exception ex) {

		}
    }

    /**
     * Expands both groups. The click handler returns true for an expanded group, which consumes
     * the click, so groups cannot be collapsed; a collapsed group gets false and expands normally.
     */
    private void expandAll() {
        for(int i=0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return expandableListView.isGroupExpanded(i);
            }
        });
    }

    /**
     * Counts only checked hashes that are still listed, so checks left over from removed torrents
     * are not counted.
     */
    private int selectedCount() {
        return CheckManager.getInstance().countChecked(hashes);
    }

    /**
     * Returns the checked hashes in list order, or an empty list when hashes is null.
     */
    private ArrayList<String> selectedHashes() {
        ArrayList<String> selectedHashes = new ArrayList<String>();
        if (this.hashes == null) {
            return selectedHashes;
        }

        CheckManager manager = CheckManager.getInstance();
        for (String hash : this.hashes) {
            if (manager.isChecked(hash)) {
                selectedHashes.add(hash);
            }
        }
        return selectedHashes;
    }

    /**
     * The start folder is the torrent save path, switched to the public Downloads folder when the
     * save path has no files or cannot be listed; a stored "select_torrents_path" overrides both.
     * One picked file opens TorrentAddDialog, several are added straight to the download path.
     */
    private void openTorrentPicker() {
        TorrentFileBrowser dialog = new TorrentFileBrowser();

        Bundle args = new Bundle();
         String initDir = AppSettings.getInstance().getTorrentSavePath();
        try {
            File file = new File(initDir);
            File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile();
                }
            });
            if (files == null || files.length == 0) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dir.exists() && dir.isDirectory()) {
                    initDir = dir.getAbsolutePath();
                }
            }
        } catch (Exception e) { }
        args.putString("init_dir", PreferenceStore.getString(getActivity(), "select_torrents_path", initDir));

        dialog.setArguments(args);
        dialog.setListener(new FileSelectDialog.FileSelectListener() {
            @Override
            public void onDirectoryChanged(String path) {
                // Remembers the last browsed folder as the start folder for the next pick.
                PreferenceStore.putString(getActivity(), "select_torrents_path", path);
            }

            @Override
            public void onFilesSelected(String name, List<File> files) {
                try {
                    if (files.size() == 1) {
                        TorrentAddDialog.showDialog(getChildFragmentManager(), files.get(0).getAbsolutePath(), null, false);
                    } else {
                        Torrent.getInstance().addTorrents(files, AppSettings.getInstance().getDownloadPath(), true);
                    }
                } catch (Exception ex) { }
            }
        });
        dialog.show(getChildFragmentManager(), "select_torrents");

    }

    /**
     * Nothing happens with no torrent checked; otherwise the remove dialog is shown for all
     * checked torrents.
     */
    private void removeSelected() {
        if (selectedCount() == 0) {
            return;
        }
        showRemoveDialog(getActivity(), selectedHashes());
    }

    /**
     * Does nothing when the last listed torrent is checked. Checked torrents are moved bottom-most
     * first so they do not undo each other: with [a,b,c,d] and b, c checked, moving b first would
     * swap it with c and c's move would swap them back. Which queue call moves an entry down
     * depends on isSortAscending. After the moves caches are dropped, the list reloads, the lowest
     * moved torrent is scrolled to the top and queue positions are saved; exceptions are ignored.
     */
    private void moveDownSelected() {
        try {
            if (selectedCount() == 0) {
                return;
            }
            ArrayList<String> selectedHashes = selectedHashes();
            Collections.reverse(selectedHashes);
            if (hashes.get(hashes.size() - 1).equals(selectedHashes.get(0))) {
                // Already reached to bottom.
                return;
            }
            for (String hash : selectedHashes) {
                if (Torrent.getInstance().isSortAscending()) {
                    Torrent.getInstance().queuePositionUp(hash);
                } else {
                    Torrent.getInstance().queuePositionDown(hash);
                }
            }
            Torrent.getInstance().invalidateAllCaches();
            reloadList(true);
            int index = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1,
                    hashes.indexOf(selectedHashes.get(0))));
            listView.smoothScrollToPositionFromTop(index, 0);
            Torrent.getInstance().saveTorrentsQueuePosition();
        } catch (Exception e) { }
    }

    /**
     * Prefills the dialog when the first clipboard item's text starts with "magnet"; otherwise, or
     * if reading the clipboard throws, the field starts empty. Any non-empty confirmed text is
     * handed to TorrentAddDialog.
     */
    private void addMagnet() {
        String clip = null;
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData.getItemCount() > 0) {
                    String _url = clipData.getItemAt(0).getText().toString();
                    if (_url.startsWith("magnet")) {
                        clip = _url;
                    }
                }
            }
        } catch (Exception e) { }

        EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_torrent_add_magnet_link), clip, null, null, false, false, 8192, 1, new EditDialog.EditDialogCallback()
        {
            @Override
            public void onEditReady(EditText editText) {
                editText.setSingleLine(false);
                editText.setTextSize(14);
                editText.setMaxLines(10);
            }

            @Override
            public void onConfirm(String text) {
                if (text.length() > 0) {
                    TorrentAddDialog.showDialog(getChildFragmentManager(), text, null, false);
                }
            }

            @Override
            public void onCancel2(String text) { }

        });
        dialog.show();
    }

    /**
     * Pauses each checked torrent; nothing happens with none checked.
     */
    private void pauseSelected() {
        if (selectedCount() == 0) {
            return;
        }
        for (String hash : selectedHashes()) {
            Torrent.getInstance().pauseTorrent(hash);
        }
    }

    /**
     * Resumes each checked torrent; nothing happens with none checked.
     */
    private void resumeSelected() {
        if (selectedCount() == 0) {
            return;
        }
        for (String hash : selectedHashes()) {
            Torrent.getInstance().resumeTorrent(hash);
        }
    }

    /**
     * Clears every check first, including checks on hashes not listed here. With hashes null the
     * selection is simply cleared; otherwise allSelected flips, so the first call checks all
     * listed torrents and the second leaves none checked.
     */
    private void selectAll() {
        CheckManager manager = CheckManager.getInstance();
        manager.clearChecked();
        if (hashes == null) {
            clearSelection();
            return;
        }
        allSelected = !allSelected;
        if (allSelected) {
            for (String hash : hashes) {
                manager.checkItem(hash);
            }
        }
        CheckManager.notifyUpdateCheck();
        adapter.notifyDataSetChanged();
        updateToolbars();
    }

    /**
     * Does nothing when the first listed torrent is checked. Checked torrents move in list order,
     * top-most first, so neighbours do not swap back; the queue call used is the reverse of
     * moveDownSelected's for the same sort direction. After reloading, the list scrolls until the
     * lowest checked torrent is in view, and queue positions are saved.
     */
    private void moveUpSelected() {
        try {
            if (selectedCount() == 0) {
                return;
            }
            ArrayList<String> selectedHashes = selectedHashes();
            if (hashes.get(0).equals(selectedHashes.get(0))) {
                // Already reached to top.
                return;
            }
            for (String hash : selectedHashes) {
                if (Torrent.getInstance().isSortAscending() == false) {
                    Torrent.getInstance().queuePositionUp(hash);
                } else {
                    Torrent.getInstance().queuePositionDown(hash);
                }
            }
            Torrent.getInstance().invalidateAllCaches();
            reloadList(true);
            int index = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1,
                    hashes.indexOf(selectedHashes.get(selectedHashes.size() - 1))));
            listView.smoothScrollToPosition(index);
            Torrent.getInstance().saveTorrentsQueuePosition();
        } catch (Exception e) { }
    }

    /**
     * Prefills the dialog when the first clipboard item's text starts with "http", which also
     * covers https.
     */
    private void addUrl() {
        String clip = null;
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData.getItemCount() > 0) {
                    String _url = clipData.getItemAt(0).getText().toString();
                    if (_url.startsWith("http")) {
                        clip = _url;
                    }
                }
            }
        } catch (Exception _ex) {
        }

        EditDialog dialog = new EditDialog(getActivity(), getActivity().getString(R.string.app_downloads_fab_add_url), clip, null, null, false, false, 8192, 1, new EditDialog.EditDialogCallback()
        {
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
                        // A magnet scheme or a path ending in .torrent goes to TorrentAddDialog;
                        // any other text becomes a new DownloadItem only if
                        // BrowserFragment.isDownloadableUrl accepts it, else nothing is added.
                        // Exceptions are printed.
                        Uri uri = Uri.parse(text);
                        if (!uri.getScheme().equalsIgnoreCase("magnet")  &&
                            !FilenameUtils.getExtension(uri.getPath()).equalsIgnoreCase("torrent")) {

                            if (BrowserFragment.isDownloadableUrl(text)) {
                                DownloadItem item = new DownloadItem(null, text, null, null, null);
                                DownloadManager.getInstance().addItem(item);
                            }

                        } else {
                            TorrentAddDialog.showDialog(getChildFragmentManager(), text, null, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel2(String text) { }
        });
        dialog.show();
    }

    /**
     * Unchecks hashes that are no longer listed, collected into a separate set rather than
     * unchecked inside the loop over the checked items. If no listed torrent stays checked,
     * allSelected is reset so select all starts over.
     */
    private void resetSelectionCheck() {
        if (hashes == null) {
            return;
        }
        Set<String> removeKeys = new HashSet<String>();
        CheckManager manager = CheckManager.getInstance();
        for (String key : manager.getCheckedItems()) {
            if (!hashes.contains(key)) {
                removeKeys.add(key);
            }
        }
        manager.uncheckAll(removeKeys);
        if (manager.countChecked(hashes) == 0) {
            allSelected = false;
        }
        CheckManager.notifyUpdateCheck();
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps checks only while in edit mode; leaving it clears them.
     */
    private void clearIfNotEditMode() {
        if (!CheckManager.getInstance().isEditMode()) {
            clearSelection();
        }
    }

    /**
     * Shows the edit toolbar in edit mode and the normal one otherwise, then sets the edit
     * actions. Select all needs at least one torrent; resume, pause and remove need at least one
     * checked in edit mode. Move up and down also need sort index SORT_NONE, at least two torrents
     * and not all of them checked: with 3 torrents and 3 checked, both stay disabled.
     */
    private void updateToolbars() {
        boolean editMode  = CheckManager.getInstance().isEditMode();
        int topViewHeight = CommonUtils.dpToPx(getActivity(), 48);

        if (editMode) {
            normalToolbar.setVisibility(View.GONE);
            editToolbar.setVisibility(View.VISIBLE);
        } else {
            normalToolbar.setVisibility(View.VISIBLE);
            editToolbar.setVisibility(View.GONE);
        }

        int count = hashes != null ? hashes.size() : 0;

        int selectedCount = selectedCount();
        boolean enabled = false;
        if (selectedCount > 0 && editMode) {
            enabled = true;
        }

        int priority = Torrent.getInstance().getSortIndex();

        Menu menu = editToolbar.getMenu();
        if (count > 0 && editMode) {
           menu.findItem(R.id.menu_download_status_toolbar_select_all).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_download_status_toolbar_select_all).setEnabled(false);
        }

        menu.findItem(R.id.menu_download_status_toolbar_resume_selected).setEnabled(enabled);

        menu.findItem(R.id.menu_download_status_toolbar_pause_selected).setEnabled(enabled);

        menu.findItem(R.id.menu_download_status_toolbar_remove_selected).setEnabled(enabled);

        menu.findItem(R.id.menu_download_status_toolbar_up_selected).setEnabled(enabled && priority == SORT_NONE && count >= 2 && selectedCount < count);

        menu.findItem(R.id.menu_download_status_toolbar_down_selected).setEnabled(enabled && priority == SORT_NONE && count >= 2 && selectedCount < count);
    }

    /**
     * Closes the floating menu whenever the fragment is shown; an exception, e.g. getView
     * returning null before the view exists, is ignored.
     */
    @Override
    public void onShow2() {
        try {
            FloatingActionMenu menu = (FloatingActionMenu) getView().findViewById(R.id.fabMenu);
            menu.close(true);
        } catch (Exception ex) { }
        super.onShow2();
    }

    @Override
    public void onHide2() {
        super.onHide2();
    }

    /**
     * A change in the number of downloads forces a full reload and a toolbar refresh.
     */
    @NotificationCenter.NotificationHandler
    public void notiDownloadChangedCount(Object object) {
        reloadList(true);
        updateToolbars();
    }

    /**
     * Leaving edit mode clears the checks; re-binding shows or hides the row check boxes and the
     * toolbars are swapped.
     */
    @NotificationCenter.NotificationHandler
    public void notiEditMode(Object object) {
        clearIfNotEditMode();
        adapter.notifyDataSetChanged();
        updateToolbars();
    }

    /**
     * The payload is the filter the reload is for; other filters are ignored, and nothing reloads
     * while paused or scrolling. The reload passes false, so the adapter is not notified while
     * CheckManager reports select-all mode.
     */
    @NotificationCenter.NotificationHandler
    public void notiReload(Object object) {
        int filter = (int) object;
        if (filter != statusFilter) {
            return;
        }
        if (resumed && !scrolling) {
            reloadList(false);
        }
    }

    @NotificationCenter.NotificationHandler
    public void notiResetCheck(Object object) {
        resetSelectionCheck();
    }

    /**
     * Missing arguments throw inside the try and leave statusFilter at 0. Five observers are added
     * here, three before super.onCreate and two after the labels load, and onDestroy removes all
     * five.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            statusFilter = getArguments().getInt("status_filter");

        } catch (Exception ex) { }
        darkTheme = AppUtils.isDarkTheme();
        NotificationCenter.getInstance().addObserver("NOTI_RELOAD_DOWNLOAD_LIST", this, "notiReload");
        NotificationCenter.getInstance().addObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this, "notiDownloadChangedCount");

        NotificationCenter.getInstance().addObserver(NOTI_DOWN_STATUS_RESET_CHECK, this, "notiResetCheck");
        super.onCreate(savedInstanceState);

        peersLabel    = getString(R.string.app_torrent_title_peers);
        seedsLabel    = getString(R.string.app_torrent_title_seeds);
        trackersLabel = getString(R.string.app_torrent_title_trackers);
        ratioLabel    = getString(R.string.app_torrent_title_ratio);
        secLabel      = getString(R.string.app_torrent_title_sec);
        dayPostfix    = getString(R.string.app_torrent_status_day_postfix);
        hourPostfix   = getString(R.string.app_torrent_status_hour_postfix);
        minPostfix    = getString(R.string.app_torrent_status_min_postfix);
        secPostfix    = getString(R.string.app_torrent_status_sec_postfix);
        etaLabel      = getString(R.string.app_torrent_status_eta);
        movingLabel   = getString(R.string.app_moving_storage);
        pausedLabel   = getString(R.string.app_paused);
        waitingLabel  = getString(R.string.app_waiting);
        priorityLabel = getString(R.string.app_priority);
        limitLabel    = getString(R.string.app_limit);
        NotificationCenter.getInstance().addObserver("NOTI_UPDATE_CHECK_CHECK_MANAGER", this, "notiUpdateCheck");
        NotificationCenter.getInstance().addObserver("NOTI_EDIT_MODE_CHECK_MANAGER", this, "notiEditMode");
    }

    /**
     * Re-binds rows so check boxes follow the CheckManager state.
     */
    @NotificationCenter.NotificationHandler
    public void notiUpdateCheck(Object o) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        // SDK 15 and below use the compact layout.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            layoutId = R.layout.app_fragment_download;
        } else {
            layoutId = R.layout.app_fragment_download_compact;
        }
        View view = inflater.inflate(layoutId, null);
        AppUtils.applyTheme(view);
        // Toolbars are set up before the list exists; the adapter must be assigned before
        // clearIfNotEditMode and reloadList, which both notify it.
        setupView(view);

        listView = (ExpandableListView) view.findViewById(R.id.listView);
        listView.setGroupIndicator(null);
        listView.setVerticalScrollBarEnabled(false);
        if (!AppUtils.isDarkTheme()) {
            listView.setDivider(new ColorDrawable(0xFFAAAAAA));
            listView.setChildDivider(new ColorDrawable(0xFFAAAAAA));
        }
        listView.setDividerHeight(1);
        // A transparent selector stops list rows from drawing a highlight.
        listView.setSelector(new ColorDrawable(0));
        listView.setChildIndicatorBounds(10, 0);

        adapter = new TorrentListAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrolling = i != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        noop();

        final com.galnoto.widget.FloatingActionMenu fab = (com.galnoto.widget.FloatingActionMenu) view.findViewById(R.id.fabMenu);
        // The floating menu may be absent from the layout, in which case no add buttons are wired
        // and fabMenu stays null. Each button closes the menu before opening its dialog.
        if (fab != null) {
            fab.setClosedOnTouchOutside(true);
            fab.attachToAbsListView(listView);

            FloatingActionButton fabItemAddUrl = (com.galnoto.widget.FloatingActionButton) view.findViewById(R.id.fabItemAddUrl);
            FloatingActionButton fabItemAddMagnet = (com.galnoto.widget.FloatingActionButton) view.findViewById(R.id.fabItemAddMagnet);
            FloatingActionButton fabItemAddTorrents = (com.galnoto.widget.FloatingActionButton) view.findViewById(R.id.fabItemAddTorrents);
            fabItemAddUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    fab.close(true);
                    addUrl();
                }
            });
            fabItemAddMagnet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    fab.close(true);
                    addMagnet();
                }
            });
            fabItemAddTorrents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    fab.close(true);
                    openTorrentPicker();
                }
            });
        }
        fabMenu = fab;
        clearIfNotEditMode();

        // Groups are expanded before the first load so both show their rows at once.
        expandAll();
        reloadList(true);

        return view;
    }

    /**
     * Removes the same five observers added in onCreate.
     */
    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver("NOTI_UPDATE_CHECK_CHECK_MANAGER", this);
        NotificationCenter.getInstance().removeObserver("NOTI_EDIT_MODE_CHECK_MANAGER", this);
        NotificationCenter.getInstance().removeObserver(NOTI_DOWN_STATUS_RESET_CHECK, this);
        NotificationCenter.getInstance().removeObserver("NOTI_RELOAD_DOWNLOAD_LIST", this);
        NotificationCenter.getInstance().removeObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    /**
     * Removal confirmation for a list of torrent hashes. The custom title holds a "save options"
     * box whose state persists under "remove_torrents_save_options"; when it is on, the two remove
     * options start from their last stored values, otherwise both start unchecked.
     */
    public static void showRemoveDialog(final Context context, final List<String> hashs) {
        View customTitle = LayoutInflater.from(context).inflate(R.layout.app_remove_torrent_custom_title, null);
        final CheckedTextView chkBox = (CheckedTextView) customTitle.findViewById(R.id.checkSaveOptions);
        chkBox.setChecked(PreferenceStore.getBoolean(context, "remove_torrents_save_options", true));
        chkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle on click by itself, so the state is flipped and
                // stored here.
                boolean checked = !chkBox.isChecked();
                chkBox.setChecked(checked);
                PreferenceStore.putBoolean(context, "remove_torrents_save_options", checked);
            }
        });

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.app_torrent_action_remove_and);
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setCustomTitle(customTitle);

        // Shared with the choice listener; entries 0 and 1 become the two flags passed to
        // removeTorrentWithStorageCheck for every hash.
        final boolean[] checks = new boolean[] {false, false};
        if (chkBox.isChecked()) {
            checks[0] = PreferenceStore.getBoolean(context, "app_download_action_torrent_remove_check_0", false);
            checks[1] = PreferenceStore.getBoolean(context, "app_download_action_torrent_remove_check_1", false);
        }
        builder.setMultiChoiceItems(R.array.app_download_action_torrent_remove_confirm, checks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                checks[i] = b;
            }
        });
        builder.setPositiveButton(R.string.app_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes each torrent, resets downloads and stores both flags for next time,
                // whether or not the save box is on; an exception stops the remaining removals and
                // skips storing.
                try {
                    for (String hash : hashs) {
                        Torrent.getInstance().removeTorrentWithStorageCheck(hash, checks[0], checks[1]);
                    }
                    Torrent.getInstance().resetDownloads();
                    PreferenceStore.putBoolean(context, "app_download_action_torrent_remove_check_0", checks[0]);
                    PreferenceStore.putBoolean(context, "app_download_action_torrent_remove_check_1", checks[1]);

                } catch (Exception ex) {
                    // Empty
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Web downloads load only in the unfiltered view; torrent hashes always reload for the filter.
     * The adapter is notified when reloadHashes is true or CheckManager is not in select-all mode,
     * so a periodic reload during select-all changes the lists without re-binding rows.
     */
    private void reloadList(boolean reloadHashes) {
        items = statusFilter == 0 ? DownloadManager.getInstance().getItems() : null;

        hashes = Torrent.getInstance().getTorrentsForFilter(statusFilter);
        if (reloadHashes || !CheckManager.getInstance().isSelectAll()) {
            adapter.notifyDataSetChanged();
        }
    }

}
