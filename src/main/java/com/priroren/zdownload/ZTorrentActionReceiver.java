/*
 * Handles broadcast actions for the torrent engine and DownloadManager: shutdown restarts the
 * torrent session, pause-all and resume-all act on both the torrent engine and DownloadManager,
 * and a locale change reloads the status strings. After the notification-related actions it
 * schedules a notification refresh on the main thread after 300 ms, and after pause or resume it
 * also posts NOTI_CHANGED_DOWNLOAD_STATUS after 1000 ms. Unknown actions do nothing, and any
 * exception, including a null action, is swallowed.
 */
package com.priroren.zdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.setting.AppSettings;

public class ZTorrentActionReceiver extends BroadcastReceiver {
	public static final String ACTION_SHUTDOWN_ZTORRENT = "ACTION_NOTI_SHUTDOWN_ZTORRENT";
	public static final String ACTION_PAUSE_ALL_ZTORRENT = "ACTION_NOTI_PAUSE_ALL_ZTORRENT";
	public static final String ACTION_RESUME_ALL_ZTORRENT = "ACTION_NOTI_RESUME_ALL_ZTORRENT";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			boolean postNoti = true;
			boolean changedStatus = false;

			// Shutdown skips the notification refresh, unlike pause, resume and locale change.
			if (intent.getAction().equals(ACTION_SHUTDOWN_ZTORRENT)) {
				Torrent.getInstance().restartSession(true);
                postNoti = false;
			} else if (intent.getAction().equals(ACTION_PAUSE_ALL_ZTORRENT)) {
				Torrent.getInstance().pauseAll();
				DownloadManager.getInstance().stopAll(true);
                changedStatus = true;
			} else if (intent.getAction().equals(ACTION_RESUME_ALL_ZTORRENT)) {
				Torrent.getInstance().resumeAll(true);
				DownloadManager.getInstance().updateAll(true);
                changedStatus = true;
			} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				// A locale change reloads the status texts, then refreshes the notification.
				Torrent.getInstance().loadStatusStrings(context);
			} else {
                postNoti = false;
            }
			
			if (postNoti) {
				// The main looper is used because the receiver's own thread is not kept for
				// delayed work.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Torrent.getInstance().postUpdateNotification(true);
					}
				}, 300);
			}

            // Only pause and resume set changedStatus, so only they tell listeners the download
            // status changed.
            if (changedStatus) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
                    }
                }, 1000L);
            }
		} catch (Exception e) {
		}
	}
}
