/*
 * Creates or edits an RssFilterItem. With a null item, OK builds a new one; with an item, the
 * fields are prefilled and the same object is updated. OK checks that the title and filter are
 * non-empty and that a regex filter compiles. It then maps the spinner choice to a feed rowid,
 * passes the item to FilterListener.save with an editing flag, and dismisses. Spinner position 0
 * means all feeds; position i means entry i-1 of the feed list read at construction.
 */
package com.priroren.zdownload.rss;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.widget.ActivityDialog;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RssFilterDialog extends ActivityDialog {

	public interface FilterListener {
		public void save(RssFilterItem item, boolean editing);
	}
	
	/**
	 * OK calls this listener on every successful save, so it must be non-null.
	 */
	FilterListener listener;
	RssFilterItem filterItem;
	
	public RssFilterDialog(Context context, RssFilterItem _filterItem, FilterListener _listener) {
		super(context);
		
		this.listener = _listener;
		this.filterItem = _filterItem;
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount=0.8f;
		
		this.getWindow().setAttributes(lp);
		this.setCanceledOnTouchOutside(false);
		
		this.setTitle(this.filterItem != null ? R.string.app_rss_feed_filter_edit : R.string.app_rss_feed_filter_add);
		
		setContentView(R.layout.app_rss_feed_filter_add_dialog);
		
		final EditText titleEdit = (EditText)this.findViewById(R.id.editTitle);
		final EditText filterEdit = (EditText)this.findViewById(R.id.editFilter);
		final TextView textEditFilter = (TextView)this.findViewById(R.id.textEditFilter);
		final CheckBox regexCheck = (CheckBox)this.findViewById(R.id.checkRegExp);
		final CheckBox notifyCheck = (CheckBox)this.findViewById(R.id.checkNotify);
		final CheckBox autoDownloadCheck = (CheckBox)this.findViewById(R.id.checkAutoDownload);
		final CheckBox autoDownloadSeedCheck = (CheckBox)this.findViewById(R.id.checkAutoDownloadSeedOnly);
		final Spinner feedList = (Spinner)this.findViewById(R.id.spinnerFeed);
		
		// Regex mode swaps the hint and hides the helper text shown for plain keywords.
		regexCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterEdit.setHint(isChecked ? R.string.app_rss_feed_filter_keyword_type_regex : R.string.app_rss_feed_filter_keyword_hint);
				textEditFilter.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		
		// In the lite version, checking either auto-download box is undone and the pro dialog is
		// shown. Otherwise the two boxes are mutually exclusive: checking one clears the other.
		autoDownloadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(AppUtils.isLiteVersion()) {
					buttonView.setChecked(false);
					AppUtils.showProDialog();
				}
				else {
					if(isChecked) {
						autoDownloadSeedCheck.setChecked(false);						
					}
				}
			}
		});
		
		autoDownloadSeedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(AppUtils.isLiteVersion()) {
					buttonView.setChecked(false);
					AppUtils.showProDialog();
				}
				else {
					if(isChecked) {
						autoDownloadCheck.setChecked(false);
					}
				}
			}
		});

		ArrayList<String> options = new ArrayList<String>();
		options.add(this.getContext().getString(R.string.app_all_feed));
		// Spinner indices depend on this list's order: option i+1 is feedList2 entry i. It is read
		// once, so feeds added while the dialog is open are not offered.
		final ArrayList<RssFeed> feedList2 = RssFeedManager.getInstance().getFilterStore().listItems(null, false);
		for(RssFeed feed : feedList2) {
			options.add(feed.getDisplayName());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.app_spinner_item, options);
		adapter.setDropDownViewResource(R.layout.app_spinner_dropdown_item);
		feedList.setAdapter(adapter);

		final View btnCancel = this.findViewById(R.id.btnCancel);
		final View btnOK = this.findViewById(R.id.btnOK);
		
		View.OnClickListener cancelListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RssFilterDialog.this.cancel();
			}
		};

		View.OnClickListener okListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int selectedFeedIndex = feedList.getSelectedItemPosition();

				String filterTitle = titleEdit.getText().toString();
				String filterString = filterEdit.getText().toString();
				boolean regExp = regexCheck.isChecked();
				boolean notify = notifyCheck.isChecked();
				boolean autoDownload = autoDownloadCheck.isChecked();
				boolean autoDownloadSeedOnly = autoDownloadSeedCheck.isChecked();
				
				// On an empty title or filter, a toast is shown, focus moves to the field, and the
				// dialog stays open.
				if(filterTitle == null || filterTitle.length() == 0) {
					AppUtils.showToast(RssFilterDialog.this.getContext(), R.string.app_rss_feed_filter_edit_name_error, Toast.LENGTH_SHORT);
					titleEdit.requestFocus();
					return;
				}
				
				if(filterString == null || filterString.length() == 0) {
					AppUtils.showToast(RssFilterDialog.this.getContext(), R.string.app_rss_feed_filter_edit_filter_error, Toast.LENGTH_SHORT);
					filterEdit.requestFocus();
					return;
				}
				
				// The pattern is compiled only to validate it. On failure, the exception message
				// is shown and nothing is saved.
				if(regExp) {
					try {
						Pattern.compile(filterString);
					} catch (Exception e) {
						AppUtils.showToast(RssFilterDialog.this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
						return;
					}
				}
				
				// -1 stands for all feeds. For example, spinner position 2 takes the rowid of
				// feedList2.get(1).
				long feed_rowid = -1L;
				if(selectedFeedIndex > 0) {
					feed_rowid = feedList2.get(selectedFeedIndex - 1).rowId;
				}
				
				// Editing updates the passed-in object in place, so the caller's reference sees
				// the new values even before save runs.
				if(RssFilterDialog.this.filterItem != null) {
					RssFilterDialog.this.filterItem.feed_rowid = feed_rowid;
					RssFilterDialog.this.filterItem.title = filterTitle;
					RssFilterDialog.this.filterItem.filter = filterString;
					RssFilterDialog.this.filterItem.regExp= regExp;
					RssFilterDialog.this.filterItem.notify = notify;
					RssFilterDialog.this.filterItem.auto_download = autoDownload;
					RssFilterDialog.this.filterItem.auto_download_seed_only = autoDownloadSeedOnly;
					
					RssFilterDialog.this.listener.save(RssFilterDialog.this.filterItem, true);
				}
				else {
					RssFilterItem _item = new RssFilterItem(feed_rowid, filterTitle, filterString, regExp, notify, autoDownload, autoDownloadSeedOnly);
					RssFilterDialog.this.listener.save(_item, false);
				}

				RssFilterDialog.this.dismiss();
			}
		};

		btnCancel.setOnClickListener(cancelListener);
		btnOK.setOnClickListener(okListener);
		
		// initialize values if editing mode.
		if(this.filterItem != null) {
			// A rowid of zero or less, or one that matches no listed feed, leaves the spinner on
			// "all feeds".
			if(this.filterItem.feed_rowid > 0) {
				for(int i=0; i<feedList2.size(); ++i) {
					RssFeed feed2 = feedList2.get(i);
					if(this.filterItem.feed_rowid == feed2.rowId) {
						feedList.setSelection(i + 1);
						break;
					}
				}
			}
			titleEdit.setText(this.filterItem.title);
			filterEdit.setText(this.filterItem.filter);
			regexCheck.setChecked(this.filterItem.regExp);
			notifyCheck.setChecked(this.filterItem.notify);
			// Setting these boxes fires the listeners above, so the lite-version and
			// mutual-exclusion rules also apply to the stored values.
			autoDownloadCheck.setChecked(this.filterItem.auto_download);
			autoDownloadSeedCheck.setChecked(this.filterItem.auto_download_seed_only);
		}

	}

}
