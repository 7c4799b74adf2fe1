/*
 * Shows a folder picker backed by a GDFileListFragment in select mode. On OK it builds a drive URI
 * from the tab's user name and the id on top of the list's path stack, and passes that URI to the
 * listener from the arguments. Unlike the FTP and SMB pickers, no connection test runs, and the
 * dialog closes at once.
 */
package com.priroren.zdownload.filemanager;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priroren.zdownload.R;
import com.priroren.zdownload.widget.BaseDialogFragment;

public class GDSelectDialogFragment extends BaseDialogFragment {

    BaseFileListFragment fileListFragment;
    OnPathSelected pathListener;

    public interface OnPathSelected extends Parcelable {
        void onPathSelected(final String path);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_filemanager_select_layout, null);

        getDialog().setTitle(R.string.app_select_folder);

        try {
            // If there are no arguments or no listener, pathListener stays null, and OK then just
            // closes the dialog.
            pathListener = getArguments().getParcelable("listener");
        } catch (Exception ex) {

        }

        fileListFragment = new GDFileListFragment();
        Bundle args = new Bundle();
        if (null != getArguments())
            args.putAll(getArguments());
        args.putBoolean("select_mode", true);
        // Both flags are set on the copy of the caller's arguments, so they override any caller
        // values for these keys.
        args.putBoolean("launch_setting", true);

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
                    // Dismiss happens first, so the dialog closes even if building the URI throws.
                    // In that case the exception is swallowed and nothing is reported.
                    dismiss();

                    if (null != pathListener) {
                        String accountName = fileListFragment.getTabItem().getUserName();
                        String id = fileListFragment.peekPathStack();
                        // The account name and the top path-stack id are combined into the single
                        // string the listener receives.
                        String driveUri = DriveUtils.buildDriveUri(accountName, id);
                        pathListener.onPathSelected(driveUri);
                    }
                } catch (Exception ex) {
                }
            }
        });

        return view;
    }
}
