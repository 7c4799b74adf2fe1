/*
 * Hosts a SambaRelay inside a started service so the relay keeps running independently of any
 * screen. startRelay and stopRelay send start and stop requests through the app context. Each
 * start command replaces the running relay, and destruction stops it.
 */
package com.priroren.zdownload.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.filemanager.samba.SambaRelay;

public class FileRelayService extends Service {

    SambaRelay sambaRelay;

    public FileRelayService() {
    }

    public static void startRelay() {
        try {
            Intent intent = new Intent(AppUtils.getAppContext(), FileRelayService.class);
            AppUtils.getAppContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopRelay() {
        try {
            Intent intent = new Intent(AppUtils.getAppContext(), FileRelayService.class);
            AppUtils.getAppContext().stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Stop errors are ignored, including the case where no relay was ever created, so
            // super.onDestroy still runs.
            this.sambaRelay.stop();
        } catch (Exception ignore) {
        }
        this.sambaRelay = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Stop the old relay before its replacement is created.
            if (this.sambaRelay != null) {
                this.sambaRelay.stop();
            }
        } catch (Exception ignore) {
        }
        try {
            this.sambaRelay = new SambaRelay();
            // Start failures are swallowed, and the service keeps running either way. Each start
            // command stops any previous relay, then creates a new relay and replaces the held reference.
            this.sambaRelay.start();
        } catch (Exception ignore) {
        }

        // Sticky, so the system restarts the service and, with a null intent, creates a fresh
        // relay.
        return START_STICKY;
    }

}
