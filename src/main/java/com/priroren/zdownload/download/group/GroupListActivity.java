/*
 * Screen titled for download path groups; its content is a FrameLayout built in code and given a
 * fixed id so that a fragment transaction can place a GroupListFragment into it.
 */
package com.priroren.zdownload.download.group;

import android.view.View;
import android.widget.FrameLayout;

import com.priroren.zdownload.ui.TitleBarActivity;

import com.priroren.zdownload.R;

public class GroupListActivity extends TitleBarActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.app_setting_download_path_group);
    }

    @Override
    protected View createContentView() {
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.group_list_activity_fragment);

        getSupportFragmentManager().beginTransaction().replace(frame.getId(), new GroupListFragment()).commit();

        return frame;
    }
}
