/*
 * Base list fragment that lets a subclass offer sort choices. It builds the options in onCreate,
 * shows them in a dialog marking the current key and each key's direction, and stores the user's
 * pick in SortManager under getSortKey(). Between onCreate and onDestroy it also listens for the
 * sort-clicked notification and passes the sender to onSortKeyChanged.
 */
package com.priroren.zdownload.rss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.ui.BaseListFragment;
import com.priroren.zdownload.util.sort.SortManager;

import com.priroren.zdownload.R;

public abstract class SortableListFragment extends BaseListFragment {

    public class SortOption {
        public SortOption(String sortKey, int labelResId) {
            super();
            this.sortKey = sortKey;
            this.labelResId = labelResId;
        }

        public String sortKey;
        public int labelResId;
    }

    /**
     * Filled from createSortOptions in onCreate. It stays null unless a subclass overrides that
     * method, in which case showSortDialog fails inside its try and shows nothing.
     */
    SortOption[] sortOptions;

    protected String getSortKey() {
        return null;
    }

    protected SortOption[] createSortOptions() {
        return null;
    }

    public void showSortDialog() {
        try {
            final String[] choices = new String[sortOptions.length];
            SortManager.SortItem sortItem = SortManager.getInstance().getItem(getSortKey());
            String currentSortKey = sortItem.getSelectedKey();
            for (int i = 0; i < sortOptions.length; i++) {
                SortOption option = sortOptions[i];
                boolean descending = sortItem.getOrder(option.sortKey);
                // Each row shows a check mark for the selected key and an arrow for that key's own
                // order, with ▼ when getOrder returns true, e.g. "√ Name  ▼".
                choices[i] = (option.sortKey.equals(currentSortKey) ? "√ " : "  ") + getActivity().getString(option.labelResId) + " " + (descending ? " ▼" : " ▲");
            }
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setNegativeButton(R.string.app_cancel, null);
            b.setItems(choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        SortOption option = sortOptions[which];
                        SortManager.SortItem sortItem = SortManager.getInstance().getItem(getSortKey());
                        // Picking the already selected key flips the current order; picking
                        // another key only changes the selection.
                        if (option.sortKey.equals(sortItem.getSelectedKey())) {
                            SortManager.getInstance().setOrder(getSortKey(), !sortItem.getCurrentOrder());
                        } else {
                            SortManager.getInstance().setSelectedKey(getSortKey(), option.sortKey);
                        }
                        onSortApplied();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            b.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSortApplied() {
    }

    /**
     * Registered in onCreate by its name as a string, and the sender is expected to be the sort
     * key String.
     */
    @NotificationCenter.NotificationHandler
    public void notiSortClicked(Object sender) {
        onSortKeyChanged((String) sender);
    }

    protected void onSortKeyChanged(String sortKey) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        sortOptions = createSortOptions();
        // The observer added here is removed in onDestroy, so notifications stop once the fragment
        // is destroyed.
        NotificationCenter.getInstance().addObserver("NOTI_SORT_CLICKED_RssFeedHomeFragment", this, "notiSortClicked");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        NotificationCenter.getInstance().removeObserver("NOTI_SORT_CLICKED_RssFeedHomeFragment", this);
        super.onDestroy();
    }

}
