/*
 * Shows a torrent's files as a flat list sorted by name, ignoring leading dots, with a checkbox, a
 * size and a percent progress bar on each row. updateTorrent loads the file map from Torrent,
 * sorts the files, stores the finished flag and calls refreshList; getRowView and getItemCount
 * then read that same files list. Ticking a checkbox sets that file's priority to 1 or 0 and saves
 * resume data. Tapping a row opens the file at save_path plus "/" plus its path. onCreate
 * registers for NOTI_CHECK_ALL_KEY and onDestroy removes it; while registered, that notification
 * ticks or unticks every unfinished file at once.
 */
package com.priroren.zdownload.torrent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class TorrentFileListFragment extends TorrentListFragment {
	ArrayList<Map<String, Object>> files;

	Map<String, Object> torrentInfo;
	boolean finished;
	/**
	 * The class's string form is added to the prefix, so the key is tied to this class.
	 */
	public static final String NOTI_CHECK_ALL_KEY = "NOTI_CHECK_ALL_FILES" + String.valueOf(TorrentFileListFragment.class);

	@Override
	protected View getRowView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.app_torrent_view_files_cell, null);
			}

			Map<String, Object> f = files.get(position);
			final int index = (Integer) f.get("index");
			String path = f.get("name").toString();
			// Leading dots are trimmed the same way as in the sort key in updateTorrent, so the
			// visible titles match the sort order.
			path = StringUtils2.trimLeadingRepeats(path, ".");
			long filesize = (Long) f.get("size");
			long progress = (Long) f.get("progress");
			int priority = (Integer) f.get("priority");

			final CheckBox check = ((CheckBox) convertView.findViewById(R.id.check));
			final TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			final TextView textSubTitle = (TextView) convertView.findViewById(R.id.textSubtitle);
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progBar);

			check.setChecked(priority != 0);
			textTitle.setText(path);
			textSubTitle.setText(SizeFormatter.formatSize((double) filesize));

			// Percent is progress * 100 / filesize; for example, 250 of 1000 bytes gives 25. A
			// zero-size file shows 0, which avoids dividing by zero.
			progressBar.setProgress((int) ((filesize > 0) ? (progress * 100 / filesize) : 0));

			// storage mode 2 is the compact mode
			int storageMode = Torrent.getInstance().getStorageModeWithHash(torrentHash);
			// Finished files, and any torrent in compact storage mode, get a disabled checkbox, so
			// their priority cannot be changed here.
			check.setEnabled(progress < filesize && storageMode != 2);

			// The listener is set again on every bind because rows are recycled; the captured
			// index belongs to the row being bound.
			check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						boolean selected = check.isChecked();
						int priority = selected ? 1 : 0;

						Torrent.getInstance().setTorrentFilePriority(torrentHash, index, priority);

						// Saving resume data right after the change lets the new selection
						// persist.
						Torrent.getInstance().saveResumeData(true);

					} catch (Exception ex) {

					}
				}
			});

		} catch (Exception ex) {
			// Any failure while binding, such as a missing key or a wrong type, gives a blank row
			// instead of a crash.
			convertView = new View(getActivity());
		}

		return convertView;
	}

	@Override
	protected void styleListView(ListView listView) {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position indexes the same sorted files list that getRowView draws, so the
					// tapped row and the opened file match.
					String baseFolder = torrentInfo.get("save_path").toString() + "/";

					Map<String, Object> f = files.get(position);
					final int index = (Integer) f.get("index");

					String path = baseFolder + f.get("path").toString();

					Torrent.openFileWithViewer(path);

				} catch (Exception ex) {

				}

			}
		});
	}

	@Override
	protected void updateTorrent(String hash) {
		try {
			torrentInfo = Torrent.getInstance().getTorrentFiles(hash);
			files = (ArrayList<Map<String, Object>>) torrentInfo.get("files");

			// The list is sorted in place, so positions stay stable until the next updateTorrent.
			Collections.sort(files, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
					String lhsStr = StringUtils2.trimLeadingRepeats(lhs.get("name").toString(), ".");
					String rhsStr = StringUtils2.trimLeadingRepeats(rhs.get("name").toString(), ".");
					return lhsStr.compareTo(rhsStr);
				}
			});

			finished = (Boolean) torrentInfo.get("is_finished");

		} catch (Exception ex) {

		}

		// refreshList runs even when loading failed, so the list keeps showing the previous files.
		refreshList();
	}

	@Override
	protected int getItemCount() {
		// files stays null until the first successful updateTorrent, so the list shows no rows
		// until then.
		return files != null ? files.size() : 0;
	}

	@NotificationCenter.NotificationHandler
	public void notiCheckAll(Object obj) {
		try {
			Boolean checkAll = (Boolean) obj;

			for (Map<String, Object> f : files) {
				int index = (Integer) f.get("index");
				long filesize = (Long) f.get("size");
				long progress = (Long) f.get("progress");
				// Only unfinished files change, which matches the rows whose checkbox getRowView
				// leaves enabled.
				if (progress < filesize) {
					Torrent.getInstance().setTorrentFilePriority(torrentHash, index, checkAll ? 1 : 0);
				}
			}
			Torrent.getInstance().saveResumeData(true);

			refreshList();

		} catch (Exception ex) {

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NotificationCenter.getInstance().addObserver(NOTI_CHECK_ALL_KEY, this, "notiCheckAll");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		NotificationCenter.getInstance().removeObserver(NOTI_CHECK_ALL_KEY, this);
		super.onDestroy();
	}
}
