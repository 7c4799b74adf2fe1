/*
 * Browses one SMB folder of the tab in fileTabItem and shows its entries in a list whose position
 * 0 is an up row, so each entry sits at its array index plus one. navigateTo starts a
 * FileListLoader on the thread pool. The loader lists the folder, wraps each SmbFile in a
 * FileEntry, sorts the entries with sortComparator and stores them in the shared files array,
 * which the adapter, selection and action code all read. Rename, delete and new-folder work runs
 * through CommonUtils.runInBackground and then calls reload(false), while copy and cut only record
 * paths in the ClipboardManager2 singleton. Media files are opened by building a loopback HTTP URL
 * that other apps can play. In select mode only visible folders are listed, and editing, sorting
 * and multi-choice are turned off.
 */
package com.priroren.zdownload.filemanager;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.priroren.zdownload.R;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.galnoto.util.CommonUtils.BackgroundTask;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.filemanager.model.ClipboardManager2;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.EditDialog;
import com.priroren.zdownload.widget.EditDialog.EditDialogCallback;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class FileBrowserFragment extends BaseFileListFragment {

    public FileBrowserFragment() {}

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        super.onViewReady(savedInstanceState);
        // Sets the title first, then starts the listing; passing files != null tells the base
        // navigation whether this instance still holds entries from an earlier load.
        pathNavigation.setTitle(fileTabItem.getDisplayTitle());
        navigateTo(fileTabItem.getPath(), null, true, files != null);
    }

    @Override
    protected boolean onItemLongClick(int position) {
        // Returning false leaves the long press unconsumed here, so selection is left to the
        // multi-choice listener set up by the base class.
        return false;
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.app_file_manager_toolbar);
        // The go action is dropped in every mode; select mode also drops edit, paste and sort, so
        // the only way left to change the listing is navigation.
        toolbar.getMenu().removeItem(R.id.menu_action_go);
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
            // A null argument is handed to the base paste confirmation; what it pastes is decided
            // by the clipboard state recorded earlier by copyItems or cutItems.
            confirmPaste(null);

        } else if (itemId == R.id.menu_action_sort) {
            // Sort settings live on the tab, so the callback only re-sorts the entries already
            // loaded through loadContent and does not list the folder again.
            fileTabItem.showSortDialog(getActivity(), new FileTabItem.SortChangeListener() {

                @Override
                public void onSortChanged() {
                    FileBrowserFragment.this.loadContent();
                }
            });
        } else if (itemId == R.id.menu_action_edit) {
            // The callback also stores the mode in onCreateActionMode, so actionMode is set on
            // both paths into selection.
            actionMode = getActivity().startActionMode(new MultiChoiceCallback());

        } else if (itemId == R.id.menu_action_new_folder) {
            showCreateFolderDialog();
        }
    }

    /**
     * A snapshot of one SmbFile taken on the loader thread, so that binding rows and sorting never
     * make network calls on the main thread.
     */
    class FileEntry {
        String path;
        String canonicalPath;
        String name;
        boolean directory;
        long lastModified;
        long size;
        boolean readable;
        boolean writable;

        FileEntry(SmbFile file) {
            // Path, canonical path and name are read before the try block, so these three are set
            // even when the attribute queries below fail.
            this.path = file.getPath();
            this.canonicalPath = file.getCanonicalPath();
            this.name = file.getName();

            // The queries run in order and share one catch, so a failure leaves the fields after
            // it at their defaults. For example, if isDirectory throws, the entry shows as a file
            // of size 0 with readable false, and openItem then ignores taps on it.
            try {
                this.directory = file.isDirectory();
                this.lastModified = file.lastModified();
                this.size = file.length();

                this.readable = file.canRead();
                this.writable = file.canWrite();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Null before the first load finishes and after a failed one. Index i holds the entry shown at
     * list position i + 1.
     */
    FileEntry files[];

    @Override
    protected void navigateTo(String path, Stack<String> stack, boolean saveHistory) {
        try {
            // Cancelling the loader still running keeps an older, slower listing from replacing a
            // newer one, because onPostExecute returns early once the task is cancelled.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            // Read on each navigation, so a change to the hidden-files setting takes effect on the
            // next folder load.
            boolean showHidden = AppSettings.getBooleanPref("filemanager_show_hidden_files", false);
            loadTask = new FileListLoader(saveHistory, showHidden, fileTabItem);
            // The thread pool executor lets this load run in parallel with other AsyncTasks
            // instead of queuing behind them on the serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } catch (Exception e) {
        }
    }

    /**
     * The most recent loader, kept only so that the next navigation can cancel it.
     */
    FileListLoader loadTask;

    /**
     * Lists one folder off the main thread. The error from doInBackground is carried to
     * onPostExecute through the error field, and there it becomes loadError for showError.
     */
    class FileListLoader extends AsyncTask<String, Void, FileEntry[]> {
        String path;
        boolean scrollToTop = false;
        boolean showHidden = false;
        boolean atRoot;
        Exception error;
        FileTabItem tab;

        public FileListLoader(boolean saveHistory, boolean showHidden, FileTabItem tab) {
            // Loads that save history are new navigations, so they scroll back to the top once the
            // listing arrives.
            this.scrollToTop = saveHistory;
            this.showHidden = showHidden;
            this.atRoot = pathNavigation.isAtRoot();
            this.tab = tab;
        }

        @Override
        protected void onPreExecute() {
            // Clears old checks before the new listing, because checked positions would otherwise
            // point at different entries once files is replaced.
            listView.clearChoices();
            showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(FileEntry[] result) {
            super.onPostExecute(result);
            try {
                // loadError is updated before the cancellation check, so even a cancelled load
                // sets the error state, while files and the list are left untouched.
                loadError = this.error;
                if (isCancelled()) {
                    return;
                }
                hideProgress();
                // A null result, for example after a listing failure, makes getCount return 1, so
                // only the up row stays visible next to the error display.
                files = result;
                adapter.notifyDataSetChanged();
                if (scrollToTop) {
                    listView.setSelection(0);
                }
                showError();
            } catch (Exception e) {
            }
        }

        @Override
        protected FileEntry[] doInBackground(String... params) {
            FileEntry[] result = null;
            try {
                this.path = params[0];
                SmbFile folder = fileTabItem.openSmbFile(path);
                SmbFile[] subFolder = null;
                // The filter is picked in priority order: select mode lists only non-hidden
                // directories, otherwise hidden entries are dropped unless the setting asks for
                // them.
                if (isSelectMode()) {
                    SmbFileFilter smbSelectorFilter = new VisibleDirectoryFilter();
                    subFolder = folder.listFiles(smbSelectorFilter);
                } else {
                    if (showHidden) {
                        subFolder = folder.listFiles();
                    } else {
                        SmbFileFilter smbFilter = new VisibleFileFilter();
                        subFolder = folder.listFiles(smbFilter);
                    }
                }
                if (subFolder != null) {
                    // Each FileEntry constructor queries the server, which is why the wrapping
                    // happens here and not in the adapter.
                    result = new FileEntry[subFolder.length];
                    int i = 0;
                    for (SmbFile file : subFolder) {
                        result[i] = new FileEntry(file);
                        i++;
                    }
                    //sort
                    Arrays.sort(result, sortComparator);
                }
            } catch (Exception e) {
                // Any failure, from opening the folder to sorting, leaves result null and records
                // the exception for onPostExecute.
                error = e;
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * An entry whose hidden flag cannot be read is rejected, because result stays false when
     * isHidden throws.
     */
    class VisibleFileFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean result = false;
            try {
                boolean hidden = file.isHidden();
                result = !hidden;

            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * Entries whose type query throws are rejected, the same way as in the other filters.
     */
    public class FileOnlyFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean result = false;
            try {
                result = file.isFile();
            } catch (Exception e) {
            }
            return result;
        }
    }

    public class DirectoryOnlyFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean result = false;
            try {
                result = file.isDirectory();
            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * Both checks must pass; an entry is dropped when either query throws.
     */
    class VisibleDirectoryFilter implements SmbFileFilter {
        @Override
        public boolean accept(SmbFile file) {
            boolean result = false;
            try {
                result = file.isDirectory() && !file.isHidden();
            } catch (Exception e) {
            }
            return result;
        }
    }

    @Override
    protected void openItem(int position) {
        try {
            if (position == 0) { // back
                // Row 0 is the up row, and tapping it hands index 0 to the path navigation instead
                // of reading files.
                pathNavigation.navigateToIndex(0);
            } else {
                FileEntry file = this.files[position - 1];
                // jcifs returns directory names with a trailing slash, so it is trimmed before the
                // name is used as a path segment or for a MIME lookup.
                String filename = StringUtils2.trimTrailingRepeats(file.name, "/");
                if (file.directory) {
                    pathNavigation.navigateToPath(filename);
                } else {
                    // Entries whose readable flag is false, including those whose attribute
                    // queries failed, are ignored when tapped.
                    if (file.readable) {
                        String mimeType = SizeFormatter.getMimeType(filename);
                        // An unknown extension falls back to the wildcard type, which is still
                        // recorded through recordMimeType before dispatch.
                        if (mimeType == null || mimeType.length() == 0) {
                            mimeType = "*/*";
                        }
                        AppUtils.recordMimeType(mimeType);
                        if (mimeType.equalsIgnoreCase("application/x-bittorrent")) {
                            // Torrent files are not opened by another app; their SMB URL gets the
                            // tab's domain, user and password folded in and is given to the in-app
                            // torrent dialog.
                            String url = FileTabManager.addCredentials(file.canonicalPath,
                                    fileTabItem.getDomain(), fileTabItem.getUserName(),
                                    fileTabItem.getPassword());
                            TorrentAddDialog.showDialog(getChildFragmentManager(), url, null, false);
                        } else {
                            // Other readable files are opened through the loopback HTTP URL built
                            // by createViewIntent.
                            Intent intent = createViewIntent(Intent.ACTION_VIEW, file);
                            startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int result = 0;
            if (files != null) {
                result = files.length;
            }
            return result + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids equal to positions let getCheckedItemIds return list positions, which
            // getCheckedFiles turns into files indexes.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // While selecting, the up row cannot be tapped or checked, so a selection only ever
            // holds real entries.
            if (selecting && position == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        @SuppressLint({"SimpleDateFormat", "InflateParams"})
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View row = convertView;
                // Only rows tagged at the end of binding are reused. The blank placeholder views
                // returned for the root up row and after errors have no tag, so they are never
                // bound as cells.
                if (row == null || row.getTag() == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    row = inflater.inflate(R.layout.app_file_list_cell, null);
                }

                View labelLayout = row.findViewById(R.id.layoutLabel);
                ImageView checkImage = (ImageView) row.findViewById(R.id.imageCheck);
                ImageView image = (ImageView) row.findViewById(R.id.imageFileType);
                TextView text1 = (TextView) row.findViewById(R.id.textTitle);
                TextView text2 = (TextView) row.findViewById(R.id.textSubtitle);
                TextView text3 = (TextView) row.findViewById(R.id.textRight);
                View controlButton = row.findViewById(R.id.btnControl);

                int checkIconRes = AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark
                        : R.drawable.app_icon_check;
                checkImage.setImageResource(checkIconRes);
                controlButton.setVisibility(View.GONE);
                // When selecting, unchecked rows use INVISIBLE and not GONE so the check column
                // keeps its width; outside selection the column is removed.
                checkImage.setVisibility(selecting ? (listView.isItemChecked(position) ? View.VISIBLE
                        : View.INVISIBLE) : View.GONE);

                if (position == 0) {
                    //back folder item
                    if (pathNavigation.isAtRoot()) {
                        // At the root there is no parent to go up to, so position 0 gets an empty
                        // view with no tag.
                        return new View(getActivity());
                    }
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    int folderIconRes = AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark
                            : R.drawable.app_icon_folder_light;
                    image.setImageResource(folderIconRes);
                    text1.setText("..");
                    text2.setText(Html.fromHtml(getString(R.string.app_up_folder)));
                    text3.setText("");
                    labelLayout.setVisibility(View.GONE);

                } else {
                    final FileEntry file = FileBrowserFragment.this.files[position - 1];
                    String filename = StringUtils2.trimTrailingRepeats(file.name, "/");
                    text1.setText(filename);
                    long lastModified = file.lastModified;
                    // A value of 0 means the time is unknown, as with failed attribute queries,
                    // and at the root the share label is shown in its place.
                    if (lastModified > 0) {
                        Date date = new Date(lastModified);
                        DateFormat df = DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                        text3.setText(df.format(date));
                    } else {
                        if (pathNavigation.isAtRoot()) {
                            text3.setText(R.string.app_smb_root);
                        } else {
                            text3.setText("");
                        }
                    }
                    String txt2 = "";
                    if (file.directory) {
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        int folderIconRes = AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark
                                : R.drawable.app_icon_folder_light;
                        image.setImageResource(folderIconRes);
                        // Folders get the action button only outside selection and below the root,
                        // so shares at the root have no context menu.
                        if (!selecting && !pathNavigation.isAtRoot()) {
                            controlButton.setVisibility(View.VISIBLE);
                        }
                        txt2 = getString(R.string.app_folders);
                    } else {
                        // Files get the action button whenever no selection is in progress, at the
                        // root too.
                        if (!selecting) {
                            controlButton.setVisibility(View.VISIBLE);
                        }
                        boolean isTorrentFile = SizeFormatter.getMimeType(filename).equals(
                                "application/x-bittorrent");
                        int iconId = R.drawable.app_icon;
                        if (isTorrentFile) {
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iconId = R.drawable.app_icon;
                        } else {
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iconId = SizeFormatter.getFileIconRes(filename);
                        }
                        image.setImageResource(iconId);

                        // Only files show a size; the colour is embedded as HTML and rendered by
                        // Html.fromHtml below.
                        txt2 = String.format(Locale.ENGLISH, "<font color='#885511'>%s</font>",
                                SizeFormatter.formatSize((double) file.size));
                    }
                    text2.setText(Html.fromHtml(txt2));
                    // The listener is set again on every bind, so a reused row never opens the
                    // menu for the entry it showed before.
                    controlButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showContextMenu(file, v);
                        }
                    });

                    // Age in milliseconds. With the default of 360 minutes the cutoff is 360 * 60
                    // * 1000 = 21,600,000 ms, so a file changed 2 hours ago (7,200,000 ms) gets
                    // the label. A threshold of 0 or below turns the label off, and an unknown
                    // time of 0 gives a huge age, so those entries never get it.
                    long newFileDate = System.currentTimeMillis() - lastModified;
                    long newFileDateTh = AppSettings.getLongPref("filemanager_show_label_new_file", 360L);
                    // threshold is in minutes
                    boolean showLabelNew = (newFileDateTh > 0 && newFileDate < newFileDateTh * 60 * 1000);
                    labelLayout.setVisibility(showLabelNew ? View.VISIBLE : View.GONE);

                }
                // The tag marks the row as a fully bound cell that can be reused.
                row.setTag("");

                return row;
            } catch (Exception e) {
                e.printStackTrace();
                // Any binding failure gives an untagged blank view in place of a broken row.
                return new View(getActivity());
            }
        }
    }

    @Override
    public void loadContent() {
        // Sorts in place with the current tab settings and notifies the adapter; the folder is not
        // fetched again.
        if (files != null) {
            Arrays.sort(files, sortComparator);
        }
        adapter.notifyDataSetChanged();
        showError();
    }

    /**
     * Reads the sort type and order from the tab at each comparison, so the next sort after a
     * settings change uses the new values.
     */
    Comparator<FileEntry> sortComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            try {
                // directories always come before files
                if (lhs.directory) {
                    if (!rhs.directory) {
                        return -1;
                    }
                } else {
                    if (rhs.directory) {
                        return 1;
                    }
                }

                int result;
                int itemType = fileTabItem.getSortType();
                if (itemType == FileTabItem.sortByName) {
                    // String.compareTo is case-sensitive, so "B" sorts before "a".
                    result = lhs.name.compareTo(rhs.name);
                } else if (itemType == FileTabItem.sortBySize) {
                    if (lhs.size < rhs.size) {
                        result = -1;
                    } else if (lhs.size > rhs.size) {
                        result = 1;
                    } else {
                        // Ties on size or date return the name order at once, before the flip, so
                        // equal sizes or dates stay in ascending name order even when the sort is
                        // descending.
                        return lhs.name.compareTo(rhs.name);
                    }
                } else if (itemType == FileTabItem.sortByDate) {
                    if (lhs.lastModified < rhs.lastModified) {
                        result = -1;
                    } else if (lhs.lastModified > rhs.lastModified) {
                        result = 1;
                    } else {
                        return lhs.name.compareTo(rhs.name);
                    }
                } else {
                    // An unknown sort type treats every pair of the same kind as equal.
                    result = 0;
                }
                // Any sort order other than sortOrderAscending flips the computed result.
                int sortOrder = fileTabItem.getSortOrderForType(itemType);
                if (sortOrder != FileTabItem.sortOrderAscending) {
                    // Example: sizes 10 and 20 give -1, which becomes 1 when descending, so the
                    // larger file is listed first.
                    result *= -1;
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed comparison reports the pair as equal so that Arrays.sort can go on.
                return 0;
            }
        }
    };

    @Override
    protected BaseAdapter createAdapter() {
        return new FileListAdapter();
    }

    @Override
    protected AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
        // Multi-choice is offered only in browse mode; select mode gets no listener.
        if (!isSelectMode()) {
            //multi choice
            return new MultiChoiceCallback();
        }
        return null;
    }

    /**
     * Drives the contextual action bar for checked rows; setSelecting switches the adapter between
     * check images and action buttons.
     */
    private final class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            setSelecting(true);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.app_file_manager_toolbar_edit, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed; enabling items is done in
            // updateActionModeTitle.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setSelecting(false);
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                // The checked entries are collected before the dispatch, so each action gets the
                // selection as it stood when the item was tapped.
                ArrayList<FileEntry> transfers = getCheckedFiles();
                int itemId = item.getItemId();
                if (itemId == R.id.menu_action_selectall) {
                    selectAll(mode, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_edit) {
                    // Rename acts only on the first checked entry; updateActionModeTitle enables
                    // it only when exactly one row is checked.
                    renameItem(mode, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_copy) {
                    copyItems(mode, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_cut) {
                    cutItems(mode, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_delete) {
                    confirmDelete(mode, transfers);
                    return true;
                }

            } catch (Exception e) {
            }
            // Unknown items and thrown exceptions both report the click as unhandled.
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Checking the up row ends the action mode, so position 0 never stays in a selection.
            if (position == 0) {
                mode.finish();
            } else {
                updateActionModeTitle(position, mode);
            }
        }

    }

    private void updateActionModeTitle(int position, ActionMode mode) {
        // Counted from the list's check state, so rows checked by selectAll are included.
        final int numSelected = listView.getCheckedItemCount();
        String title = (numSelected > 0) ? (numSelected + " "
                + getString(R.string.app_selected)) : "";
        mode.setTitle(title);
        Menu menu = mode.getMenu();
        menu.findItem(R.id.menu_action_edit).setEnabled(numSelected == 1);
        menu.findItem(R.id.menu_action_copy).setEnabled(numSelected > 0);
        menu.findItem(R.id.menu_action_cut).setEnabled(numSelected > 0);
        menu.findItem(R.id.menu_action_delete).setEnabled(numSelected > 0);
        // Redraws the rows so their check images follow the new check state.
        adapter.notifyDataSetChanged();
        showError();
    }

    private void copyItems(ActionMode mode, ArrayList<FileEntry> transfers) {
        // An empty selection returns before anything else happens, so the mode stays open and the
        // clipboard is not changed.
        if (transfers == null || transfers.size() == 0) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (FileEntry entry : transfers) {
            // Canonical paths are stored, together with the current folder and the tab, so a later
            // paste knows the source location and its credentials.
            list.add(entry.canonicalPath);
        }
        ClipboardManager2.getInstance().copyPaths(getCurrentPath(), fileTabItem, list);
        // The mode is null when the action comes from a single entry's popup menu.
        if (mode != null) {
            mode.finish();
        }
        showPasteHint();
    }

    private void cutItems(ActionMode mode, ArrayList<FileEntry> transfers) {
        if (transfers == null || transfers.size() == 0) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (FileEntry entry : transfers) {
            list.add(entry.canonicalPath);
        }
        // Same collection steps as copyItems; only the clipboard call marks the paths to be moved.
        ClipboardManager2.getInstance().cutPaths(getCurrentPath(), fileTabItem, list);
        if (mode != null) {
            mode.finish();
        }
        showPasteHint();
    }

    private void renameItem(ActionMode mode, ArrayList<FileEntry> transfers) {
        if (transfers == null || transfers.size() == 0) {
            return;
        }
        // Only the first entry is renamed; the dialog is filled with its name without the trailing
        // slash.
        FileEntry file = transfers.get(0);
        EditDialog editDlg = new EditDialog(
                getActivity(),
                getActivity().getString(R.string.app_edit),
                StringUtils2.trimTrailingRepeats(file.name, "/"),
                null,
                null,
                true,
                true,
                1024, 1, new EditDialogCallback() {

                    @Override
                    public void onEditReady(EditText editText) {
                    }

                    @Override
                    public void onConfirm(final String newName2) {
                        if (mode != null) {
                            mode.finish();
                        }
                        showProgress();
                        CommonUtils.runInBackground(new BackgroundTask() {
                            @Override
                            public Object run() {
                                try {
                                    String oldFilepath = StringUtils2.trimTrailingRepeats(file.path, "/");
                                    int pos = oldFilepath.lastIndexOf("/");
                                    String parentName = oldFilepath;
                                    if (pos >= 0) {
                                        parentName = parentName.substring(0, pos);
                                    }
                                    SmbFile dest = new SmbFile(parentName + "/" + newName2,
                                            fileTabItem.createAuthentication());
                                    SmbFile folder = fileTabItem.openSmbFile(file.path);
                                    // A failed rename is only printed, and the list reloads in
                                    // either case.
                                    folder.renameTo(dest);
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
                    public void onCancel2(String value) {
                    }
                });
        editDlg.show();
    }

    /**
     * Deletion starts only after the user confirms in the dialog; the entries come from the action
     * mode or from a single popup entry.
     */
    private void confirmDelete(final ActionMode mode, final ArrayList<FileEntry> transfers) {
        if (transfers == null || transfers.size() == 0) {
            return;
        }
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_filenamager_menu_delete);
        builder.setMessage(R.string.app_filenamager_delete_confirm);
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setPositiveButton(R.string.app_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mode != null) {
                            mode.finish();
                        }
                        showProgress();
                        CommonUtils.runInBackground(new BackgroundTask() {
                            @Override
                            public Object run() {
                                final int count = transfers.size();
                                // Each entry is deleted in its own try block, so one failure does
                                // not stop the rest, and the reload happens once after the whole
                                // batch.
                                for (int i = 0; i < count; i++) {
                                    final FileEntry inf = transfers.get(i);
                                    try {
                                        SmbFile file = fileTabItem.openSmbFile(inf.path);
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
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

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void selectAll(ActionMode mode, ArrayList<FileEntry> transfers) {
        // Checks every list position except the up row 0.
        for (int i = 1; i < listView.getCount(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    private void showContextMenu(final FileEntry file, View v) {
        PopupMenu popupmenu = new PopupMenu(getActivity(), v);
        popupmenu.getMenuInflater().inflate(R.menu.app_file_manager_context_menu,
                popupmenu.getMenu());
        Menu menu = popupmenu.getMenu();
        MenuItem sendTorrentItem = menu.findItem(R.id.menu_action_send_torrent_magnet);
        MenuItem openItem = menu.findItem(R.id.menu_action_open);
        MenuItem sendItem = menu.findItem(R.id.menu_action_send);
        // The magnet, create-torrent and send actions are removed from every popup; the open
        // action stays only when some installed app can handle the view intent.
        if (sendTorrentItem != null) {
            menu.removeItem(R.id.menu_action_send_torrent_magnet);
        }
        menu.removeItem(R.id.menu_action_create_torrent);
        if (openItem != null) {
            boolean canOpen = canOpenWith(Intent.ACTION_VIEW, file);
            openItem.setEnabled(canOpen);
            if (!canOpen) {
                menu.removeItem(R.id.menu_action_open);
            }
        }
        menu.removeItem(R.id.menu_action_send);
        if (isSelectMode()) {
            // Copy and cut are hidden in select mode, which matches the toolbar hiding paste.
            menu.removeItem(R.id.menu_action_copy);
            menu.removeItem(R.id.menu_action_cut);
        }
        popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The clicked entry is wrapped in a one-item list and the actions get a null mode,
                // so they skip ending an action mode.
                ArrayList<FileEntry> transfers = new ArrayList<FileEntry>();
                transfers.add(file);
                int itemId = item.getItemId();
                if (itemId == R.id.menu_action_edit) {
                    renameItem(null, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_copy) {
                    copyItems(null, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_cut) {
                    cutItems(null, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_delete) {
                    confirmDelete(null, transfers);
                    return true;

                } else if (itemId == R.id.menu_action_open) {
                    startIntent(Intent.ACTION_VIEW, file);
                    return true;

                } else if (itemId == R.id.menu_action_send) {
                    startIntent(Intent.ACTION_SEND, file);
                    return true;
                }
                // Every click counts as handled, including ids that match no branch.
                return true;
            }
        });
        popupmenu.show();
    }

    private void startIntent(String actionName, FileEntry file) {
        try {
            Intent intent = createViewIntent(actionName, file);
            if (actionName.equals(Intent.ACTION_VIEW)) {
                // Both actions are wrapped in a chooser titled for the action; any other action
                // name starts nothing.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooser = Intent.createChooser(intent,
                        getString(R.string.app_filenamager_menu_open));
                startActivity(chooser);

            } else if (actionName.equals(Intent.ACTION_SEND)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooser = Intent.createChooser(intent,
                        getString(R.string.app_filenamager_menu_send));
                startActivity(chooser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canOpenWith(String actionName, FileEntry file) {
        try {
            boolean available = false;
            // Directories are never openable. For files, the item is offered only when the package
            // manager resolves at least one activity; a failure to build or query the intent
            // yields false.
            if (!file.directory) {
                Intent intent = createViewIntent(actionName, file);
                List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(
                        intent, 0);
                available = (list != null && list.size() > 0);
            }
            return available;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Media files are streamed through the local HTTP server.
    private Intent createViewIntent(String actionName, FileEntry file) {
        try {
            // Only video, audio and image types get an intent, since those are the files served by
            // the local HTTP server; every other type returns null.
            String mimeType = SizeFormatter.getMimeType(file.name);
            boolean isMediaFile = (mimeType.startsWith("video") || mimeType.startsWith("audio") || mimeType.startsWith("image"));
            if (!isMediaFile) {
                return null;
            }

            String query = file.canonicalPath;
            int pos = query.lastIndexOf(file.name);
            if (pos >= 0) {
                query = query.substring(0, pos);
                query = StringUtils2.trimTrailingRepeats(query, "/");
            }

            // The folder URL with credentials is turned into a token by getPathToken, so the path
            // does not appear in the HTTP URL itself; the file name is URL-encoded, which turns
            // spaces into "+".
            query = FileTabManager.addCredentials(query,
                    fileTabItem.getDomain(), fileTabItem.getUserName(), fileTabItem.getPassword());
            String url = "http://127.0.0.1:61093/smb/" + AppUtils.getPathToken(query, 10) + "/"
                    + URLEncoder.encode(file.name, "UTF-8");

            Intent intent = new Intent();
            // View puts the URL in the intent data, while send puts it in EXTRA_STREAM; both carry
            // the MIME type.
            if (actionName.equals(Intent.ACTION_VIEW)) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

            } else if (actionName.equals(Intent.ACTION_SEND)) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            }
            return intent;

        } catch (Exception e) {
            return null;
        }
    }

    private ArrayList<FileEntry> getCheckedFiles() {
        // Ids equal list positions because getItemId returns the position, and subtracting 1 skips
        // the up row.
        long positions[] = listView.getCheckedItemIds();
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        for (int i = 0; i < positions.length; i++) {
            result.add(files[(int) positions[i] - 1]);
        }
        return result;
    }

    /**
     * Runs on a background thread and returns a string resource id for the toast, not a success
     * flag.
     */
    private int createFolder(String name) {
        int result = R.string.app_create_folder_error;
        try {
            SmbFile file = null;
            file = fileTabItem.openSmbFile(getCurrentPath());

            if (name != null) {
                // The new folder is resolved against the current path with the tab's
                // authentication.
                SmbFile newDir = new SmbFile(getCurrentPath(), name,
                        fileTabItem.createAuthentication());
                // An existing name gives the already-exists message; a failing mkdirs keeps the
                // general error message.
                if (!newDir.exists()) {
                    try {
                        newDir.mkdirs();
                        result = R.string.app_create_folder_success;
                    } catch (Exception e) {
                    }
                } else {
                    result = R.string.app_create_folder_error_already_exists;
                }
                return result;
            } else {
                // With a null name, only write access is checked, and the no-write-access message
                // is returned when it is missing.
                if (file != null) {
                    if (!file.canWrite()) {
                        result = R.string.app_create_folder_error_no_write_access;
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void showCreateFolderDialog() {
        EditDialog editDlg = new EditDialog(
                getActivity(),
                getActivity().getString(R.string.app_create_folder_label),
                null,
                null,
                getActivity().getString(R.string.app_create_folder_msg),
                true,
                true,
                100, 1, new EditDialogCallback() {

                    @Override
                    public void onEditReady(EditText editText) {
                    }

                    @Override
                    public void onConfirm(final String newName) {
                        CommonUtils.runInBackground(new BackgroundTask() {

                            @Override
                            public void onResult(Object result) {
                                try {
                                    // The value returned by run is shown as a toast; a failing
                                    // cast or toast is swallowed, and the list is still reloaded.
                                    Integer resInt = (Integer) result;
                                    AppUtils.showToast(getActivity(), resInt, Toast.LENGTH_SHORT);
                                } catch (Exception e) {
                                }
                                reload(false);
                            }

                            @Override
                            public Object run() {
                                return createFolder(newName);
                            }
                        });
                    }

                    @Override
                    public void onCancel2(String value) {
                    }
                });
        editDlg.show();
    }
}
