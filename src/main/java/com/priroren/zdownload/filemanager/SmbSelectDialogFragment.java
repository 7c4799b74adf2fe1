/*
 * Lets the user choose an SMB folder in a dialog that embeds a FileBrowserFragment in select mode,
 * and reports the folder only after listing it succeeds. OK is refused at the root. Otherwise
 * SmbTestTask builds a URL from the tab's path, domain, user name and password through
 * FileTabManager.addCredentials, and lists that location on the thread pool. On success it closes
 * the picker and passes the same URL to the listener from the arguments. On failure it shows the
 * exception text as a toast.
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
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.widget.BaseDialogFragment;

import jcifs.smb.SmbFile;

public class SmbSelectDialogFragment extends BaseDialogFragment {

    BaseFileListFragment fileListFragment;
    OnSmbPathSelected pathListener;

    public interface OnSmbPathSelected extends Parcelable {
        void onPathSelected(final String path);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_filemanager_select_layout, null);

        getDialog().setTitle(R.string.app_select_folder);

        try {
            // With no listener in the arguments, a successful test just closes the picker.
            pathListener = getArguments().getParcelable("listener");
        } catch (Exception ex) {

        }

        fileListFragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putAll(getArguments());
        // The list fragment gets the caller's arguments plus select_mode set to true.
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
                    // The root offers no folder to select, so OK stops here with a toast and no
                    // test starts.
                    if (fileListFragment.isAtRoot()) {
                        AppUtils.showToast(getActivity(), R.string.app_filemanager_cannot_selected_root, Toast.LENGTH_SHORT);
                        return;
                    }

                    if (null != testTask)
                        testTask.cancel(true);

                    ProgressDialog progressDialog = new ProgressDialog(SmbSelectDialogFragment.this.getContext());
                    progressDialog.setMessage(SmbSelectDialogFragment.this.getContext().getString(R.string.app_smb_test));
                    // Closing the progress dialog, by the user or by onPostExecute, cancels and
                    // clears the task.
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

                    testTask = new SmbTestTask(fileListFragment.getTabItem(), progressDialog);
                    testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                }
            }
        });
        return view;
    }

    SmbTestTask testTask;

    class SmbTestTask extends AsyncTask<Void, Void, Exception> {
        ProgressDialog progressDialog;
        FileTabItem fileTab;
        String smbUrl;

        SmbTestTask(final FileTabItem tabItem, final ProgressDialog progressDialog) {
            this.fileTab = tabItem;
            this.progressDialog = progressDialog;

            // Built once on the UI thread when the task is created, from the folder currently
            // shown. The same string is both tested and reported.
            this.smbUrl = FileTabManager.addCredentials(tabItem.getPath(), tabItem.getDomain(), tabItem.getUserName(), tabItem.getPassword());
        }

        private Exception testConnection() {
            try {
                SmbFile smbFile = new SmbFile(smbUrl);
                // Listing the folder is the test: any failure to connect, log in or read throws,
                // and that exception becomes the result.
                smbFile.list();
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex;
            }

            // Null tells onPostExecute the folder is reachable.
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
                    // Success closes the picker itself before the listener gets the URL.
                    dismiss();
                    if (null != pathListener)
                        pathListener.onPathSelected(smbUrl);
                } else {
                    // The picker stays open, so the user can pick another folder and retry.
                    AppUtils.showToast(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                }
            } catch (Exception ex) {
            }
        }
    }
}
