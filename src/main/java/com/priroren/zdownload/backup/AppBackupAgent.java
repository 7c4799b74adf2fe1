/*
 * Backs up bookmarks, the RSS feed store and RSS filters through the Android backup framework,
 * along with the app's default SharedPreferences file. onBackup compares three current
 * modification stamps with the three stored in the old state. If any stamp differs, or the old
 * state can't be read, writeBackup writes every entity and then writeState records fresh stamps.
 * onRestore reads each entity by key and hands its UTF-8 text to a restore method, which posts the
 * import to the main thread. The state is three longs in a fixed order (bookmarks, feed store,
 * filter items), and writeState and onBackup must keep that order in step.
 */
package com.priroren.zdownload.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.priroren.zdownload.browser.BookmarkDatabase;
import com.priroren.zdownload.rss.RssFeedManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class AppBackupAgent extends BackupAgentHelper {
	private final String TAG = "AppBackupAgentHelper" ;
	
	/**
	 * Entity keys shared by writeBackup and onRestore. If one is renamed, entities saved under the
	 * old key reach the skipEntityData branch and are dropped.
	 */
	static final String SETTINGS_KEY = "settings" ;
	static final String BOOKMARK_KEY = "browser_bookmark" ;
    static final String RSS_FEED_KEY = "rss_feed" ;
    static final String RSS_FILTER_KEY = "rss_filter" ;
	
	
	
	/**
	 * Writes each entity as UTF-8 bytes, then records the change stamps in newState. Feeds are
	 * skipped when their export is null or empty, and filters when there are none. Bookmarks are
	 * always written. Any exception stops the rest, including writeState, so the next onBackup
	 * finds no complete state and writes everything again.
	 */
	private void writeBackup(BackupDataOutput data, ParcelFileDescriptor newState) {
		try {
			byte[] buffer = BookmarkDatabase.getInstance().exportBookmarks().getBytes("UTF-8");
			data.writeEntityHeader(BOOKMARK_KEY, buffer.length);
			data.writeEntityData(buffer, buffer.length);

            String rssFeeds = RssFeedManager.getInstance().getFilterStore().exportToJson();
            if(rssFeeds != null && rssFeeds.length() > 0) {
                byte[] rssBuffer = rssFeeds.getBytes("UTF-8");
                data.writeEntityHeader(RSS_FEED_KEY, rssBuffer.length);
                data.writeEntityData(rssBuffer, rssBuffer.length);
            }

            String rssFilters = RssFeedManager.getInstance().exportFilters(getApplicationContext());
            // Unlike the feed check above, an empty filter string still goes out as a zero-length
            // entity.
            if(rssFilters != null) {
                byte[] rssFilterFile = rssFilters.getBytes("UTF-8");
                data.writeEntityHeader(RSS_FILTER_KEY, rssFilterFile.length);
                data.writeEntityData(rssFilterFile, rssFilterFile.length);
            }

			writeState(newState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the three stamps in the order onBackup reads them. If this stops partway, the state
	 * holds fewer than three longs, so the next onBackup fails on readLong and takes the
	 * full-backup path.
	 */
	private void writeState(ParcelFileDescriptor newState) {
		FileOutputStream outFileStream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream outWriter = new DataOutputStream(outFileStream);

		try {
			outWriter.writeLong(BookmarkDatabase.getInstance().getLastModified());
            outWriter.writeLong(RssFeedManager.getInstance().getFilterStore().getLastModified());
            outWriter.writeLong(RssFeedManager.getInstance().getItemsLastModified(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace() ;
		} finally {
			try { outWriter.close() ; } catch(Exception e) {}
		}
	}

	/**
	 * The parse and import are posted to the main looper, so they run later on the main thread
	 * rather than inside onRestore. A JSON error there is only printed, and the remaining entities
	 * still restore.
	 */
	private void restoreBookmarks(byte[] buffer) {
		try {
			final String json = new String(buffer, "UTF-8");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject root = new JSONObject(json) ;
						BookmarkDatabase.getInstance().importBookmarks(root);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}) ;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Same posting pattern as restoreBookmarks, except that the feed store parses the raw JSON
     * string itself.
     */
    private void restoreRssFeed(byte[] buffer) {
        try {
            final String json = new String(buffer, "UTF-8");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RssFeedManager.getInstance().getFilterStore().importFromJson(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same posting pattern again; the filter import also takes the application context, which is
     * read when the runnable runs.
     */
    private void restoreRssFilter(byte[] buffer) {
        try {
            final String json = new String(buffer, "UTF-8");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RssFeedManager.getInstance().importFilters(getApplicationContext(), json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.e(TAG, "onBackup");
		
		// On a first backup the old state is empty, so the first readLong throws and the
		// IOException branch writes everything.
		FileInputStream inFileStream = new FileInputStream(oldState.getFileDescriptor()) ;
		DataInputStream inReader = new DataInputStream(inFileStream) ;
		try {
			long modifiedTime = BookmarkDatabase.getInstance().getLastModified();
            long rssFeedTime = RssFeedManager.getInstance().getFilterStore().getLastModified();
            long rssFilterTime = RssFeedManager.getInstance().getItemsLastModified(getApplicationContext());

            long stateModTime = inReader.readLong();
            long rssFeedStateTime = inReader.readLong();
            long rssFilterStateTime = inReader.readLong();

			// If any one stamp differs, all three entities are rewritten. When nothing changed,
			// only the stamps are written again and the preferences helper still runs below.
			if(modifiedTime != stateModTime ||
                    rssFeedTime != rssFeedStateTime ||
                    rssFilterTime != rssFilterStateTime ) {
				writeBackup(data, newState);
			} else {
				// nothing changed since the last backup
				writeState(newState);
			}
		} catch (IOException e) {
			// An unreadable or short old state counts as changed data.
			writeBackup(data, newState);
		} finally {
			try { inReader.close() ; } catch(Exception e) {}
		}
		// Reached on every path. This runs the SharedPreferences helper
		// registered in onCreate.
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");
		
		// Registers the default preferences file (package name plus "_preferences") under
		// SETTINGS_KEY. The super.onBackup and super.onRestore calls hand this helper its share of
		// the data.
		addHelper(SETTINGS_KEY, new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.e(TAG, "onRestore");
		try {
			// Each known entity is read whole into a buffer of exactly getDataSize bytes. Any
			// other key must be skipped so that the stream moves on to the next header.
			while(data.readNextHeader()) {
				String key = data.getKey() ;
				int dataSize = data.getDataSize();
				if (BOOKMARK_KEY.equals(key)) {
					byte[] buffer = new byte[dataSize];
					data.readEntityData(buffer, 0, dataSize);
					restoreBookmarks(buffer);
				} else if (RSS_FEED_KEY.equals(key)) {
                    byte[] buffer = new byte[dataSize];
                    data.readEntityData(buffer, 0, dataSize);
                    restoreRssFeed(buffer);
                } else if (RSS_FILTER_KEY.equals(key)) {
                    byte[] buffer = new byte[dataSize];
                    data.readEntityData(buffer, 0, dataSize);
                    restoreRssFilter(buffer);
                } else {
					data.skipEntityData();
				}
			}
		} catch (Exception e) {

		}
		// Runs after the loop on every path, including when an exception ended it early; entities
		// read before that point already have their imports posted.
		super.onRestore(data, appVersionCode, newState);
	}

}
