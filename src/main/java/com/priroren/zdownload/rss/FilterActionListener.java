/*
 * Turns a choice in a filter's action menu into an action on that filter. Index 0 opens the
 * filter's item list, 1 opens the edit dialog, and 2 asks before removing it. The manager, item
 * and index are kept in fields so that FilterSavedListener and RemoveConfirmListener can reach
 * them later.
 */
package com.priroren.zdownload.rss;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.priroren.zdownload.R;
import com.priroren.zdownload.rss.filter.RssFilterItem;

class FilterActionListener implements DialogInterface.OnClickListener {
    final RssFilterManager manager;
    final RssFilterItem item;
    final int index;

    FilterActionListener(RssFilterManager manager, RssFilterItem item, int index) {
        this.manager = manager;
        this.item = item;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The dialog is dismissed before the next dialog is opened, and any exception from
            // dismissing is ignored.
            dialog.dismiss();
        } catch (Exception exp) {
        }
        // A value of which outside 0 to 2 does nothing, because these positions follow the order
        // of app_selector_rss_filter_list_action.
        if (which == 0) {
            manager.openItemList(item, index);
        } else if (which == 1) {
            new RssFilterDialog(manager.getActivity(), item,
                    new FilterSavedListener(this)).show();
        } else if (which == 2) {
            new AlertDialog.Builder(manager.getActivity())
                    .setTitle(R.string.app_remove)
                    .setMessage(R.string.app_confirm_remove)
                    .setNegativeButton(R.string.app_cancel, null)
                    .setPositiveButton(R.string.app_ok,
                            new RemoveConfirmListener(this)).create().show();
        }
    }
}
