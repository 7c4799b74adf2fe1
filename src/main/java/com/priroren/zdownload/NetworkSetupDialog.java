/*
 * Shows a non-cancelable first-run network dialog from the app_init_assistance layout; only the
 * Done button closes it, after saveNetworkChoice writes the selected network mode and the strict
 * Wi-Fi flag. The strict option row is hidden, but its checkbox still carries the stored value,
 * defaulting to true, and that value is written back on Done. The external storage row is hidden
 * when no SD card directories are found, and phones get a full-width window in onStart.
 */
package com.priroren.zdownload;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

import com.galnoto.util.CommonUtils;

import com.priroren.zdownload.R;

import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtils2;

import java.io.File;

public class NetworkSetupDialog extends AppCompatDialog {
    protected NetworkSetupDialog(Context context) {
        super(context);
    }

    private void saveNetworkChoice() {
        RadioButton radioWiFiOnly = (RadioButton) findViewById(R.id.radioWiFiOnly);
        RadioButton radioAnyNetwork = (RadioButton) findViewById(R.id.radioAnyNetwork);

        // Wi-Fi only stores "0" and any network stores "2"; if neither radio is checked, the
        // stored usage value is left as it was.
        if (radioWiFiOnly.isChecked()) {
            AppSettings.setStringPref("download_network_usage", "0");
        } else if (radioAnyNetwork.isChecked()) {
            AppSettings.setStringPref("download_network_usage", "2");
        }

        AppCompatCheckBox strictWifiCheckBox = (AppCompatCheckBox) findViewById(R.id.checkStrictWifi);
        // Runs on every Done press, so the hidden checkbox's current state is always written back.
        AppSettings.setBooleanPref("download_network_usage_wifi_strict_v2", strictWifiCheckBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so back presses and outside touches cannot close it without going
        // through Done.
        setCancelable(false);
        setContentView(R.layout.app_init_assistance);

        // 완료 버튼
        Button btnDone = (Button) findViewById(R.id.btnDone);
        if (btnDone != null) {
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveNetworkChoice();
                    dismiss();
                }
            });
        }

        // Strict 옵션은 숨김
        View layoutStrictWifi = findViewById(R.id.layoutStrictWifi);
        layoutStrictWifi.setVisibility(View.GONE);

        // 저장된 Strict 설정 표시
        AppCompatCheckBox checkStrictWifi = (AppCompatCheckBox) findViewById(R.id.checkStrictWifi);
        checkStrictWifi.setChecked(AppSettings.getBooleanPref("download_network_usage_wifi_strict_v2", true));

        // SD카드가 없으면 옵션 숨김
        View layoutExternalStorage = findViewById(R.id.layoutExternalStorage);
        if (layoutExternalStorage != null) {
            File[] sdCardDirs = FileUtils2.getExternalStorageDirs();
            // A null or empty directory array both count as no SD card.
            if (sdCardDirs == null || sdCardDirs.length == 0) {
                layoutExternalStorage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Tablets keep the default dialog width; phones stretch to the screen width with
            // height fitted to content.
            if (!CommonUtils.isTablet(getContext())) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(params);
            }
        } catch (Exception e) {
        }
    }
}
