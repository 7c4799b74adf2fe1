/*
 * Dialog that creates a new download group or edits an existing one, taking a name and either a
 * folder under the app download path or a folder chosen in a directory picker. Input listeners
 * call refreshState, which redraws the target path and enables OK only when both the name and the
 * path are non-empty. On OK, save checks that the folder is usable, then writes the group through
 * GroupManager, which persists it and notifies observers.
 */
package com.priroren.zdownload.download.group;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.widget.ActivityDialog;

import java.io.File;

import com.priroren.zdownload.R;

public class GroupEditDialog extends ActivityDialog {
    /**
     * Group being edited, or null when the dialog creates a new one.
     */
    GroupItem item;
    /**
     * Folder picked for non-relative mode; it starts as the download path and is replaced by the
     * edited group's path.
     */
    String selectedPath;

    Button buttonOk;
    EditText editName;
    TextView pathText;
    CheckBox relativeCheck;
    Button pathButton;

    public GroupEditDialog(final Context context, GroupItem item) {
        super(context);
        // Android requires window features to be requested before setContentView, or it throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.item = item;
        this.selectedPath = AppSettings.getInstance().getDownloadPath();

        setContentView(R.layout.app_download_group_edit_dialog);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        buttonOk = (Button)findViewById(R.id.btnOK);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        editName = (EditText) findViewById(R.id.editName);
        pathText = (TextView)findViewById(R.id.textPath);
        relativeCheck = (CheckBox)findViewById(R.id.checkRelativePath);
        pathButton = (Button)findViewById(R.id.btnPath);
        pathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPath();
            }
        });
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                refreshState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshState();
            }
        });
        relativeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshState();
            }
        });

        // Editing fills the fields from the group and relabels OK; a new group defaults to
        // relative mode.
        if (this.item != null) {
            this.selectedPath = this.item.path;
            editName.setText(item.name);
            relativeCheck.setChecked(this.item.use_relative);

            buttonOk.setText(R.string.app_modify);
        } else {
            relativeCheck.setChecked(true);
        }

        // Initial pass so the path label and OK state match the prefilled fields before any input.
        refreshState();
    }

    private void save() {
        String name = editName.getText().toString();
        String rPath = name;
        // Example: download path "/sdcard/Download", name "Movies" and relative checked give
        // "/sdcard/Download/Movies"; when unchecked, the picked folder is used as is.
        String path = relativeCheck.isChecked() ? (AppSettings.getInstance().getDownloadPath() + "/" + name) : selectedPath;

        try {
            File file = new File(path);
            boolean exist = file.exists();
            // If the folder fails the writable check, the dialog stays open with a toast and
            // nothing is stored; a folder that passes but does not yet exist is created.
            if (!FileUtils2.isWritableDir(file)) {
                AppUtils.showToast(getContext(), R.string.app_download_group_cannot_make_folder, Toast.LENGTH_LONG);
                return;
            } else if (!exist) {
                FileUtil.makeDirs(file.getAbsolutePath());
            }

            // An existing group is updated in place and swapped in by its uuid; a new group gets a
            // fresh uuid and color 0.
            if (this.item != null) {
                this.item.name = name;
                this.item.r_path = rPath;
                this.item.path = selectedPath;
                this.item.use_relative = relativeCheck.isChecked();

                GroupManager.getInstance().replaceGroup(this.item.uuid, this.item);
            } else {
                GroupItem item = new GroupItem(name, 0, rPath, selectedPath, relativeCheck.isChecked());
                GroupManager.getInstance().addGroup(item);
            }
            this.dismiss();
        } catch (Exception e) {
            AppUtils.showToast(getContext(), R.string.app_download_group_cannot_make_folder, Toast.LENGTH_LONG);
        }
    }

    private void pickPath() {
        try {
            // The picker starts in the current selection, or in the download path when nothing is
            // selected.
            final FileChooserDialog chooser = FileChooserDialog.create("", this.selectedPath != null && !this.selectedPath.isEmpty() ? this.selectedPath : AppSettings.getInstance().getDownloadPath(), true, false, false);
            chooser.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
                @Override
                public void onPathSelected(String filePath) {
                    selectedPath = filePath;

                    refreshState();
                    chooser.dismiss();
                }

                @Override
                public void onCancel() {
                    chooser.dismiss();
                }
            });
            // The host activity must be a FragmentActivity; any exception is swallowed, so the
            // picker simply does not appear.
            chooser.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "");
        } catch (Exception e) {
        }
    }

    private void refreshState() {
        String path;

        // In relative mode the path follows the typed name, and the picker button is disabled.
        if (relativeCheck.isChecked()) {
            path = AppSettings.getInstance().getDownloadPath() + "/" + editName.getText().toString();
            pathButton.setEnabled(false);
        } else {
            path = this.selectedPath;
            pathButton.setEnabled(true);
        }

        pathText.setText(path);

        // Reads the displayed path back, so OK stays disabled until a name is typed and a path is
        // shown.
        boolean ok = editName.getText().toString().length() > 0 && pathText.getText().toString().length() > 0;

        buttonOk.setEnabled(ok);
    }
}
