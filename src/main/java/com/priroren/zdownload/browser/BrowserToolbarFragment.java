/*
 * Defines the browser toolbar's buttons: one back arrow on the left that finishes the hosting
 * activity, and a single empty View on the right. The empty View fills the right side without
 * showing a control.
 */
package com.priroren.zdownload.browser;

import android.view.View;
import android.widget.ImageView;

import com.priroren.zdownload.R;

public class BrowserToolbarFragment extends BrowserFragment {

	@Override
	protected void onLeftButtonClick(View view, int index) {
		getActivity().finish();
	}

	@Override
	protected View[] createLeftButtons() {

		ImageView btn1 = new ImageView(getActivity());
		btn1.setImageResource(R.drawable.ic_arrow_back_white_24dp);

		return new View[] { btn1 };
	}

	@Override
	protected View[] createRightButtons() {

		View v = new View(getActivity());

		return new View[] { v };
	}

}
