/*
 * List screen for saved FTP entries that reads its rows straight from FtpManager's shared list.
 * Each row shows the entry and a summary of port, user, mode, encoding and FTPS. The row's control
 * button opens an edit/delete popup, and a long press opens the editor. The floating add button
 * opens an empty FtpEditDialog. The fragment subscribes to FtpManager.ACTION_ITEM_CHANGED in
 * setupViews and unsubscribes in onDestroy, so each save, delete or import redraws the list.
 */
package com.priroren.zdownload.filemanager.ftp;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.widget.FloatingActionButton;
import com.priroren.zdownload.ui.BaseListFragment;
import com.priroren.zdownload.util.AppUtils;

public class FtpListFragment extends BaseListFragment {
    View contentView;

    /**
     * Handles the popup for one entry, captured when the menu is built.
     */
    class ItemMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        final FtpItem ftpItem;

        class CancelClickListener implements DialogInterface.OnClickListener {
            CancelClickListener() {
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                dialogInterface.cancel();
            }
        }

        class DeleteClickListener implements DialogInterface.OnClickListener {
            DeleteClickListener() {
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                // Removal is by id, so the entry is still found if the list has changed since the
                // menu opened; FtpManager then posts the change notification that reloads this
                // list.
                FtpManager.getInstance().removeItemById(ftpItem.getId());
            }
        }

        ItemMenuClickListener(FtpItem ftpItem) {
            this.ftpItem = ftpItem;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == com.priroren.zdownload.R.id.menu_action_edit) {
                new FtpEditDialog(FtpListFragment.this.getActivity(), this.ftpItem, true).show();
            } else if (item.getItemId() == com.priroren.zdownload.R.id.menu_action_delete) {
                // Delete asks for confirmation first, while edit opens the dialog directly.
                new AlertDialog.Builder(FtpListFragment.this.getActivity()).setTitle(com.priroren.zdownload.R.string.app_delete).setMessage(com.priroren.zdownload.R.string.app_confirm_delete).setNegativeButton(com.priroren.zdownload.R.string.app_cancel, new CancelClickListener()).setPositiveButton(com.priroren.zdownload.R.string.app_ok, new DeleteClickListener()).create().show();
            }
            // The click counts as handled for any menu item.
            return true;
        }
    }

    class AddClickListener implements View.OnClickListener {
        AddClickListener() {
        }

        @Override
        public void onClick(View v) {
            FtpListFragment.this.showAddDialog(null);
        }
    }

    private void showAddDialog(FtpItem item) {
        // When AppUtils.isLiteVersion() is true, only one entry is allowed: with one already
        // saved, a message is shown instead of the dialog.
        if (AppUtils.isLiteVersion() && FtpManager.getInstance().getItems().size() >= 1) {
            AppUtils.showMessage(getString(com.priroren.zdownload.R.string.app_max_count_lite_format, new Object[]{Integer.valueOf(1)}), getActivity());
            return;
        }
        // With a null item the dialog starts blank and in add mode.
        FtpEditDialog dlg = new FtpEditDialog(getActivity(), item, false);
        dlg.show();
    }

    private void showEditDialog(FtpItem item, int position) {
        FtpEditDialog dlg = new FtpEditDialog(getActivity(), item, true);
        dlg.show();
    }

    private void showItemMenu(final FtpItem ftpItem, View ctl) {
        PopupMenu popup = new PopupMenu(getActivity(), ctl);
        popup.inflate(com.priroren.zdownload.R.menu.app_menu_edit_remove);
        popup.setOnMenuItemClickListener(new ItemMenuClickListener(ftpItem));
        popup.show();
    }

    @Override
    protected int getItemCount2() {
        return FtpManager.getInstance().getItems().size();
    }

    @Override
    protected View createItemView(final int position, View convertView, ViewGroup viewGroup) {
        // Only views already tagged with the FTP cell id are reused; any other recycled view is
        // replaced by a fresh inflation.
        if (convertView == null || convertView.getId() != com.priroren.zdownload.R.id.ftp_list_item_cell) {
            convertView = getActivity().getLayoutInflater().inflate(com.priroren.zdownload.R.layout.app_default_cell, null);
        }
        convertView.setId(com.priroren.zdownload.R.id.ftp_list_item_cell);
        // Positions index FtpManager's live list, so getItemCount2 and this lookup read the same
        // data.
        final FtpItem item = FtpManager.getInstance().getItems().get(position);
        TextView titleView = (TextView) convertView.findViewById(com.priroren.zdownload.R.id.textTitle);
        TextView subTitleView = (TextView) convertView.findViewById(com.priroren.zdownload.R.id.textSubtitle);
        titleView.setText(item.toString());
        // The summary starts with the port, so each later part is preceded by a comma; for example
        // port 21, user bob, passive mode and encoding UTF-8 give "21, bob, " then the passive
        // label, then ", UTF-8".
        String desc = item.port + "";
        if (!item.getUsername().isEmpty()) {
            if (!desc.isEmpty()) {
                desc = desc + ", ";
            }
            desc = desc + item.getUsername();
        }
        if (!desc.isEmpty()) {
            desc = desc + ", ";
        }
        desc = desc + getString(item.active_mode ? com.priroren.zdownload.R.string.app_ftp_edit_active_mode : com.priroren.zdownload.R.string.app_ftp_edit_passive_mode);
        if (!item.getEncoding().isEmpty()) {
            if (!desc.isEmpty()) {
                desc = desc + ", ";
            }
            desc = desc + item.getEncoding();
        }
        if (item.ftp_tls) {
            if (!desc.isEmpty()) {
                desc = desc + ", ";
            }
            desc = desc + getString(com.priroren.zdownload.R.string.app_ftp_edit_use_ftps) + "(" + getString(item.implicit ? com.priroren.zdownload.R.string.app_ftp_edit_ftps_implicit : com.priroren.zdownload.R.string.app_ftp_edit_ftps_explicit) + ")";
        }
        subTitleView.setText(desc);
        // Listeners are set again on each bind, so a reused view acts on its current item.
        convertView.findViewById(com.priroren.zdownload.R.id.btnControl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FtpListFragment.this.showItemMenu(item, v);
            }
        });
        convertView.findViewById(com.priroren.zdownload.R.id.layoutContent).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FtpListFragment.this.showEditDialog(item, position);
                return true;
            }
        });
        return convertView;
    }

    @Override
    protected void setupViews(View rootView) {
        FloatingActionButton btnAdd = (FloatingActionButton) rootView.findViewById(com.priroren.zdownload.R.id.fab);
        btnAdd.attachToAbsListView(this.listView);
        btnAdd.setOnClickListener(new AddClickListener());
        // The handler is given as the method name string "notiReload", which must match the
        // annotated method below.
        NotificationCenter.getInstance().addObserver(FtpManager.ACTION_ITEM_CHANGED, this, "notiReload");
    }

    @Override
    protected int getLayoutResId() {
        return com.priroren.zdownload.R.layout.app_ftp_item_list;
    }

    @Override
    protected void onRefresh2() {
        // The data already lives in FtpManager, so a manual refresh only redraws the list and ends
        // the refresh indicator.
        this.adapter.notifyDataSetChanged();
        stopRefreshing();
    }

    @NotificationCenter.NotificationHandler
    public void notiReload(Object p) {
        this.adapter.notifyDataSetChanged();
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer added in setupViews, so no further notifications reach this
        // fragment after it is destroyed.
        NotificationCenter.getInstance().removeObserver(FtpManager.ACTION_ITEM_CHANGED, this);
    }
}
