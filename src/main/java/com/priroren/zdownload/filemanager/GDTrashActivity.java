/*
 * Shows the trash list for one account. The content layout's frame holds a DriveTrashFragment that
 * gets the intent's account_name. Activity results and permission results whose request codes fall
 * in that fragment's range are forwarded straight to it.
 */
package com.priroren.zdownload.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.ui.TitleBarActivity;

public class GDTrashActivity extends TitleBarActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.app_trash);
    }

    @Override
    protected int getTitleBarHeight() {
        // The title bar height is fixed at 44dp, converted to pixels for the device's density.
        return CommonUtils.dpToPx(this, 44);
    }

    DriveTrashFragment trashFragment;

    @Override
    protected View createContentView() {
        View content = getLayoutInflater().inflate(R.layout.app_google_drive_trash_list, null);
        // The fragment is placed into this frame from the inflated layout, found by its id.
        FrameLayout frame = (FrameLayout)content.findViewById(R.id.contentFrame);
        trashFragment = new DriveTrashFragment();
        Bundle args = new Bundle();
        args.putString("account_name", getIntent().getStringExtra("account_name"));
        trashFragment.setArguments(args);
        // The fragment instance is kept in trashFragment so the result callbacks below can call it
        // directly.
        getSupportFragmentManager().beginTransaction().replace(frame.getId(), trashFragment).commit();

        return content;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request codes 333..336 (REQUEST_ACCOUNT_PICKER..REQUEST_PERMISSION_GET_ACCOUNTS) belong to
        // the trash fragment
        if (requestCode >= DriveTrashFragment.REQUEST_ACCOUNT_PICKER
                && requestCode <= DriveTrashFragment.REQUEST_PERMISSION_GET_ACCOUNTS) {
            // Results in range go only to the fragment and skip super. Codes outside the range
            // take the default path.
            trashFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same inclusive range as onActivityResult, so permission results for the
        // fragment's own requests reach it as well.
        if (requestCode >= DriveTrashFragment.REQUEST_ACCOUNT_PICKER
                && requestCode <= DriveTrashFragment.REQUEST_PERMISSION_GET_ACCOUNTS) {
            trashFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
