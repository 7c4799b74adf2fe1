/*
 * Shows a server-management screen: a title-bar activity whose content is a frame holding a
 * ServerManagerTabs fragment, opened at the tab index from the launching intent, with one
 * right-hand text button that starts an SMB scan through the shared SmbScanner instance.
 */
package com.priroren.zdownload.filemanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.filemanager.samba.SmbScanner;
import com.priroren.zdownload.ui.TitleBarActivity;

public class FileManagerServerListActivity extends TitleBarActivity {
    @Override
    protected void onRightButtonClick(View view, int index) {
        // The index is ignored, because createRightButtons supplies only the scan button.
        SmbScanner.getInstance().startScan();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.app_filemanager_server_manager);
    }

    TextView smbScanButton;
    @Override
    protected View createContentView() {

        FrameLayout layout = new FrameLayout(this);
        // The frame gets an id before the transaction below because replace targets its container
        // by id.
        layout.setId(R.id.file_manager_server_list_fragment);

        Fragment fragment = new ServerManagerTabs();
        try {
            Bundle bundle = new Bundle();
            // If the intent lacks the extra, the first tab (0) opens.
            bundle.putInt("tab_index", getIntent().getIntExtra("tab_index", 0));
            fragment.setArguments(bundle);
        } catch (Exception e) {
        }

        getSupportFragmentManager().beginTransaction().replace(layout.getId(), fragment).commit();

        return layout;
    }

    @Override
    protected View[] createRightButtons() {

        smbScanButton = new TextView(this);
        smbScanButton.setTextColor(0xfff0f0f4);
        smbScanButton.setText(R.string.app_smb_scan);

        return new View[] { smbScanButton };
    }
}
