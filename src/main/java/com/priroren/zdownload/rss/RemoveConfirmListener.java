/*
 * Removes the filter once the user confirms in the remove dialog, then saves, reloads and requests
 * a backup, in the same steps as after an edit.
 */
package com.priroren.zdownload.rss;

import android.content.DialogInterface;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.backup.BackupHelper;

class RemoveConfirmListener implements DialogInterface.OnClickListener {
    final FilterActionListener actionListener;

    RemoveConfirmListener(FilterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The item is taken out of the manager's live list before saving, so that itemsInFileOrder
        // leaves it out of the written file.
        actionListener.manager.filterItems.remove(actionListener.item);
        actionListener.manager.saveAndRefreshFilters();
        actionListener.manager.reloadFilters();
        BackupHelper.requestBackup(AppUtils.getAppContext());
    }
}
