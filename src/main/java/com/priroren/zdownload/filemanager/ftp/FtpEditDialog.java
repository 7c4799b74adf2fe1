/*
 * Dialog for adding or editing one FTP server entry. onCreate binds the layout's fields and fills
 * the encoding spinner, then populateFields copies an existing FtpItem into the controls. Pressing
 * OK runs saveItem, which builds a new FtpItem from the controls and starts ConnectionTestTask on
 * the thread pool behind a progress dialog. The task connects in the background and, only on
 * success, hands the item to FtpManager and closes this dialog. Dismissing the progress dialog
 * cancels the running task and clears connectionTask.
 */
package com.priroren.zdownload.filemanager.ftp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.ActivityDialog;

import org.apache.commons.net.ftp.FTPClient;

public class FtpEditDialog extends ActivityDialog {
    /**
     * Runs the connection test off the UI thread and applies its outcome on the UI thread; item is
     * the entry freshly built by saveItem and dialog is the progress dialog it must close.
     */
    class ConnectionTestTask extends AsyncTask<Void, Void, Exception> {
        FtpItem item;
        ProgressDialog dialog;

        ConnectionTestTask(FtpItem item, ProgressDialog dialog) {
            this.item = item;
            this.dialog = dialog;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            // The returned exception, or null on success, becomes the argument of onPostExecute.
            return testConnection(this.item);
        }

        @Override
        protected void onPostExecute(Exception err) {
            super.onPostExecute(err);
            // Any exception here is logged and shown to the user where possible.
            try {
                // Dismissing first fires CancelTaskOnDismiss, which clears connectionTask; the
                // cancel it calls has no effect on a task that has already finished.
                this.dialog.dismiss();
                if (err == null) {
                    // On success the tested values are copied into an existing entry, FtpManager
                    // saves the item, either replacing the entry with the same id or appending it,
                    // and the edit dialog then closes.
                    if (FtpEditDialog.this.ftpItem != null) {
                        // In edit mode ftpItem is the object taken from FtpManager's list, so
                        // updating it in place means that same object is what gets saved.
                        FtpEditDialog.this.ftpItem.copyFrom(this.item);
                        this.item = FtpEditDialog.this.ftpItem;
                    }
                    FtpManager.getInstance().saveItem(this.item);
                    FtpEditDialog.this.dismiss();
                    return;
                }
                // On failure the edit dialog stays open with its fields intact, so the user can
                // correct them and press OK again.
                AppUtils.showToast(FtpEditDialog.this.getContext(), err.getLocalizedMessage(), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    AppUtils.showToast(FtpEditDialog.this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                } catch (Exception ignored) {
                }
            }
        }
    }

    RadioButton activeModeRadio;
    /**
     * Set while a test is running; CancelTaskOnDismiss sets it back to null.
     */
    ConnectionTestTask connectionTask;
    ArrayAdapter<String> encodingAdapter;
    RadioButton explicitRadio;
    /**
     * Entry being edited, or null when adding; it is only written to after a successful test.
     */
    FtpItem ftpItem;
    TextView hostView;
    RadioButton implicitRadio;
    /**
     * Chooses the edit or add title in onCreate; the constructor forces it false when no item is
     * given.
     */
    boolean isEditMode;
    RadioButton passiveModeRadio;
    TextView passwordView;
    TextView portView;
    AppCompatSpinner encodingSpinner;
    AppCompatCheckBox ftpsCheckBox;
    TextView titleView;
    TextView usernameView;

    /**
     * Attached to the progress dialog so that closing it, whether by the user or by onPostExecute,
     * stops a pending test; failures such as a null task are ignored.
     */
    class CancelTaskOnDismiss implements DialogInterface.OnDismissListener {
        CancelTaskOnDismiss() {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                FtpEditDialog.this.connectionTask.cancel(true);
                FtpEditDialog.this.connectionTask = null;
            } catch (Exception e) {
            }
        }
    }

    public FtpEditDialog(Context context, FtpItem item, boolean isEditMode) {
        super(context);
        this.ftpItem = item;
        this.isEditMode = this.ftpItem != null && isEditMode;
    }

    // Connects and lists the root to check the settings; returns the error or null
    private Exception testConnection(FtpItem item) {
        Exception exception = null;
        FTPClient client = null;
        try {
            // A null listing is treated as a failure even when no exception was thrown.
            client = new FileTabItem(item).connectFtp(true);
            if(client.listFiles() == null) {
                exception = new Exception("Connection Error");
            }
            return exception;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            // The client is disconnected on both success and failure, and errors from
            // disconnecting are discarded so they cannot replace the result.
            if(client != null) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    private void populateFields() {
        // New entries start in passive mode with explicit FTPS selected.
        if(this.ftpItem == null) {
            this.passiveModeRadio.setChecked(true);
            this.explicitRadio.setChecked(true);
            return;
        }
        if(this.ftpItem.title != null) {
            this.titleView.setText(this.ftpItem.title);
        }
        if(this.ftpItem.host != null) {
            this.hostView.setText(this.ftpItem.host);
        }
        this.portView.setText(this.ftpItem.port + "");
        this.activeModeRadio.setChecked(this.ftpItem.active_mode);
        this.passiveModeRadio.setChecked(!this.ftpItem.active_mode);
        this.ftpsCheckBox.setChecked(this.ftpItem.ftp_tls);
        this.implicitRadio.setChecked(this.ftpItem.implicit);
        this.explicitRadio.setChecked(!this.ftpItem.implicit);
        this.usernameView.setText(this.ftpItem.username);
        this.passwordView.setText(this.ftpItem.password);
        // The stored encoding is a value, not a display name, so its index is looked up in the
        // values array, which must line up with the names array used by the spinner adapter; when
        // nothing matches, the spinner keeps its current selection.
        if (!this.ftpItem.getEncoding().isEmpty()) {
            String encoding = this.ftpItem.getEncoding();
            String[] items = getContext().getResources().getStringArray(com.priroren.zdownload.R.array.app_ftp_char_encoding_values);
            for (int i = 0 ; i < items.length ; ++i) {
                if (encoding.equals(items[i])){
                    encodingSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void setupEncodingSpinner() {
        String[] encodingName = getContext().getResources().getStringArray(
                com.priroren.zdownload.R.array.app_ftp_char_encoding);
        // The adapter shows display names; saveItem and populateFields map spinner positions to
        // the parallel values array.
        this.encodingAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,  encodingName);
        this.encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.encodingSpinner.setAdapter(this.encodingAdapter);
    }

    private void saveItem() {
        // An empty or blank host makes OK do nothing, and no message is shown.
        if(!this.hostView.getText().toString().trim().isEmpty()) {
            int port = 0;
            try {
                port = Integer .valueOf(this.portView.getText().toString()).intValue();
            } catch (Exception e) {
            }
            // A missing, non-numeric or out-of-range port falls back to a standard port: for
            // example "abc" or "70000" gives 990 with FTPS checked and 21 otherwise.
            if(port <= 0 || port > 65535) {
                if(this.ftpsCheckBox.isChecked()) {
                    port = 990;
                } else {
                    port = 21;
                }
            }
            String encodingValue = null;
            try {
                // If the selected position has no matching entry in the values array,
                // encodingValue stays null.
                encodingValue = getContext().getResources().getStringArray(com.priroren.zdownload.R.array.app_ftp_char_encoding_values)[this.encodingSpinner.getSelectedItemPosition()];
            } catch (Exception e) {
            }
            FtpItem item = new FtpItem(
                    this.titleView.getText().toString().trim(),
                    this.hostView.getText().toString().trim(),
                    port, this.usernameView.getText().toString().trim(),
                    this.passwordView.getText().toString().trim(),
                    null, this.activeModeRadio.isChecked(),
                    2, encodingValue,
                    this.ftpsCheckBox.isChecked(),
                    this.implicitRadio.isChecked());
            // In edit mode the existing object is overwritten only after the test succeeds.
            ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getContext().getString(com.priroren.zdownload.R.string.app_smb_test));
            dialog.setOnDismissListener(new CancelTaskOnDismiss());
            dialog.show();
            this.connectionTask = new ConnectionTestTask(item, dialog);
            // Running on the thread pool lets this test run alongside other AsyncTasks instead of
            // queueing behind them.
            this.connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private void updateFtpsOptions() {
        // The implicit/explicit choice only applies with FTPS, so both radios follow the checkbox.
        this.implicitRadio.setEnabled(this.ftpsCheckBox.isChecked());
        this.explicitRadio.setEnabled(this.ftpsCheckBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = 2;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        // Touches outside the dialog do not close the form, so typed values are not lost by
        // accident.
        setCanceledOnTouchOutside(false);
        setContentView(com.priroren.zdownload.R.layout.app_ftp_edit_dialog);
        int titleId = this.isEditMode ? com.priroren.zdownload.R.string.app_ftp_edit : com.priroren.zdownload.R.string.app_ftp_add;
        setTitle(titleId);
        View btnCancel = findViewById(com.priroren.zdownload.R.id.btnCancel);
        View btnOK = findViewById(com.priroren.zdownload.R.id.btnOK);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without building or saving anything.
                FtpEditDialog.this.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FtpEditDialog.this.saveItem();
            }
        });
        this.titleView = (TextView) findViewById(com.priroren.zdownload.R.id.editTitle);
        this.hostView = (TextView) findViewById(com.priroren.zdownload.R.id.editHost);
        this.portView = (TextView) findViewById(com.priroren.zdownload.R.id.editPort);
        this.activeModeRadio = (RadioButton) findViewById(com.priroren.zdownload.R.id.radioTransferModeActive);
        this.passiveModeRadio = (RadioButton) findViewById(com.priroren.zdownload.R.id.radioTransferModePassive);
        this.usernameView = (TextView) findViewById(com.priroren.zdownload.R.id.editUserName);
        this.passwordView = (TextView) findViewById(com.priroren.zdownload.R.id.editPassword);
        this.encodingSpinner = (AppCompatSpinner) findViewById(com.priroren.zdownload.R.id.spinnerEncoding);
        this.ftpsCheckBox = (AppCompatCheckBox) findViewById(com.priroren.zdownload.R.id.checkUseFtps);
        this.implicitRadio = (RadioButton) findViewById(com.priroren.zdownload.R.id.radioEncImplicit);
        this.explicitRadio = (RadioButton) findViewById(com.priroren.zdownload.R.id.radioEncExplicit);
        // Keeps the implicit and explicit radios enabled only while FTPS is checked.
        this.ftpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                FtpEditDialog.this.updateFtpsOptions();
            }
        });
        // Order matters: the adapter must be set before populateFields selects an encoding, and
        // updateFtpsOptions sets the initial enabled state, which the checkbox listener keeps
        // current if populateFields changes the checkbox.
        setupEncodingSpinner();
        updateFtpsOptions();
        populateFields();
    }
}
