/*
 * Lets the user set per-torrent download and upload limits on two seek bars counted in kB/s, where
 * 0 means unlimited. onCreate loads the current limits from Torrent into the bars. Every bar
 * change rewrites the underlined labels, and tapping a label opens a number prompt that moves its
 * bar. Only OK writes both limits back in bytes per second and saves resume data; Cancel discards
 * the changes.
 */
package com.priroren.zdownload.download;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priroren.zdownload.R;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.ActivityDialog;
import com.priroren.zdownload.widget.EditDialog;

public class RateLimitDialog extends ActivityDialog {

    String torrentHash;
    TextView downloadRateText;
    TextView uploadRateText;
    SeekBar downloadRateSeekBar;
    SeekBar uploadRateSeekBar;

    public RateLimitDialog(Context context, String torrentHash) {
        super(context);

        this.torrentHash = torrentHash;
    }

    /**
     * Progress p is shown as p times 1024 bytes per second, e.g. 100 becomes 102400 bytes
     * formatted by SizeFormatter; 0 shows the unlimited string. The underline marks the labels
     * that open the number prompt.
     */
    private void updateRateText() {
        String downloadRateString = getContext().getString(R.string.app_setting_unlimited), uploadRateString = getContext().getString(R.string.app_setting_unlimited);
        if (downloadRateSeekBar.getProgress() > 0) {
            downloadRateString = SizeFormatter.formatSize(downloadRateSeekBar.getProgress() * 1024L) + "/s";
        }
        if (uploadRateSeekBar.getProgress() > 0) {
            uploadRateString = SizeFormatter.formatSize(uploadRateSeekBar.getProgress() * 1024L) + "/s";
        }
        downloadRateText.setText(Html.fromHtml("<u>" + downloadRateString + "</u>"));
        uploadRateText.setText(Html.fromHtml("<u>" + uploadRateString + "</u>"));
    }

    /**
     * The prompt is pre-filled with the bar's current value, and its hint shows the allowed range
     * from 0 up to the bar's maximum.
     */
    protected void showRateInput(final SeekBar seekBar, String title) {
        EditDialog dlg = new EditDialog(getContext(), title, seekBar.getProgress() + "", null, "0 ~ " + seekBar.getMax(), true, true, 0,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                new EditDialog.EditDialogCallback() {
                    @Override
                    public void onEditReady(EditText textField) {

                    }

                    @Override
                    public void onConfirm(String inputText) {
                        try {
                            // A decimal is rounded up to whole kB/s, so 0.5 gives 1, not unlimited.
                            // Input that isn't a number, or that falls outside 0..max, is dropped
                            // and the bar keeps its position.
                            int large = (int) Math.ceil(Double.parseDouble(inputText));
                            if (large >= 0 && large <= seekBar.getMax()) {
                                seekBar.setProgress(large);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancel2(String inputText) {

                    }
                });

        dlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_rate_limiting);
        this.setContentView(R.layout.app_torrent_rate_limit_dialog);

        View btnCancel = findViewById(R.id.btnCancel);
        View btnOK = findViewById(R.id.btnOK);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // Converts kB/s back to bytes per second; 0 stays 0, which keeps the torrent
                // unlimited.
                Torrent.getInstance().setTorrentDownloadLimit(torrentHash, downloadRateSeekBar.getProgress() * 1024);
                Torrent.getInstance().setTorrentUploadLimit(torrentHash, uploadRateSeekBar.getProgress() * 1024);
                // Persists the new limits through the torrent's resume data.
                Torrent.getInstance().saveResumeData(true);
            }
        });

        downloadRateText = findViewById(R.id.textDownloadRate);
        uploadRateText = findViewById(R.id.textUploadRate);
        downloadRateSeekBar = findViewById(R.id.seekBarDownloadRate);
        uploadRateSeekBar = findViewById(R.id.seekBarUploadRate);
        downloadRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRateText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        uploadRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRateText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The maximum is set before the progress because SeekBar clamps progress to its max; 30000
        // kB/s is 30720000 bytes per second.
        downloadRateSeekBar.setMax(30 * 1000);
        uploadRateSeekBar.setMax(30 * 1000);
        // Integer division rounds down to whole kB/s, so a stored 1500 bytes/s shows as 1. The
        // listeners are already attached at this point, so these calls refresh the labels.
        downloadRateSeekBar.setProgress(Torrent.getInstance().getTorrentDownloadLimit(torrentHash) / 1024);
        uploadRateSeekBar.setProgress(Torrent.getInstance().getTorrentUploadLimit(torrentHash) / 1024);

        downloadRateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateInput(downloadRateSeekBar, getContext().getString(R.string.app_setting_torrent_bandwidth_max_download_rate));
            }
        });

        uploadRateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateInput(uploadRateSeekBar, getContext().getString(R.string.app_setting_torrent_bandwidth_max_upload_rate));
            }
        });

        // Needed when both bars stay at 0, since no change event fires then and the labels would
        // stay unset.
        updateRateText();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // On phones the dialog is widened to full screen width with height fitted to content;
            // tablets and any exception keep the default size.
            if (!CommonUtils.isTablet(getContext())) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(params);
            }
        } catch (Exception e) {

        }
    }
}
