/*
 * Shows the newest history entries through the SelectableListFragment base, one title-and-URL cell
 * per entry. Tapping an entry posts its URL as a NOTI_NAVIGATION notification and pops this screen
 * off the back stack. The delete action clears the whole history after a confirmation dialog and
 * then reloads the list. A checkbox in the layout, when present, mirrors and stores the
 * browser_disable_history preference.
 */
package com.priroren.zdownload.browser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.SelectableListFragment;
import com.priroren.zdownload.R;

import java.util.List;

public class HistoryListFragment extends SelectableListFragment {

	@Override
	protected View createItemView(int index, Object item, View view, ViewGroup viewGroup) {

		// A cell is inflated only when no recycled view is offered; each cell shows the entry's
		// title above its URL.
		if (view == null) {
			view = getActivity().getLayoutInflater().inflate(R.layout.app_list_cell, null); 
		}

		TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
		TextView textSubtitle = (TextView) view.findViewById(R.id.textSubtitle);
		HistoryItem historyItem = (HistoryItem) item;
		textTitle.setText(historyItem.title);
		textSubtitle.setText(historyItem.url);

		return view;
	}

	@Override
	protected void onItemsSelected(int[] indexes) {
	}

	@Override
	protected boolean isSelectable(int index) {
		return true;
	}

	@Override
	protected List<?> loadItems() {
		// Loads the 200 newest entries.
		return HistoryDatabase.getInstance().getRecent(200);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.app_bookmark_history;
	}

	@Override
	protected void onDeleteClick() {

		// On OK, the delete action empties the whole table rather than only the selected items.
		String title = getString(R.string.app_confirm_remove_all);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);

		builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A failed dismiss is swallowed, so the clear and the reload still run.
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
				HistoryDatabase.getInstance().clearAll();
				// Refreshes the list from the now-empty table.
				reloadItems();
			}
		});
		builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog diag = builder.create();
		diag.show();
	}

	@Override
	protected void onEditClick() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		AppCompatCheckBox checkBoxDisableHistory = (AppCompatCheckBox) v.findViewById(R.id.checkDisableHistory);
		// The layout may lack this checkbox, and then no preference handling is set up.
		if (checkBoxDisableHistory != null) {
			checkBoxDisableHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PreferenceStore.putBoolean(getActivity(), "browser_disable_history", isChecked);
				}
			});

			// Restores the stored flag, which defaults to false. The listener is attached first,
			// so any state change made here writes the same value back.
			checkBoxDisableHistory.setChecked(PreferenceStore.getBoolean(getActivity(), "browser_disable_history", false));
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A null item does nothing. Otherwise the URL is posted before the screen is popped.
		HistoryItem historyItem = (HistoryItem) getItem2(position);
		if (historyItem != null) {
			NotificationCenter.getInstance().postNotification("NOTI_NAVIGATION", historyItem.url);
			FragmentUtil.popBackStackSafely(getActivity().getSupportFragmentManager());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long clicks are not consumed.
		return false;
	}

}
