/*
 * Lets the user pick an FTP folder in a dialog that embeds a FileManagerFragment2 in select mode,
 * then checks that the folder accepts uploads before reporting it. Pressing OK shows a progress
 * dialog and runs FtpTestTask on the thread pool. The task connects, stores and deletes a probe
 * file, and returns either null or the exception. On success the picker closes and the listener
 * from the arguments receives the tab's FtpItem, with init_dir set to the browsed path. On failure
 * the exception message is shown as a toast and the picker stays open.
 */
package com.priroren.zdownload.filemanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.widget.BaseDialogFragment;

import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FtpSelectDialogFragment extends BaseDialogFragment {

    BaseFileListFragment fileListFragment;
    OnFtpPathSelected pathListener;

    /**
     * Parcelable so the listener can travel in the arguments bundle under the "listener" key.
     */
    public interface OnFtpPathSelected extends Parcelable {
        void onPathSelected(final FtpItem item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_filemanager_select_layout, null);

        getDialog().setTitle(R.string.app_select_folder);

        try {
            // With no arguments or no listener, pathListener stays null, and a successful test
            // then only closes the dialog.
            pathListener = getArguments().getParcelable("listener");
        } catch (Exception ex) {

        }

        fileListFragment = new FileManagerFragment2();
        Bundle args = new Bundle();
        // The caller's arguments are copied so the list fragment sees them too, with select_mode
        // forced on.
        if (null != getArguments())
            args.putAll(getArguments());
        args.putBoolean("select_mode", true);
        fileListFragment.setArguments(args);

        getChildFragmentManager().beginTransaction().replace(R.id.layoutFrame, fileListFragment).commit();

        View cancelButton = view.findViewById(R.id.btnCancel);
        View okButton = view.findViewById(R.id.btnOK);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An earlier test still running is cancelled, so only the latest OK press can
                    // report back.
                    if (null != testTask)
                        testTask.cancel(true);

                    ProgressDialog progressDialog = new ProgressDialog(FtpSelectDialogFragment.this.getContext());
                    progressDialog.setMessage(FtpSelectDialogFragment.this.getContext().getString(R.string.app_smb_test));
                    // Dismissing the progress dialog, whether by the user or by onPostExecute,
                    // cancels the task and clears the field.
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            try {
                                testTask.cancel(true);
                                testTask = null;
                            } catch (Exception ex) {

                            }
                        }
                    });
                    progressDialog.show();

                    // The tab item is taken when OK is pressed, so the test runs against the
                    // connection the list is showing at that moment.
                    testTask = new FtpTestTask(fileListFragment.getTabItem(), progressDialog);
                    testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                }
            }
        });
        return view;
    }

    FtpTestTask testTask;

    class FtpTestTask extends AsyncTask<Void, Void, Exception> {
        ProgressDialog progressDialog;
        FileTabItem fileTab;

        FtpTestTask(final FileTabItem ftpItem, final ProgressDialog progressDialog) {
            this.fileTab = ftpItem;
            this.progressDialog = progressDialog;
        }

        private Exception testConnection() {
            FTPClient ftpClient = null;

            try {
                ftpClient = fileTab.connectFtp(true);

                try {
                    // Builds the probe file's remote path inside the currently browsed folder.
                    String remoteSampleFile = StringUtils2.trimTrailingRepeats(fileTab.getPath(), "/") + "/" + "zetatorrent_temp.tmp";
                    boolean canWrite = false;
                    OutputStream outputStream = null;
                    try {
                        // Commons Net returns null here when the server refuses to open the
                        // upload, which leaves canWrite false.
                        outputStream = ftpClient.storeFileStream(remoteSampleFile);
                    } catch (Exception ex) {

                    }

                    // the upload is only closed and completed when it was started
                    if (null != outputStream) {
                        canWrite = true;

                        try {
                            outputStream.close();
                        } catch (Exception ex) {

                        }

                        try {
                            // The stream must be closed before completePendingCommand, which then
                            // reads the server's final reply. Only a confirmed transfer counts as
                            // writable.
                            canWrite = ftpClient.completePendingCommand();
                        } catch (Exception ex) {
                            canWrite = false;
                        }
                    }

                    if (canWrite) {
                        try {
                            // Removes the probe file. A failed delete does not fail the test.
                            ftpClient.deleteFile(remoteSampleFile);
                        } catch (Exception ex) {

                        }
                    } else {
                        // Any refused or unconfirmed upload becomes this exception, and its
                        // message becomes the toast text.
                        throw new Exception("Permission denied.");
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex;
            } finally {
                try {
                    if (null != ftpClient) {
                        // Runs for every outcome. If connectFtp threw, ftpClient is still null and
                        // nothing is disconnected.
                        ftpClient.disconnect();
                    }
                } catch (Exception ex) {

                }
            }

            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            return testConnection();
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            try {
                progressDialog.dismiss();

                if (null == e) {
                    // Success closes the whole picker, not only the progress dialog.
                    dismiss();
                    if (null != pathListener) {
                        // The folder the user browsed to is stored as the item's initial directory
                        // before the item is handed over.
                        fileTab.ftp.init_dir = fileListFragment.getCurrentPath();
                        pathListener.onPathSelected(fileTab.ftp);
                    }
                } else {
                    // The picker stays open on failure, so the user can choose another folder and
                    // press OK again.
                    AppUtils.showToast(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }
            } catch (Exception ex) {
            }
        }
    }
}
