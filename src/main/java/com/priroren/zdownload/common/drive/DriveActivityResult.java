package com.priroren.zdownload.common.drive;

import android.content.Intent;

/**
 * An activity result handed on by notification: MainActivity posts it for the Google Drive
 * request codes, and the Drive screens read it.
 */
public class DriveActivityResult {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public DriveActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
