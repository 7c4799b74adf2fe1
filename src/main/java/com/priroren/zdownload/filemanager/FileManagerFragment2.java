/*
 * Browses a remote FTP folder as a list, with a ".." row on top, and lets the user open, rename,
 * delete, copy, cut and create entries there. A ListLoaderTask started by navigateTo lists the
 * folder in the background on the shared ftpClient, sorts the result with entryComparator and
 * stores it in entries, which FileListAdapter renders one row behind its position. Every use of
 * ftpClient is wrapped in ftpLock, while delete opens a fresh connection for each entry. Edits run
 * on CommonUtils background tasks and then call reload so the list matches the server again.
 */
package com.priroren.zdownload.filemanager;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.filemanager.ftp.FtpDeleteHelper;
import com.priroren.zdownload.filemanager.model.ClipboardManager2;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.widget.EditDialog;

import com.priroren.zdownload.R;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class FileManagerFragment2 extends BaseFileListFragment {
    /**
     * Most recent listing task; navigateTo cancels it before starting a new one so an older
     * listing cannot replace a newer one.
     */
    ListLoaderTask loaderTask;

    /**
     * Connection shared by listing, rename, create-folder and onDestroy; the listing task replaces
     * it when the tab changed or the server closed it, and nulls it after a failed listing.
     */
    FTPClient ftpClient;
    /**
     * Guards ftpClient so a rename, mkdir or logout cannot run while a listing is using the same
     * connection.
     */
    private final Object ftpLock = new Object();
    /**
     * Current folder contents; row N of the adapter shows entries[N - 1] because row 0 is the ".."
     * entry, and null means nothing has loaded yet.
     */
    FtpEntry[] entries;

    /**
     * Orders folders before files in every mode, then by the tab's chosen key; ties in size or
     * date fall back to name order. Example with size sort: 10 and 20 bytes give -1 when ascending
     * and 1 otherwise. An unknown sort type leaves compareValue 0, so only the folder/file split
     * applies. Any exception is logged and counts as equal.
     */
    Comparator<FtpEntry> entryComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(FtpEntry e1, FtpEntry e2) {
            try {

                if (e1.isFolder) {
                    if (!e2.isFolder)
                        return -1;
                } else {
                    if (e2.isFolder)
                        return 1;
                }

                int compareValue = 0;

                int sortType = fileTabItem.getSortType();
                if (sortType == FileTabItem.sortByName) {
                    compareValue = e1.name.compareTo(e2.name);
                } else if (sortType == FileTabItem.sortBySize) {
                    if (e1.size < e2.size) {
                        compareValue = -1;
                    } else if (e1.size > e2.size) {
                        compareValue = 1;
                    } else {
                        return e1.name.compareTo(e2.name);
                    }
                } else if (sortType == FileTabItem.sortByDate) {
                    if (e1.modifiedTime < e2.modifiedTime) {
                        compareValue = -1;
                    } else if (e1.modifiedTime > e2.modifiedTime) {
                        compareValue = 1;
                    } else {
                        return e1.name.compareTo(e2.name);
                    }
                }
                // Any order other than sortOrderAscending negates the result and reverses the list. The
                // early returns above are not reversed.
                if (fileTabItem.getSortOrderForType(sortType) != FileTabItem.sortOrderAscending) {
                    compareValue = -compareValue;
                }

                return compareValue;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    };

    @Override
    protected String getCurrentPath() {
        // Collapses any run of trailing slashes to exactly one, so "/pub//" becomes "/pub/" and
        // names can be appended directly.
        return StringUtils2.trimTrailingRepeats(super.getCurrentPath(), "/") + "/";
    }

    @Override
    public void loadContent() {
        if (entries != null)
            Arrays.sort(entries, entryComparator);
        adapter.notifyDataSetChanged();
        showError();
    }

    /**
     * Builds a view or send intent only for video, audio and image types, pointing at a loopback
     * HTTP URL made of the tab serialized to Base64 and the URL-encoded file name. Any other type,
     * or an action other than view and send, gives null or an intent with no action; an exception
     * such as a missing MIME type also yields null.
     */
    private Intent createIntent(String action, final FtpEntry entry) {
        Intent intent = null;

        try {
            String mimeType = SizeFormatter.getMimeType(entry.name);
            if (mimeType.startsWith("video") || mimeType.startsWith("audio") || mimeType.startsWith("image")) {
                String path = "http://127.0.0.1:61093/ftp/" + CommonUtils.serializeToBase64(fileTabItem, 10) + "/" + URLEncoder.encode(entry.name, "UTF-8");

                intent = new Intent();
                if (action.equals(Intent.ACTION_VIEW)) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(path), mimeType);
                } else if (action.equals(Intent.ACTION_SEND)) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                }
            }
        } catch (Exception e) {
        }

        return intent;
    }

    /**
     * Shows a ".." row at position 0 followed by one row per entry; ids equal positions, and
     * startTransfer depends on that.
     */
    class FileListAdapter extends BaseAdapter {
        @SuppressLint({"SimpleDateFormat", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View resultView;
                // Only views carrying the "" tag set at the end of a successful fill are reused;
                // blank views returned at the root or after an error have no tag and are never
                // recycled.
                if (convertView != null && convertView.getTag() != null) {
                    resultView = convertView;
                } else {
                    resultView = getActivity().getLayoutInflater().inflate(R.layout.app_file_list_cell, null);
                }

                View layoutLabel = resultView.findViewById(R.id.layoutLabel);
                ImageView checkImageView = (ImageView) resultView.findViewById(R.id.imageCheck);
                ImageView fileTypeImageView = (ImageView) resultView.findViewById(R.id.imageFileType);
                TextView titleTextView = (TextView) resultView.findViewById(R.id.textTitle);
                TextView subtitleTextView = (TextView) resultView.findViewById(R.id.textSubtitle);
                TextView leftTextView = (TextView) resultView.findViewById(R.id.textRight);
                View controlBtn = resultView.findViewById(R.id.btnControl);
                checkImageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark : R.drawable.app_icon_check);

                controlBtn.setVisibility(View.GONE);

                // Outside selection mode the check icon is removed; inside it, unchecked rows keep
                // its space as INVISIBLE so titles stay aligned.
                checkImageView.setVisibility(selecting ? (listView.isItemChecked(position) ? View.VISIBLE : View.INVISIBLE) : View.GONE);


                if (position == 0) {
                    // At the root there is no parent, so row 0 becomes an empty placeholder
                    // instead of "..".
                    if (pathNavigation.isAtRoot()) {
                        return new View(getActivity());
                    }
                    fileTypeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    fileTypeImageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);

                    titleTextView.setText("..");
                    subtitleTextView.setText(Html.fromHtml(getString(R.string.app_up_folder)));
                    leftTextView.setText("");

                    layoutLabel.setVisibility(View.GONE);
                } else {
                    final FtpEntry entry = entries[position - 1];

                    String title = StringUtils2.trimTrailingRepeats(entry.name, "/");
                    titleTextView.setText(title);

                    long modTime = entry.modifiedTime;
                    // A zero or missing timestamp shows no date; at the root the root label is
                    // shown instead.
                    if (modTime > 0) {
                        Date date = new Date(modTime);

                        java.text.DateFormat style = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                                Locale.getDefault());
                        String modifiedTimeStr = style.format(date);

                        leftTextView.setText(modifiedTimeStr);
                    } else if (pathNavigation.isAtRoot()) {
                        leftTextView.setText(R.string.app_smb_root);
                    } else {
                        leftTextView.setText("");
                    }

                    if (entry.isFolder) {
                        fileTypeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        fileTypeImageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);
                        if (!selecting)
                            controlBtn.setVisibility(View.VISIBLE);
                        subtitleTextView.setText(Html.fromHtml(getString(R.string.app_folders)));
                    } else {
                        if (!selecting)
                            controlBtn.setVisibility(View.VISIBLE);
                        int imageId;

                        String mime = SizeFormatter.getMimeType(title);
                        if (mime.equals("application/x-bittorrent")) {
                            fileTypeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageId = R.drawable.app_icon;
                        } else {
                            fileTypeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageId = SizeFormatter.getFileIconRes(title);
                        }

                        fileTypeImageView.setImageResource(imageId);
                        String sizeStr = SizeFormatter.formatSize(entry.size);
                        String subtitle = "<font color='#885511'>" + sizeStr + "</font>";
                        subtitleTextView.setText(Html.fromHtml(subtitle));
                    }

                    controlBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showContextMenu(entry, v);
                        }
                    });

                    // Marks entries changed within the last N minutes, N coming from the
                    // preference with a default of 360. Example: a file changed two hours ago
                    // gives a difference of 7,200,000 ms, below 360 * 60 * 1000 = 21,600,000 ms,
                    // so the label shows. A limit of 0 or less turns the label off, and a zero
                    // timestamp gives a huge difference and no label.
                    long now = System.currentTimeMillis();
                    long timeDiff = now - modTime;
                    long newLimitTime = AppSettings.getLongPref("filemanager_show_label_new_file", 6 * 60);
                    boolean isNewFile = newLimitTime > 0 ? (timeDiff < newLimitTime * 60 * 1000) : false;
                    layoutLabel.setVisibility(isNewFile ? View.VISIBLE : View.GONE);
                }

                resultView.setTag("");
                return resultView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new View(getActivity());
        }

        @Override
        public int getCount() {
            // One extra row for the ".." entry, so an empty or unloaded folder still has a count
            // of 1.
            return (entries != null ? entries.length : 0) + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Row 0 cannot be checked during selection, because checking it would end the action mode.
         */
        public boolean isEnabled(int position) {
            if (selecting && position == 0)
                return false;
            return super.isEnabled(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stable ids are needed for ListView.getCheckedItemIds, which startTransfer uses to map
         * checked rows to entries.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Snapshot of one FTPFile at listing time; fullPath is the folder path plus the name and is
     * what copy and cut place on the clipboard.
     */
    class FtpEntry {
        String name;
        boolean isFolder;
        long modifiedTime;
        long size;
        boolean canRead;
        boolean canWrite;
        String fullPath;
        String rawName;

        FtpEntry(String path, FTPFile ftpFile) {
            // The path passed in always ends with "/", so this join needs no separator.
            fullPath = path + ftpFile.getName();

            name = ftpFile.getName();
            // Fields are filled in order; if one step throws, for instance a missing timestamp,
            // the later fields keep their defaults of 0 or false, so the entry reads as unreadable
            // and unwritable.
            try {
                isFolder = ftpFile.isDirectory();
                modifiedTime = ftpFile.getTimestamp().getTimeInMillis();
                size = ftpFile.getSize();
                // Owner read and owner write permission bits; canRead gates opening a file and
                // canWrite gates deleting it.
                canRead = ftpFile.hasPermission(0, 0);
                canWrite = ftpFile.hasPermission(0, 1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lists one folder off the UI thread and hands the sorted array to the fragment, recording any
     * failure in error so showError can report it.
     */
    class ListLoaderTask extends AsyncTask<String, Void, FtpEntry[]> {
        boolean scrollToTop = false;
        boolean isSmb;
        boolean showHidden = false;
        boolean shuffleEnabled;
        FileTabItem tab;
        Exception error;

        /**
         * Takes its settings once on the UI thread; shuffleEnabled is turned on only for the lite
         * version.
         */
        public ListLoaderTask(boolean scrollToTop, boolean showHidden, FileTabItem tab) {
            super();
            this.scrollToTop = scrollToTop;
            this.showHidden = showHidden;
            this.isSmb = pathNavigation.isAtRoot();
            this.tab = tab;
            this.shuffleEnabled = AppUtils.isLiteVersion();
        }

        @Override
        protected FtpEntry[] doInBackground(String... params) {
            // Holding ftpLock for the whole listing keeps rename, mkdir and logout off the
            // connection until the listing ends.
            synchronized (ftpLock) {
            FTPClient ftp = ftpClient;
            try {

                // check if current ftpClient is available.
                if (!tabItemUpdated && ftp != null && ftp.isAvailable()) {
                    try {
                        ftp.sendNoOp();
                    } catch (FTPConnectionClosedException e) {
                        ftp = fileTabItem.connectFtp(showHidden);
                        ftpClient = ftp;
                    }
                } else {
                    // create new ftpClient
                    try {
                        // The old client is logged out before reconnecting, and a failure there is
                        // ignored because a new client follows anyway.
                        if (ftpClient != null) {
                            ftpClient.logout();
                            ftpClient.disconnect();
                        }
                    } catch (Exception e) {
                    }
                    ftp = fileTabItem.connectFtp(showHidden);
                    ftpClient = ftp;
                    // Clearing the flag after reconnecting means later listings reuse this
                    // connection until the tab item changes again.
                    tabItemUpdated = false;
                }

                String path = params[0];
                // A null or empty path lists the server root, and the trailing slash is normalised
                // so FtpEntry can join names onto it.
                if (path == null || path.isEmpty())
                    path = "/";
                path = StringUtils2.trimTrailingRepeats(path, "/") + "/";

                // Changing directory is best effort; the listing below uses the absolute path, so
                // it works even if this step fails.
                try {
                    ftp.changeWorkingDirectory(path);
                } catch (Exception e) {
                }

                FTPFile[] files;
                // In select mode only folders are listed, so the user can pick a destination
                // folder.
                if (isSelectMode()) {
                    files = ftp.listFiles(path, new FolderFtpFilter());
                } else {
                    files = ftp.listFiles(path);
                }
                if (files == null)
                    return null;

                FtpEntry[] entries = new FtpEntry[files.length];
                int index = 0;
                for (FTPFile file : files) {
                    entries[index] = new FtpEntry(path, file);
                    boolean isFile = file.isFile();
                    index++;
                }

                // sort
                Arrays.sort(entries, entryComparator);

                // The lite version keeps every folder but shows only a few randomly chosen files
                // from the sorted list.
                if (shuffleEnabled) {
                    // shuffle
                    ArrayList<FtpEntry> folderList = new ArrayList<FtpEntry>();
                    ArrayList<FtpEntry> fileList = new ArrayList<FtpEntry>();

                    for (FtpEntry entry : entries) {
                        if (entry.isFolder)
                            folderList.add(entry);
                        else
                            fileList.add(entry);
                    }

                    Collections.shuffle(fileList);
                    // all folders, but at most three random files; the rest overflow the array and are dropped
                    entries = new FtpEntry[folderList.size() + Math.min(fileList.size(), 3)];

                    index = 0;
                    try {
                        for (FtpEntry entry : folderList) {
                            entries[index] = entry;
                            index++;
                        }
                        for (FtpEntry entry : fileList) {
                            entries[index] = entry;
                            index++;
                        }
                    } catch (Exception e) {
                    }
                }
                return entries;
            } catch (Exception e1) {
                error = e1;
                e1.printStackTrace();

                // disconnect
                try {
                    ftpClient.disconnect();
                } catch (Exception e) {
                }
                ftpClient = null;
            }

            return null;
            }
        }

        @Override
        protected void onPreExecute() {
            listView.clearChoices();
            showProgress();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(FtpEntry[] result) {
            super.onPostExecute(result);
            try {
                // The error is stored before the cancel check so showError can report the failure
                // of the latest load.
                loadError = error;
                if (isCancelled())
                    return;
                hideProgress();

                // Replacing entries here, on the UI thread, keeps the adapter from seeing a
                // half-built array.
                entries = result;
                adapter.notifyDataSetChanged();
                if (scrollToTop)
                    listView.setSelection(0);
                showError();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps only directories for select-mode listings; an entry whose type cannot be read is
     * rejected.
     */
    class FolderFtpFilter implements FTPFileFilter {
        @Override
        public boolean accept(FTPFile file) {
            boolean flag = false;
            try {
                flag = file.isDirectory();
            } catch (Exception e) {
            }
            return flag;
        }
    }

    /**
     * SMB filters that accept only directories, or only files; an entry whose type check throws is
     * rejected.
     */
    public class FolderOnlyFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean flag = false;
            try {
                flag = file.isDirectory();
            } catch (Exception e) {
            }
            return flag;
        }
    }

    public class FileOnlyFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean flag = false;
            try {
                flag = file.isFile();
            } catch (Exception e) {
            }
            return flag;
        }
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        super.onViewReady(savedInstanceState);
        noticeText.setText(R.string.app_share_wifi_lite_file_list_desc);
        noticeText.setVisibility(AppUtils.isLiteVersion() ? View.VISIBLE : View.GONE);
        pathNavigation.setTitle(fileTabItem.getDisplayTitle());
        navigateTo(fileTabItem.getPath(), null, true, entries != null);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.app_file_manager_toolbar);
        toolbar.getMenu().removeItem(R.id.menu_action_go);
        // Select mode only picks a folder, so edit, paste and sort are removed from the toolbar.
        if (isSelectMode()) {
            toolbar.getMenu().removeItem(R.id.menu_action_edit);
            toolbar.getMenu().removeItem(R.id.menu_action_paste);
            toolbar.getMenu().removeItem(R.id.menu_action_sort);
        }
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_action_paste) {
            confirmPaste(null);
        } else if (itemId == R.id.menu_action_sort) {
            // A sort change only re-sorts the data in memory through loadContent; no new listing
            // is fetched.
            fileTabItem.showSortDialog(getActivity(), new FileTabItem.SortChangeListener() {
                @Override
                public void onSortChanged() {
                    loadContent();
                }
            });
        } else if (itemId == R.id.menu_action_edit) {
            actionMode = getActivity().startActionMode(new SelectionCallback());
        } else if (itemId == R.id.menu_action_new_folder) {
            // Opens the create-folder dialog.
            isProgressShown();
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new FileListAdapter();
    }

    @Override
    protected AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
        // No multi-choice listener is created in select mode, so rows cannot be multi-selected
        // there.
        if (!isSelectMode())
            return new SelectionCallback();
        return null;
    }

    @Override
    protected void openItem(int position) {
        try {
            // Row 0 is ".." and hands index 0 to pathNavigation instead of opening an entry.
            if (position == 0) {
                pathNavigation.navigateToIndex(0);
            } else {
                FtpEntry entry = entries[position - 1];
                String path = StringUtils2.trimTrailingRepeats(entry.name, "/");
                if (entry.isFolder) {
                    pathNavigation.navigateToPath(path);
                } else if (entry.canRead) {
                    String mimeType = SizeFormatter.getMimeType(path);
                    if (mimeType == null || mimeType.length() == 0)
                        mimeType = "*/*";

                    AppUtils.recordMimeType(mimeType);

                    if (mimeType.equalsIgnoreCase("application/x-bittorrent")) {
                        // Torrent files are passed to the add dialog as an app_ftp URL made of the
                        // serialized tab and the encoded name, instead of being opened by another
                        // app.
                        String serializedTemplate = CommonUtils.serializeToBase64(fileTabItem, 10);
                        String urlString = "app_ftp://" + serializedTemplate + "/" + URLEncoder.encode(path, "UTF-8");
                        TorrentAddDialog.showDialog(getChildFragmentManager(), urlString, null, false);
                    } else {
                        // createIntent gives an intent only for video, audio and image types; any
                        // exception here is logged.
                        Intent intent = createIntent(Intent.ACTION_VIEW, entry);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void navigateTo(String path, Stack<String> pathStack, final boolean scrollToTop) {
        try {
            if (loaderTask != null)
                loaderTask.cancel(true);
            boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
            loaderTask = new ListLoaderTask(scrollToTop, showHidden, fileTabItem);
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } catch (Exception e) {
        }
    }

    /**
     * Action-mode callback for multi-selection; it switches the fragment into and out of selecting
     * and sends menu actions to the batch methods below.
     */
    private final class SelectionCallback implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            setSelecting(true);
            mode.getMenuInflater().inflate(R.menu.app_file_manager_toolbar_edit, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed here; updateActionBar enables items as
            // checks change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            try {
                // Checked entries are collected before the action runs, because the action may
                // finish the mode and clear the checks.
                ArrayList<FtpEntry> entries = startTransfer();

                int itemId = menuItem.getItemId();
                if (itemId == R.id.menu_action_selectall) {
                    selectAll(mode, entries);
                    return true;
                } else if (itemId == R.id.menu_action_edit) {
                    renameEntry(mode, entries);
                    return true;
                } else if (itemId == R.id.menu_action_copy) {
                    copySelected(mode, entries);
                    return true;
                } else if (itemId == R.id.menu_action_cut) {
                    cutSelected(mode, entries);
                    return true;
                } else if (itemId == R.id.menu_action_delete) {
                    confirmDelete(mode, entries);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setSelecting(false);
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Checking the ".." row ends selection instead of counting it.
            if (position == 0) {
                mode.finish();
            } else {
                updateActionBar(position, mode);
            }
        }
    }

    /**
     * Checks every row after the ".." row; the entries argument is not used.
     */
    private void selectAll(ActionMode mode, ArrayList<FtpEntry> entries) {
        // position 0 is the parent folder row; checking it would end the action mode
        for (int i = 1; i < listView.getCount(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    /**
     * Rename needs exactly one checked row, while copy, cut and delete need at least one. The
     * adapter is refreshed so each row redraws its check icon.
     */
    private void updateActionBar(int position, ActionMode mode) {
        int checkedCount = listView.getCheckedItemCount();

        boolean singleSelected = checkedCount == 1;
        boolean multiSelected = checkedCount > 0;

        mode.setTitle(checkedCount > 0 ? checkedCount + " " + getString(R.string.app_selected) : "");

        Menu menu = mode.getMenu();
        menu.findItem(R.id.menu_action_edit).setEnabled(singleSelected);
        menu.findItem(R.id.menu_action_copy).setEnabled(multiSelected);
        menu.findItem(R.id.menu_action_cut).setEnabled(multiSelected);
        menu.findItem(R.id.menu_action_delete).setEnabled(multiSelected);

        adapter.notifyDataSetChanged();
        showError();
    }

    /**
     * Copy and cut put the full paths, the current folder and the tab on the clipboard singleton;
     * a later paste carries out the transfer.
     */
    private void copySelected(ActionMode mode, ArrayList<FtpEntry> entries) {
        if (entries != null && entries.size() != 0) {
            ArrayList<String> pathList = new ArrayList<String>();
            for (FtpEntry entry : entries) {
                pathList.add(entry.fullPath);
            }
            ClipboardManager2.getInstance().copyPaths(getCurrentPath(), fileTabItem, pathList);
            if (mode != null)
                mode.finish();

            showPasteHint();
        }
    }

    private void cutSelected(ActionMode mode, ArrayList<FtpEntry> entries) {
        if (entries != null && entries.size() != 0) {
            ArrayList<String> pathList = new ArrayList<String>();
            for (FtpEntry entry : entries) {
                pathList.add(entry.fullPath);
            }
            ClipboardManager2.getInstance().cutPaths(getCurrentPath(), fileTabItem, pathList);
            if (mode != null)
                mode.finish();

            showPasteHint();
        }
    }

    /**
     * Wraps the intent from createIntent in a chooser for view or send; other actions do nothing,
     * and exceptions are logged.
     */
    private void launchIntent(String action, FtpEntry entry) {
        try {
            Intent intent = createIntent(action, entry);
            if (action.equals(Intent.ACTION_VIEW)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = Intent.createChooser(intent, getString(R.string.app_filenamager_menu_open));
            } else if (action.equals(Intent.ACTION_SEND)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = Intent.createChooser(intent, getString(R.string.app_filenamager_menu_send));
            } else {
                return;
            }

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Folders never qualify; a file does when at least one activity resolves the intent, and any
     * exception counts as not resolvable.
     */
    private boolean canHandleIntent(String action, FtpEntry entry) {
        boolean result = false;
        try {
            if (entry.isFolder)
                return false;

            Intent intent = createIntent(action, entry);

            PackageManager manager = getActivity().getPackageManager();
            List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);

            if (list != null && list.size() > 0)
                result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the per-entry popup: torrent, magnet, create-torrent and send items are always
     * removed, open stays only when an app can handle it, and select mode also drops copy and cut.
     */
    private void showContextMenu(final FtpEntry entry, View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);

        popup.getMenuInflater().inflate(R.menu.app_file_manager_context_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        MenuItem itemTorrent = menu.findItem(R.id.menu_action_send_torrent_magnet);
        MenuItem openMenuItem = menu.findItem(R.id.menu_action_open);
        MenuItem sendMenuItem = menu.findItem(R.id.menu_action_send);

        if (itemTorrent != null)
            menu.removeItem(R.id.menu_action_send_torrent_magnet);
        menu.removeItem(R.id.menu_action_create_torrent);

        if (openMenuItem != null) {
            boolean canOpen = canHandleIntent(Intent.ACTION_VIEW, entry);
            openMenuItem.setEnabled(canOpen);
            if (!canOpen)
                menu.removeItem(R.id.menu_action_open);
        }

        menu.removeItem(R.id.menu_action_send);

        if (isSelectMode()) {
            menu.removeItem(R.id.menu_action_copy);
            menu.removeItem(R.id.menu_action_cut);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Wraps the single entry in a list so it reuses the batch methods, passing a null
                // mode because no action mode is open.
                ArrayList<FtpEntry> list = new ArrayList<FileManagerFragment2.FtpEntry>();
                list.add(entry);

                int itemId = item.getItemId();
                if (itemId == R.id.menu_action_edit) {
                    renameEntry(null, list);
                    return true;
                } else if (itemId == R.id.menu_action_copy) {
                    copySelected(null, list);
                    return true;
                } else if (itemId == R.id.menu_action_cut) {
                    cutSelected(null, list);
                    return true;
                } else if (itemId == R.id.menu_action_delete) {
                    confirmDelete(null, list);
                    return true;
                } else if (itemId == R.id.menu_action_open) {
                    launchIntent(Intent.ACTION_VIEW, entry);
                    return true;
                } else if (itemId == R.id.menu_action_send) {
                    launchIntent(Intent.ACTION_SEND, entry);
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * After confirmation, deletes on a background thread. Each entry gets its own connection,
     * which is logged out in finally, so one failure does not stop the rest. Entries without write
     * permission are skipped silently. The list reloads when all entries are processed.
     */
    private void confirmDelete(final ActionMode mode, final ArrayList<FtpEntry> entries) {
        if (entries == null || entries.size() == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_filenamager_menu_delete);
        builder.setMessage(R.string.app_filenamager_delete_confirm);
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mode != null)
                    mode.finish();

                showProgress();


                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public Object run() {
                        // The path is read once per batch and joined with each entry name instead
                        // of using fullPath.
                        String path = getCurrentPath();
                        for (int index = 0, size = entries.size(); index < size; index++) {
                            FTPClient ftp = null;
                            try {
                                FtpEntry entry = entries.get(index);
                                if (!entry.canWrite)
                                    continue;

                                ftp = fileTabItem.connectFtp(true);
                                if (entry.isFolder) {
                                    String fullPath = path + entry.name;
                                    // Folders are removed by FtpDeleteHelper, with the folder's
                                    // full path built from the current path.
                                    FtpDeleteHelper.deleteRecursively(ftp, fullPath, "");
                                } else {
                                    ftp.deleteFile(path + entry.name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (ftp != null) {
                                        ftp.logout();
                                        ftp.disconnect();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        hideProgress();
                        reload(false);
                    }
                });
            }
        });
        builder.create().show();
    }

    /**
     * Renames only the first entry passed, offering its name without trailing slashes as the
     * starting text.
     */
    private void renameEntry(final ActionMode mode, final ArrayList<FtpEntry> entries) {
        if (entries == null || entries.size() == 0)
            return;

        final FtpEntry entry = entries.get(0);

        EditDialog dlg = new EditDialog(getActivity(), getActivity().getString(R.string.app_edit), StringUtils2.trimTrailingRepeats(entry.name,
                "/"), null, null, true, true, 1024, InputType.TYPE_CLASS_TEXT, new EditDialog.EditDialogCallback() {

            @Override
            public void onCancel2(String text) {
            }

            @Override
            public void onConfirm(final String newName) {
                if (mode != null)
                    mode.finish();

                showProgress();

                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public Object run() {
                        // The rename runs on the shared connection under ftpLock; a failure is
                        // only logged, and the list reloads either way.
                        try {
                            String oldPath = getCurrentPath() + entry.name;
                            String newPath = getCurrentPath() + newName;
                            synchronized (ftpLock) {
                                ftpClient.rename(oldPath, newPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        hideProgress();
                        reload(false);
                    }
                });

            }

            @Override
            public void onEditReady(EditText edittext) {
            }
        });
        dlg.show();
    }

    /**
     * Asks for a folder name and creates it in the background; a positive result is a string
     * resource id shown as an error toast, 0 means success, and the list reloads in both cases.
     */
    private void isProgressShown() {
        EditDialog dlg = new EditDialog(getActivity(), getActivity().getString(R.string.app_create_folder_label), null, null,
                getActivity().getString(R.string.app_create_folder_msg), true, true, 100,
                InputType.TYPE_CLASS_TEXT, new EditDialog.EditDialogCallback() {

            @Override
            public void onCancel2(String text) {
            }

            @Override
            public void onConfirm(final String name) {
                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public Object run() {
                        return createFolder(name);
                    }

                    @Override
                    public void onResult(Object result) {
                        try {
                            Integer resultInt = (Integer) result;
                            if (resultInt > 0)
                                AppUtils.showToast(getActivity(), resultInt, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                        }
                        reload(false);
                    }
                });
            }

            @Override
            public void onEditReady(EditText editText) {
            }
        });
        dlg.show();
    }

    /**
     * Returns 0 once makeDirectory has been called without an exception, or the error string id
     * for a null name or an exception.
     */
    private int createFolder(String name) {
        if (name != null) {
            try {
                synchronized (ftpLock) {
                    ftpClient.makeDirectory(getCurrentPath() + name);
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return R.string.app_create_folder_error;
    }

    /**
     * Maps each checked row id to entries[id - 1], which works because ids equal positions and row
     * 0 cannot be checked.
     */
    private ArrayList<FtpEntry> startTransfer() {
        long[] ids = listView.getCheckedItemIds();
        ArrayList<FtpEntry> entries = new ArrayList<FileManagerFragment2.FtpEntry>();
        for (int index = 0; index < ids.length; index++) {
            entries.add(FileManagerFragment2.this.entries[(int) ids[index] - 1]);
        }
        return entries;
    }

    @Override
    public void onDestroy() {
        // Logout and disconnect run in the background under ftpLock, so they wait for any listing
        // still in progress; a null client throws and the exception is ignored.
        CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
            @Override
            public Object run() {
                try {
                    synchronized (ftpLock) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            public void onResult(Object result) {
            }
        });
        super.onDestroy();
    }
}
