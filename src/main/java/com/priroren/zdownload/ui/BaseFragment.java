/*
 * Base fragment whose show and hide hooks do nothing until a subclass overrides them.
 */
package com.priroren.zdownload.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	public BaseFragment() {
	}
	
	public void onShow2() {} 
	public void onHide2() {} 

}
