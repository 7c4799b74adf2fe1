/*
 * Shows the saved SMB servers in the inherited list and, in a horizontal strip, the servers found
 * by a network scan; tapping a found server opens the add dialog prefilled with its host name.
 * setupViews registers this fragment with NotificationCenter for repository changes and for the
 * scanner's begin, end and update events, then starts a scan, and onDestroy removes the same four
 * observers. Saved rows are read by position straight from SmbItemRepository, and scan rows
 * straight from SmbScanner's results. Adds, edits and deletes go through SmbItemDialog or the
 * repository, and the saved list is redrawn when CHANGE_ACTION arrives in notiReload.
 */
package com.priroren.zdownload.filemanager.samba;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.widget.FloatingActionButton;
import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.BaseListFragment;
import com.priroren.zdownload.util.AppUtils;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbListFragment extends BaseListFragment {

    RecyclerView scanListView;
    /**
     * Adapter for the scan strip, kept apart from the inherited adapter that drives the
     * saved-server list.
     */
    SmbScanAdapter adapter2;
    ProgressBar progressBar;

    private void showAddDialog(SmbItem item) {
        
        // In the lite version, a repository that already holds one item blocks the dialog: with
        // size 1, 1 >= 1 makes canAdd false and only the message is shown.
        boolean canAdd = true;
        // The lite version allows only a single saved server
        if( AppUtils.isLiteVersion() ) {
        
            if( SmbItemRepository.getInstance().getItems().size() >= 1 ) {
                canAdd = false;
                AppUtils.showMessage(getString(R.string.app_max_count_lite_format, 1), getActivity());
            }
        }
        
        if( canAdd ) {
            // The item is null when the add button calls this, or a server prefilled from the scan
            // strip; the third argument is false here and true in both edit paths.
            SmbItemDialog dialog = new SmbItemDialog(getActivity(), item, false);
            dialog.show();
        }
    }
    
    private void showEditDialog(SmbItem item, int position) {
        // Unlike showAddDialog, no lite-version count check is made before the dialog opens.
        SmbItemDialog dialog = new SmbItemDialog(getActivity(), item, true);
        dialog.show();
    }
    
    private void showItemMenu(final SmbItem smbItem, View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.app_menu_edit_remove);
        // smbItem is final so the listeners below can capture the row's item.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.menu_action_edit) {
                    SmbItemDialog dialog = new SmbItemDialog(getActivity(), smbItem, true);
                    dialog.show();
                }
                else if(item.getItemId() == R.id.menu_action_delete) {
                    // Delete asks for confirmation first; only the OK button removes the item, and
                    // Cancel just closes the dialog.
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_delete)
                    .setMessage(R.string.app_confirm_delete)
                    .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Nothing is redrawn here; the list updates when the CHANGE_ACTION
                            // notification reaches notiReload.
                            SmbItemRepository.getInstance().removeById(smbItem.getId());
                        }
                    })
                    .create();
                    alert.show();
                    
                }
                // Every menu choice is reported as handled, including ids matched by neither
                // branch.
                return true;
            }
        });
        popup.show();
    }
    
    @Override
    protected View createItemView(final int position, View convertView, ViewGroup parents) {
        // A recycled view is reused only if it carries the cell id; any other view is replaced by
        // a fresh inflation, and the id is set afterwards so the next recycle recognises it.
        if(convertView==null || convertView.getId() != R.id.smb_list_item_cell) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.app_default_cell, null);
        }
        convertView.setId(R.id.smb_list_item_cell);
        
        // The position indexes the repository's list directly, so getItemCount2 must report that
        // same list's size.
        final SmbItem item = SmbItemRepository.getInstance().getItems().get(position);
        
        TextView titleView = (TextView) convertView.findViewById(R.id.textTitle);
        TextView subtitleView = (TextView) convertView.findViewById(R.id.textSubtitle);
        
        titleView.setText(item.toString());
        
        String username = item.username;
        // The subtitle shows only a non-empty username; otherwise it is hidden and cleared so a
        // recycled cell does not keep the previous row's text.
        if(username!=null && username.length() > 0)
        {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(item.username);
        }
        else
        {
            subtitleView.setVisibility(View.GONE);
            subtitleView.setText("");
        }
        
        // Listeners are set again on every bind so they capture this row's item, replacing those
        // from the cell's earlier use.
        convertView.findViewById(R.id.btnControl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(item, v);
            }
        });
        convertView.findViewById(R.id.layoutContent).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEditDialog(item, position);
                return true;
            }
        });
        
        return convertView;
    }
    
    @Override
    protected void setupViews(View view) {
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.attachToAbsListView(listView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog(null);
            }
        });
        
        // Observers are registered by method name, so each handler below must keep its name and
        // annotation; onDestroy removes all four.
        NotificationCenter.getInstance().addObserver(SmbItemRepository.CHANGE_ACTION, this, "notiReload");
        
        NotificationCenter.getInstance().addObserver(SmbScanner.EVENT_SCAN_BEGIN, this, "notiScanBegin");
        NotificationCenter.getInstance().addObserver(SmbScanner.EVENT_SCAN_END, this, "notiScanEnd");
        NotificationCenter.getInstance().addObserver(SmbScanner.EVENT_SCAN_UPDATED, this, "notiReloadScan");
        
        scanListView = (RecyclerView) view.findViewById(R.id.scanList);
        // A staggered grid with one span and horizontal orientation lays the scan results out as a
        // single horizontal row.
        scanListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        scanListView.setItemAnimator(new DefaultItemAnimator());
        
        progressBar = (ProgressBar) view.findViewById(R.id.progBar);
        // The scanner is a singleton that can still be running from earlier, and startScan returns
        // without posting EVENT_SCAN_BEGIN while it runs, so the bar's first state comes from
        // isScanning here.
        progressBar.setVisibility(SmbScanner.getInstance().isScanning() ? View.VISIBLE : View.GONE);
        adapter2 = new SmbScanAdapter();
        scanListView.setAdapter(adapter2);
        
        // The scan handlers use progressBar and adapter2, so both are set before the scan starts.
        SmbScanner.getInstance().startScan();
    }
    
    // Shows the servers found by the network scan
    class SmbScanAdapter extends RecyclerView.Adapter<SmbScanAdapter.ScanViewHolder> {
        
        @Override
        public void onBindViewHolder(ScanViewHolder holder, int position) {
            // The title shows only the server part of the scanned path; if parsing throws, the
            // holder keeps whatever text it had before.
            try {
                String path = SmbScanner.getInstance().getResults().get(position);
                SmbFile file = new SmbFile(path);
                holder.titleView.setText(file.getServer());
            } catch(Exception e) {}
        }
        
        @Override
        public int getItemCount() {
            // The count follows the scanner's current list, which startScan replaces and finishing
            // tasks extend, so it can change between notiReloadScan calls.
            return SmbScanner.getInstance().getResults().size();
        }
        
        public class ScanViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView iconView;
            
            public ScanViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.textTitle);
                iconView = (ImageView) view.findViewById(R.id.imageIcon);
                // The icon is picked once per holder from the theme in effect when it is created.
                iconView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.ic_cast_white_24dp : R.drawable.ic_cast_black_24dp);
                
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is looked up at click time, not at bind time, so later
                            // inserts into the results do not send the click to the wrong entry.
                            String path = SmbScanner.getInstance().getResults().get(ScanViewHolder.this.getAdapterPosition());
                            SmbFile file = new SmbFile(path, NtlmPasswordAuthentication.ANONYMOUS);
                            // Only the server name is carried over; the other constructor
                            // arguments stay null, and showAddDialog still applies the
                            // lite-version limit.
                            SmbItem item = new SmbItem(null, file.getServer(), null, null, null);
                            showAddDialog(item);
                        } catch(Exception e) {}
                    }
                });
            }
        }
        
        @Override
        public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.app_smb_scan_cell, null);
            ScanViewHolder holder = new ScanViewHolder(view);
            return holder;
        }
        
    }
    
    @Override
    protected int getItemCount2() {
        return SmbItemRepository.getInstance().getItems().size();
    }
    
    @Override
    protected int getLayoutResId() {
        return R.layout.app_smb_scan_list;
    }
    
    @Override
    protected void onRefresh2() {
        // Nothing is reloaded here; the list is redrawn from the repository and the refresh
        // indicator is ended at once.
        adapter.notifyDataSetChanged();
        stopRefreshing();
    }

    @NotificationCenter.NotificationHandler
    public void notiReload(final Object obj) {
        // stopRefreshing also ends any refresh indicator still showing when a repository change
        // arrives.
        adapter.notifyDataSetChanged();
        stopRefreshing();
    }

    @NotificationCenter.NotificationHandler
    public void notiReloadScan(final Object obj) {
        // Each scan task posts an update when it finishes, so the strip redraws once per finished
        // task.
        adapter2.notifyDataSetChanged();
    }
    
    @NotificationCenter.NotificationHandler
    public void notiScanBegin(final Object obj) {
        progressBar.setVisibility(View.VISIBLE);
    }
    
    @NotificationCenter.NotificationHandler
    public void notiScanEnd(final Object obj) {
        progressBar.setVisibility(View.GONE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // These removals match the registrations in setupViews one for one.
        NotificationCenter.getInstance().removeObserver(SmbItemRepository.CHANGE_ACTION, this);
        
        NotificationCenter.getInstance().removeObserver(SmbScanner.EVENT_SCAN_BEGIN, this);
        NotificationCenter.getInstance().removeObserver(SmbScanner.EVENT_SCAN_END, this);
        NotificationCenter.getInstance().removeObserver(SmbScanner.EVENT_SCAN_UPDATED, this);
    }
}
