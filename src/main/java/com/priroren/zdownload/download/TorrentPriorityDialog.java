/*
 * Lets the user pick a torrent priority from 0 to 10 on a seek bar while a label shows the value.
 * The priority field starts with the value passed in and follows the bar. OK dismisses the dialog,
 * sends the value to Torrent for this hash and then invalidates its caches, while Cancel drops the
 * choice.
 */
package com.priroren.zdownload.download;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priroren.zdownload.R;

import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.widget.ActivityDialog;

public class TorrentPriorityDialog extends ActivityDialog {

    String torrentHash;
    /**
     * Current choice, read when OK is pressed.
     */
    int priority;
    TextView titleText;
    SeekBar prioritySeekBar;

    TorrentPriorityDialog(Context context, String hash, int priority) {
        super(context);

        this.torrentHash = hash;
        this.priority = priority;
    }

    private void updatePriorityText () {
        String text = getContext().getString(R.string.app_priority);
        text += ": " + priority;
        this.titleText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_priority);
        this.setContentView(R.layout.app_torrent_priority_dialog);

        titleText = findViewById(R.id.textTitle);
        prioritySeekBar = findViewById(R.id.seekBar);
        // Setting the maximum first keeps the starting value from being clamped to the SeekBar
        // default.
        prioritySeekBar.setMax(10);
        prioritySeekBar.setProgress(priority);
        prioritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the field in step with the bar so OK sends what is shown.
                priority = progress;
                updatePriorityText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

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
                Torrent.getInstance().setTorrentPriority(torrentHash, priority);
                Torrent.getInstance().invalidateAllCaches();
            }
        });

        // The listener was attached after setProgress, so no change event has drawn the label yet;
        // this shows the starting value.
        updatePriorityText();
    }
}
