/*
 * Forwards the rss_filter and rss_min_reg_date extras to MainActivity in a new task, then closes
 * itself at once.
 */
package com.priroren.zdownload.rss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.ui.FragmentUtil;

public class RssNotiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final Intent intent = getIntent();
			// Missing extras throw here and are swallowed, and a null filter starts nothing;
			// either way the activity still finishes below.
			final RssFilterItem filter = (RssFilterItem)intent.getExtras().get("rss_filter");
			final long minRegDate = intent.getExtras().getLong("rss_min_reg_date", -1l);
			if(filter != null) {
				final Intent i = new Intent(this, MainActivity.class);
				i.putExtra("rss_filter", filter);
				i.putExtra("rss_min_reg_date", minRegDate);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				FragmentUtil.startActivityWithTransition(this, i);
			}
		} catch(Exception e) {
		}
		this.finish();
	}

}
