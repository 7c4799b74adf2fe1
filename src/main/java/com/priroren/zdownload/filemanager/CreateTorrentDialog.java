/*
 * Shows a dialog that builds a .torrent file from a given list of files. The constructor wires up
 * the buttons and pre-fills the file name, creator, comment and trackers. Creator, comment and
 * trackers come from values stored in PreferenceStore, with built-in fallbacks. The save folder
 * lives in the "torrent_create_dir" app setting, which chooseSaveDir writes and refreshSavePath
 * copies into the label. Pressing OK runs createTorrent2, which validates the input and saves the
 * non-empty fields. It then builds the torrent in the background while a Timer polls hash progress
 * into a progress dialog. When done it reloads file lists, offers to seed, and closes both
 * dialogs.
 */
package com.priroren.zdownload.filemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.browser.FileManagerFragment;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.widget.ActivityDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class CreateTorrentDialog extends ActivityDialog {

    /**
     * Source files in the order they were passed in; that order is kept in the path array given to
     * the torrent builder and decides which file names the default torrent.
     */
    ArrayList<File> files;
    /**
     * Stays null when the context is not a FragmentActivity; chooseSaveDir then fails inside its
     * own try and does nothing.
     */
    WeakReference<FragmentActivity> activityRef2;
    /**
     * Tracker list offered when no non-empty tracker text is stored; it is shown one per line,
     * joined with CRLF.
     */
    public static String []DEFAULT_TRACKERS = new String[]{ "udp://tracker.openbittorrent.com:80/announce", "udp://tracker.publicbt.com:80/announce"};

    public CreateTorrentDialog(Context context, ArrayList<File> files) {
        super(context);
        this.files = files;
        try {
            // The cast is wrapped so a plain Context still builds the dialog; only the folder
            // picker depends on this reference.
            activityRef2 = new WeakReference<FragmentActivity>( (FragmentActivity)context );
        } catch (Exception e) {
        }

        // Dims the screen behind the dialog to 80 percent; together with the outside-touch
        // setting, the dialog closes only through its buttons or back.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);
        setTitle(R.string.app_torrent_create_title);
        setContentView(R.layout.app_torrent_create_dialog);

        Button btnSelectFolder = (Button)findViewById(R.id.btnSelectFolder);
        EditText textFileName = (EditText)findViewById(R.id.editFileName);
        EditText textCreator = (EditText)findViewById(R.id.editCreator);
        EditText textComment = (EditText)findViewById(R.id.editComment);
        EditText textTrackers = (EditText)findViewById(R.id.editTrackers);
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        Button btnOK = (Button)findViewById(R.id.btnOK);

        btnSelectFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseSaveDir();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createTorrent2();
            }
        });

        // The default name gets a .torrent suffix; with an empty file list it is just ".torrent".
        textFileName.setText( getDefaultName() + ".torrent" );
        String creator = PreferenceStore.getString(getContext(), "create_torrent_creator", getContext().getString(R.string.app_name) );
        // A stored value that is an empty string falls back to the app name, not just a missing
        // key.
        textCreator.setText(creator.isEmpty() ? getContext().getString(R.string.app_name) : creator );
        String comment = PreferenceStore.getString(getContext(), "create_torrent_comment", "");
        textComment.setText( comment );
        String trackers = PreferenceStore.getString(getContext(), "create_torrent_trackers", StringUtils.join(DEFAULT_TRACKERS, "\r\n") );
        // The same empty-string fallback applies to trackers; the joined defaults give one URL per
        // line in the text box.
        textTrackers.setText(trackers.isEmpty() ? StringUtils.join(DEFAULT_TRACKERS, "\r\n") : trackers );

        refreshSavePath();
    }

    /**
     * One file names the torrent after itself; several name it after the first file's parent
     * folder, so /sd/Movies/a.mkv and /sd/Movies/b.mkv give "Movies". If there is no parent,
     * getName on null throws and the first file's own name is used.
     */
    private String getDefaultName() {
        if (files == null || files.size() == 0) {
            return "";
        }
        try {
            if (files.size() == 1) {
                return files.get(0).getName();
            } else {
                return files.get(0).getParentFile().getName();
            }
        } catch (Exception e) {
            return files.get(0).getName();
        }
    }

    /**
     * Reads every field from the views at click time, so the save path comes from the label that
     * refreshSavePath last filled.
     */
    private void createTorrent2() {
        TextView textSavePath = (TextView)findViewById(R.id.textSavePath);
        EditText textFileName = (EditText)findViewById(R.id.editFileName);
        EditText textCreator = (EditText)findViewById(R.id.editCreator);
        EditText textComment = (EditText)findViewById(R.id.editComment);
        EditText textTrackers = (EditText)findViewById(R.id.editTrackers);
        CheckBox checkPrivate = (CheckBox)findViewById(R.id.checkPrivate);

        final String savePath = textSavePath.getText().toString();
        String fileName = textFileName.getText().toString();
        final String creator = textCreator.getText().toString();
        final String comment = textComment.getText().toString();
        String trackerStr = textTrackers.getText().toString();
        final boolean isPrivate = checkPrivate.isChecked();

        // Aborts with a toast when the folder is empty or not writable; nothing is saved to
        // preferences on this path.
        if (savePath.isEmpty() || !new File(savePath).canWrite() ) {
            AppUtils.showToast(getContext(), R.string.app_torrent_create_save_path_error, Toast.LENGTH_SHORT);
            return;
        }
        if (fileName.isEmpty() ) {
            textFileName.requestFocus();
            AppUtils.showToast(getContext(), R.string.app_torrent_create_filename_empty, Toast.LENGTH_SHORT);
            return;
        }
        // Only non-empty values are stored, so clearing a field leaves the earlier stored value
        // for next time.
        if (!creator.isEmpty()) {
            PreferenceStore.putString(getContext(), "create_torrent_creator", creator);
        }
        if (!comment.isEmpty()) {
            PreferenceStore.putString(getContext(), "create_torrent_comment", comment);
        }
        if (!trackerStr.isEmpty()) {
            PreferenceStore.putString(getContext(), "create_torrent_trackers", trackerStr);
        }

        int i = 0;
        final String []paths = new String[files.size()];
        for  (File f : files) {
            paths[i++] = f.getAbsolutePath();
        }
        try {
            // Removes CRs so CRLF and LF input split alike; StringUtils.split also merges empty
            // tokens, so "a\r\n\r\nb" becomes ["a","b"] and blank lines add no tracker.
            trackerStr = trackerStr.replaceAll("\r", "");
        } catch (Exception e) {
        }
        final String []trackers = StringUtils.split(trackerStr, "\n");
        final String finalFileName = fileName;
        // Not cancelable, so the user cannot close it while hashing runs; it is closed only in
        // onResult's finally block.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setTitle(R.string.app_torrent_create_processing_piece_hashes);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.show();
        final Timer timer = new Timer();
        // Starts after 500 ms and then every 500 ms, copying the current and total piece-hash
        // counts from Torrent into the bar.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                progress.setProgress(Torrent.getInstance().getCurrentHashCountForCreateTorrent());
                progress.setMax(Torrent.getInstance().getTotalHashCountForCreateTorrent());
            }
        }, 500, 500);
        CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {

            @Override
            public Object run() {
                // Runs off the main thread; the output file is the chosen folder joined with the
                // typed name by "/".
                return Torrent.getInstance().createTorrent(savePath + "/" + finalFileName, paths, trackers, null, comment, creator, isPrivate);
            }

            // A null result fails the length call and an empty string throws on purpose; both lead
            // to the failure toast.
            @Override
            public void onResult(Object result) {
                try {
                    final String torrentPath = (String)result;
                    if (torrentPath.length() == 0) {
                        throw new Exception();
                    }
                    // Posts two reload notifications so file lists showing the save folder pick up
                    // the new .torrent.
                    NotificationCenter.getInstance().postNotification(FileManagerFragment.ACTION_RELOAD_FILELIST, null );
                    NotificationCenter.getInstance().postNotification("NOTI_RELOAD_FILELISTBaseFileListFragment", null );
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.app_torrent_create_done_and_confirm_seed);
                    // Yes passes the new .torrent path and its folder to
                    // Torrent.uploadTorrentFile; No just closes.
                    builder.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Torrent.getInstance().uploadTorrentFile(torrentPath, savePath);
                        }
                    });
                    builder.setNegativeButton(R.string.app_no, null);
                    builder.create().show();
                } catch (Exception e) {
                    AppUtils.showToast(getContext(), R.string.app_torrent_create_failed, Toast.LENGTH_SHORT);
                } finally {
                    try {
                        // Runs on success and failure alike; the confirm dialog is already shown,
                        // so closing this dialog does not hide it.
                        dismiss();
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                    // Stops the polling timer after every outcome; without this its thread would
                    // keep updating a closed progress dialog.
                    try {timer.cancel(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Opens the folder picker at the stored folder, or at the default download folder if the
     * stored one no longer exists; any failure, including a null activity, is ignored.
     */
    private void chooseSaveDir() {
        try {
            String dir = AppSettings.getStringPref("torrent_create_dir", AppSettings.getDefaultDownloadDir() );
            dir = new File(dir).exists() ? dir : AppSettings.getDefaultDownloadDir();
            final FileChooserDialog chooser = FileChooserDialog.create("", dir, true, true, false);
            chooser.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {

                @Override
                public void onCancel() {
                    chooser.dismiss();
                }

                @Override
                public void onPathSelected(String path) {
                    // The chosen path is stored first and then read back by refreshSavePath, so
                    // the setting and the label stay the same value.
                    AppSettings.setStringPref("torrent_create_dir", path);
                    refreshSavePath();
                    chooser.dismiss();
                }
            });
            chooser.show( activityRef2.get().getSupportFragmentManager() , "");
        } catch (Exception e) {
        }
    }

    /**
     * Reads the setting again on each call, defaulting to the app's download folder.
     */
    private void refreshSavePath() {
        TextView textSavePath = (TextView)findViewById(R.id.textSavePath);
        textSavePath.setText(AppSettings.getStringPref("torrent_create_dir", AppSettings.getDefaultDownloadDir() ));
    }
}
