/*
 * Shows a dialog for adding or editing a saved SMB server. OK reads the fields into a candidate
 * SmbItem and shows a progress dialog. It then runs ConnectTask on the thread-pool executor, which
 * tries to list the share. On success the dialog closes and the item is upserted into
 * SmbItemRepository; on failure a toast shows the error and the dialog stays open. Dismissing the
 * progress dialog cancels the task.
 */
package com.priroren.zdownload.filemanager.samba;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.ActivityDialog;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbItemDialog extends ActivityDialog {
    ConnectTask connectTask;
    SmbItem smbItem;
    boolean editMode;

    public SmbItemDialog(Context context, SmbItem smbItem, boolean editMode) {
        super(context);

        this.smbItem = smbItem;
        // Edit mode needs an existing item, so a null item always opens as "add".
        this.editMode = (this.smbItem != null) && editMode;
    }

    /**
     * Returns the failure instead of throwing, or null when listing succeeds. It runs on the
     * background thread because the listing does network I/O.
     */
    private Exception testConnection(SmbItem s) {
        try {
            String address = "smb://";
            address += s.getAddress();
            // The URL is made to end in exactly one "/", since jcifs treats only slash-terminated
            // URLs as directories that can be listed.
            address = StringUtils2.trimTrailingRepeats(address, "/") + "/";
            SmbFile smbFile;
            // An empty user name connects anonymously. An empty domain is passed as null.
            if (s.getUsername().isEmpty()) {
                smbFile = new SmbFile(address, NtlmPasswordAuthentication.ANONYMOUS);
            } else {
                String domain = (s.domain == null || s.domain.isEmpty()) ? null : s.domain;
                smbFile = new SmbFile(address, new NtlmPasswordAuthentication(domain, s.getUsername(), s.getPassword()));
            }
            smbFile.listFiles(); // Only check if we can list files
        }
        catch (Exception e) {
            e.printStackTrace();
            return e;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manage the window flags
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(false);

        setContentView(R.layout.app_smb_edit_dialog);
        setTitle((!this.editMode) ? R.string.app_smb_add : R.string.app_smb_edit);

        View btnCancel = findViewById(R.id.btnCancel);
        View btnOK = findViewById(R.id.btnOK);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView editTitle = (TextView) findViewById(R.id.editTitle);
                TextView editAddress = (TextView) findViewById(R.id.editAddress);
                TextView domain = (TextView) findViewById(R.id.editDomain);
                TextView editUserName = (TextView) findViewById(R.id.editUserName);
                TextView editPassword = (TextView) findViewById(R.id.editPassword);

                String title = editTitle.getText().toString();
                String address = editAddress.getText().toString();
                String domainText = domain.getText().toString();
                String username = editUserName.getText().toString();
                String password = editPassword.getText().toString();
                // An empty address makes OK do nothing, with no message, and the dialog stays
                // open.
                if (address.length() == 0) // Require address field
                    return;

                SmbItem pi = smbItem;
                if (pi == null) {
                    pi = new SmbItem(title, address, domainText, username, password);
                }
                else {
                    // When editing, a copy is changed so the original keeps its values until the
                    // test passes. The copy keeps the original id, so it stays equal to the stored
                    // entry.
                    pi = new SmbItem(smbItem);
                    pi.title = title;
                    pi.address = address;
                    pi.domain = domainText;
                    pi.username = username;
                    pi.password = password;
                }
                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getContext().getString(R.string.app_smb_test));
                // This listener also runs when onPostExecute dismisses the progress dialog, so it
                // clears connectTask after a normal finish too. Errors such as a null task are
                // swallowed.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            connectTask.cancel(true);
                            connectTask = null;
                        }catch (Exception exception) {}
                    }
                });
                progressDialog.show();
                connectTask = new ConnectTask(pi, progressDialog);
                // The thread-pool executor lets the test run alongside other AsyncTasks instead of
                // waiting on the serial executor.
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        TextView editTitle = (TextView) findViewById(R.id.editTitle);
        TextView editAddress = (TextView) findViewById(R.id.editAddress);
        TextView editDomain = (TextView) findViewById(R.id.editDomain);
        TextView editUserName = (TextView) findViewById(R.id.editUserName);
        TextView editPassword = (TextView) findViewById(R.id.editPassword);

        // Prefills the fields when an item is given, for edit as well as a preset add.
        if (this.smbItem != null) {
            editTitle.setText(this.smbItem.title);
            editAddress.setText(this.smbItem.address);
            editDomain.setText(this.smbItem.domain);
            editUserName.setText(this.smbItem.username);
            editPassword.setText(this.smbItem.password);
        }
    }

    class ConnectTask extends AsyncTask<Void, Void, Exception> {
        SmbItem item;
        ProgressDialog dialog;

        ConnectTask(SmbItem item, ProgressDialog dialog) {
            // The task tests and saves its own copy, so the item it upserts is the one that was
            // tested.
            this.item = new SmbItem(item);
            this.dialog = dialog;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return testConnection(this.item);
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            try {
                // The progress dialog is closed first. Only a successful test closes this dialog
                // and saves the item.
                this.dialog.dismiss();
                if (e == null) {
                    dismiss();
                    SmbItemRepository.getInstance().upsert(this.item);
                }
                else
                    AppUtils.showToast(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
            }
            catch (Exception exception) {}
        }
    }
}
