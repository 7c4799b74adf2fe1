/*
 * Runs the foreground service that keeps the torrent engine alive and shows its ongoing status
 * notification. onCreate starts the engine if needed, then starts a 3-second timer whose ticks are
 * posted to the main thread; each tick calls periodicUpdate, which rebuilds the notification and
 * saves resume data about every 30 seconds. updateNotification can also be triggered through
 * NotificationCenter, and it compares against the last* fields so it reposts only when something
 * changed. onDestroy pauses the engine and schedules a process exit, which a new onCreate cancels
 * if it runs within 1.5 seconds.
 */
package com.priroren.zdownload.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.priroren.zdownload.R;

import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.MaskActivity;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.share.ShareFTPService;
import com.priroren.zdownload.share.ShareHTTPService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TorrentService extends Service {
    public static final String NOTI_UPDATE_NOTI_KEY = "NOTI_UPDATE_NOTI";
    private Timer updateTimer;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Shared by scheduleExit and cancelExitCallbacks so that both refer to the same pending exit;
	 * removeCallbacks matches on the Runnable instance.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	static Runnable exitRunnable = new Runnable() {
		@Override
		public void run() {
			System.exit(0);
		}
	};

	private static void cancelExitCallbacks() {
		try {
			mainHandler.removeCallbacks(exitRunnable);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Clears the stored activity start time, then exits the process 1.5 seconds later unless
	 * cancelExitCallbacks runs first.
	 */
	private static void scheduleExit() {
		try {
			PreferenceStore.putLong(AppUtils.getAppContext(), "started_main_activity_time", 0L);
		} catch (Exception e) {
			// ignore
		}
		mainHandler.postDelayed(exitRunnable, 1500);
	}
	
	/**
	 * Posts a new Runnable rather than exitRunnable, so cancelExitCallbacks cannot stop this exit.
	 */
	public static void exitApp() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				System.exit(0);
			}
		});
	}

    /**
     * Runs on the main thread every 3000 ms, so saving resume data only when 30000 ms have passed
     * means about one save every tenth tick.
     */
    public void periodicUpdate() {
		updateNotification(false);

        long now = System.currentTimeMillis();
        if (now - lastResumeSaveTime >= RESUME_SAVE_INTERVAL) {
            lastResumeSaveTime = now;
            Torrent.getInstance().saveResumeData(true);
        }
    }

    /**
     * Id 256 is the one used with startForeground below. Clearing foregroundShown makes the next
     * updateNotification build a new builder through showForegroundNotification.
     */
    public void cancelNotifications(boolean cancelNoti) {
		try {
			final NotificationManager notificationManager = (NotificationManager)AppUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(256);
			notificationManager.cancel(258);
			notificationManager.cancel(260);
			if (cancelNoti)
				notificationManager.cancel(257);
		} catch (Exception e) {
			// No op
		}
		foregroundShown = false;
	}

	/**
	 * Creates a new builder whose tap opens MainActivity on its downloads menu. foregroundShown is
	 * set before updateNotification(true) because that method calls back here while the flag is
	 * false.
	 */
	public void showForegroundNotification() {
		final Context context = AppUtils.getAppContext();
		final Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("menu_key_from_notibar", "downloads");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(context, "NOTI_CHANNEL_LOW");
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white).setOngoing(true).setContentIntent(pendingIntent);
		foregroundShown = true;
		updateNotification(true);
	}

    private boolean foregroundShown = false;
    private long lastResumeSaveTime = System.currentTimeMillis();

    private static final long RESUME_SAVE_INTERVAL = 30000; // 30 seconds
    
    /**
     * Used only on API 23 (see onCreate). When the device enters idle mode it launches
     * MaskActivity; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver, not
     * an activity.
     */
    BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	if (Build.VERSION.SDK_INT >= 23) {
            		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		            if (pm.isDeviceIdleMode()) {
		                // The device went into idle mode
		                // Bring up MaskActivity
		                final Intent intent1 = new Intent(context, MaskActivity.class);
		                intent1.addCategory("android.intent.category.DEFAULT");
		                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                context.startActivity(intent1);
		            }
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    };

    String lastTitle;
	String lastText;
	NotificationCompat.InboxStyle expandedStyle;
	
	/**
	 * Gathers counts, decides whether the notification is visible, picks the title and text, and
	 * reposts only when they or the counts changed, or when force is true or the expanded style is
	 * rebuilt.
	 */
	public void updateNotification(boolean force) {
		final Torrent torrent = Torrent.getInstance();

        try {
			final Context context = AppUtils.getAppContext();

			boolean notiBarExpand = AppSettings.getInstance().isNotiBarExpand();
			int activeDownloading = torrent.getCachedCount(1);
			int activeSeed = torrent.getCachedCount(2);
			int activeCount = Torrent.getInstance().getActiveCount(); // total
			int queued = DownloadManager.getInstance().countActive();
			int paused = DownloadManager.getInstance().countItems();
			
			// In this mode the foreground notification is removed with stopForeground(true) once
			// nothing is active or queued, and it returns when work appears.
			if (AppSettings.getInstance().isOnlyVisibleWhenActive()) {
				if (activeCount > 0 || queued > 0) {
					if (!foregroundShown) {
						showForegroundNotification();
					}
				} else {
					if (foregroundShown) {
						foregroundShown = false;
						stopForeground(true);
					}
				}
			} else {
				if (!foregroundShown) {
					showForegroundNotification();
				}
			}

			if (!foregroundShown)
				return;

            torrent.updateRateText();

            final String title;
            // The first failing condition wins; the transfer rate is shown only when none of them
            // applies.
            if (!torrent.isNetworkConnected()) {
                title = torrent.noNetworkText;
            } else if (!AppSettings.getInstance().isPowerAllowed()) {
                title = torrent.noPowerText;
            } else if (!AppSettings.getInstance().isBatteryAllowed()) {
                title = torrent.batteryPolicyText;
			} else if (AppSettings.getInstance().isIpFilterDownloading()) {
				title = torrent.downloadingIpFilterText;
			} else if (AppSettings.getInstance().isIpFilterLoading()) {
				title = torrent.processingIpFilterText;
            } else {
                title = torrent.getRateText();
            }

			// Combines both counts into one value: 2 downloading and 3 seeding give 20003, and it
			// is 0 only when both are 0.
			int status = activeDownloading * 10000 + activeSeed;
			// The downloading figure adds DownloadManager's active items to the torrent count, so
			// 1 plus 2 shows 3.
			String text = String.format(Locale.getDefault(), "%s: %d, %s: %d",
					torrent.downloadingText, DownloadManager.getInstance().countActive() + activeDownloading,
					torrent.seedingText, activeSeed);
			if (ShareHTTPService.isServerRunning()) {
				text = text + ", HTTP";
			}
			if (ShareFTPService.isServerRunning()) {
				text = text + ", FTP";
			}

			// lastTitle and lastText start as null, so the first call always counts as a change
			// and forces a repost.
			boolean sameTitle = lastTitle != null && lastTitle.equals(title);
			boolean sameText = lastText != null && lastText.equals(text);

			// With nothing changed and no force, the call returns unless the expanded style is on,
			// because that style's per-torrent lines can change while the counts stay the same.
			if (force == false && sameTitle && sameText &&
					lastActiveCount == activeCount && lastQueuedCount == queued &&
					lastPausedCount == paused) {
				if (notiBarExpand == false)
					return;
			} else {
				force = true;
			}
            
			lastActiveCount = activeCount;
			lastQueuedCount = queued;
			lastPausedCount = paused;
			lastTitle = title;
			lastText = text;

			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(text);

			int totalProgress = DownloadManager.getInstance().totalProgress();
			int progressCount = queued;
			if (notiBarExpand) {
				boolean cleanStyle = false;

				// lastStatus starts at -1, so this is skipped on the first call. When idle now and
				// last time with the same text, the inbox style is dropped and force stays unset.
				if (status == 0 && lastStatus == 0) {
					if (sameTitle && sameText) {
						cleanStyle = true;
					}
				}

				if (cleanStyle == false) {
					final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					if (status == 0) {
						inboxStyle.addLine(text);
					} else {
						ArrayList<String> downloadings = torrent.getTorrentsForFilter(1);
						final int downloadingCount = downloadings == null ? 0 : downloadings.size();

						// Index 0 adds the summary line; index i then reads downloadings.get(i -
						// 1).
						for (int i = 0; i < downloadingCount + 1; i++) {
							try {
								if (i == 0) {
									inboxStyle.addLine(text);
								} else {
									final String hash = downloadings.get(i - 1);
									Map<String, Object> resultMap = Torrent.getInstance().getTorrentStatusWithHashLite(hash);
									final String name = (String) resultMap.get("name");
									final Integer state = (Integer) resultMap.get("state");
									Float progress = (Float) resultMap.get("progress");
									Boolean auto_managed = (Boolean) resultMap.get("auto_managed");
									// Torrents not in state 3 add nothing to the progress bar.
									if (state == null || state != 3)
										progress = 0f;
									// The compound assignment truncates to int: a progress of
									// 0.456 adds 45.
									totalProgress += (progress * 100f);
									if (state == 3) {
										final Integer download_rate = (Integer) resultMap.get("download_rate");
										final Long total_wanted_done = (Long) resultMap.get("total_wanted_done");
										Long total_wanted = (Long) resultMap.get("total_wanted");
										// Bytes left for the ETA: 1000 wanted with 400 done leaves
										// 600, which formatEta turns into a time string using the
										// download rate.
										final long remainedBytes = total_wanted - total_wanted_done;
										String remained = SizeFormatter.formatEta(remainedBytes, download_rate, torrent.dayPostfix,
												torrent.hourPostfix, torrent.minPostfix, torrent.secPostfix);
										String sub = String.format(Locale.ENGLISH, "%.1f%%, %s - %s", progress * 100f, remained, name);

										inboxStyle.addLine(sub);
									} else {
										// Other states add a status-label line only for
										// auto-managed torrents, and the caches are invalidated.
										if (auto_managed)
											inboxStyle.addLine(String.format(Locale.ENGLISH, "%s - %s", context.getString(Torrent.STATUS_LABEL_IDS[state]), name));
										torrent.invalidateAllCaches();
									}
								}
							} catch (Exception e) {
								// skip this torrent
							}
						}

						ArrayList<String> seedings = torrent.getTorrentsForFilter(2);
						for (int i = 0; i < (seedings == null ? 0 : seedings.size()); i++) {
							try {
								final String hash = seedings.get(i);
								Map<String, Object> resultMap = Torrent.getInstance().getTorrentStatusWithHashLite(hash);
								final String name = (String) resultMap.get("name");
								final Integer state = (Integer) resultMap.get("state");
								if (state == 3) {
									torrent.invalidateAllCaches();
									final Integer download_rate = (Integer) resultMap.get("download_rate");
									final Long total_wanted_done = (Long) resultMap.get("total_wanted_done");
									Long total_wanted = (Long) resultMap.get("total_wanted");
									final long remainedBytes = total_wanted - total_wanted_done;
									String remained = SizeFormatter.formatEta(remainedBytes, download_rate, torrent.dayPostfix,
											torrent.hourPostfix, torrent.minPostfix, torrent.secPostfix);
									Float progress = (Float) resultMap.get("progress");
									if (progress == null)
										progress = 0f;
									String sub = String.format(Locale.ENGLISH, "%.1f%%, %s - %s", progress * 100f, remained, name);

									inboxStyle.addLine(sub);
								} else {
									Boolean auto_managed = (Boolean) resultMap.get("auto_managed");
									if (auto_managed)
										inboxStyle.addLine(String.format(Locale.ENGLISH, "%s - %s", context.getString(Torrent.STATUS_LABEL_IDS[state]), name));
								}
							} catch (Exception e) {
								// skip this torrent
							}
						}
						progressCount = queued + downloadingCount;
                    }
                    notificationBuilder.setStyle(inboxStyle);

                    // A rebuilt inbox style always forces a repost so its new lines appear.
                    force = true;
                } else {
                    notificationBuilder.setStyle(null);
                }
            } else {
                notificationBuilder.setStyle(null);
            }
			lastStatus = status;
			
            if (force) {
				notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
				try {
					// The builder is reused across calls, so old actions are cleared before they
					// are added again.
					notificationBuilder.mActions.clear();
				} catch (Exception e) {
					// No op
				}
				
				if (notiBarExpand) {
					// Every action uses request code 1, but the Intent actions differ, so
					// FLAG_UPDATE_CURRENT keeps separate PendingIntents.
					PendingIntent pendingIntentShutdown = PendingIntent.getBroadcast(context, 1, new Intent("ACTION_NOTI_SHUTDOWN_ZTORRENT"), PendingIntent.FLAG_UPDATE_CURRENT);
					notificationBuilder.addAction(R.drawable.ic_power_settings_new_black_24dp, context.getString(R.string.app_shutdown), pendingIntentShutdown);
					
					if (activeCount >= 0 || paused > 0) {
						PendingIntent pendingAction;
						// Pause All is shown while anything is queued or active, and Resume All
						// otherwise.
						if (queued + Math.max(activeCount, 0) > 0) {
							pendingAction = PendingIntent.getBroadcast(context, 1, new Intent("ACTION_NOTI_PAUSE_ALL_ZTORRENT"), PendingIntent.FLAG_UPDATE_CURRENT);
							notificationBuilder.addAction(R.drawable.ic_pause_black_24dp, context.getString(R.string.app_pause_all), pendingAction);
						} else {
							pendingAction = PendingIntent.getBroadcast(context, 1, new Intent("ACTION_NOTI_RESUME_ALL_ZTORRENT"), PendingIntent.FLAG_UPDATE_CURRENT);
							notificationBuilder.addAction(R.drawable.ic_play_arrow_black_24dp, context.getString(R.string.app_resume_all), pendingAction);
						}
					}
				}
				
				if (progressCount > 0) {
					// Each item counts as 100 units, so 1 queued plus 2 downloading torrents gives
					// a maximum of 300.
					notificationBuilder.setProgress(progressCount * 100, totalProgress, false);
				} else {
					notificationBuilder.setProgress(0, 0, false);
				}
				startForeground(256, notificationBuilder.build());
            }
        } catch (Exception e) {
			// On failure the builder is posted as it stands, so the service still calls
			// startForeground.
			try {
				startForeground(256, notificationBuilder.build());
			} catch (Exception ex) {
				// No op
			}
        }
    }

	/**
	 * Cancels any earlier timer (on the first call updateTimer is null and the exception is
	 * swallowed), then ticks immediately and every 3000 ms. Each tick is posted to the main
	 * looper, so periodicUpdate and updateNotification share one thread.
	 */
	public void startPeriodicUpdates() {
		final Handler handler = new Handler(Looper.getMainLooper());
		try {
			updateTimer.cancel();
		} catch (Exception e) {
			// No op
		}
		try {
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								periodicUpdate();
							} catch (Throwable t) {
								// No Op
							}
						}
					});
				}
			}, 0, 3000);
		} catch (Exception e) {
			// No Op
		}
	}

    int lastStatus = -1;
    int lastActiveCount = -2;
	int lastQueuedCount = -1;
	int lastPausedCount = -1;
	
    // Notifications
    @NotificationCenter.NotificationHandler
    public void notiUpdateNoti(final Object extra) {
		// Unboxing requires a Boolean extra; a null or other type throws before updateNotification
		// runs.
		final boolean force = (boolean)extra;
		updateNotification(force);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    @Override
    public void onCreate() {
		super.onCreate();
		// NotificationCenter calls the handler by this method name, so renaming notiUpdateNoti
		// requires changing this string too.
		NotificationCenter.getInstance().addObserver(NOTI_UPDATE_NOTI_KEY, this, "notiUpdateNoti");

		if (!Torrent.getInstance().isStarted()) {
			Torrent.getInstance().start2();
		}
		// Service 재활성화 시 이전에 예약된 자동종료 취소
		cancelExitCallbacks();
		AppSettings.getInstance().updateIpFilter(true);

        startPeriodicUpdates();
		// Forced so that startForeground is called right after the service is created.
		updateNotification(true);
		
		// The same API range guards the unregister in onDestroy; unregistering a receiver that was
		// never registered throws.
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
			registerReceiver(idleModeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		}
    }
    
    @Override
    public void onDestroy() {
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
			unregisterReceiver(idleModeReceiver);
		}

		// Stops the notification and timer callbacks before the service is torn down.
		NotificationCenter.getInstance().removeObserver(TorrentService.this);
        try {
			updateTimer.cancel();
		} catch (Exception e) {
			// No Op
		}
        super.onDestroy();
		stopForeground(true);
		
		AppUtils.log("TorrentService: onDestroy()");
		AppUtils.prepareExit();
		try {
			AppUtils.getCurrentActivity().finish();
		} catch (Exception e) {
		}
		
		// Pauses the engine, then schedules the delayed process exit that a quick onCreate can
		// still cancel.
		Torrent.getInstance().pauseSessionAndDht();

		scheduleExit();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}
}
