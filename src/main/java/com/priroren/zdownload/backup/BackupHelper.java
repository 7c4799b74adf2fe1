/*
 * Coalesces backup requests. Each call adds one to a shared counter and schedules a check one
 * second later, and BackupManager.dataChanged runs only from the check that brings the counter to
 * zero. For example, three calls within a second raise the counter to 3, the checks take it to 2,
 * 1, 0, and only the third one notifies. requestRestore2 asks the backup manager for a restore
 * that reports to the given observer.
 */
package com.priroren.zdownload.backup;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.os.Handler;

public class BackupHelper {
    private static int pendingRequests = 0;

    public static void requestBackup(final Context context) {
        pendingRequests++;
        // new Handler() uses the calling thread's looper, so callers must be on a looper thread,
        // normally the main one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingRequests--;
                if (pendingRequests <= 0) {
                    pendingRequests = 0;
                    try {
                        BackupManager.dataChanged(context.getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }

    public static void requestRestore2(Context context, RestoreObserver observer) {
        try {
            BackupManager backupManager = new BackupManager(context);
            backupManager.requestRestore(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
