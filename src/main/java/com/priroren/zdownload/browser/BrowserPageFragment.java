/*
 * Declares a fragment with no members beyond those of BaseFragment.
 */
package com.priroren.zdownload.browser;

import com.priroren.zdownload.ui.BaseFragment;

public class BrowserPageFragment extends BaseFragment {
}
