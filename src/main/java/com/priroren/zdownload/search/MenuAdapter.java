/*
 * Lists the hosting SearchAllActivity's items as tappable text entries, reading its items, results
 * and selectedIndex directly instead of keeping data of its own. A row's label is the item's
 * string form, plus the size of the stored SearchResult for a SiteItem. A tap writes
 * selectedIndex, moves viewPager to the same position and calls refreshMenu, so menu positions
 * must line up with pager positions.
 */
package com.priroren.zdownload.search;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.util.AppUtils;

/**
 * The horizontal site menu above the result pages: one entry per searched site with the number of
 * results that arrived for it. Tapping an entry shows its page.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView textView;

		ViewHolder(TextView textView) {
			super(textView);
			this.textView = textView;
		}
	}

	private final SearchAllActivity activity;

	public MenuAdapter(SearchAllActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getItemCount() {
		// A null items list counts as empty, so the menu shows no entries until the list is set.
		return activity.items == null ? 0 : activity.items.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView textView = new TextView(activity);
		int pad = CommonUtils.dpToPx(activity, 12);
		textView.setPadding(pad, 0, pad, 0);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(14);
		textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return new ViewHolder(textView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Object item = activity.items.get(position);
		String text = String.valueOf(item);

		if (item instanceof SiteItem) {
			// Looked up by the site's code; for an item printing "X" whose result holds 3 entries
			// the label becomes "X (3)", and without a result it stays "X".
			SearchResult result = (SearchResult) activity.results.get(((SiteItem) item).code);
			if (result != null) {
				text += " (" + result.items.size() + ")";
			}
		}

		boolean selected = position == activity.selectedIndex;
		holder.textView.setText(text);
		holder.textView.setTextColor(selected ? 0xff33b5e5 : (AppUtils.isDarkTheme() ? 0xffdddddd : 0xff404040));

		// Copied to a final local so the click listener can capture the bound position.
		final int index = position;
		holder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.selectedIndex = index;
				activity.viewPager.setCurrentItem(index, true);
				activity.refreshMenu();
			}
		});
	}
}
