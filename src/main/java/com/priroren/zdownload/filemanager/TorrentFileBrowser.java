/*
 * A file-selection dialog limited to .torrent files. On each path change it cancels the listing
 * still running and starts a background task. That task lists the folder's subdirectories and
 * .torrent files, adds a ".." entry unless at the root, and sorts directories first. On completion
 * it hides the progress indicator, replaces the dialog's file array, clears checked items and
 * refreshes the adapter and OK button, all state inherited from FileSelectDialog.
 */
package com.priroren.zdownload.filemanager;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

public class TorrentFileBrowser extends FileSelectDialog {

    /**
     * The most recently started listing, kept so that the next path change can cancel it.
     */
    FileListTask listTask;

    /**
     * Only plain files with extension "torrent" in any case pass; "A.TORRENT" is accepted, while
     * "a.torrent.txt" and every directory are rejected.
     */
    @Override
    protected FileFilter getFileFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return false;

                String extension = FilenameUtils.getExtension(file.getName());
                return extension.equalsIgnoreCase("torrent");
            }
        };
    }

    @Override
    protected void onPathChanged(String path, boolean isRoot) {
        try {
            if (listTask != null) {
                // Cancelling the previous task keeps a slow listing of the old folder from
                // replacing the newer result.
                listTask.cancel(true);
            }
            listTask = new FileListTask();
            // The thread-pool executor starts the listing without waiting behind other tasks
            // queued on AsyncTask's default serial executor.
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } catch (Exception ex) {
        }
    }

    @Override
    protected FileFilter getDirFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
    }

    /**
     * The filter used for the actual listing, letting through directories as well as .torrent
     * files.
     */
    protected FileFilter confirmSelection() {
        return new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return true;

                String extension = FilenameUtils.getExtension(file.getName());
                return extension.equalsIgnoreCase("torrent");
            }
        };
    }

    /**
     * Directories sort before files, then an entry named ".." comes first among entries of the
     * same kind, and the rest follow case-sensitive String.compareTo order, so "Zeta" precedes
     * "alpha".
     */
    Comparator<File> fileComparator = new Comparator<File>() {
        public int compare(File arg0, File arg1) {
            if (arg0.isDirectory()) {
                if (!arg1.isDirectory())
                    return -1;
            } else {
                if (arg1.isDirectory())
                    return 1;
            }

            if (arg0.getName().equals("..")) {
                return -1;
            }

            if (arg1.getName().equals("..")) {
                return 1;
            }

            return arg0.getName().compareTo(arg1.getName());
        }

    };

    class FileListTask extends AsyncTask<String, Void, File[]> {

        String path;
        boolean isRoot;

        public FileListTask() {
            super();

            // The root flag is read when the task is created on the UI thread, so the background
            // work uses the navigation state at the moment the path changed.
            isRoot = navigationView.isAtRoot();
        }

        @Override
        protected File[] doInBackground(String... params) {
            File[] rets = null;
            try {
                path = params[0];

                File folder = new File(path);
                // At the root no ".." entry is added; if listFiles returns null for an unreadable
                // folder, the sort is skipped and null is delivered as the result.
                if (isRoot) {
                    rets = folder.listFiles(confirmSelection());
                } else {

                    // Below the root, ".." is always in slot 0 of the new array, even when the
                    // folder is empty or unreadable; three entries give an array of four before
                    // sorting.
                    File[] files = folder.listFiles(confirmSelection());
                    if (files != null && files.length > 0) {
                        int N = files.length;
                        rets = new File[N + 1];
                        rets[0] = new File("..");
                        for (int i = 0; i < N; i++) {
                            rets[i + 1] = files[i];
                        }

                    } else {
                        rets = new File[1];
                        rets[0] = new File("..");
                    }
                }
                if (rets != null) {
                    Arrays.sort(rets, fileComparator);
                }

            } catch (Exception ex) {
                // Any exception while listing delivers null as the file array.
                return null;
            }

            return rets;
        }

        @Override
        protected void onPostExecute(File[] result) {
            super.onPostExecute(result);

            try {
                hideProgress();

                // The progress indicator is hidden before this check, so it also disappears for a
                // task that was cancelled.
                if (isCancelled()) {
                    return;
                }

                // Checked items are cleared because they refer to entries of the list being
                // replaced.
                checkedItems.clear();
                files = result;
                adapter.notifyDataSetChanged();

                updateOkButton();

            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {

            showProgress();

            super.onPreExecute();
        }
    }
}
