package com.priroren.zdownload.filemanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.BaseDialogFragment;

import java.io.File;

/**
 * Local folder chooser. It hosts the local file page in select mode and hands the folder shown
 * when OK is tapped to its listener. The listener dismisses the dialog itself; without a listener
 * the buttons just close it.
 */
public class FileChooserDialog extends BaseDialogFragment {

    public interface DirectoryPickerListener {
        void onCancel();

        void onPathSelected(String path);
    }

    BaseFileListFragment fileListFragment;
    DirectoryPickerListener listener;

    /**
     * An empty title shows "Select folder". foldersOnly hides files from the list, needWritable
     * refuses a folder that cannot be written, allowCreate keeps the new-folder action.
     */
    public static FileChooserDialog create(String title, String startDir, boolean foldersOnly, boolean needWritable, boolean allowCreate) {
        FileChooserDialog dialog = new FileChooserDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("init_dir", startDir);
        args.putBoolean("folders_only", foldersOnly);
        args.putBoolean("need_writable", needWritable);
        args.putBoolean("allow_create", allowCreate);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDirectoryPickerListener(DirectoryPickerListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_filemanager_select_layout, null);

        final Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        String title = arguments.getString("title");
        if (title == null || title.isEmpty()) {
            getDialog().setTitle(R.string.app_select_folder);
        } else {
            getDialog().setTitle(title);
        }

        // The page works on a tab item of its own, which is in no tab list, so its path changes
        // are not saved with the file manager's tabs.
        fileListFragment = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putAll(arguments);
        args.putBoolean("select_mode", true);
        args.putSerializable("item", new FileTabItem(FileTabItem.FileType.LOCAL, title, arguments.getString("init_dir"), null));
        fileListFragment.setArguments(args);

        getChildFragmentManager().beginTransaction().replace(R.id.layoutFrame, fileListFragment).commit();

        View cancelButton = view.findViewById(R.id.btnCancel);
        View okButton = view.findViewById(R.id.btnOK);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                } else {
                    dismiss();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The navigation bar gives the folder with a trailing slash; File drops it.
                    File dir = new File(fileListFragment.getTabItem().getPath());
                    if (arguments.getBoolean("need_writable") && !dir.canWrite()) {
                        AppUtils.showToast(getActivity(), R.string.app_create_folder_error_no_write_access, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (listener != null) {
                        listener.onPathSelected(dir.getAbsolutePath());
                    } else {
                        dismiss();
                    }
                } catch (Exception ex) {
                }
            }
        });
        return view;
    }
}
