/*
 * Supplies the tabbed container with two tabs in a fixed order, Samba first and FTP second, each
 * pairing a text label with a newly created list fragment.
 */
package com.priroren.zdownload.filemanager;

import android.widget.TextView;

import com.priroren.zdownload.Tab;
import com.priroren.zdownload.TabbedFragment;
import com.priroren.zdownload.filemanager.ftp.FtpListFragment;
import com.priroren.zdownload.filemanager.samba.SmbListFragment;
import com.priroren.zdownload.R;

import java.util.ArrayList;

public class ServerManagerTabs extends TabbedFragment {

    @Override
    protected ArrayList<Tab> createTabs() {
        ArrayList<Tab> tabs = new ArrayList<Tab>();

        // The labels are built with getActivity(), so createTabs must run while the fragment is
        // attached to an activity.
        TextView tv_samba = new TextView(getActivity());
        tv_samba.setText(R.string.app_filemanager_server_manager_samba);

        TextView tv_ftp = new TextView(getActivity());
        tv_ftp.setText(R.string.app_filemanager_server_manager_ftp);

        tabs.add(new Tab(tv_samba, new SmbListFragment()));
        tabs.add(new Tab(tv_ftp, new FtpListFragment()));
        return tabs;
    }
}
