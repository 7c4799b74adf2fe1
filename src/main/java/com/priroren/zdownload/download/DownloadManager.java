/*
 * Keeps the app-wide list of web download items, starts waiting items within a download-count
 * limit read from settings, and saves the list to an internal file. `addItem`, `load` and
 * `updateAll` feed items into `startQueued`. Each item reports back through `onDownloadEnded`,
 * which removes finished items or fills a freed slot on the handler's looper. Most changes to
 * `items` happen under `synchronized(this)`, but the counting and summing getters read it without
 * the lock. `setContext` must be called before `load` or `save`, because both pass `context` to
 * the file store.
 */
package com.priroren.zdownload.download;

import android.content.Context;
import android.os.Handler;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.NetworkStateMonitor;
import com.galnoto.util.ObjectFileStore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the listener of every item added through `addItem` or `load`, so each item's
 * end-of-download callback arrives in `onDownloadEnded`.
 */
public class DownloadManager implements DownloadItem.DownloadListener2 {
	
	public static final String REFRESH_NOTI = "NOTI_DOWNLOAD_REFRESH";
	public static final String CHANGED_COUNT_NOTI = "NOTI_DOWNLOAD_CHANGED_COUNT";
	public static final String COMPLETE_FILE_NOTI = "NOTI_COMPLETE_FILE_DOWN";
	
	/**
	 * Built eagerly when the class initializes, so the constructor's timer and observer
	 * registrations run at that point.
	 */
	private static DownloadManager instance = new DownloadManager();
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the instance; `onDownloadEnded` uses it to move follow-up work off the caller's
	 * thread.
	 */
	Handler handler = new Handler();
	ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	
	Context context;
	
	
	public DownloadManager() {

		// The timer runs on its own thread, so each tick posts to `h` and `save` runs on the
		// handler's looper instead; the first save comes 30 s after construction.
		Timer timer2 = new Timer();
		final Handler h = new Handler();

		// saves the download list every 30 seconds
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				h.post(new Runnable() {
					@Override
					public void run() {
						save();
					}
				});
			}
		}, 30000L, 30000L);

		// Observers are bound by method-name string, so renaming `notiNetworkStateChanged` or
		// `notiPowerStateChanged` breaks delivery without a compile error.
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_POWER_STATE_CHANGED", this, "notiPowerStateChanged");

	}
	
	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * Linear, case-insensitive scan that returns the first match, or null when no uid matches; it
	 * takes no lock itself.
	 */
	public DownloadItem findItem(String uid) {
		for (DownloadItem item : items) {
			if (item.getUid().equalsIgnoreCase(uid)) {
				return item;
			}
		}
		
		return null;
	}

	/**
	 * Returns the live list the manager changes, so callers see later additions and removals.
	 */
	public ArrayList<DownloadItem> getItems() {
		return items;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onDownloadEnded(final DownloadItem item, Throwable error) {
		
		// On success it waits 500 ms, posts a refresh carrying the file name, then removes the
		// item (stop, temp-file delete, save) and starts the next waiting items.
		if (error == null) {
			 handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					NotificationCenter.getInstance().postNotification(REFRESH_NOTI, item.getFileName());
					removeItem(item);
					startQueued(null);
				}
			 }, 500L);
		} else if (item.getErrorMessage() != null) {
			// A failure records its message; a user's stop records none and leaves its slot free.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Fills the slot freed by the failed item with the next waiting item.
					startQueued(null);
				}
			});
		}
	}

	
	/**
	 * With `reset` true, stopped items lose their stopped flag and become eligible in
	 * `startQueued`; with false, only items that were never stopped can start.
	 */
	public void updateAll(boolean reset) {
		synchronized (this) {
			for (DownloadItem item2 : items) {
				if (reset) {
					if (item2.isStopped()) {
						item2.setStopped(false);
					}
				}
			}
			startQueued(null);
		}
	}
	
	/**
	 * A duplicate uid never adds a second entry: the existing item is restarted only if it is
	 * neither downloading nor complete, and the method returns false without saving or notifying.
	 */
	public boolean addItem(DownloadItem item) {
		synchronized (this) {
			DownloadItem existingItem = findItem(item.getUid());
			if (existingItem != null) {
				if (!existingItem.isDownloading() && !existingItem.isComplete()) {
					existingItem.start();
				}
				
				return false;
			}
			
			// The listener is set before `init` and start, so any callback from starting already
			// reaches this manager.
			item.setListener(this);
			items.add(item);
			item.init();
			
			startQueued(item);
		}
		
		// Saving and notifying happen outside the lock.
		save();
		notifyCountChanged();
		
		return true;
	}
	
	public int countItems() {
		if (items != null) {
			return items.size();
		}
		
		return 0;
	}


	// starts waiting items up to the configured limit; the given item is started first
	public void startQueued(DownloadItem excludeItem) {

		// Read outside the lock; 0 or below means no limit. Example: limit 3 with 2 active and a
		// new item — the new item starts, `count` becomes 3, and the loop breaks at its first
		// turn.
		int maxCount = AppSettings.getIntPref("web_download_number_of_download", 0);
		synchronized (this) {

			int activeCount = 0;
			for (DownloadItem item : items) {
				if (item.isDownloading()) {
					activeCount ++;
				}
			}
			
			// At the limit, not even the given item starts, and the status notification at the end
			// is skipped.
			if (maxCount > 0 && activeCount >= maxCount) {
				return;
			}
			
			if (excludeItem != null) {
				excludeItem.start();
			}
			
			int count = activeCount + (excludeItem != null ? 1 : 0);
			
			for (DownloadItem item : items) {
				if (maxCount <= 0 || count < maxCount) {
					// Complete, already running and user-stopped items are passed over, so only
					// waiting items are started, in list order.
					if (item.isComplete() || item.isDownloading() || item.isStopped()) {
						continue;
					}
					item.start();
					count ++;
				} else {
					break;
				}
			}
		}
		
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
	}

	/**
	 * Calls `finishDownload` on every item with a null error, passing `delete` through; the items
	 * stay in the list.
	 */
	public void stopAll(boolean delete) {
		synchronized (this) {
			for (DownloadItem item : items) {
				item.finishDownload(null, delete);
			}
		}
	}
	
	public int countActive() {
		
		int count = 0;
		for (DownloadItem item : items) {
			if (item.isDownloading()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Stops the item, deletes its temp file and removes it under the lock, then saves and posts
	 * the count, refresh and status notifications.
	 */
	public void removeItem(DownloadItem item) {
		
		synchronized (this) {
			item.stop(null);
			item.deleteTempFile();
			items.remove(item);
		}
		
		save();
		notifyCountChanged();
		notifyRefresh();
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
	}
	
	/**
	 * Sums each active item's own percentage, so two items at 50% and 30% give 80. Integer
	 * division truncates (1 of 3 bytes gives 33), and items with unknown size (`totalSize` <= 0)
	 * add 0.
	 */
	public int totalProgress() {
		
		int progress = 0;
		for (DownloadItem item : items) {
			if (item.isDownloading()) {
				long totalSize = item.getTotalSize();
				progress += totalSize > 0 ? item.getReceivedSize()*100/totalSize : 0;
			}
		}
		return progress;
	}
	
	public double totalRate() {
		double rate = 0;
		for (DownloadItem item : items) {
			if (item.isDownloading()) {
				rate += item.getSpeed();
			}
		}
		
		return rate;
	}
	

	public static void notifyCountChanged() {
		NotificationCenter.getInstance().postNotification(CHANGED_COUNT_NOTI, null);
	}
	
	public static void notifyRefresh() {
		NotificationCenter.getInstance().postNotification(REFRESH_NOTI, null);
	}


	
	
	public boolean hasActive() {
		
		synchronized (this) {
			for (DownloadItem item : items) {
				if (item.isDownloading()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Loaded items are appended to whatever is already in `items` without comparing uids. Entries
	 * with a null or empty url are dropped. Any exception, such as a failed cast, is printed and
	 * leaves the items added so far in place.
	 */
	public void load() {
		
		try {

			if (items == null)
				items = new ArrayList<DownloadItem>();

			ArrayList<DownloadItem> buff = (ArrayList<DownloadItem>) ObjectFileStore.loadInternal(context, getStorageFileName());
			if (buff != null) {

				for (DownloadItem item : buff) {
					if (item.getUrl() != null && item.getUrl().length() > 0) {
						items.add(item);
					}
				}
			}

			// Every item in the list gets init and this listener, including items that
			// were already there.
			for (DownloadItem listItem : items) {
				listItem.init();
				listItem.setListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole list without taking the lock.
	 */
	public void save() {
		ObjectFileStore.saveInternal(context, items, getStorageFileName());
	}

	protected String getStorageFileName() {
		return "download.dat";
	}

	/**
	 * Stops all downloads without deleting them when the network no longer allows downloading;
	 * nothing restarts them when it becomes allowed again.
	 */
	@NotificationCenter.NotificationHandler
	public void notiNetworkStateChanged(Object object) {

		if (!NetworkStateMonitor.isDownloadAllowed()) {
			stopAll(false);
		}
	}

	@NotificationCenter.NotificationHandler
	public void notiPowerStateChanged(Object object) {

		// Same rule for the power and battery setting.
		if (!AppSettings.getInstance().isPowerAndBatteryAllowed()) {
			stopAll(false);
		}
	}
	
	

}
