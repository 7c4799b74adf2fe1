/*
 * Wraps the native torrent engine loaded from the "torrent" library in one process-wide instance.
 * Java code drives the engine through the native methods: adding, pausing, removing, sorting and
 * querying torrents. Native code calls back into the static methods marked @Marker to get a
 * Context, touch files and report events. The event callback BJGIASFDEOASDTGI fans out into cache
 * invalidation, NotificationCenter posts, completion handling and DHT start or stop. Sort choice
 * is persisted through PreferenceStore, and lists and counts are cached per filter. start2 must
 * run before session work: it applies settings, calls initSession and starts a one-second alert
 * poll that shutdown cancels.
 */
package com.priroren.zdownload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.galnoto.util.BitmapUtils;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.Marker;
import com.galnoto.util.MediaScanHelper;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.filemanager.DriveUtils;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.model.BaseCopyJob;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.FileCopyJob;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.browser.FileManagerFragment;
import com.priroren.zdownload.service.FileRelayService;
import com.priroren.zdownload.service.TorrentService;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.setting.NetworkStateMonitor;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.util.FileUtils2;
import com.priroren.zdownload.util.LicenseChecker;
import com.priroren.zdownload.util.LicenseResultListener;
import com.priroren.zdownload.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

public class Torrent
{
	/**
	 * Runs before any native method can be reached. If the library cannot be loaded, class
	 * initialization fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("torrent"); 
	}
	
    public static final boolean ENABLED = true;
    
	public static final int FILTER_ACTIVE_LIMIT  = 100;
	
	public static final String REMOVE_TORRENT_NOTI = "NOTI_REMOVE_TORRENT";
	
	public static final int SORT_QUEUE        = 0;
	public static final int SORT_ADDED_TIME   = 1;
	public static final int SORT_PRIORITY     = 2;
	public static final int SORT_TITLE        = 3;
	public static final int SORT_TOTAL_SIZE   = 4;
	
	public static final String SORT_QUEUE_TYPE        = "queue";
	
	public static final String SORT_TYPE_PREF_KEY = "torrent_list_sort_type_v2";
	public static final String SORT_ORDER_PREF_KEY = "torrent_list_sort_order_v2";
	
	/**
	 * Position in this array is the sort index passed to the native sort calls and used to pick a
	 * label from SORT_LABEL_IDS. The two arrays must stay in the same order. It has no
	 * initializer, so the constructor's assignment is not overwritten later in class
	 * initialization.
	 */
	public static String[] SORT_KEYS;
	
	public static final int SORT_LABEL_QUEUE         = 0;
	public static final int SORT_LABEL_ADDED_TIME    = 1;
	public static final int SORT_LABEL_PRIORITY      = 2;
	public static final int SORT_LABEL_TITLE         = 3;
	public static final int SORT_LABEL_TOTAL_SIZE    = 4;
	public static final int SORT_LABEL_RECV_SIZE     = 5;
	public static final int SORT_LABEL_DOWNLOAD_RATE = 6;
	public static final int SORT_LABEL_UPLOAD_RATE   = 7;
	public static final int SORT_LABEL_ETA           = 8;
	public static final int SORT_LABEL_PROGRESS      = 9;
	
	private static final String EMPTY_PREFIX = "";
	private static final String EMPTY_SUFFIX = "";
	
    /**
     * Created during static initialization, right after the library load and before the static
     * fields declared below this line get their values. The constructor therefore must not read
     * SORT_LABEL_IDS, STATUS_LABEL_IDS or EMPTY_BYTES, which are still null at that point.
     */
    private static Torrent instance = new Torrent();
    
	/**
	 * Indexed by getSortIndex() in getSortTitle, so entry i must describe SORT_KEYS[i].
	 */
	public static int[] SORT_LABEL_IDS = {
											R.string.app_torrent_list_sort_queue,			// 0
											R.string.app_torrent_list_sort_added_time,		// 1
											R.string.app_torrent_list_sort_priority,		// 2
											R.string.app_torrent_list_sort_title,			// 3
											R.string.app_torrent_list_sort_total_size, 		// 4
											R.string.app_torrent_list_sort_recv_size, 		// 5
											R.string.app_torrent_list_sort_download_rate,	// 6
											R.string.app_torrent_list_sort_upload_rate,		// 7
											R.string.app_torrent_list_sort_eta, 			// 8
	                                        R.string.app_torrent_list_sort_progress, 		// 9
										};
	
	/**
	 * Indexed directly by the engine's state number in getStatusText with no bounds check. A state
	 * outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] STATUS_LABEL_IDS = {
										R.string.app_torrent_status_queued_for_checking,	// 0
										R.string.app_torrent_status_checking_files,			// 1
										R.string.app_torrent_status_downloading_metadata,	// 2
										R.string.app_torrent_status_downloading,			// 3
										R.string.app_torrent_status_finished,			// 4
										R.string.app_torrent_status_seeding,			// 5
										R.string.app_torrent_status_allocating,			// 6
										R.string.app_torrent_status_checking_resume_data,			// 7
									};
	
	/**
	 * Count of scheduleRefresh calls whose delayed runnable has not run yet. Reload notifications
	 * go out only when it falls back to zero.
	 */
	private static int refreshDepth = 0;
	
    /**
     * Set while the download-path toast is on screen so that checkDownloadPath does not stack
     * repeats. It is cleared five seconds later, or when an exception occurs.
     */
    static boolean pathErrorShown = false;
    
	private static final byte[] EMPTY_BYTES = new byte[] { };
	
	public String noNetworkText;
	public String noPowerText;
	public String batteryPolicyText;
	public String downloadingText;
	public String seedingText;
	public String downloadingIpFilterText;
	public String processingIpFilterText;
	public String dayPostfix;
	public String hourPostfix;
	public String minPostfix;
	public String secPostfix;
	
	private LicenseResultListener licenseListener;
	private LicenseChecker licenseChecker;
	private LicenseCallback licenseCallback;
	
	/**
	 * Created by start2 and cancelled by shutdown or by a later start2. It stays null if the
	 * session never started, which is why shutdown guards the cancel.
	 */
	Timer timer;
	
	/**
	 * Both handlers use the no-argument constructor, so they bind to the Looper of the thread that
	 * first initializes this class. That thread must have a Looper, or the constructor throws.
	 */
	Handler mainHandler = new Handler();
	Handler alertHandler = new Handler();
	
	String sortType = SORT_QUEUE_TYPE;
	int sortIndex = 0;
	boolean sortAscending = true;
	
	boolean sessionStarted = false;
	boolean movingStorageShown = false;
	
	/**
	 * The four-slot cache arrays are indexed by filter type, so filters 0..3 are the only valid
	 * indexes here. cacheValid and lastCachedCounts decide in getTorrentsForFilter whether the
	 * native list must be fetched again.
	 */
	Object[] torrentListCache = new Object[4];
	long[] cacheStamps = new long[4];
	int[] cachedCounts = new int[4];
	long[] cacheCountTimes = new long[4];
	int[] lastCachedCounts = new int[4];
	boolean[] cacheValid = new boolean[4];
	
	/**
	 * Last value of NetworkStateMonitor.isDownloadAllowed(). notiNetworkStateChanged compares
	 * against it so that only real changes re-evaluate the session.
	 */
	boolean networkConnected = false;
	
	/**
	 * Created lazily by addPendingHash; null until the first hash is added.
	 */
	Set<String> pendingHashes = null;
	
	private long startTime = 0;
	String rateText = "";
	
	long totalSpace = 0;
	long freeSpace = 0;
	long lastSpaceRefresh = 0;
	long lastSpaceCheck = 0;
	boolean spaceRefreshing = false;
	
	/**
	 * True between startExtension and stopExtension. It keeps startDhtIfEnabled from starting the
	 * extension twice.
	 */
	boolean dhtRunning = false;
	
	/**
	 * Minimum gap in milliseconds between two storage queries in refreshDiskSpace.
	 */
	private static final long SPACE_TIMEOUT_CHECK = 10000;
	
	/**
	 * cleanOrphanFiles matches these extensions, ignoring case, on files in the app's files
	 * directory whose base name is a torrent hash.
	 */
	private static final String TORRENT_RESUME_EXT = "torrent_resume";
	private static final String TORRENT_FILE_EXT = "torrent";
	
	Torrent()
	{
		super();
		
		// Filled only on the first construction, since the static array outlives instances.
		if( SORT_KEYS == null )
            SORT_KEYS = new String[] {
                                        "queue",
                                        "added_time",
                                        "priority",
                                        "title",
                                        "total_size",
                                        "recv_size",
                                        "download_rate",
                                        "upload_rate",
                                        "",
                                        "progress"
                                    };
		
		// The order is stored as an int, 1 for ascending and 0 for descending, matching what
		// setSortAscending writes. A missing key defaults to ascending.
		sortType = PreferenceStore.getString(AppUtils.getAppContext(), SORT_TYPE_PREF_KEY, SORT_QUEUE_TYPE);
		sortAscending = PreferenceStore.getInt(AppUtils.getAppContext(), SORT_ORDER_PREF_KEY, 1) != 0;
		
		// A stored type that is not in SORT_KEYS, such as one persisted by setSortType without
		// validation, falls back to queue order here.
		if( sortType == null || indexOfSortType(sortType) < 0 )
			sortType = SORT_QUEUE_TYPE;
		sortIndex = sortIndexOrDefault(sortType);
		
		// NotificationCenter is given handler names as strings. Renaming any noti* method breaks
		// its registration without a compile error.
		NotificationCenter.getInstance().addObserver("NOTI_APP_STATE_CHANGED", this, "notiAppStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_NETWORK_STATE_CHANGED", this, "notiNetworkStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_POWER_STATE_CHANGED", this, "notiPowerStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_SHARE_STATE_CHANGED", this, "notiShareStateChanged");
		NotificationCenter.getInstance().addObserver("NOTI_SHARE_FTP_STATE_CHANGED", this, "notiShareFtpStateChanged");
		
		// Seeds the comparison baseline so that the first network notification only acts if the
		// state really differs.
		networkConnected = NetworkStateMonitor.isDownloadAllowed();
	}
	
	public static Torrent getInstance()
	{
		return instance;
	}
	
	/**
	 * Resume data and queue positions are written while the engine is still up. Only then is the
	 * session marked stopped and the alert poll cancelled. The cancel is wrapped because timer is
	 * null when start2 never created one.
	 */
	public void shutdown(boolean restorePower)
	{
		saveResumeData(false);
		
		saveTorrentsQueuePosition();
		
		sessionStarted = false;

        try{timer.cancel();}catch(Exception e){}
	}
	
	// called from native code by name
	@Marker
	public static Context getContext()
	{
		return AppUtils.getAppContext();
	}
	
	// called from native code by name
	@Marker
	public static Context ODIASSPIJASDQHISQIQTOBPEQGRP()
	{
		return AppUtils.getAppContext();
	}
	
    /**
     * Shows a toast when the configured download folder is missing or not writable. The toast is
     * suppressed only when storage access is granted, the folder is on external storage and
     * FileUtils2.isWritableDir still accepts it. For example, a missing folder with storage access
     * denied shows the message. The Handler is built on the calling thread, so callers need a
     * Looper.
     */
    public static void checkDownloadPath()
	{
		try
		{
			if( !pathErrorShown )
			{
				boolean show = false;
				
				File file = new File(AppSettings.getInstance().getDownloadPath());
				if( !file.exists() || !file.canWrite() )
				{
					boolean isStorageAccessGranted = FileUtils2.isStorageAccessGranted();
					boolean useMainStorage = false;
					
					if( isStorageAccessGranted )
					{
						if( FileUtils2.isExternalStorage(file) )
						{
							if(FileUtils2.isWritableDir(file))
								useMainStorage = false;
							else
								useMainStorage = true;
						}
						else
							useMainStorage = true;
					}
					else
						useMainStorage = true;
					
					if( useMainStorage )
						show = true;
				}
				
				if( show )
				{
					String msg = getContext().getString(R.string.app_download_path_error_format, file.getAbsolutePath());
					pathErrorShown = true;
					
					AppUtils.showToast(msg, Toast.LENGTH_LONG, true);
					
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							pathErrorShown = false;
						}
						
					}, 5000);
				}
			}
		}
		catch(Exception e)
		{
			pathErrorShown = false;
		}
	}
	
	/**
	 * Returns true when the app is built with FLAG_DEBUGGABLE. It returns false if the package
	 * lookup fails.
	 */
	public static boolean isDebuggable()
	{
		boolean debuggable = false;

		try
		{
			Context mContext = AppUtils.getAppContext();
			PackageManager pm = mContext.getPackageManager();

			String packageName = mContext.getPackageName();
			ApplicationInfo appInfo;

			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			if (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE))
				debuggable = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return debuggable;
	}
	
	// called from native code by name
	@Marker
	public static PackageInfo getPM(int flags)
	{
		try
		{
			Context context = AppUtils.getAppContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// called from native code by name
	@Marker
	public static String getThumnail(String path)
	{
		try
		{
			String cachePath = AppUtils.getAppContext().getCacheDir().getAbsolutePath() + "/" + CommonUtils.md5(path);
			
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap != null)
			{
				BitmapUtils.saveBitmap(bitmap, cachePath);
			}
			
			return cachePath;
		}
		catch(Throwable ex)
		{
			return null;
		}
	}
	
	// called from native code by name
	@Marker
	public static int mkdir_(String path)
	{
		return FileUtil.makeDirs(path);
	}
	
	// called from native code by name
	@Marker
	public static int openWritableFile(String path, boolean append)
	{
		return FileUtil.openFileDescriptor2(path, true);
	}
	
	// called from native code by name
	@Marker
	public static int rename_(String path, String name)
	{
		if( path.equals(name) )
			return 0;
		
		if( !FileUtil.moveSafely(new File(path), new File(name), false, false) )
			return -1;
		else
			return 0;
	}
	
	// called from native code by name
	@Marker
	public static int remove_(String path)
	{
		return FileUtil.deleteFile(path);
	}
	
	/**
	 * The private natives below are reached through Java wrappers in this class. Those wrappers
	 * add DHT start-up, cache invalidation or notifications around the native call.
	 */
	private native boolean initSession(int preset, Context context, Object instance, String fingerPrint);
	private native boolean addTorrent(String path, String savePath, boolean isMagnet);
	private native String openMagnet(String magnet, String savePath, boolean banDHT);
	private native boolean removeTorrent(String hash, boolean removeFile, boolean removePartFile);
	private native boolean removeTorrentSync(String hash, boolean removeFiles, boolean removePartFiles);
	private native int[] getCount();
	private native Map<String, Object> openTorrentFile(String filename);
	private native void addTorrentFile(String path, String savePath, String name, boolean sequential, int[] indexes, boolean paused);
	private native void setTorrentInfo(String path, String savePath, String name, boolean sequential, int[] indexes);
	private native void setPause(String hash, boolean flag);
	private native void setSetting(int mode);
	private native void setUseFileIoLegacy(boolean enable);
	private native void setWebServerAuth(String auth);
	private native void startExtension();
	private native void stopExtension();
	
	/**
	 * The public natives are called directly by other classes. Most of them need a session started
	 * by start2.
	 */
	public native String getDefaultFingerPrint();
	public native void closeSession();
	public native boolean stop(String hash);
	public native void stopWebServer();
	public native void checkAlert(Context context);
	public native void resumeSession();
	public native void pauseSession();
	public native void resumeAll(boolean resumeAll);
	public native void pauseAll();
	public native void saveResumeData(boolean notify);
	public native ArrayList<String> getTorrents();
	public native int getTotalDownloadCount();
	public native int getTotalUploadCount();
	public native int getTotalDownloadRate(boolean flag);
	public native int getTotalUploadRate(boolean flag);
	public native int getActiveCount();
	public native boolean saveTorrentFile(String path, String savePath);
	public native void setSavePath(String path);
	public native void setSavePathTorrents(String path);
	public native int getWebServerPort();
	public native boolean isRunningWebServer();
	public native void setActiveDownloads(int maxDownloads);
	public native void setActiveSeeds(int maxSeeds);
	public native void setDontCountSlowTorrents(boolean dontCount);
	public native void setDir(String path, String setPath);
	public native void addTorrentTracker(String path, String tracker);
	public native void addTorrentTrackersFromFile(String path);
	public native void replaceTorrentTrackers(String path, String trackers);
	public native boolean[] getTorrentPieces(String savePath);
	public native void addTorrentWebSeed(String path, String webseed);
	public native void setAutoManageInterval(int interval);
	public native void queuePositionUp(String path);
	public native void queuePositionDown(String path);
	public native int count();
	public native void setFileMaxPriority(String magnet, int[] list);
	public native void setProtocolEnc(int enc_level, int enc_policy);
	public native void saveTorrentsQueuePosition();
	public native int setIPFilter(String filter);
	public native int getIPFilterCount();
	public native Map<String, Object> getFileList(String path);
	public native void setPreferDownloadBackPosition(String magnet, long position);
	public native int getStorageMode();
	public native void setPriorityExts(String[] exts);
	public native void setStorageMode(int mode);
	public native int getStorageModeWithHash(String magnet);
	public native int getTorrentFileProgress(String magnet, int index);
	public native void setMaxConnection(int val);
	public native void setMaxConnectionPerTorrent(int val);
	public native void setDownloadLimit(int downloadLimit);
	public native void setUploadLimit(int uploadLimit);
	public native void setProxy(int proxy_type, String hostPort, int authPort, String username, String passwd, boolean p2p);
	public native void setInterface(String iface);
	public native void setPort(int nPort);
	public native int startWebserver(int port, String root, String ssl_cert_file, String ssl_password_file, String auth_domain, boolean https, String auth_plain_file);
	public native void setPeerId(String peerId);
	public native boolean isWritableDir(String path);
	public native void setSessionStateDir(String path);
	public native Map<String, Object> getTorrentStatusWithHash(String hash);
	public native Map<String, Object> getTorrentStatusWithHashLite(String hash);
	public native String getSavePathWithHash(String hash);
	public native void setSavePathWithHash(String hash, String newPath);
	public native void forceRecheck(String hash);
	public native void setEnable(String hash, boolean flag);
	public native void setSeqDownload(String hash, boolean flag);
	public native void setSeqDownloadGlobalSet(boolean enable);
	public native String getMagnetLink(String hash);
	public native String getMagnetLinkFromFile(String filename);
	public native void toggleSeqDownload(String hash);
	public native void setTorrentResolveCountries(String hash, boolean resolveCountries);
	public native boolean isSeqDownload(String hash);
	public native void setEnableMerkleTorrents(boolean enable);
	public native void setShareRatioLimit(float limit);
	public native void setDefaultTrackers(String[] trackers);
	public native int getCurrentHashCountForCreateTorrent();
	public native int getTotalHashCountForCreateTorrent();
	public native String createTorrent(String filename, String[] files, String[] trackers, String[] webseeds, String comment, String createdBy, boolean priv);
	public native void setUserAgent(String userAgent);
	public native Map<String, Object> getTorrentInfo(String magnet);
	public native Map<String, Object> getTorrentFileInfo(String magnet, int fileIndex);
	public native Map<String, Object> getTorrentPeers(String magnet);
	public native Map<String, Object> getTorrentTrackers(String magnet);
	public native Map<String, Object> getTorrentFiles(String magnet);
	public native ArrayList<String> getTorrentsWithSort(int type, boolean ascending);
	public native ArrayList<String> getTorrentsByFilterWithSortOption(int type, int option, boolean ascending);
	public native int getCountResume();
	public native int getTorrentPriority(String hash);
	public native void setTorrentPriority(String hash, int priority);
	public native int getTorrentDHTCount(String hash);
	public native int getTorrentDownloadLimit(String hash);
	public native int getTorrentUploadLimit(String hash);
	public native void setTorrentDownloadLimit(String hash, int limit);
	public native void setTorrentUploadLimit(String hash, int limit);
	public native void setRecheckWhenFinished(boolean enable);
	public native ArrayList<String> getTorrentsByFilter(int filter);
	public native int getCountByFilter(int filter);
	public native void forceReannounce(String hash);
	public native void forceDHTAnnounce(String hash);
	public native void forceResume(String hash);
	public native void forceStart(String hash);
	public native double getTorrentRatio(String hash);
	public native boolean setTorrentFilePriority(String hash, int fid, int priority);
	public native boolean hasMetadata(String hash);
	public native boolean isEnabled(String hash);
	public native boolean isSessionPaused();
	public native boolean uploadTorrentFile(String path, String savePath);
	public native void deletePortMapping(int handle);
	public native int addPortMapping(int interfaceType);
	public native void setI2PProxy(String hostname, int port);
	
	/**
	 * Asks native code for a filter's count at most once per second. Two calls 300 ms apart return
	 * the same number, and the second never reaches getCountByFilter. type must be 0..3 because
	 * cacheCountTimes has four slots.
	 */
	public int getCachedCount(int type)
	{
		if(cachedCounts == null) return 0;
		
		long curTime = System.currentTimeMillis();
		if( curTime - cacheCountTimes[type] >= 1000)
		{
			cachedCounts[type] = getCountByFilter(type);
			cacheCountTimes[type] = curTime;
		}
		
		return cachedCounts[type];
	}
	
	/**
	 * Called for event 4. It acts only when the torrent is not in upload mode, wants more than
	 * zero bytes, and completed within five seconds of now. completed_time and now are both in
	 * seconds: completed_time 1000 and now 1003 give diff 3 and proceed, while a torrent that
	 * finished long ago is ignored. Missing map keys make the casts throw, and the caller catches
	 * that.
	 */
	private static void onTorrentCompleted(final String hash)
	{
		Torrent torrent = getInstance();
		Map<String, Object> torrentInfo = torrent.getTorrentStatusWithHash(hash);
		
		String name = (String)torrentInfo.get("name");
		final boolean uploadMode = (Boolean)torrentInfo.get("upload_mode");
		final Long totalWanted = (Long)torrentInfo.get("total_wanted");
        Long addedTime = (Long)torrentInfo.get("added_time");
        Long completedTime = (Long)torrentInfo.get("completed_time");
        
        long now = System.currentTimeMillis() / 1000;
        
        long diff = now - completedTime;
			
			if( !uploadMode && totalWanted > 0 && diff <= 5 )
			{
				NotificationCenter.getInstance().postNotification("NOTI_COMPLETE_FILE_DOWN", name);
				
				try
				{
					// Only files with priority above zero that exist on disk are scanned.
					// Exceptions are swallowed so that a scan problem cannot stop the move and
					// pause steps below.
					if( AppSettings.getBooleanPref("torrent_directories_run_media_scanner", true) )
					{
						Map<String, Object> info = getInstance().getTorrentInfo(hash);
						String savePath = StringUtils2.trimTrailingRepeats(info.get("save_path").toString(), "/") + "/";
						
						info = getInstance().getTorrentFiles(hash);
						
						List<Map<String, Object>> files = (List<Map<String, Object>>)info.get("files");
						
						ArrayList<String> items = new ArrayList<String>();
						
						for(int i = 0; i < files.size(); i++)
						{
							Map<String, Object> file = files.get(i);
							String path = file.get("path").toString();
							path = savePath + path;
							
							int priority = (Integer)file.get("priority");
							
							if( priority > 0 && new File(path).exists() )
								items.add(path);
						}
						
						MediaScanHelper.scanInBackground(AppUtils.getAppContext(), items.toArray(new String[items.size()]));
					}
				}
				catch(Exception ex2)
				{
					
				}
				
				// False only when the torrent itself was repointed to a new folder. That keeps the
				// delayed removal below from dropping it.
				final boolean completed = moveCompletedDownloads(hash);
					
				// Any setting above 2 is treated as 0. Action 0 or 2 pauses the finished torrent
				// now, and action 0 also removes it, keeping its files, one second later.
				int action = AppSettings.getIntPref("torrent_directories_action_completed", 1);
				if( action > 2 )
					action = 0;
					
				if( !uploadMode && totalWanted > 0 && (action == 0 || action == 2) )
					torrent.pauseTorrent(hash);
				
				final int finalAction = action;
				
				// Removal and refresh run one second later on the main looper, after the pause and
				// any queued copy job have been set up.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if( !uploadMode && totalWanted > 0 && finalAction == 0 && completed )
						{
							getInstance().removeTorrentChecked(hash, false, false);
						}
						
						DownloadManager.notifyCountChanged();
						
						getInstance().invalidateAllCaches();
						
						getInstance().postUpdateNotification(true);
						NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
						
						NotificationCenter.getInstance().postNotification("NOTI_FILE_JOB_COMPLETE", null);
					}
				}, 1000);
			}
	}

	/**
	 * Sends a finished torrent's content to the configured destination as a queued copy or move
	 * job. Type 1 means copy, any other type means move. It returns true in every path except the
	 * one that calls setSavePathWithHash, including when the feature is off, nothing is queued or
	 * an exception occurs.
	 */
	private static boolean moveCompletedDownloads(String hash)
	{
		String path = "/";
		
		try
		{
			boolean move = AppSettings.getBooleanPref("torrent_directories_enable_move_completed_downloads_to_path", false);
			if( !move )
				return true;
			
			int type = AppSettings.getIntPref("torrent_directories_type_move_completed_downloads_to_path", 0);
			boolean isCopy = (type == 1);
			
			String savePath = getInstance().getSavePathWithHash(hash);
			
			String newPath = AppSettings.getStringPref("torrent_directories_move_completed_downloads_to_path", "");
			
			Map<String, Object> torrentStatus = getInstance().getTorrentStatusWithHash(hash);
			
			String torrentName = torrentStatus.get("name").toString();
			
			// Nothing happens when the destination is empty, equals the current save path, or the
			// torrent has no name.
			if( newPath.length() > 0 && !savePath.equals(newPath) && torrentName.length() > 0 )
			{
				// Keeps hidden entries and anything containing ".zeta_part" out of the transfer.
				BaseCopyJob.PathCallback callback = new BaseCopyJob.PathCallback()
				{
					@Override
					public boolean accept(String path)
					{
						if( path == null )
							return false;
						
						if( path.startsWith(".") )
							return false;
						
						return path.lastIndexOf(".zeta_part") < 0;
					}
				};
				
				// Collapses the double slash that joining can produce: "/sdcard/Download/" with
				// "Movie" gives "/sdcard/Download//Movie", which becomes "/sdcard/Download/Movie".
				File file = new File((savePath + "/" + torrentName).replace("//", "/"));
				ArrayList<String> items = new ArrayList<String>();
				items.add(file.getAbsolutePath());
				
				if(newPath.startsWith(""))
				{
					FileCopyJob job = new FileCopyJob(items, savePath, newPath, null, isCopy, false, true,
							new FileTabItem(FileTabItem.FileType.LOCAL, null, savePath, null, null, null),
							new FileTabItem(FileTabItem.FileType.SMB, null, newPath, null, null, null));
					
					job.setPathCallback(callback);
					
					// addJob only queues the job. The files are still in place when this method
					// returns true.
					CopyJobQueue.getInstance().addJob(job, false);
				}
				else if( newPath.startsWith("ftp-blob://") )
				{
					try
					{
						// The FTP job's target folder is the URI's path part. It stays "/" if
						// parsing fails.
						path = Uri.parse(newPath).getPath();
					}
					catch(Exception ex)
					{
						
					}
					
					// An unparsable FTP URI queues nothing but still reports true.
					FtpItem ftpItem = FtpItem.fromUri(newPath);
					if( ftpItem == null )
						return true;
					
					if( !NetworkStateMonitor.isDownloadAllowed() )
					{
						// the transfer needs a suitable network connection
						AppUtils.showToast(AppUtils.getAppContext(),
								R.string.app_move_completed_no_suitable_network_ftp, Toast.LENGTH_LONG);
						
						return true;
					}
					
					FileCopyJob job = new FileCopyJob(items, savePath, path, null, isCopy, false, true,
							new FileTabItem(FileTabItem.FileType.LOCAL, null, savePath, null, null, null),
							new FileTabItem(ftpItem));

					job.setPathCallback(callback);
					
					CopyJobQueue.getInstance().addJob(job, false);
				}
				else if(newPath.startsWith("google-drive://"))
				{
					DriveUtils.DriveUri driveUri = DriveUtils.parseDriveUri(newPath);
					if (driveUri != null)
					{
						if (!NetworkStateMonitor.isDownloadAllowed())
						{
							// the transfer needs a suitable network connection
							AppUtils.showToast(AppUtils.getAppContext(),
									R.string.app_move_completed_no_suitable_network_google_drive, Toast.LENGTH_LONG);
							
							return true;
						}

						FileCopyJob job = new FileCopyJob(items, savePath, null, driveUri.folderId, isCopy, false, true,
								new FileTabItem(FileTabItem.FileType.LOCAL, null, savePath, null, null, null),
								new FileTabItem(FileTabItem.FileType.GD, null, savePath, null, driveUri.account, null));

						job.setPathCallback(callback);

						CopyJobQueue.getInstance().addJob(job, false);
					}

					return true;
				}
				else
				{
					// Same clamp as in onTorrentCompleted: values above 2 count as 0.
					int action = AppSettings.getIntPref("torrent_directories_action_completed", 1);
					
					if( action > 2 )
						action = 0;
					
					// without a copy job the torrent itself is pointed at the new path
					if( action != 0 && !isCopy )
					{
						getInstance().setSavePathWithHash(hash, newPath);
						return false;
					}
					
					// A local destination folder is not created here. A missing one silently skips
					// the transfer.
					File newDir = new File(newPath);
					if( !newDir.exists() )
						return true;
					
					FileCopyJob job = new FileCopyJob(items, savePath, newPath, null, isCopy, false, false,
							new FileTabItem(FileTabItem.FileType.LOCAL, null, savePath, null, null, null),
							new FileTabItem(FileTabItem.FileType.LOCAL, null, newPath, null, null, null));
					
					job.setPathCallback(callback);
					
					CopyJobQueue.getInstance().addJob(job, false);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return true;
	}
	
	private void onTorrentEvent(String hash)
	{
	}
	
	/**
	 * Three seconds after the event, it nudges a torrent that is running and not completed.
	 * Completed means state 5 or a nonzero completed_time. With no connections it forces both a
	 * tracker and a DHT announce; with connections but no DHT nodes it forces only the DHT
	 * announce. Missing status keys throw into the empty catch.
	 */
	private void reannounceIfIdle(final String hash)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, Object> torrentInfo = getTorrentStatusWithHash(hash);
					
					int state = (Integer)torrentInfo.get("state");
					boolean paused = (Boolean)torrentInfo.get("is_paused");
			        Long completedTime = (Long)torrentInfo.get("completed_time");
					
					int numPeersConnected = (Integer)torrentInfo.get("num_connections");
					
					boolean isCompleted = (state == 5 || completedTime > 0);
					
					if (!paused && !isCompleted)
					{
						if( numPeersConnected == 0 )
						{
							forceReannounce(hash);
							forceDHTAnnounce(hash);
						}
						else if( Torrent.getInstance().getTorrentDHTCount(hash) == 0 )
							forceDHTAnnounce(hash);
					}
				}
				catch(Exception ex)
				{
				
				}
			}
			
		}, 3000);
	}
	
	// event callback from native code, looked up by name
	@Marker
	public static void BJGIASFDEOASDTGI(String hash, int msg)
	{
		try
		{
			if (hash == null || hash.isEmpty())
				return;
			
			AppUtils.log("onEvent: " + hash +", "+msg);
			
			if( msg == 1 || msg == 2 || msg == 3 )
			{
				getInstance().invalidateAllCaches();
				
				DownloadManager.notifyCountChanged();
				
				if (msg == 2)
				{
					Torrent.scheduleRefresh();
					
					getInstance().pauseIfNotAllowed(hash);
					
					getInstance().onTorrentEvent(hash);
					
					getInstance().setTorrentResolveCountries(hash, AppSettings.getBooleanPref("torrent_show_country_flag", false));
					
					NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);

					getInstance().saveTorrentToRemote(hash);
				}
				else if (msg == 3)
				{
					Torrent.scheduleRefresh();
					
					getInstance().cleanOrphanFiles();
					
					NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
				}
				else if (msg == 1)
				{
					getInstance().saveTorrentToRemote(hash);
				}
				
				getInstance().postUpdateNotification(true);
				
				return;
			}
			
			switch(msg)
			{
			case 4:
				onTorrentCompleted(hash);
				break;
				
			case 6:
				getInstance().startDhtIfEnabled();
				
				getInstance().invalidateAllCaches();
				getInstance().postUpdateNotification(true);

				getInstance().reannounceIfIdle(hash);
				
				NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
				break;
				
			case 5:
				getInstance().stopDhtIfSmart();
				
				getInstance().invalidateAllCaches();
				
				getInstance().postUpdateNotification(true);
				
				NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
				break;
				
			case 7:
			case 8:
				NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
				break;
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Coalesces bursts of list reloads. Calls at 0, 200 and 400 ms raise refreshDepth to 3. The
	 * runs at 500 and 700 ms only lower it to 2 and 1, and the run at 900 ms reaches 0 and posts
	 * the three reload notifications once. The Handler binds to the calling thread's Looper.
	 */
	public static void scheduleRefresh()
	{
		refreshDepth++;
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				refreshDepth--;
				
				if( refreshDepth <= 0 )
				{
					refreshDepth = 0;
					
					NotificationCenter.getInstance().postNotification(FileManagerFragment.ACTION_RELOAD_FILELIST, null);
					NotificationCenter.getInstance().postNotification("NOTI_RELOAD_FILELISTBaseFileListFragment", null);
					NotificationCenter.getInstance().postNotification("NOTI_DOWN_STATUS_RESET_CHECK", null);
				}
			}
		}, 500);
	}
	
	/**
	 * Uses native sort type 0 in ascending order. It returns null for an out-of-range index or any
	 * native failure.
	 */
	public String getTorrentHashAt(int index)
	{
		try
		{
			ArrayList<String> list = getTorrentsWithSort(0, true);
			
			String hash = list.get(index);
			
			return hash;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * DHT is stopped first, if the smart rule allows it, and pauseSession failures are swallowed.
	 * Callers can therefore use it without guarding.
	 */
	public void pauseSessionAndDht()
	{
		stopDhtIfSmart();
		try
		{
			pauseSession();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public void resumeSessionSafe()
	{
		try
		{
			resumeSession();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Clearing cacheValid forces the next getTorrentsForFilter(filter) to fetch again. filter must
	 * be 0..3.
	 */
	public void invalidateCache(int filter)
	{
		cacheStamps[filter] = 0;
		cacheValid[filter] = false;
	}
	
	public void invalidateAllCaches()
	{
		for(int i = 0; i < cacheStamps.length; i++)
		{
			cacheStamps[i] = 0;
			cacheValid[i] = false;
		}
	}
	
	/**
	 * Returns -1 for an empty, unknown or null type; null is caught via the NullPointerException.
	 * The constructor uses -1 to reject a stored value.
	 */
	public static int indexOfSortType(String type)
	{
		try
		{
			if( type.isEmpty() )
				return -1;
			
			for(int i = 0; i < SORT_KEYS.length; i++)
			{
				if( type.equals(SORT_KEYS[i]) )
					return i;
			}
			
			return -1;
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
	
	/**
	 * Same lookup as indexOfSortType, but every failure maps to 0, the queue order.
	 */
	public static int sortIndexOrDefault(String type)
	{
		try
		{
			if( type.isEmpty() )
				return 0;
			
			for(int i = 0; i < SORT_KEYS.length; i++)
			{
				if( type.equals(SORT_KEYS[i]) )
					return i;
			}
			
			return 0;
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	
	/**
	 * Guards against an index outside SORT_KEYS so that callers can index SORT_LABEL_IDS safely.
	 */
	public int getSortIndex()
	{
		if( sortIndex < 0 || sortIndex >= SORT_KEYS.length )
			return 0;
		
		return sortIndex;
	}
	
	/**
	 * Returns an empty string if the resource lookup fails.
	 */
	public String getSortTitle()
	{
		try
		{
			return AppUtils.getAppContext().getString(SORT_LABEL_IDS[getSortIndex()]);
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	public String getSortType()
	{
		return sortType;
	}
	
	/**
	 * Null or empty types are ignored. A changed type invalidates every cached list. The type is
	 * not checked against SORT_KEYS: an unknown one sorts by index 0 but is persisted as given,
	 * and the constructor replaces it on the next start.
	 */
	public void setSortType(String type)
	{
		try
		{
			if( type == null || type.isEmpty() )
				return;
			
			if( sortType == null || !sortType.equals(type) )
				invalidateAllCaches();
			
			sortType = type;
			sortIndex = sortIndexOrDefault(sortType);
			
			PreferenceStore.putString(AppUtils.getAppContext(), SORT_TYPE_PREF_KEY, sortType);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public boolean isSortAscending()
	{
		return sortAscending;
	}
	
	/**
	 * Persisted as 1 or 0 so that the constructor's "!= 0" test reads it back.
	 */
	public void setSortAscending(boolean ascending)
	{
		try
		{
			if( ascending != sortAscending )
				invalidateAllCaches();
			
			sortAscending = ascending;
			
			PreferenceStore.putInt(AppUtils.getAppContext(), SORT_ORDER_PREF_KEY, sortAscending ? 1 : 0);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Public check for the rate and progress types. Unlike isDynamicSort it does not include
	 * "recv_size".
	 */
	public static boolean isDynamicSortType(String type)
	{
		if( type == null || type.isEmpty() )
			return false;
		
		return type.equals("download_rate") ||
			   type.equals("upload_rate") ||
			   type.equals("") ||
               type.equals("progress");
	}
	
	/**
	 * Sort orders that move while torrents transfer. getTorrentsForFilter skips its cache for
	 * these so that the order stays current.
	 */
	private boolean isDynamicSort()
	{
		if( sortType == null || sortType.isEmpty() )
			return false;
		
		return sortType.equals("recv_size") ||
			   sortType.equals("download_rate") ||
			   sortType.equals("upload_rate") ||
			   sortType.equals("") ||
               sortType.equals("progress");
	}
	
	/**
	 * Uses the persisted sort index and direction. getSortIndex already clamps, so an empty list
	 * comes back only if that clamp changes.
	 */
	public ArrayList<String> getSortedTorrents()
	{
		int sortIndex = getSortIndex();
		if( sortIndex < 0 || sortIndex >= SORT_KEYS.length )
			return new ArrayList<String>();
		
		return getTorrentsWithSort(sortIndex, sortAscending);
	}
	
	/**
	 * Fetches again when the sort is dynamic, the slot was invalidated, or the count seen by
	 * getCachedCount or refreshCounts differs from the one recorded at the last load. For example,
	 * cache valid, title sort and counts 5 and 5 return the stored list; once the count becomes 6
	 * it reloads. The returned list is the cached object itself, so callers should not modify it.
	 */
	public ArrayList<String> getTorrentsForFilter(int filter)
	{
		if( lastCachedCounts == null || cachedCounts == null || cacheValid == null )
			return null;
		
		// dynamic sort orders change all the time, so they are always reloaded
		if( isDynamicSort() || !cacheValid[filter] || lastCachedCounts[filter] != cachedCounts[filter] )
		{
			lastCachedCounts[filter] = cachedCounts[filter];
			torrentListCache[filter] = getTorrentsByFilterWithSortOption(filter, getSortIndex(), sortAscending);
			cacheValid[filter] = true;
		}
		
		return (ArrayList<String>)torrentListCache[filter];
	}
	
	public Map<String, Object> readTorrentFile(String path)
	{
		return openTorrentFile(path);
	}
	
	/**
	 * After pausing, DHT may be stopped if no torrent is still downloading.
	 */
	public void pauseTorrent(String hash)
	{
		setPause(hash, true);
		stopDhtIfSmart();
	}
	
	/**
	 * Does nothing when downloading is not allowed. A torrent with a nonempty error string is
	 * force-resumed instead of unpaused, since clearing the pause flag alone is not used for that
	 * case.
	 */
	public void resumeTorrent(String hash)
	{
		if( !AppSettings.getInstance().isDownloadAllowed() )
			return;
		
		startDhtIfEnabled();
		
		Map<String, Object> tstat = getInstance().getTorrentStatusWithHashLite(hash);
		
		if (tstat != null)
		{
			String error = (String)tstat.get("error");
			if (error != null && error.length() > 0)
			{
				forceResume(hash);
				return;
			}
		}
		
		setPause(hash, false);
	}
	
	/**
	 * The removal notifications and the list refresh are posted whether or not the native removal
	 * succeeded.
	 */
	public boolean removeTorrentSynchronously(String hash, boolean removeFiles, boolean removePartFiles)
	{
		boolean result = removeTorrentSync(hash, removeFiles, removePartFiles);
		
		DownloadManager.notifyCountChanged();
		
		if (result)
		{
			stopDhtIfSmart();
		}
		
		NotificationCenter.getInstance().postNotification("NOTI_REMOVE_TORRENT", hash);
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
		
		scheduleRefresh();
		
		return result;
	}
	
	/**
	 * A null status map from getTorrentStatusWithHashLite throws NullPointerException to the
	 * caller.
	 */
	public boolean handleMovingStorage(String hash)
	{
		Map<String,Object> tstat = getInstance().getTorrentStatusWithHashLite(hash);
		
		Boolean moving = (Boolean)tstat.get("moving_storage");
		if (moving != null && moving)
		{
			showMovingStorageMessage();
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Refuses, without showing a message, while the torrent's storage is being moved. The
	 * completion path uses this method, and there no toast is wanted.
	 */
	public boolean removeTorrentChecked(String hash, boolean removeFiles, boolean removePartFiles)
	{
		Map<String,Object> tstat = getInstance().getTorrentStatusWithHashLite(hash);
		
		Boolean moving = (Boolean)tstat.get("moving_storage");
		if (moving != null && moving)
		{
			return false;
		}
		
		boolean result = removeTorrent(hash, removeFiles, removePartFiles);
		
		DownloadManager.notifyCountChanged();
		
		if (result)
		{
			stopDhtIfSmart();
		}
		
		NotificationCenter.getInstance().postNotification("NOTI_REMOVE_TORRENT", hash);
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
		
		scheduleRefresh();
		
		return result;
	}
	
	/**
	 * The toast appears after 500 ms. The flag stops repeated calls within that window from
	 * queueing several toasts.
	 */
	private void showMovingStorageMessage()
	{
		if (!movingStorageShown)
		{
			movingStorageShown = true;
			
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					movingStorageShown = false;
					
					AppUtils.showToast(AppUtils.getAppContext(), 
							R.string.app_torrent_moving_storage_remove_desc, Toast.LENGTH_SHORT);
				}
				
			}, 500);
		}
	}
	
	/**
	 * User-facing removal: it shows the moving-storage toast on refusal. Unlike
	 * removeTorrentChecked it does not update the download count, stop DHT or post
	 * NOTI_CHANGED_DOWNLOAD_STATUS.
	 */
	public boolean removeTorrentWithStorageCheck(String hash, boolean removeFiles, boolean removePartFiles)
	{
		Map<String,Object> tstat = getInstance().getTorrentStatusWithHashLite(hash);
		
		Boolean moving = (Boolean)tstat.get("moving_storage");
		if (moving != null && moving)
		{
			showMovingStorageMessage();
			
			return false;
		}
		
		boolean result = removeTorrent(hash, removeFiles, removePartFiles);
		
		NotificationCenter.getInstance().postNotification("NOTI_REMOVE_TORRENT", hash);
		
		scheduleRefresh();
		
		return result;
	}
	
	/**
	 * Caches the localized status strings. These fields stay null until start2 calls this.
	 */
	public void loadStatusStrings(Context context)
	{
		noNetworkText = context.getString(R.string.app_no_suitable_network);
		noPowerText = context.getString(R.string.app_no_power_supplied);
		batteryPolicyText = context.getString(R.string.app_battery_level_row_policy);
		downloadingText = context.getString(R.string.app_downloading);
		seedingText = context.getString(R.string.app_seeding);
		downloadingIpFilterText = context.getString(R.string.app_downloading_ip_filter);
		processingIpFilterText = context.getString(R.string.app_processing_ip_filter);
		dayPostfix = context.getString(R.string.app_torrent_status_day_postfix);
		hourPostfix = context.getString(R.string.app_torrent_status_hour_postfix);
		minPostfix = context.getString(R.string.app_torrent_status_min_postfix);
		secPostfix = context.getString(R.string.app_torrent_status_sec_postfix);
	}
	
	/**
	 * Registered by start2. It resumes the session once the IP filter is ready, if the current
	 * policy allows downloading.
	 */
	@NotificationCenter.NotificationHandler
	public void notiIpFilterProcessed(Object data)
	{
		if( AppSettings.getInstance().canDownloadNow() )
			resumeSessionSafe();
	}
	
	/**
	 * Idempotent while the session runs, because sessionStarted guards it. Settings are applied
	 * before initSession so that the engine starts with them, and torrent-specific settings and
	 * the session state are applied only after a successful start.
	 */
	public void start2()
	{
		if (sessionStarted)
			return;
		
		loadStatusStrings(AppUtils.getAppContext());
		
		NotificationCenter.getInstance().addObserver("NOTI_IP_FILTER_PROCESSED", this, "notiIpFilterProcessed");
		
		startTime = System.currentTimeMillis();
		
		AppSettings.getInstance().applyAllSettings();
		
		Context context = AppUtils.getAppContext();
		
		String version = null;
		try
		{
	        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pInfo.versionName;
	    }
		catch (Exception e)
		{
	    }
		
		String userAgent = AppSettings.getStringPref("torrent_user_agent", "");
		if (!userAgent.isEmpty())
		{
			setUserAgent(userAgent);
		}
		
		// Out-of-range presets become 2: a stored 0 or 5 starts the engine with preset 2.
		int preset = AppSettings.getIntPref("torrent_performance_mode", 2);
		
		if (preset < 1 || preset > 3)
			preset = 2;
		
		String peerId = AppSettings.getStringPref("torrent_pid_prefix", "");
		
		sessionStarted = initSession(preset, AppUtils.getAppContext(), AppUtils.getAppContext().getClass(), peerId);
		
		if (sessionStarted)
		{
			AppSettings.getInstance().applyTorrentSettings();
			
			updateSessionState();
			
			try
			{
				// Cancels any earlier timer so that only one alert poll runs.
				timer.cancel();
			}
			catch(Exception ex)
			{
				
			}
			
			timer = new Timer();
			// The Timer thread only posts checkAlert to alertHandler. Alert handling, and the
			// event callbacks it triggers, therefore run on the thread owning that handler's
			// Looper, once per second after a one-second delay.
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					alertHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							checkAlert(AppUtils.getAppContext());
						}
					});
				}
			}, 1000, 1000);
		}
		
		// The service is started even when initSession failed.
		startTorrentService();
		
		// The policy check is posted so that it runs after start2 returns, on the calling thread's
		// Looper.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if( !AppSettings.getInstance().canDownloadWithPolicy() )
					pauseSessionAndDht();
			}
		});
		
		FileRelayService.startRelay();
	}
	
	/**
	 * Acts only when the download-allowed state changes, and then resumes or pauses the session
	 * through updateSessionState.
	 */
	@NotificationCenter.NotificationHandler
	public void notiNetworkStateChanged(Object data)
	{
		if (networkConnected == NetworkStateMonitor.isDownloadAllowed())
			return;
		
		networkConnected = NetworkStateMonitor.isDownloadAllowed();
		
		String log = "" + networkConnected;
		
		updateSessionState();
	}
	
	/**
	 * Power changes always re-evaluate the session, since there is no cached power state to
	 * compare with.
	 */
	@NotificationCenter.NotificationHandler
	public void notiPowerStateChanged(Object data)
	{
		String log = "" + AppSettings.getInstance().isPowerAndBatteryAllowed();
		
		updateSessionState();
	}
	
	/**
	 * An index of -1 never matches a file, so multi-file torrents get the chooser dialog.
	 */
	public void openTorrentFiles(String hash)
	{
		showTorrentFiles(hash, -1);
	}
	
	/**
	 * Files are sorted by size, largest first, with names breaking ties. For example, x 10, b 30
	 * and a 30 give a, b, x. fileIndex is looked up in the unsorted copy, so it uses the torrent's
	 * own order. The dialog's click index uses the sorted list, which matches the adapter's rows.
	 * Any exception, such as having no current activity, is swallowed.
	 */
	public void showTorrentFiles(final String hash, final int fileIndex)
	{
		try
		{
			Map<String, Object> info = getInstance().getTorrentInfo(hash);
			final String savePath = info.get("save_path").toString() + "/";
			
			info = getInstance().getTorrentFiles(hash);
			
			final ArrayList<Map<String, Object>> files = (ArrayList<Map<String, Object>>)info.get("files");
			final ArrayList<Map<String, Object>> filesInTorrentOrder = new ArrayList<Map<String, Object>>(files);
			
			Collections.sort(files, new Comparator<Map<String, Object>>()
			{
				@Override
				public int compare(Map<String, Object> object1,
						Map<String, Object> object2)
				{
					String name1 = (String)object1.get("name");
					Long size1 = (Long)object1.get("size");
					
					String name2 = (String)object2.get("name");
					Long size2 = (Long)object2.get("size");
					
					if( size1.longValue() == size2.longValue() )
						return name1.compareTo(name2);
					else if( size1 < size2 )
						return 1;
					else
						return -1;
				}
			});
			
			if (files.size() == 0)
			{
				return;
			}
			else if (files.size() == 1)
			{
				String filePath = files.get(0).get("path").toString();
				filePath = savePath + filePath;
				
				openFileWithViewer(filePath);
			}
			else
			{
				if (fileIndex >= 0 && fileIndex < files.size())
				{
					String filePath = filesInTorrentOrder.get(fileIndex).get("path").toString();
					filePath = savePath + filePath;
					
					openFileWithViewer(filePath);
					
					return;
				}
				
				final TorrentFileItem[] fileItems = new TorrentFileItem[files.size()];
				
				for(int i = 0; i < files.size(); i++)
				{
					Map<String, Object> fileInfo = files.get(i);
					String fileName = fileInfo.get("name").toString();
					long fileSize = (Long)fileInfo.get("size");
					long downloadSize = (Long)fileInfo.get("progress");
					
					String ext = FilenameUtils.getExtension(fileName);
					
					long downloadRatio = 0;
					// Integer percentage: 250 of 1000 bytes gives 25. Empty files stay at 0 so
					// that the division is skipped.
					if( fileSize > 0 )
						downloadRatio = downloadSize * 100 / fileSize;
					
					fileItems[i] = new TorrentFileItem(fileName, ext, fileSize, downloadRatio, 0);
				}
				
				final boolean darkTheme = AppUtils.isDarkTheme();
				
				ArrayAdapter<TorrentFileItem> adapter = new ArrayAdapter<TorrentFileItem>(getContext(), 
						R.layout.app_torrent_file_open_dialog_item, R.id.textTitle, fileItems)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View view = super.getView(position, convertView, parent);
						
						ImageView iconView = (ImageView)view.findViewById(R.id.imageIcon);
						TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
						TextView textRatio = (TextView)view.findViewById(R.id.textRatio);
						
						// The text colour is chosen per theme, since the row layout is reused in
						// both.
						int color = darkTheme ? 0xfff0f0f0 : 0xff303030;
						
						textTitle.setTextColor(color);
						textRatio.setTextColor(color);
						
						View bottomLine = view.findViewById(R.id.viewLine);
						
						TorrentFileItem fileItem = fileItems[position];
						
						String title = fileItem.fileName;
						String sizeStr = " (<font color='" + "#33B5E5" + "'>" + SizeFormatter.formatSize((double)fileItem.size)
								+ "</font>)";
						
						String ratioStr = fileItem.progress + "%";
						
						title += sizeStr;
						
						textTitle.setText(Html.fromHtml(title));
						textRatio.setText(ratioStr);
						
						int iconRes = fileItem.iconRes;
						
						iconView.setVisibility(iconRes > 0 ? View.VISIBLE : View.GONE);
						if( fileItem.iconRes > 0 )
							iconView.setImageResource(fileItem.iconRes);
						
						// Hides the divider under the last row.
						bottomLine.setVisibility(position < fileItems.length - 1 ? View.VISIBLE : View.GONE);
						
						return view;
					}
				};
				
				Activity activity = AppUtils.getCurrentActivity();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String filePath = files.get(which).get("path").toString();
						
						openFileWithViewer(savePath + filePath);
					}
					
				});
				
				builder.setTitle(R.string.app_torrent_open_select_file);
				builder.setNegativeButton(R.string.app_cancel, null);
				
				AlertDialog alertDialog = builder.create();
				alertDialog.setCancelable(true);
				alertDialog.setCanceledOnTouchOutside(true);
				
				alertDialog.show();
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Row data for the file chooser. iconRes is unboxed from Integer, so passing null would throw.
	 * An iconRes of 0 hides the icon.
	 */
	class TorrentFileItem
	{
		public final String fileName;
		public final String extension;
		public final long size;
		public final long progress;
		public final int iconRes;
		
		public TorrentFileItem(String fileName, String extension, long size, long progress, Integer iconRes)
		{
			this.fileName = fileName;
			this.extension = extension;
			this.size = size;
			this.progress = progress;
			this.iconRes = iconRes;
		}
	}
	
	/**
	 * Tries a content URI first and adds a read grant on Android N and later. If anything throws,
	 * it retries with a local HTTP URL on port 61093 that carries a path token and the URL-encoded
	 * file name. A missing file does nothing and does not fall back.
	 */
	public static void openFileWithViewer(String path)
	{
		try
		{
			File file = new File(path);
			if (file.exists())
			{
				String extension = SizeFormatter.getMimeType(file.getName());
				if (extension == null || extension.length() == 0)
					extension = "*/*";
				
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				Uri uri = CommonUtils.getFileUri(getContext(), file, null);
				intent.setDataAndType(uri, extension);
				getContext().startActivity(intent);
			}
		}
		catch(Exception ex)
		{
			try
			{
				File file = new File(path);
				
				String encoded = "http://127.0.0.1:61093/file/" + AppUtils.getPathToken(path, 10) +
						"/" + URLEncoder.encode(file.getName(), "UTF-8");
				
				String extension = SizeFormatter.getMimeType(file.getName());
				if( extension == null || extension.length() == 0 )
					extension = "*/*";
				
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse(encoded), extension);
				
				getContext().startActivity(intent);
			}
			catch(Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
	}
	
	/**
	 * DHT is started before adding so that the new torrent can find peers. Caches are invalidated
	 * and the count is updated in both branches, and the native result is returned.
	 */
	public boolean addTorrentWithOptions(String path, String savePath, boolean isMove, boolean paused)
	{
		startDhtIfEnabled();
		
		boolean started;
		
		if( paused )
		{
			started = addTorrent(path, savePath, paused);
		}
		else
		{
			if( isMove )
				AppSettings.getInstance().canDownloadWithPolicy();
			
			started = addTorrent(path, savePath, false);
		}
		
		getInstance().invalidateAllCaches();
		DownloadManager.notifyCountChanged();
		
		return started;
	}
	
	/**
	 * Starts DHT before handing the torrent to native code.
	 */
	public void addTorrentFileWithOptions(String path, String savePath, String name, boolean sequential, int[] indexes, boolean enabled)
	{
		startDhtIfEnabled();
		
		if( enabled )
		{
			addTorrentFile(path, savePath, name, sequential, indexes, true);
		}
		else
		{
			AppSettings.getInstance().canDownloadWithPolicy();
			
			addTorrentFile(path, savePath, name, sequential, indexes, false);
		}
	}
	
	public boolean addTorrentSimple(String path, String savePath)
	{
		return addTorrentWithOptions(path, savePath, false, false);
	}
	
	/**
	 * Starts DHT first and returns whatever string the native openMagnet produces.
	 */
	public String openMagnetLink(String magnet, String savePath, boolean sequential)
	{
		startDhtIfEnabled();
		return openMagnet(magnet, savePath, sequential);
	}
	
	/**
	 * Creates the set on first use. A duplicate hash is ignored.
	 */
	public void addPendingHash(String hash)
	{
		if( pendingHashes == null )
			pendingHashes = new HashSet<String>();
		
		if( pendingHashes.contains(hash) )
			return;
		
		pendingHashes.add(hash);
	}
	
	/**
	 * Adds the files one by one through native addTorrent. Unlike addTorrentWithOptions it does
	 * not invalidate caches or update the download count.
	 */
	public void addTorrents(List<File> files, String savePath, boolean enabled)
	{
		startDhtIfEnabled();
		
		if (enabled)
		{
			AppSettings.getInstance().canDownloadWithPolicy();
		}
		
		for(File file : files)
		{
			addTorrent(file.getAbsolutePath(), savePath, false);
		}
	}
	
	public void postCountUpdate(final int count)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String text = "" + count;
			}
		});
	}
	
	/**
	 * Replaces the count array with the native result and stamps all four time slots.
	 * getCachedCount then serves these values for the next second.
	 */
	public int[] refreshCounts()
	{
		cachedCounts = getCount();
		
		long time = System.currentTimeMillis();
		
		for(int i = 0; i < cacheCountTimes.length; i++)
			cacheCountTimes[i] = time;
		
		return cachedCounts;
	}
	
	/**
	 * Measured from start2. Before start2, startTime is 0, so this returns the current epoch time
	 * in milliseconds.
	 */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}
	
	public void resetDownloads()
	{
		DownloadManager.notifyCountChanged();
		
		stopDhtIfSmart();
		
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
	}

	public void postUpdateNotification(boolean check)
	{
		NotificationCenter.getInstance().postNotification("NOTI_UPDATE_NOTI", Boolean.valueOf(check));
	}
	
	public String getRateText()
	{
		return rateText;
	}
	
	/**
	 * Sums the torrent download rate with DownloadManager's total before formatting. The first
	 * value covers both kinds of download, while the second is torrent upload only.
	 */
	public void updateRateText()
	{
		Locale locale = Locale.getDefault();
		Object[] args = new Object[2];
		
		double downloadRate = getInstance().getTotalDownloadRate(true);
		double otherRate = DownloadManager.getInstance().totalRate();
		
		args[0] = SizeFormatter.formatSize(downloadRate + otherRate);
		args[1] = SizeFormatter.formatSize((double)getInstance().getTotalUploadRate(true));
		
		rateText = String.format(locale, "", args);
	}
	
	/**
	 * Receives license results. allow posts to the main looper, so licenseCallback runs on the
	 * main thread whichever thread calls allow.
	 */
	private class LicenseListener implements LicenseResultListener
	{
		private void onLicenseDenied(boolean restorePower, int msgId)
		{
		}
		
		@Override
		public void allow(int reason)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if( licenseCallback != null )
						licenseCallback.onLicenseDone();
				}
				
			});
		}
		
		@Override
		public void applicationError(int errorCode)
		{
		}
		
		@Override
		public void dontAllow(int reason)
		{
			if( reason == 561 )
			{
            	Handler handler = new Handler(Looper.getMainLooper());
            	handler.post(new Runnable()
            	{
					@Override
					public void run()
					{
						onLicenseDenied(false, 0);
					}
            		
            	});
			}
		}
	}
	
	/**
	 * Exempt builds complete immediately. Otherwise licenseCallback is assigned after checkAccess.
	 * allow reads it only inside a runnable posted to the main looper, so when this runs on the
	 * main thread the assignment happens first. Exceptions are printed and the callback is never
	 * called.
	 */
	public void checkLicense(final LicenseCallback licenseCallback)
	{
		if (AppUtils.isLicenseExempt())
		{
			if (licenseCallback != null)
				licenseCallback.onLicenseDone();

			return;
		}
		
		Context context = AppUtils.getAppContext();
		
		try
		{
			String salt = AppUtils.getObfuscatorSalt();

			String packageName = context.getPackageName();

			String pubKey = !packageName.equalsIgnoreCase("com.example.torrent") && 
					packageName.equalsIgnoreCase("com.example.torrentpro") ? "" : "";

			licenseListener = new LicenseListener();

			licenseChecker = new LicenseChecker(context,
					new ServerManagedPolicy(context, new AESObfuscator(EMPTY_BYTES, context.getPackageName(), salt)),
					pubKey);

			licenseChecker.checkAccess(licenseListener);

			this.licenseCallback = licenseCallback;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}
	
	/**
	 * Drops the listener references and destroys the checker. If checkLicense never built one, the
	 * NullPointerException is caught.
	 */
	public void release()
	{
		try
		{
			licenseCallback = null;
			licenseListener = null;
			
			licenseChecker.destroy();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Pauses the whole session and DHT, not just the torrent named by hash.
	 */
	private void pauseIfNotAllowed(final String hash)
	{
		if (!AppSettings.getInstance().canDownloadNow())
		{
			pauseSessionAndDht();
		}
	}
	
	/**
	 * Exports the torrent's metadata into the cache directory and queues a copy to the configured
	 * remote folder. FilenameUtils.getName strips any directory part from the torrent name before
	 * ".torrent" is appended. An empty remote path or a null status stops early.
	 */
	private void saveTorrentToRemote(String hash)
	{
		String path2 = "/";
		
		try
		{
			boolean enabled = AppSettings.getBooleanPref("enable_save_torrent_file_remote", true);
			if( !enabled )
				return;
			
			String path = AppSettings.getStringPref("download_path_torrents_remote", "");
			if( path.isEmpty() )
				return;
			
			Map<String, Object> statusInfo = getInstance().getTorrentStatusWithHashLite(hash);
			if( statusInfo == null )
				return;
			
			String name = (String)statusInfo.get("name");
			
			String cachePath = AppUtils.getAppContext().getCacheDir().getAbsolutePath();
			
			String fileName = cachePath + "/" + FilenameUtils.getName(name) + ".torrent";
			
			if( saveTorrentFile(hash, fileName) && new File(fileName).exists() )
			{
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(fileName);
				
				if(path.startsWith(""))
				{
					FileCopyJob job = new FileCopyJob(paths, cachePath, path, null, false, false, false,
							new FileTabItem(FileTabItem.FileType.LOCAL, null, cachePath, null, null, null),
							new FileTabItem(FileTabItem.FileType.SMB, null, path, null, null, null));
					
					CopyJobQueue.getInstance().addJob(job, false);
				}
				else if( path.startsWith("ftp-blob://") )
				{
					try
					{
						// The FTP target folder is the URI's path part, staying "/" if parsing
						// fails.
						path2 = Uri.parse(path).getPath();
					}
					catch(Exception ex)
					{
						
					}
					
					FtpItem ftpItem = FtpItem.fromUri(path);
					if( ftpItem != null )
					{
						FileCopyJob job = new FileCopyJob(paths, cachePath, path2, null, false, false, false,
								new FileTabItem(FileTabItem.FileType.LOCAL, null, cachePath, null, null, null),
								new FileTabItem(ftpItem));

						CopyJobQueue.getInstance().addJob(job, false);
					}
				}
				else if(path.startsWith("google-drive://"))
				{
					DriveUtils.DriveUri driveUri = DriveUtils.parseDriveUri(path);
					if (driveUri != null)
					{
						FileCopyJob job = new FileCopyJob(paths, cachePath, null, driveUri.folderId, false, true, false,
								new FileTabItem(FileTabItem.FileType.LOCAL, null, cachePath, null, null, null),
								new FileTabItem(FileTabItem.FileType.GD, null, cachePath, null, driveUri.account, null));

						CopyJobQueue.getInstance().addJob(job, false);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Queues a copy of an existing .torrent file to the configured remote folder. The source
	 * folder argument is the file's own path. Nothing happens if the feature is off, no remote
	 * path is set, or the file is missing.
	 */
	public void copyTorrentToRemote(File file, String name)
	{
		try
		{
			boolean enabled = AppSettings.getBooleanPref("enable_save_torrent_file_remote", true);
			if( !enabled )
				return;

			String path = AppSettings.getStringPref("download_path_torrents_remote", "");
			if( path.isEmpty() )
				return;

			if( file.exists() )
			{
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(file.getAbsolutePath());

				if(path.startsWith(""))
				{
					FileCopyJob job = new FileCopyJob(paths, file.getAbsolutePath(), path, null, false, false, false,
							new FileTabItem(FileTabItem.FileType.LOCAL, null, file.getAbsolutePath(), null, null, null),
							new FileTabItem(FileTabItem.FileType.SMB, null, path, null, null, null));

					CopyJobQueue.getInstance().addJob(job, false);
				}
				else if( path.startsWith("ftp-blob://") )
				{
					String path2 = "/";
					try
					{
						path2 = Uri.parse(path).getPath();
					}
					catch(Exception ex)
					{

					}

					FtpItem ftpItem = FtpItem.fromUri(path);
					if( ftpItem != null )
					{
						FileCopyJob job = new FileCopyJob(paths, file.getAbsolutePath(), path2, null, false, false, false,
								new FileTabItem(FileTabItem.FileType.LOCAL, null, file.getAbsolutePath(), null, null, null),
								new FileTabItem(ftpItem));

						CopyJobQueue.getInstance().addJob(job, false);
					}
				}
				else if(path.startsWith("google-drive://"))
				{
					DriveUtils.DriveUri driveUri = DriveUtils.parseDriveUri(path);
					if (driveUri != null)
					{
						String filePath = file.getAbsolutePath();

						FileCopyJob job = new FileCopyJob(paths, filePath, null, driveUri.folderId, false, true, false,
								new FileTabItem(FileTabItem.FileType.LOCAL, null, filePath, null, null, null),
								new FileTabItem(FileTabItem.FileType.GD, null, filePath, null, driveUri.account, null));

						CopyJobQueue.getInstance().addJob(job, false);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts TorrentService through SizeFormatter.startServiceCompat. Failures are only printed.
	 */
	public void startTorrentService()
	{
		try
		{
			Intent intent = new Intent(AppUtils.getAppContext(), TorrentService.class);
			SizeFormatter.startServiceCompat(AppUtils.getAppContext(), intent);

			AppUtils.log("startService");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * If stopping the service throws, the app prepares to exit and calls TorrentService.exitApp
	 * from a background thread one second later.
	 */
	public void stopTorrentService()
	{
		try
		{
			Intent intent = new Intent(AppUtils.getAppContext(), TorrentService.class);
			AppUtils.getAppContext().stopService(intent);

			AppUtils.log("stopService");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

			AppUtils.prepareExit();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception ex)
					{
						
					}

					TorrentService.exitApp();
				}

			}).start();
		}
	}

	// called from native code by name
	@Marker
	public static void qskjahkkkdjkskk453(final String msg)
	{
		AppUtils.showToast(getContext(), msg, 1);
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AppUtils.prepareExit();
				System.exit(0);
			}
			
		}, 3000);
	}
	
	/**
	 * Sharing changes only need the ongoing notification refreshed.
	 */
	@NotificationCenter.NotificationHandler
	public void notiShareStateChanged(Object data)
	{
		postUpdateNotification(true);
	}
	
	@NotificationCenter.NotificationHandler
	public void notiShareFtpStateChanged(Object data)
	{
		postUpdateNotification(true);
	}

	/**
	 * A paused torrent always shows the pending-disk label. Otherwise the label comes from
	 * STATUS_LABEL_IDS[state], so state must be 0..7.
	 */
	public static String getStatusText(Context context, int state, boolean upload, boolean paused)
	{
		int labelId = 0;
		String stateType = "";

		if( paused )
			labelId = R.string.app_pending_disk;
		else
		{
			if( state == 3 )
				stateType = upload ? "" : "";
			else if( state != 5 )
				stateType = "";
			
			labelId = STATUS_LABEL_IDS[state];
		}
		
		return CommonUtils.toColoredHtml(context.getString(labelId), stateType);
	}
	
	public static String getSeedingStatusText(Context content, boolean paused)
	{
		return CommonUtils.toColoredHtml(content.getString(R.string.app_torrent_status_seeding), "");
	}
	
	/**
	 * Saves and stops the session, then stops the service. Nothing here starts it again.
	 */
	public void restartSession(boolean wait)
	{	
		shutdown(wait);
		
		stopTorrentService();
	}
	
	/**
	 * The MIME type comes from MimeTypeMap and is null for unknown extensions. With relay set, the
	 * URI points at the local HTTP server on port 61093. URLEncoder turns spaces into "+", so "my
	 * file.mp4" becomes "my+file.mp4". Actions other than VIEW and SEND return a bare Intent.
	 */
	public static Intent createFileIntent(String action, File file, boolean relay) 
			throws UnsupportedEncodingException
	{
		String extension = FilenameUtils.getExtension(file.getAbsolutePath());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		Intent intent = new Intent();
		
		if (action.equals(Intent.ACTION_VIEW))
		{
			intent.setAction(android.content.Intent.ACTION_VIEW);
			
			Uri uri = relay ? Uri.parse("http://127.0.0.1:61093/file/" + AppUtils.getPathToken(file.getAbsolutePath(), 10) +
					"/" + URLEncoder.encode(file.getName(), "UTF-8")) : CommonUtils.getFileUri(AppUtils.getAppContext(), file, null);
			
			intent.setDataAndType(uri, mimeType);
		}
		else if( action.equals(Intent.ACTION_SEND) )
		{
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.setType(mimeType);
			
			Uri uri = relay ? Uri.parse("http://127.0.0.1:61093/file/" + AppUtils.getPathToken(file.getAbsolutePath(), 10) +
					"/" + URLEncoder.encode(file.getName(), "UTF-8")) : CommonUtils.getFileUri(AppUtils.getAppContext(), file, null);
			
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		}
		
		return intent;
	}
	
	/**
	 * Returns a lowercase hex digest padded to two digits per byte. "& 0xff" keeps byte -1 as "ff"
	 * instead of the sign-extended "ffffffff", and byte 10 becomes "a", which is padded to "0a".
	 */
	protected static String toHexDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(data);
		
		byte[] hash = digest.digest();
		
		String result = "";
		for(int i = 0; i < hash.length; i++)
		{
			String hex = Integer.toHexString(hash[i] & 0xff);
			if( hex.length() == 1 )
				result = result + "0";
			
			result = result + hex;
		}
		
		return result;
	}
	
	/**
	 * Opens a chooser for VIEW or SEND. The first attempt uses a content URI; any exception
	 * retries once with the relay URL. Other actions return without starting anything.
	 */
	public static void openFileWith(String action, File file)
	{
		Context context = Torrent.getContext();
		
		boolean relay = false;
		String title = null;
		
		try
		{	
			Intent intent = createFileIntent(action, file, relay);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			
			if (action.equals(Intent.ACTION_VIEW))
			{
				title = context.getString(R.string.app_filenamager_menu_open);
			}
			else if( action.equals(Intent.ACTION_SEND) )
				title = context.getString(R.string.app_filenamager_menu_send);
			else
				return;
			
			context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch(Exception ex)
		{
			try
			{
				relay = true;
				
				Intent intent = createFileIntent(action, file, relay);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				if (action.equals(Intent.ACTION_VIEW))
				{
					title = context.getString(R.string.app_filenamager_menu_open);
				}
				else if( action.equals(Intent.ACTION_SEND) )
					title = context.getString(R.string.app_filenamager_menu_send);
				else
					return;
				
				context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch(Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
	}

	public boolean isStarted()
	{
		return sessionStarted;
	}
	
	public boolean isNetworkConnected()
	{
		return networkConnected;
	}
	
	/**
	 * With both fields nonempty it builds an HTTP Basic header: user "a" and password "b" give
	 * "a:b", encoded as "Basic YTpi". Otherwise null is passed to the web server's auth setting.
	 */
	public void setWebAuth(String userName, String password)
	{
		try
		{
			String auth = null;
			
			if( userName != null && userName.length() > 0 && password != null && password.length() > 0 )
			{
				String key = userName + ":" + password;
				auth = "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
			}
			
			setWebServerAuth(auth);
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Only logs the state. A non-Boolean payload throws ClassCastException, which is caught.
	 */
	@NotificationCenter.NotificationHandler
	public void notiAppStateChanged(Object data)
	{
		try
		{
			Log.e("", "NOTI_APP_STATE_CHANGED - " + (Boolean)data);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts the DHT extension at most once until stopDhtIfSmart stops it. The preference defaults
	 * to enabled.
	 */
	private void startDhtIfEnabled()
	{
		if (!dhtRunning && AppSettings.getBooleanPref("torrent_torrent_enable_dht", true))
		{
			startExtension();
			
 			dhtRunning = true;
		}
	}
	
	/**
	 * Does not check dhtRunning, so stopExtension can be called again when DHT is already stopped.
	 */
	private void stopDhtIfSmart()
	{
		if (shouldDisableDht())
		{
			stopExtension();
			
			dhtRunning = false;
		}
	}
	
	/**
	 * Percentage free, for example 25 GB of 100 GB gives 25.0. It stays 0 until refreshDiskSpace
	 * has seen a nonzero total.
	 */
	public String getStorageStatusText(Context content)
	{
		double ratio = 0;
		if (totalSpace > 0)
			ratio = (double)freeSpace * 100 / (double)totalSpace;
		
		String freeSpaceText = SizeFormatter.formatSize((double)freeSpace);
		String totalSpaceText = SizeFormatter.formatSize((double)totalSpace);
		
		return content.getString(R.string.app_storage_free_format, freeSpaceText, totalSpaceText, Double.valueOf(ratio));
	}
	
	public String getDiskSpaceText()
	{
		double ratio = 0;
		if (totalSpace > 0)
			ratio = (double)freeSpace * 100 / (double)totalSpace;
		
		// Locale.ENGLISH keeps the decimal point fixed, giving text such as "25.0% free".
		return String.format(Locale.ENGLISH, "%s / %s, %.1f%% free",
				SizeFormatter.formatSize((double)freeSpace),
				SizeFormatter.formatSize((double)totalSpace),
				Double.valueOf(ratio));
	}
	
	/**
	 * Queries storage at most once every ten seconds. The first call, with lastSpaceCheck still 0,
	 * runs synchronously so that figures exist at once. Later calls run on a pool thread, and
	 * spaceRefreshing prevents overlapping queries.
	 */
	public void refreshDiskSpace()
	{
		try
		{
			long now = System.currentTimeMillis();
			if( now - lastSpaceCheck < SPACE_TIMEOUT_CHECK )
				return;
			
			if (lastSpaceCheck > 0)
			{
				if (!spaceRefreshing)
				{
					spaceRefreshing = true;
					
					Executors.newCachedThreadPool().execute(new Runnable()
					{
						@Override
						public void run()
						{
							AppSettings.StorageInfo info = AppSettings.getInstance().getStorageInfo();
							
							totalSpace = info.totalBytes;
							freeSpace = info.freeBytes;
							
							spaceRefreshing = false;
						}
					});
				}
			}
			else
			{
				AppSettings.StorageInfo info = AppSettings.getInstance().getStorageInfo();
				
				totalSpace = info.totalBytes;
				freeSpace = info.freeBytes;
			}
			
			lastSpaceCheck = now;
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public long getTotalSpace()
	{
		return totalSpace;
	}
	
	public long getFreeSpace()
	{
		return freeSpace;
	}
	
	/**
	 * Deletes .torrent and .torrent_resume files in the app's files directory whose base name is
	 * not a hash the engine reports; "abc.torrent" survives only if "abc" is listed. With no
	 * torrents in the session, every such file is deleted.
	 */
	public void cleanOrphanFiles()
	{
		try
		{
			File filesDir = AppUtils.getAppContext().getFilesDir();
			
			final ArrayList<String> hashes = getTorrents();
			if( hashes == null || hashes.size() == 0 )
			{
				String[] array = filesDir.list(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String filename)
	                {
						try
						{
							String ext = FilenameUtils.getExtension(filename);
							return ext != null && (ext.equalsIgnoreCase(TORRENT_FILE_EXT) || ext.equalsIgnoreCase(TORRENT_RESUME_EXT) );
						}
						catch(Exception ex)
						{
							return false;
						}
	                }
				});
				
				if( array == null )
					return;
				
				for(String item : array)
				{
					Log.e("", "remove file: " + item);
					File file = new File(filesDir, item);
					file.delete();
				}
				
				return;
			}
			
			String[] array = filesDir.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
                {
					try
					{
						String ext = FilenameUtils.getExtension(filename);
						if( ext != null && (ext.equalsIgnoreCase(TORRENT_FILE_EXT) || ext.equalsIgnoreCase(TORRENT_RESUME_EXT)) )
						{
							String name = FilenameUtils.getBaseName(filename);
							return !hashes.contains(name);
						}
					}
					catch(Exception ex)
					{
						
					}
					
					return false;
                }
			});
			
			if( array == null )
				return;
			
			for(String item : array)
			{
				Log.e("", "remove file: " + item);
				File file = new File(filesDir, item);
				file.delete();
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public void setFileIoLegacy(boolean legacy)
	{
		setUseFileIoLegacy(legacy);
	}
	
	public void updateTorrentInfo(String path, String savePath, String name, boolean sequential, int[] indexes)
	{
		setTorrentInfo(path, savePath, name, sequential, indexes);
	}
	
	/**
	 * Posts the torrent's save path so that a folder view can open it. A missing save_path key is
	 * swallowed.
	 */
	public void openSaveFolder(String hash)
	{
		try
		{
			Map<String, Object> info = getInstance().getTorrentInfo(hash);
			final String savePath = info.get("save_path").toString();
			
			NotificationCenter.getInstance().postNotification("NOTI_SELECT_FOLDER", savePath);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Busy while copy jobs are queued or any torrent is active.
	 */
	public boolean isBusy()
	{
		if( CopyJobQueue.getInstance().getJobs().size() > 0 )
			return true;
		
		return hasActiveTorrents();
	}
	
	public boolean hasTorrents()
	{
		return count() > 0;
	}
	
	public boolean hasActiveTorrents()
	{
		// Filter 200 goes straight to native code. It bypasses the four-slot count cache, which
		// could not hold it.
		return getCountByFilter(200) > 0;
	}
	
	/**
	 * Resumes or pauses according to the current download policy, then refreshes the ongoing
	 * notification.
	 */
	public void updateSessionState()
	{
		if( AppSettings.getInstance().canDownloadWithPolicy() )
			resumeSessionSafe();
		else
			pauseSessionAndDht();
		
		getInstance().postUpdateNotification(true);
	}
	
	/**
	 * With smart DHT enabled (the default), DHT may stop once the native download count is zero.
	 * With it disabled, this always returns false.
	 */
	public boolean shouldDisableDht()
	{
		if (!AppSettings.getBooleanPref("torrent_torrent_enable_dht_smart", true))
			return false;
		
		return getTotalDownloadCount() == 0;
	}
	
	/**
	 * Called once the license check allows use, or immediately on exempt builds.
	 */
	interface LicenseCallback
	{
	    void onLicenseDone();
	}
}
