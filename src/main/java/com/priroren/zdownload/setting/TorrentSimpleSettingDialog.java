/*
 * Dialog with a title and a close button that shows TorrentSettingFragment inside the layoutFrame
 * of its inflated layout; the close button only dismisses the dialog.
 */
package com.priroren.zdownload.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priroren.zdownload.R;
import com.priroren.zdownload.widget.BaseDialogFragment;

public class TorrentSimpleSettingDialog extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.app_torrent_action_show_simple_torrent_setting);
        View contentView = inflater.inflate(R.layout.app_torrent_simple_settings, null);

        TorrentSettingFragment settingFragment = new TorrentSettingFragment();
        // commit() runs later, after this view is returned and attached, so the container id
        // layoutFrame is found in it.
        getChildFragmentManager().beginTransaction().replace(R.id.layoutFrame, settingFragment).commit();

        AppCompatButton btnClose = (AppCompatButton) contentView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }
}
