/*
 * Pairs a tab's bar view with the fragment shown as its page.
 */
package com.priroren.zdownload;

import android.support.v4.app.Fragment;
import android.view.View;

public class Tab {
	public View view;
	public Fragment fragment;
	
	public Tab(View view, Fragment fragment) {
		this.view = view;
		this.fragment = fragment;
	}
}
