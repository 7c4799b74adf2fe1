/*
 * Path preference whose click opens a chooser listing, in order, an optional local entry, Google
 * Drive, each saved SMB server and each saved FTP server. Choosing a row opens the matching picker
 * dialog. The picker's callback stores the chosen path with persistString and shows it through
 * setSummary. setSummary hides user info in smb URIs and shows a message for ftp-blob URIs that no
 * longer resolve. Subclasses can drop the local entry by overriding isLocalAllowed, which moves
 * every later row up by one.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.filemanager.FileManagerServerListActivity;
import com.priroren.zdownload.filemanager.FtpSelectDialogFragment;
import com.priroren.zdownload.filemanager.GDSelectDialogFragment;
import com.priroren.zdownload.filemanager.SmbSelectDialogFragment;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.filemanager.samba.SmbItemRepository;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;

public class ChooseNetworkPathPreference extends WriteablePathPreference {
    public ChooseNetworkPathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Index counts the SMB servers first, then the FTP servers.
    private void selectPathAt(int which) {
        try {
            // Remote picking is gated: while pro-locked, only the pro dialog appears and the
            // stored value stays as it was.
            if (AppUtils.isProLocked()) {
                AppUtils.showProDialog();
                return;
            }
            // For example, with 2 SMB servers, which 0 and 1 open SMB pickers, while which 3 falls
            // through and opens the picker for FTP item 1.
            if (which < SmbItemRepository.getInstance().getItems().size()) {
                SmbItem smbItem = SmbItemRepository.getInstance().getItems().get(which);

                final SmbSelectDialogFragment dialogFragment = new SmbSelectDialogFragment();
                Bundle arguments = new Bundle();
                // The callback reaches the dialog as a Parcelable stored under "listener". It
                // persists and shows the path directly, without the callChangeListener check that
                // the local chooser makes.
                arguments.putParcelable("listener", new SmbSelectDialogFragment.OnSmbPathSelected() {
                    @Override
                    public void onPathSelected(String path) {
                        persistString(path);
                        setSummary(path);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                arguments.putSerializable("item", new FileTabItem(FileTabItem.FileType.SMB, smbItem.title, "smb://" + smbItem.address, smbItem.domain, smbItem.getUsername(), smbItem.getPassword()));
                dialogFragment.setArguments(arguments);
                dialogFragment.show(activityRef.get().getSupportFragmentManager(), null);
            }
            else {
                // Turns the combined index into an FTP index by subtracting the number of SMB
                // servers.
                which = which - SmbItemRepository.getInstance().getItems().size();
                FtpItem ftpItem =  FtpManager.getInstance().getItems().get(which);

                final FtpSelectDialogFragment dialogFragment = new FtpSelectDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putParcelable("listener", new FtpSelectDialogFragment.OnFtpPathSelected() {
                    @Override
                    public void onPathSelected(FtpItem item) {
                        // FTP choices are stored as the URI returned by toBlobUri rather than as a
                        // plain path, and that URI is what setSummary gets.
                        String path = item.toBlobUri();
                        persistString(path);
                        setSummary(path);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                arguments.putSerializable("item", new FileTabItem(ftpItem));
                dialogFragment.setArguments(arguments);
                dialogFragment.show(activityRef.get().getSupportFragmentManager(), null);
            }
        } catch (Exception e) {

        }
    }

    private void openGoogleDrivePicker() {
        try {
            if (AppUtils.isProLocked()) {
                AppUtils.showProDialog();
                return;
            }
            final GDSelectDialogFragment dialogFragment = new GDSelectDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("listener", new GDSelectDialogFragment.OnPathSelected() {
                @Override
                public void onPathSelected(String path) {
                    persistString(path);
                    setSummary(path);
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            });
            // Drive browsing starts from an item with an empty path and no domain or credentials.
            arguments.putSerializable("item", new FileTabItem(FileTabItem.FileType.GD, getContext().getString(R.string.app_filemanager_tab_gd), "", null, null, null));
            dialogFragment.setArguments(arguments);
            dialogFragment.show(activityRef.get().getSupportFragmentManager(), null);
        } catch (Exception e) {

        }
    }

    private void openManualPathDialog() {
        try {
            // Opens the file chooser at currentValue(), passing the foldersOnly, requiresWritable
            // and allowsCreate settings from the class hierarchy.
            final FileChooserDialog dialog = FileChooserDialog.create("", currentValue(), foldersOnly(), requiresWritable(), allowsCreate());

            dialog.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onPathSelected(String path) {
                    // Only here can a change listener veto the choice; the dialog is dismissed
                    // either way.
                    if (callChangeListener(path)) {
                        persistString(path);
                        setSummary(path);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show(activityRef.get().getSupportFragmentManager(), null);
        } catch (Exception e) {

        }
    }

    protected boolean isLocalAllowed() {
        return true;
    }

    @Override
    protected void onClick() {
        // Titles must keep this order, because the click handler below maps row positions back to
        // sources by it.
        ArrayList<String> titles = new ArrayList<>();
        if (isLocalAllowed()) {
            titles.add(getContext().getString(R.string.app_filemanager_tab_local));
        }
        titles.add(getContext().getString(R.string.app_filemanager_tab_gd));

        for(SmbItem item: SmbItemRepository.getInstance().getItems()) {
            titles.add(getContext().getString(R.string.app_filemanager_tab_smb) + " - " + item.toString());
        }
        for (FtpItem item: FtpManager.getInstance().getItems()) {
            titles.add(getContext().getString(R.string.app_filemanager_tab_ftp) + " - " + item.toString());
        }

        if (titles.size() == 0) {
            if (AppUtils.isProLocked()) {
                AppUtils.showProDialog();
            }
            else {
                AppUtils.showToast(getContext(), R.string.app_remote_server_need_add, Toast.LENGTH_SHORT);
                try {
                    Intent intent = new Intent(getContext(), FileManagerServerListActivity.class);
                    FragmentUtil.startActivityWithTransition(getContext(), intent);
                } catch (Exception e) {

                }
            }
            return;
        }

        final String[] list = titles.toArray(new String[titles.size()]);
        new AlertDialog.Builder(getContext()).setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With local allowed, row 0 is local, 1 is Drive and rows from 2 are servers, so
                // which 4 becomes server index 2. Without it, 0 is Drive and servers start at row
                // 1.
                if (isLocalAllowed()) {
                    if (which == 0) {
                        openManualPathDialog();
                    } else if (which == 1) {
                        openGoogleDrivePicker();
                    } else {
                        selectPathAt(which - 2);
                    }
                }
                else {
                    if (which == 0) {
                        openGoogleDrivePicker();
                    } else {
                        selectPathAt(which - 1);
                    }
                }
            }
        }).setCancelable(true).show();
    }

    @Override
    public void setSummary(CharSequence summary2) {
        // Calling toString before the try means a null summary throws out of this method.
        String summary = summary2.toString();

        // Hide password text for smb;
        try {
            // A value with no scheme, such as a plain local path, gives a null scheme. The
            // exception from the comparison lands in the catch, so the text is shown unchanged.
            Uri uri = Uri.parse(summary);
            if (uri.getScheme().equalsIgnoreCase("smb")) {
                summary = FileTabManager.stripUserInfo(summary);
            }
            else
            if (uri.getScheme().equalsIgnoreCase("ftp-blob")) {
                // When an ftp-blob value no longer resolves to an FTP item, only the displayed
                // summary changes to a not-found message; the stored value is left as it is.
                FtpItem ftpItem = FtpItem.fromUri(summary);
                if (ftpItem == null) {
                    summary = getContext().getString(R.string.app_ftp_blob_not_found);
                }
            }

        } catch (Exception e) {

        }
        super.setSummary(summary);
    }
}
