/*
 * Copies or moves a selection of files and directory trees into a target directory while a modal
 * dialog shows progress. The constructor flattens the selection into two parallel lists, so each
 * source file at index i is paired with its destination at the same index, and it sums their
 * sizes. show() starts copyAll on a background task, which streams each pair through copyFile and
 * updates copiedBytes, currentIndex and currentName. A Timer started in onStart reads those fields
 * every 500 ms and redraws the views on the UI thread. The cancelled flag, set when the dialog is
 * cancelled, is polled by the background loop between files and between chunks.
 */
package com.priroren.zdownload.filemanager.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priroren.zdownload.R;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.widget.ActivityDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class FileCopyDialog extends ActivityDialog {
    /**
     * Used twice: as the per-read chunk length in copyFile and as the divisor that turns byte
     * counts into progress-bar units.
     */
    static final long KB = 1024;

    /**
     * Sum of all source file sizes from prepareCopy; the progress bar's maximum is this value
     * divided by KB.
     */
    long totalBytes = 0;
    /**
     * Written by the background copy after each chunk and read by updateProgress on the UI thread.
     */
    long copiedBytes;
    int currentIndex;
    /**
     * Holds source files only, never directories, and runs parallel to targetFiles, so both lists
     * must be appended together.
     */
    ArrayList<File> files;
    ArrayList<File> targetFiles;
    ArrayList<File> sourceFiles;
    boolean moveFiles = false;
    /**
     * Set when a destination already existed and was left untouched; in move mode it stops copyAll
     * from deleting the source directories.
     */
    boolean skippedExisting = false;
    /**
     * Parent directory of the first selected item; its length is cut from every source path to get
     * the path relative to targetDir, so all selected items are expected to share that parent.
     */
    String basePath;
    File targetDir;
    String currentName = "";
    boolean cancelled = false;
    TextView nameView;
    TextView countView;
    ProgressBar progressBar;

    Timer timer;

    /**
     * Walks a file or directory tree depth-first, appending each regular file and its destination
     * to the parallel lists and returning the summed byte length. Directories themselves are never
     * added, so an empty directory yields nothing and is not recreated at the target, and a
     * directory whose listFiles returns null counts as 0 bytes.
     */
    private long collectFiles(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isDirectory()) {
                        size += collectFiles(f);
                    }
                    else {
                        size += f.length();
                        files.add(f);
                        // With basePath "/sdcard/a" and the file "/sdcard/a/b/c.txt", the
                        // substring is "/b/c.txt" and the target becomes targetDir/b/c.txt.
                        String path = f.getAbsolutePath().substring(basePath.length());
                        File target = new File(targetDir, path);
                        targetFiles.add(target);
                    }
                }
            }
        }
        else {
            size += file.length();
            files.add(file);
            String path = file.getAbsolutePath().substring(basePath.length());
            File target = new File(targetDir, path);
            targetFiles.add(target);
        }
        return size;
    }

    private void prepareCopy(ArrayList<File> selectedFiles, File targetDir) {
        files = new ArrayList<File>();
        targetFiles = new ArrayList<File>();
        // An empty selection throws IndexOutOfBoundsException here.
        File firstFile = selectedFiles.get(0);
        basePath = firstFile.getParent();
        this.targetDir = targetDir;

        // totalBytes is added to, not reset, so this runs once per dialog.
        for (File file : selectedFiles) {
            totalBytes += collectFiles(file);
        }
    }

    public FileCopyDialog(Context context, ArrayList<File> files, File targetDir, boolean move) {
        super(context);

        moveFiles = move;
        sourceFiles = files;
        prepareCopy(files, targetDir);
    }

    /**
     * Returns true when the file ended up at the target or the target already existed, and false
     * on any open, read, write or close failure or on cancellation; on false, copyAll deletes the
     * target.
     */
    private boolean copyFile(File sourceFile, File targetFile) {
        // An existing target is not overwritten; it counts as success so the batch continues.
        if (targetFile.exists()) {
            skippedExisting = true;
            return true;
        }

        // A failure to create the parent directories is ignored here and only shows up when the
        // output stream cannot be opened.
        try {
            FileUtil.makeDirs(targetFile.getParent());
        }
        catch (Exception e) {

        }

        // For a move, a plain rename is tried first; if it fails, for example across storage
        // volumes, the file is copied and the source deleted afterwards. A successful rename adds
        // nothing to copiedBytes.
        if (moveFiles && sourceFile.renameTo(targetFile)) {
            return true;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFile);
        }
        catch (Exception e1) {
            return false;
        }

        OutputStream fos = null;
        try {
            // With document-file access enabled, output goes through the resolved DocumentFile's
            // content URI; a null DocumentFile falls back to a direct FileOutputStream.
            if (FileUtils2.useDocumentFile()) {
                DocumentFile docFile = FileUtils2.getDocumentFile(targetFile, false, true, true);
                if (docFile == null) {
                    fos = new FileOutputStream(targetFile);
                }
                else {
                    fos = AppUtils.getAppContext().getContentResolver().openOutputStream(docFile.getUri());
                }
            }
            else {
                fos = new FileOutputStream(targetFile);
            }
        }
        catch (Exception e1) {
            try {
                fis.close();
            }
            catch (Exception e) {

            }
            return false;
        }

        boolean error = false;
        try {
            byte[] buffer = new byte[4096];
            int len = 0;
            // Each read asks for at most KB (1024) bytes, so a 10 KB file takes ten passes;
            // cancellation is checked after each write, so at most one chunk is written after a
            // cancel.
            while ((len = fis.read(buffer, 0, (int)KB)) != -1) {
                fos.write(buffer, 0, len);
                copiedBytes += len;
                if (cancelled) {
                    error = true;
                    break;
                }
            }
            // a cancel that arrives just before the end of the file also aborts
            if (cancelled) {
                error = true;
            }
        }
        catch (Exception e) {
            error = true;
        }
        finally {
            // A failed close of the output counts as an error, since written data may not have
            // reached storage; a failed input close is ignored.
            try {
                fos.close();
            }
            catch (Exception e) {
                error = true;
            }
            try {
                fis.close();
            }
            catch (Exception e) {

            }
        }

        if (error) {
            return false;
        }

        if (moveFiles) {
            FileUtil.deleteFile(sourceFile.getAbsolutePath());
        }
        return true;
    }

    /**
     * Processes the pairs in order and stops at the first cancel or failure, leaving files copied
     * earlier in place. Always returns null, and every exception is swallowed.
     */
    private Object copyAll() {
        try {
            for (int i = 0; i < files.size(); i++) {
                if (cancelled) {
                    return null;
                }
                currentIndex = i;
                currentName = files.get(i).getName();
                if (!copyFile(files.get(i), targetFiles.get(i))) {
                    // Removes a partly written target; a target skipped as already existing never
                    // reaches here because copyFile returned true for it.
                    targetFiles.get(i).delete();
                    return null;
                }
            }

            // Per-file moves leave the source directories behind. Each selected directory tree is
            // deleted here, but only after every file succeeded and none was skipped as existing.
            if (moveFiles && !skippedExisting) {
                for (File file : sourceFiles) {
                    if (file.isDirectory()) {
                        // The recursive delete goes through FileUtil when document-file access is
                        // used, otherwise through Commons IO.
                        if (FileUtils2.useDocumentFile()) {
                            FileUtil.deleteRecursive(file);
                        }
                        else {
                            FileUtils.deleteDirectory(file);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    private void startCopy() {
        CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
            @Override
            public Object run() {
                return copyAll();
            }

            // Runs after copyAll has returned, whether it finished, was cancelled or failed, and
            // asks listeners to reload the file list.
            @Override
            public void onResult(Object o) {
                FileCopyDialog.this.dismiss();
                NotificationCenter.getInstance().postNotification(FileManagerFragment.ACTION_RELOAD_FILELIST, null);
            }
        });
    }

    /**
     * With currentIndex 2 of 5 files the count reads "3/5", followed by the formatted copied and
     * total sizes; the bar position is copiedBytes in KB units, matching the maximum set in
     * onCreate.
     */
    private void updateProgress() {
        nameView.setText(currentName);
        countView.setText((currentIndex + 1) + "/" + files.size() + ", " + SizeFormatter.formatSize(copiedBytes) + "/" + SizeFormatter.formatSize(totalBytes));
        progressBar.setProgress((int)(copiedBytes / KB));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);

        // Back presses and outside touches cannot close the dialog, so the only way to stop is the
        // cancel button's confirmation, whose OK calls cancel() and so triggers the listener
        // below.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.app_file_copy_dialog);

        nameView = (TextView)findViewById(R.id.textName);
        countView = (TextView)findViewById(R.id.textCount);
        progressBar = (ProgressBar)findViewById(R.id.progBar);
        View cancelView = findViewById(R.id.btnCancel);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only sets the flag; the background loop sees it at its next check and unwinds.
                cancelled = true;
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cancelConfirm = FileCopyDialog.this.getContext().getString(R.string.app_confirm_cancel);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FileCopyDialog.this.getContext());
                alertDialog.setTitle(cancelConfirm);
                alertDialog.setPositiveButton(FileCopyDialog.this.getContext().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {

                        }
                        finally {
                            try {
                                FileCopyDialog.this.cancel();
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                });
                alertDialog.setNegativeButton(FileCopyDialog.this.getContext().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        try {
                            dialog.cancel();
                        }
                        catch (Exception e) {

                        }
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });

        // The maximum is in KB units: for 5 MB (5242880 bytes) it is 5120. It must be set before
        // the first updateProgress.
        progressBar.setMax((int)(totalBytes / KB));
        updateProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Created on the thread running onStart, so the posted updates touch the views there and
        // not on the Timer's own thread.
        final Handler handler = new Handler();

        // A cancelled Timer cannot be reused, so any old one is cancelled and a new one created on
        // each start; the first update comes after 500 ms, then every 500 ms.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileCopyDialog.this.updateProgress();
                    }
                });
            }
        }, 500, 500);
    }

    @Override
    protected void onStop() {
        // Stops progress polling while the dialog is stopped; the background copy is not affected.
        if (timer != null) {
            timer.cancel();
        }
        super.onStop();
    }

    @Override
    public void show() {
        // The copy starts only after super.show() has created the dialog and its views.
        super.show();

        startCopy();
    }
}
