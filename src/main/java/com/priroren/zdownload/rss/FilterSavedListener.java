/*
 * After a filter is edited, writes the filter list to the file, triggers a feed check, redraws the
 * list and requests a backup. It calls back through the FilterActionListener that opened the edit
 * dialog.
 */
package com.priroren.zdownload.rss;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.backup.BackupHelper;
import com.priroren.zdownload.rss.filter.RssFilterItem;

class FilterSavedListener implements RssFilterDialog.FilterListener {
    final FilterActionListener actionListener;

    FilterSavedListener(FilterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void save(RssFilterItem item, boolean checkNoti) {
        actionListener.manager.saveAndRefreshFilters();
        actionListener.manager.reloadFilters();
        BackupHelper.requestBackup(AppUtils.getAppContext());
    }
}
