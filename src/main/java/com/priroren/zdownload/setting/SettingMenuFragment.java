/*
 * Setting tab of the menu: it shows SettingsFragment as a child fragment and adds one title-bar
 * button that, after a confirm dialog, resets every setting. The reset clears both the default
 * shared preferences and "second_pref", rebuilds the default paths, then posts
 * NOTI_REFRESH_SETTING so open settings screens, such as TorrentSettingFragment, redraw from the
 * reset values.
 */
package com.priroren.zdownload.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.util.AppUtils;

public class SettingMenuFragment extends MenuFragment {

    @Override
    protected int getRootId() {
        return R.id.setting_menu_tab_fragment;
    }
    @Override
    protected String getTitleText() {
        return getActivity().getString(R.string.app_menu_setting);
    }

    @Override
    protected View[] createRightButtons() {
        View[] views = new View[1];
        TextView tv = new TextView(getActivity());
        tv.setTextColor(0xFFf0f0f4);
        tv.setText(R.string.app_setting_reset_all);

        views[0] = tv;

        return views;
    }

    /**
     * index is not checked because createRightButtons makes only one button.
     */
    @Override
    protected void onRightButtonClick(View buttonView, int index) {

        String message = getString(R.string.app_confirm_setting_reset_all);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(message);
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the reads below already see the cleared values.
                PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).edit().clear().apply();
                getActivity().getSharedPreferences("second_pref", Context.MODE_PRIVATE).edit().clear().apply();
                // Runs after the clears so the default paths it sets are not wiped again.
                AppSettings.getInstance().initDefaultPaths();

                // Posted last so observers reload only once every store is reset.
                NotificationCenter.getInstance().postNotification("NOTI_REFRESH_SETTING", null);

            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout)inflater.inflate(R.layout.app_setting, null);
        AppUtils.applyTheme(rootView);
        // The id must be set before replace(), which finds its container by id inside this
        // fragment's view.
        rootView.setId(R.id.setting_menu_fragment);

        SettingsFragment settingFragment = new SettingsFragment();
        getChildFragmentManager().beginTransaction().replace(rootView.getId(), settingFragment).commit();

        return rootView;

    }

}
