/*
 * List screen for download groups: rows show each group's name and resolved path, a floating
 * button opens the create dialog, and a per-row menu edits or deletes a group. Rows read
 * GroupManager's list directly, and the fragment subscribes to GroupManager's change notification,
 * so any add, edit or delete redraws the list.
 */
package com.priroren.zdownload.download.group;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.widget.FloatingActionButton;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseListFragment;

import com.priroren.zdownload.R;

public class GroupListFragment extends BaseListFragment {
    /**
     * Group limit that applies only in the lite version.
     */
    private static final int MAX_GROUP_COUNT = 2;

    @Override
    protected View createItemView(int index, View convertView, ViewGroup parent) {
        try {
            // Recycled row views are reused; only a null convertView inflates a new cell.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.app_default_cell, null);
            }
            // The index maps straight into GroupManager's live list, so row contents stay in step
            // with the count from getItemCount2.
            final GroupItem item = GroupManager.getInstance().getGroups().get(index);
            // Position is captured for deletion, which removes by index rather than by uuid.
            final int position = index;

            TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
            TextView textSubtitle = (TextView) convertView.findViewById(R.id.textSubtitle);

            textTitle.setText(item.name);
            textSubtitle.setText(item.getDisplayPath());

            convertView.findViewById(R.id.btnControl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContextMenu(view, item, position);
                }
            });
            convertView.findViewById(R.id.layoutContent).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showContextMenu(view, item, position);
                    return true;
                }
            });

            return convertView;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void setupViews(View v) {
        FloatingActionButton fab = (FloatingActionButton)v.findViewById(R.id.fab);
        fab.attachToAbsListView(listView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppUtils.isLiteVersion()) {
                        // Lite builds refuse a new group once the count reaches MAX_GROUP_COUNT;
                        // for example, with 2 groups the third is refused with a message.
                        if (GroupManager.getInstance().getGroups().size() >= MAX_GROUP_COUNT) {
                            AppUtils.showMessage(getString(R.string.app_torrent_group_limit_format, MAX_GROUP_COUNT), getActivity());
                            return;
                        }
                    }

                    GroupEditDialog dialog = new GroupEditDialog(getActivity(), null);
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected int getItemCount2() {
        return GroupManager.getInstance().getGroups().size();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.app_download_group_list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the observer added in onCreate, so the destroyed fragment no longer receives
        // change notifications.
        NotificationCenter.getInstance().removeObserver(GroupManager.ITEM_CHANGED_NOTI, this);
    }

    /**
     * NotificationCenter invokes this by name, so the string passed in onCreate must match this
     * method's name.
     */
    @NotificationCenter.NotificationHandler
    public void notiItemChanged(Object obj) {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NotificationCenter.getInstance().addObserver(GroupManager.ITEM_CHANGED_NOTI, this, "notiItemChanged");
        super.onCreate(savedInstanceState);
    }

    private void showContextMenu(View anchor, final GroupItem item, final int pos) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.inflate(R.menu.app_download_group_list_context_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem MenuItem) {
                if (MenuItem.getItemId() == R.id.menu_download_group_list_edit) {
                    // Editing opens the dialog on the same GroupItem object, which the dialog
                    // mutates before replacing it in GroupManager.
                    editGroup(item, pos);
                } else if (MenuItem.getItemId() == R.id.menu_download_group_list_delete) {
                    deleteGroup(item, pos);
                }
                return true;
            }
        });

        popup.show();
    }

    private void editGroup(GroupItem item, int pos) {
        try {
            GroupEditDialog dialog = new GroupEditDialog(getActivity(), item);
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void deleteGroup(GroupItem item, int pos) {
        try {
            // Deletion uses the row position captured at bind time; any error from removeGroup is
            // ignored.
            GroupManager.getInstance().removeGroup(pos);
        } catch (Exception e) {
        }
    }
}
