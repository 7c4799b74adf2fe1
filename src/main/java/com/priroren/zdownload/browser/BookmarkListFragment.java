/*
 * Shows the stored bookmarks in a selectable list that is always in selection mode. Tapping a row
 * posts NOTI_NAVIGATION with its url and leaves the screen. Long-pressing a row, or using the edit
 * action, opens BookmarkDialog for that bookmark and reloads the list when the dialog reports
 * back. The delete action asks for confirmation, removes all selected bookmarks in one database
 * transaction and then reloads.
 */
package com.priroren.zdownload.browser;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.SelectableListFragment;
import com.priroren.zdownload.widget.BookmarkDialog;

import java.util.List;

public class BookmarkListFragment extends SelectableListFragment {

    @Override
    protected View createItemView(int position, Object itemObject,
                                  View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, so only new rows are inflated.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.app_list_cell, null);
        }

        TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
        TextView textSubtitle = (TextView) convertView.findViewById(R.id.textSubtitle);

        // loadItems returns HistoryItem objects from getBookmarks, which is why this cast holds.
        HistoryItem item = (HistoryItem) itemObject;
        textTitle.setText(item.title);
        textSubtitle.setText(item.url);

        return convertView;
    }

    @Override
    protected void onItemsSelected(int[] selectedPosition) {

    }

    @Override
    protected boolean isSelectable(int position) {
        return true;
    }

    @Override
    protected boolean isSelectionMode() {
        return true;
    }

    @Override
    protected List<?> loadItems() {
        return BookmarkDatabase.getInstance().getBookmarks();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.app_bookmark_bookmark;
    }

    @Override
    protected void onDeleteClick() {
        final int[] selected = getSelectedPositions();
        // With nothing selected there is nothing to confirm, so no dialog appears.
        if (selected.length <= 0) return;

        String title = getString(R.string.app_confirm_remove_selected);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.app_ok),
                (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }

                    // One transaction covers all deletes; deleteBookmarkInTransaction leaves
                    // committing and closing to this code.
                    SQLiteDatabase db = BookmarkDatabase.getInstance().getWritableDatabase();
                    db.beginTransaction();
                    try {
                        for (int i = selected.length - 1; i >= 0; i--) {
                            // Positions refer to the list loaded before the dialog opened. That
                            // list is not reloaded until all deletes are done, so each position
                            // still maps to its item.
                            HistoryItem item = (HistoryItem) getItem2(selected[i]);
                            BookmarkDatabase.getInstance().deleteBookmarkInTransaction(db, item.index);
                        }

                        // Reached only if every delete succeeded; otherwise endTransaction rolls
                        // all of them back.
                        db.setTransactionSuccessful();
                    } catch (Exception e) {

                    } finally {
                        db.endTransaction();
                    }

                    // Reloads in every case, so the list matches the database after either a
                    // commit or a rollback.
                    reloadItems();
                });
        builder.setNegativeButton(getString(R.string.app_cancel),
                (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    @Override
    protected void onEditClick()
    {
        final int[] selected = getSelectedPositions();
        if (selected.length <= 0) return;

        // With several rows selected, only the first selected one is edited.
        HistoryItem item = (HistoryItem) getItem2(selected[0]);
        BookmarkDialog dialog = new BookmarkDialog(getActivity(), item.title,
                item.url, true, item.index);
        dialog.setListener(() -> reloadItems());
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        HistoryItem item = (HistoryItem) getItem2(position);
        if (item != null) {
            NotificationCenter.getInstance().postNotification(
                    "NOTI_NAVIGATION", item.url);
            // Leaves the bookmark screen after requesting navigation to the chosen url.
            FragmentUtil.popBackStackSafely(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                   long arg3) {
        HistoryItem item = (HistoryItem) getItem2(position);
        if (item != null) {
            BookmarkDialog dialog = new BookmarkDialog(getActivity(), item.title,
                    item.url, true, item.index);
            dialog.setListener(() -> reloadItems());
            dialog.show();
        }
        // Returns true so the long press counts as handled.
        return true;
    }
}
