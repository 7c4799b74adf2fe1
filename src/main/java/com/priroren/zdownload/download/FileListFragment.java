/*
 * Shows a browsable tree of a torrent's files so the user can choose which ones to keep, then
 * hands the edited tree back. The FileNode tree comes from the fragment arguments or from saved
 * state, and its FileItem checked flags are edited in place. currentNode tracks the folder on
 * screen, refreshList rebuilds that folder's rows, and the adapter draws them. Each row click
 * moves up, enters a folder or toggles checks. After every toggle the parent folders' flags are
 * recomputed and the summary of checked files against all files is redrawn. OK passes the root to
 * the callback, while Cancel only leaves.
 */
package com.priroren.zdownload.download;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroren.zdownload.R;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.data.FileItem;
import com.priroren.zdownload.download.data.FileNode;
import com.priroren.zdownload.download.data.UpFileItem;
import com.priroren.zdownload.ui.BaseFragment;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileListFragment extends BaseFragment {

    ListView fileListView;
    /**
     * Root of the tree being edited; written out in onSaveInstanceState and handed to the callback
     * on OK.
     */
    FileNode rootNode;
    /**
     * Folder now on screen; starts at rootNode and moves only through enterFolder and goUp.
     */
    FileNode currentNode;

    /**
     * Rows of currentNode as the adapter draws them: an optional ".." marker, then folders, then
     * files.
     */
    List<FileItem> visibleItems;
    FileListAdapter adapter;
    /**
     * Count and total byte size of every file below the root, checked or not; fixed at load and
     * used as the denominators of the summary line.
     */
    int fileCount;
    long totalSize;
    TextView summaryText;
    View backButton;
    /**
     * Read from Torrent at load; the value 2 makes handleCheckClick refuse every check change.
     */
    int storageMode;

    public interface FileListCallback {
        public void onSelectionConfirmed(FileNode root);
    }

    FileListCallback callback;

    /**
     * Counts checked files at or below the node, so a result above zero means that folder still
     * has at least one selected file.
     */
    private int countFiles(FileNode node) {
        List<FileItem> list = new ArrayList<>();
        collectFiles(node, list);
        return list.size();
    }

    /**
     * Reads the tree from the arguments on first creation, or from saved state after recreation so
     * edits survive, and always restarts browsing at the root. Only the two file lists feed the
     * totals; for example, two checked 1 MB files and one unchecked 2 MB file give fileCount 3 and
     * totalSize 3 MB.
     */
    private void loadFiles(@Nullable Bundle savedInstanceState) {
        storageMode = Torrent.getInstance().getStorageMode();
        try {
            if (savedInstanceState == null) {
                rootNode = (FileNode) getArguments().getSerializable("files");
            } else {
                rootNode = (FileNode) savedInstanceState.getSerializable("files");
            }

            currentNode = rootNode;

            List<FileItem> l = new ArrayList<>(), l2 = new ArrayList<>(), l3 = new ArrayList<>();
            collectFilesByKind(rootNode, l, l2, l3);

            long size = 0;
            for (FileItem item : l2) {
                size += item.size;
            }
            for (FileItem item : l3) {
                size += item.size;
            }

            fileCount = l2.size() + l3.size();
            totalSize = size;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Descends folders to any depth; the node itself is included only when it is a checked file.
     */
    private void collectFiles(FileNode parentNode, List<FileItem> fileList) {
        // Collect the checked files of this node and its subfolders
        FileItem parentFile = parentNode.file;
        if (!parentFile.isDir && parentFile.checked) {
            fileList.add(parentFile);
        }

        for (FileNode child : parentNode.children) {
            FileItem file = child.file;
            if (file.isDir) {
                collectFiles(child, fileList);
            } else if (file.checked) {
                fileList.add(file);
            }
        }
    }

    /**
     * A null list skips that kind. Only children are examined, so the starting node never lands in
     * a list, and the folder list gets one entry per folder found below, making its size the
     * subfolder count at all depths.
     */
    private void collectFilesByKind(FileNode parentNode, List<FileItem> folderList, List<FileItem> uncheckedFileList, List<FileItem> checkedFileList) {
        // Sort everything below this node into folders, unchecked files and checked files
        for (FileNode child : parentNode.children) {
            FileItem file = child.file;
            if (file.isDir) {
                if (folderList != null) folderList.add(parentNode.file);
                collectFilesByKind(child, folderList, uncheckedFileList, checkedFileList);
            } else if (file.checked) {
                if (checkedFileList != null)
                    checkedFileList.add(file);
            } else {
                if (uncheckedFileList != null)
                    uncheckedFileList.add(file);
            }
        }
    }

    /**
     * Sets the flag, then walks up so each ancestor is checked exactly when some file below it is
     * still checked. Example: unchecking the only checked file in a/b clears b, and clears a too
     * unless another file under a is checked.
     */
    private void setNodeChecked(FileNode node, boolean checked) {
        FileItem item = node.file;
        item.checked = checked;

        if (node.parent != null) {
            setNodeChecked(node.parent, countFiles(node.parent) > 0);
        }
    }

    /**
     * Shared entry for row clicks and the back button; checked is the state the user wants next,
     * and a null node comes from the back button.
     */
    private void onItemToggled(FileNode node, boolean checked, CheckBox checkBox) {
        if (node == null || node.file instanceof UpFileItem) {
            // Return to parent folder
            goUp();
        } else {
            FileItem item = node.file;
            if (item.isDir) {
                // Enter the folder
                enterFolder(item.name);
            } else {
                // Toggle the check state of a single file
                handleCheckClick(node, checked, checkBox);
            }
        }
    }

    /**
     * Looks the name up among the current folder's children; the list must be rebuilt before
     * notifying so the adapter reads the new rows.
     */
    private void enterFolder(String name) {
        currentNode = currentNode.findChild(name);
        refreshList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the same flag on the node and on every descendant, folders and files alike, at all
     * depths.
     */
    private void setChildrenChecked(FileNode parentNode, boolean checked) {
        FileItem parentNodeFile = parentNode.file;
        parentNodeFile.checked = checked;

        for (FileNode child : parentNode.children) {
            if (child.file.isDir) {
                setChildrenChecked(child, checked);
            }
            child.file.checked = checked;
        }
    }

    /**
     * checked is the new state. A file goes through setNodeChecked; a folder gets its whole
     * subtree set and then its parent recomputed; a null node or the ".." row applies to the whole
     * current folder. The summary and rows are redrawn afterwards even if an exception was
     * swallowed.
     */
    private void handleCheckClick(FileNode node, boolean checked, CheckBox cb) {
        try {
            if (storageMode == 2/*COMPACT*/) {
                // The CheckBox has already flipped itself on click, so it is forced back to
                // checked while the message explains that nothing changed.
                if (cb != null) cb.setChecked(true);

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.app_select_all_not_allowed_on_compact_mode).setCancelable(true)
                        .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                return;
            }

            if (node != null && !(node.file instanceof UpFileItem)) {
                // Toggle a single file
                if (!node.file.isDir) {
                    setNodeChecked(node, checked);
                }
                // Toggle folder selection
                else {
                    setChildrenChecked(node, checked);
                    if (node.parent != null) setNodeChecked(node.parent, countFiles(node.parent) > 0);
                }
            } else if (currentNode != null) {
                setChildrenChecked(currentNode, checked);
                if (currentNode.parent != null) setNodeChecked(currentNode.parent, countFiles(currentNode.parent) > 0);
            }
        } catch (Exception ex) {
        }

        updateSummary();
        adapter.notifyDataSetChanged();
    }

    private void closeFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * The callback receives the same tree object whose flags were edited here.
     */
    private void confirmSelection() {
        if (callback != null) {
            callback.onSelectionConfirmed(rootNode);
        }
        getFragmentManager().popBackStack();
    }

    private void goUp() {
        // At the root there is nowhere to go, so the view stays as it is.
        if (currentNode.isRoot()) return;

        currentNode = currentNode.parent;
        refreshList();
        adapter.notifyDataSetChanged();
    }

    /**
     * ".." is an UpFileItem with isDir true, so it sorts to the top with the folders; within
     * folders and within files the children keep their tree order.
     */
    private void refreshList() {
        try {
            List<FileItem> fileList = new ArrayList<>();
            visibleItems = new ArrayList<>();

            if (!currentNode.isRoot()) {
                fileList.add(new UpFileItem("..", "", 0L, true, -1));
            }
            for (FileNode node : currentNode.children) {
                fileList.add(node.file);
            }
            for (FileItem item : fileList) {
                if (item.isDir) {
                    visibleItems.add(item);
                }
            }
            for (FileItem item : fileList) {
                if (!item.isDir) {
                    visibleItems.add(item);
                }
            }

            // Hide back button at root
            backButton.setVisibility(currentNode.isRoot() ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Counts checked files from the root on every call; for example, with the load example above
     * and one file unchecked, it shows 1/3 files and 1 MB against 3 MB, formatted by
     * SizeFormatter.
     */
    private void updateSummary() {
        List<FileItem> l = new ArrayList<>();
        collectFiles(rootNode, l);

        long size = 0;
        for (FileItem item : l) {
            size += item.size;
        }
        String str = getString(R.string.app_file) + ": " + l.size() + "/" + fileCount + ", " + getString(R.string.app_size) + ": " + SizeFormatter.formatSize((double) size) + "/" + SizeFormatter.formatSize((double) totalSize);
        summaryText.setText(str);
    }

    public void setCallback(FileListCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The tree must be loaded before any view is built; refreshList and updateSummary run only
        // after the views exist because they write to backButton and summaryText.
        loadFiles(savedInstanceState);

        View view = inflater.inflate(R.layout.app_torrent_add_file_list_fragment, null);
        AppUtils.applyTheme(view);

        summaryText = view.findViewById(R.id.textTitle);
        fileListView = view.findViewById(R.id.listView);
        fileListView.setAdapter(adapter = new FileListAdapter());
        backButton = view.findViewById(R.id.btnBack);

        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnOK = view.findViewById(R.id.btnOK);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button follows the same path as tapping the ".." row.
                onItemToggled(null, false, null);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        refreshList();
        updateSummary();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("files", rootNode);
    }

    /**
     * Rows come from visibleItems; getItem and getItemId return fixed values, so rows are
     * identified only by position.
     */
    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems != null ? visibleItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView;

            // Reuses a recycled row when the ListView offers one and only inflates when there is
            // none.
            if (convertView == null) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.app_torrent_add_file_list_cell, null);
            } else {
                itemView = convertView;
            }

            FileItem item = visibleItems.get(position);
            String itemName = item.name;
            Long itemSize = item.size;
            final CheckBox cb = itemView.findViewById(R.id.checkBox);
            ImageView imageIcon = itemView.findViewById(R.id.imageIcon);
            TextView textTitle = itemView.findViewById(R.id.textTitle), textSubtitle = itemView.findViewById(R.id.textSubtitle);

            imageIcon.setVisibility(View.VISIBLE);
            cb.setVisibility(View.VISIBLE);

            // The node is found by name in the current folder and captured by both click handlers
            // below.
            final FileNode node = currentNode.findChild(itemName);
            String subtitleString = "";

            // Update checkbox state based on item type
            if (item instanceof UpFileItem) {
                imageIcon.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);
                subtitleString = getString(R.string.app_up_folder);
                // The ".." row's checkbox mirrors the flag of the folder being viewed.
                if (currentNode != null && currentNode.file != null) {
                    cb.setChecked(currentNode.file.checked);
                }
            } else if (!item.isDir) {
                FilenameUtils.getBaseName(itemName);
                String extension = FilenameUtils.getExtension(itemName);

                // Files show no icon
                imageIcon.setVisibility(View.GONE);

                // Example: "movie.mkv" shows "MKV, " plus its formatted size; a name without an
                // extension shows the size alone.
                if (extension != null && extension.length() > 0) {
                    subtitleString = extension.toUpperCase() + ", " + SizeFormatter.formatSize((double) itemSize.longValue());
                } else {
                    subtitleString = SizeFormatter.formatSize((double) itemSize.longValue());
                }
                cb.setChecked(item.checked);
            } else {
                // Example: a folder holding one subfolder and three files, two of them checked,
                // shows folders 1 and files 2/3, and its checkbox is ticked.
                int folderCount = 0, fileCount = 0;
                List<FileItem> l = new ArrayList<>(), l2 = new ArrayList<>(), l3 = new ArrayList<>();
                collectFilesByKind(node, l, l2, l3);
                folderCount = l.size();
                fileCount = l3.size();
                int fileNumbers = l2.size() + l3.size();

                // Set icon for folder
                imageIcon.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);

                String folderString = getString(R.string.app_folders), fileString = getString(R.string.app_files);
                subtitleString = folderString + " " + folderCount + ", " + fileString + " " + fileCount + "/" + fileNumbers;
                cb.setChecked(fileCount > 0 ? true : false);
            }

            textTitle.setText(itemName);
            textSubtitle.setText(subtitleString);

            // Keeping the checkbox unfocusable lets the ListView row still receive its own clicks.
            cb.setFocusable(false);
            cb.setFocusableInTouchMode(false);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox flips before this runs, so isChecked already holds the new
                    // state.
                    handleCheckClick(node, cb.isChecked(), cb);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click leaves the checkbox untouched, so its state is inverted to get
                    // the wanted one.
                    onItemToggled(node, !cb.isChecked(), cb);
                }
            });

            return itemView;
        }
    }
}
