package com.priroren.zdownload;

import android.app.Activity;
import android.os.Bundle;

/**
 * Transparent activity that finishes at once. TorrentService brings it up when the device enters
 * idle mode (API 23), so the app is briefly in the foreground.
 */
public class MaskActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finish();
	}
}
