/*
 * Abstract dialog fragment for browsing folders and ticking files, used for picking torrent files
 * to add. PathNavigationView holds the current path. Each path change calls the subclass's
 * onPathChanged and the listener's onDirectoryChanged. The list adapter renders whatever array is
 * in files. Folders open on tap, while regular files toggle a check in checkedItems, keyed by
 * their position in that array. Subclasses supply the file and folder filters and manage progress
 * through showProgress and hideProgress. OK hands the ticked files and the current folder to
 * FileSelectListener and closes.
 */
package com.priroren.zdownload.filemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.widget.BaseDialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public abstract class FileSelectDialog extends BaseDialogFragment {
    /**
     * Menu ids for the "Go" popup; group entries use MENU_GROUP_BASE plus the group's index.
     */
    static final int MENU_GO_SDCARD = 39168;
    static final int MENU_CURRENT_DIR = 39169;
    static final int MENU_TORRENTS_DIR = 39170;
    static final int MENU_GO_HOME = 39171;
    static final int MENU_GROUP_BASE = 39248;
    FileSelectListener listener;
    PathNavigationView navigationView;
    ListView listView;
    Button okButton;
    FileListAdapter adapter;
    File[] files;
    boolean pendingRefresh;
    View progressView;
    /**
     * Maps list position to checked state; a key can hold false after being unticked, so counts
     * must check values, not size.
     */
    SparseBooleanArray checkedItems = new SparseBooleanArray();
    SwipeRefreshLayout refreshLayout;
    /**
     * Kept apart from the view's visibility so the click guard works even before the progress view
     * exists.
     */
    private boolean progressVisible = false;

    /**
     * Builds the "Go" popup: an SD card entry only when external storage dirs are found, the
     * download and torrent folders, then one entry per download group.
     */
    private void showGoMenu(View view) {
        PopupMenu menu = new PopupMenu(getActivity(), view);
        Menu menu2 = menu.getMenu();
        File[] d = FileUtils2.getExternalStorageDirs();
        if (d != null && d.length > 0) {
            menu2.add(0, MENU_GO_SDCARD, 0, R.string.app_menu_filemanager_go_sdcard);
        }
        menu2.add(0, MENU_CURRENT_DIR, 0, R.string.app_menu_filemanager_current_dir);
        menu2.add(0, MENU_TORRENTS_DIR, 0, R.string.app_menu_filemanager_go_torrents_dir);
        List<GroupItem> groups = GroupManager.getInstance().getGroups();
        for (int i = 0; i < groups.size(); i++) {
            menu2.addSubMenu(0, MENU_GROUP_BASE + i, 0, groups.get(i).toString());
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Known ids return early; any other id falls through to the group lookup below.
                final int menu = item.getItemId();
                switch (menu) {
                    case MENU_GO_SDCARD:
                        AppSettings.chooseSdCard(getActivity(), new AppSettings.FolderSelectListener() {
                            @Override
                            public void onFolderSelected(File dir) {
                                navigateTo(dir.getAbsolutePath());
                            }
                        });
                        return true;
                    case MENU_CURRENT_DIR:
                        // Checks the download path before reading it, so the dialog opens the path
                        // Torrent has just validated.
                        Torrent.checkDownloadPath();
                        navigateTo(AppSettings.getInstance().getDownloadPath());
                        return true;
                    case MENU_TORRENTS_DIR:
                        navigateTo(AppSettings.getInstance().getTorrentSavePath());
                        return true;
                    default:
                }
                try {
                    List<GroupItem> groups = GroupManager.getInstance().getGroups();
                    // The group list is fetched again at click time and indexed by id minus base,
                    // so id 39250 opens group 2; an id outside the list throws and is ignored.
                    GroupItem group = groups.get(menu - MENU_GROUP_BASE);
                    navigateTo(group.getDisplayPath());
                } catch (Exception e) {
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Collects files[key] for every key marked true, in SparseBooleanArray key order, which is
     * ascending position. Any exception is swallowed, but the dialog is still dismissed.
     */
    private void confirmSelection() {
        try {
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    files.add(this.files[checkedItems.keyAt(i)]);
                }
            }
            if (listener != null) {
                listener.onFilesSelected(navigationView.getCurrentPath(), files);
            }
        } catch (Exception e) {
        }
        dismiss();
    }

    private boolean isProgressVisible() {
        return progressVisible;
    }

    protected abstract FileFilter getFileFilter();

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Goes through navigateWithStack with no stack and then navigateWithOptions, adding the path
     * to history without forcing a refresh.
     */
    public void navigateTo(String path) {
        navigateWithStack(path, null);
    }

    public void navigateWithStack(String path, Stack<String> stack) {
        navigateWithOptions(path, stack, true, false);
    }

    public void navigateWithOptions(String path, Stack<String> stack, boolean addToHistory, boolean forceRefresh) {
        // All navigation ends here; the view reports the change back through the
        // PathSelectListener set in onCreateView.
        navigationView.setPathInternal(path, stack, addToHistory, forceRefresh);
    }

    protected abstract void onPathChanged(String curPath, boolean atRoot);

    protected abstract FileFilter getDirFilter();

    /**
     * Returns false when already at root so the caller can handle back itself; otherwise it moves
     * to entry 0 of the navigation view and returns true.
     */
    public boolean navigateUp() {
        if (navigationView.isAtRoot()) {
            return false;
        }
        navigationView.navigateToIndex(0);
        return true;
    }

    protected void showProgress() {
        progressVisible = true;
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops a swipe-refresh spinner if one is attached.
     */
    protected void hideProgress() {
        progressVisible = false;
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Enables OK only when at least one position is still marked true.
     */
    protected void updateOkButton() {
        int count = 0;
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                count++;
            }
        }
        okButton.setEnabled(count > 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the dark or light dialog theme to match the app theme.
        setStyle(STYLE_NORMAL, AppUtils.isDarkTheme() ? R.style.AppThemeDialog : R.style.AppThemeDialogLight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.app_add_torrent);
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_file_select_layout, null);
        progressView = view.findViewById(R.id.progBar);
        navigationView = (PathNavigationView) view.findViewById(R.id.naviView);
        // Forwards every path change to the subclass, with the root state, and then to the
        // listener with the view's current path.
        navigationView.setOnSelectListener(new PathNavigationView.PathSelectListener() {
            @Override
            public void onPathChanged(String path, Stack<String> stack, boolean notify) {
                FileSelectDialog.this.onPathChanged(path, navigationView.isAtRoot());
                if (listener != null) {
                    listener.onDirectoryChanged(navigationView.getCurrentPath());
                }
            }
        });
        view.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGoMenu(v);
            }
        });
        View btnCancel = view.findViewById(R.id.btnCancel);
        okButton = (Button) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter = new FileListAdapter());
        // Starts in the torrent save folder unless a non-empty "init_dir" argument is given;
        // missing arguments throw and keep the default.
        String path = AppSettings.getInstance().getTorrentSavePath();
        try {
            String initDir = getArguments().getString("init_dir");
            if (initDir != null && !initDir.isEmpty()) {
                path = initDir;
            }
        } catch (Exception e) {
        }
        // Forces a refresh only when a file array is already held.
        navigateWithOptions(path, null, true, files != null);
        updateOkButton();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // On phones the dialog fills the whole screen
            if (!CommonUtils.isTablet(getContext())) {
                WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes(attributes);
            }
        } catch (Exception e) {
        }
    }

    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty list is shown until files is set.
            return files != null ? files.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the recycled row but rebinds every view and listener, since rows are recycled
         * across positions.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.app_file_select_list_cell, null);
            }

            View layoutLabel = view.findViewById(R.id.layoutLabel);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageIcon);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textSubtitle = (TextView) view.findViewById(R.id.textSubtitle);

            final File file = files[position];
            String subTitle;
            String time = "";
            {
                // Last-modified time, in the locale's short date and time style, forms the end of
                // every subtitle except "..".
                Date lastModDate = new Date(file.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                time = formatter.format(lastModDate);
            }

            if (file.isDirectory()) {
                checkBox.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);
                // A folder named ".." is the up entry; it shows the up-folder text and, on click,
                // moves to entry 0 of the navigation view.
                if (file.getName().equalsIgnoreCase("..")) {
                    textTitle.setText("..");
                    subTitle = getString(R.string.app_up_folder);
                } else {
                    textTitle.setText(file.getName());
                    // Counts use the subclass filters, so only entries the dialog would list are
                    // counted; an unreadable folder gives null and counts as 0. For example: "3
                    // folders, 5 files, time".
                    File[] dirs = file.listFiles(getDirFilter());
                    File[] files = file.listFiles(getFileFilter());

                    int d = dirs != null ? dirs.length : 0;
                    int f = files != null ? files.length : 0;
                    subTitle = d + " " + getString(R.string.app_folders) + ", " + f + " " + getString(R.string.app_files) + ", " + time;
                }
            } else {
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox is driven only by checkedItems, so a recycled row never keeps
                // another position's tick.
                checkBox.setChecked(checkedItems.get(position, false));
                imageView.setVisibility(View.GONE);
                textTitle.setText(file.getName());
                subTitle = SizeFormatter.formatSize(file.length()) + ", " + time;
            }
            textSubtitle.setText(subTitle);
            // Shared by the row and its checkbox so both act the same; clicks are ignored while
            // progress is shown.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isProgressVisible()) {
                            return;
                        }
                        File file = files[position];
                        if (file.isDirectory()) {
                            if (file.getName().equalsIgnoreCase("..")) {
                                navigationView.navigateToIndex(0);
                            } else {
                                navigationView.navigateToPath(file.getName());
                            }
                        } else {
                            // Unset positions read as false, so the first tap ticks; the redraw
                            // resets the checkbox from the map after its own toggle.
                            checkedItems.put(position, !checkedItems.get(position));
                            adapter.notifyDataSetChanged();
                            updateOkButton();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            view.setOnClickListener(l);
            checkBox.setOnClickListener(l);

            // Label entries modified within the configured number of minutes as new
            long st = System.currentTimeMillis() - file.lastModified();
            // Limit in minutes, default 360 (six hours); 0 or less turns labels off. With 360,
            // anything younger than 21,600,000 ms is new.
            long maxTime = AppSettings.getLongPref("filemanager_show_label_new_file", 60 * (long) 6);
            boolean isNew = maxTime > 0 && st < maxTime * 60 * 1000;
            // The up entry never gets a label, and neither does the torrent save folder itself,
            // even if it was just modified.
            if (!file.getName().equals("..")) {
                if (isNew) {
                    if (file.isDirectory()) {
                        String downloadDir = AppSettings.getInstance().getTorrentSavePath();
                        if (file.getAbsolutePath().equals(downloadDir)) {
                            isNew = false;
                        }
                    }
                }
            } else {
                isNew = false;
            }
            layoutLabel.setVisibility(isNew ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    /**
     * Callbacks to the dialog's user: the picked files with the folder they came from, and every
     * folder change.
     */
    public interface FileSelectListener {

        void onFilesSelected(String dir, List<File> files);

        void onDirectoryChanged(String dir);
    }
}
