/*
 * Runs the app's main sliding-menu screen and routes launch intents, activity results and app-wide
 * notifications to fragments, dialogs and NotificationCenter posts. onCreate initializes AppUtils,
 * registers the storage receiver and three notification observers, and starts the torrent session
 * if needed. It then handles the launch intent: a URL opens the browser fragment, an RSS filter
 * opens the item list, and extras are saved as last_menu_key. Passcode and deferred startup run
 * after that. Later intents go through handleIntent, which follows a similar order but acts on the
 * live fragments. backPressCount is shared by onBackPressed, isBackPressReset and
 * onSlideMenuClosed to implement press-twice-to-exit, and onDestroy undoes what onCreate
 * registered.
 */
package com.priroren.zdownload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.widget.Toast;

import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.backup.BackupHelper;
import com.priroren.zdownload.browser.AdBlockManager;
import com.priroren.zdownload.browser.BrowserFragment;
import com.priroren.zdownload.browser.ZWebView;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.common.drive.DriveActivityResult;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.filemanager.FileManagerHomeFragment;
import com.priroren.zdownload.filemanager.TransferStatusDialog;
import com.priroren.zdownload.passcode.PasscodeDialog;
import com.priroren.zdownload.rss.RssItemListActivity;
import com.priroren.zdownload.rss.filter.RssFilterItem;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.SlidingMenuActivity;
import com.priroren.zdownload.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import rating.prompt.core.AppRater;

public class MainActivity extends SlidingMenuActivity {

	private static final String STATE_KEY        = "app_f_data_state";
	private static final String STATE_MSG_KEY    = "app_f_data_state_msg";
	/**
	 * Each entry here is checked by requestStoragePermissions, and any that are still missing are
	 * requested together under request code 99.
	 */
	private static final String[] STORAGE_PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Set to true only when onCreate finds that the init_app preference is not yet 1.
	 */
	boolean firstLaunch = false;
	boolean startupFlag = false;

	/**
	 * Counts back presses on the root screen. It is reset to 0 by the delayed runnables in
	 * onBackPressed and by onSlideMenuClosed, and isBackPressReset reads it.
	 */
	private int backPressCount      = 0;
	/**
	 * Keeps repeated mount broadcasts from stacking restart dialogs: it is set after show() and
	 * cleared again when the dialog is dismissed.
	 */
	private boolean externalStorageDialogShown = false;

	/**
	 * Receives the media and UMS actions registered in registerStorageReceiver. Every action
	 * refreshes the storage list and is re-posted, but only mount and connect actions offer a
	 * restart.
	 */
	private BroadcastReceiver storageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Eject and disconnect actions skip the dialog and go straight to the refresh and post
			// below.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_UMS_CONNECTED)) {
				if(!externalStorageDialogShown) {
					// Any exception from building or showing the dialog is swallowed, so the
					// refresh and post below still run and the flag stays false.
					try {
						AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.app_need_restart_app)
								.setMessage(R.string.app_external_sdcard_mounted_desc)
								.setNegativeButton(R.string.app_cancel, null)
								.setPositiveButton(R.string.app_restart_app, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The positive button restarts the torrent session, while
										// Cancel only dismisses the dialog.
										Torrent.getInstance().restartSession(false);
									}
								})
								.create();
						// Clearing the flag on dismiss lets a later mount show the dialog again.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								externalStorageDialogShown = false;
							}
						});
						// Back and outside touches cannot close it, so only the two buttons
						// dismiss it.
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						externalStorageDialogShown = true;
					} catch (Exception ex) {
					}
				}
			}

			FileUtils2.refreshExternalStorage();

			// Observers receive the raw broadcast intent. The key string must match exactly the
			// one subscribers register.
			NotificationCenter.getInstance().postNotification("NOTI_EXT_STORAGE_CHNAGED", intent);
		}
	};

	@Override
	protected void onSlideMenuClosed() {
		// Closing the menu resets the count, so the next back press starts the exit sequence over.
		backPressCount = 0;
	}

	private void refreshMenu() {
		showLoading();
	}

	private void unregisterStorageReceiver() {
		// Swallows the exception unregisterReceiver throws when the receiver is not registered,
		// for example when registration failed in registerStorageReceiver.
		try {
			unregisterReceiver(storageReceiver);
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks an intent delivered to the running activity in a fixed order: RSS filter, data URL,
	 * copy-dialog flag, menu_key, then menu_key_from_notibar. It returns true when one of these
	 * consumed the intent and false otherwise, including on any exception.
	 */
	private boolean handleIntent(Intent intent) {
		if (handleRssFilterIntent(intent)) {
			// The menu switch is posted so that it runs after the current message, once the RSS
			// list activity has been started.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					selectMenuKey("rss_feed");
				}
			});
			return true;
		}

		// File URIs give null here, so a local .torrent file only opens the add dialog inside
		// getUrlFromIntent and then falls through to the extra checks.
		String url = getUrlFromIntent(intent);
		if(url != null && url.length() > 0) {
			// If the browser is already shown, the URL is broadcast as NOTI_NAVIGATION. The live
			// fragment's arguments are not replaced.
			boolean shownBrowser = hasFragment("browser");
			Fragment fragment = getMenuFragment("browser");
			if (!shownBrowser) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				fragment.setArguments(bundle);
				showFragment(fragment, false);
			} else {
				NotificationCenter.getInstance().postNotification("NOTI_NAVIGATION", url);
			}
			return true;
		}

		try {
			if(intent.hasExtra("show_file_copy_dialog")) {
				if(intent.getBooleanExtra("show_file_copy_dialog", true)) {
					TransferStatusDialog.show2(this);
				} else {
					TransferStatusDialog.dismissInstance();
				}
				return true;
			} else if(intent.hasExtra("menu_key")) {
				selectMenuKey(intent.getExtras().getString("menu_key"));
				return true;
			} else if(intent.hasExtra("menu_key_from_notibar")) {
				// Switches menus only when the filter-1 list is non-empty, but the intent counts
				// as handled in either case.
				ArrayList<String> downloadingTorrents = Torrent.getInstance().getTorrentsByFilter(1);
				if(downloadingTorrents != null && downloadingTorrents.size() > 0) {
					selectMenuKey(intent.getExtras().getString("menu_key_from_notibar"));
				}
				return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Opens RssItemListActivity when the intent carries an rss_filter extra, forwarding the title,
	 * the filter and the minimum date (-1 when absent). Missing extras throw inside the try, which
	 * yields false.
	 */
	private boolean handleRssFilterIntent(Intent intent) {
		try {
			RssFilterItem rssFilterItem = (RssFilterItem) intent.getExtras().get("rss_filter");
			long minRegDate = intent.getExtras().getLong("rss_min_reg_date", -1);
			if(rssFilterItem != null) {
				Intent listIntent = new Intent(this, RssItemListActivity.class);
				listIntent.putExtra("title", rssFilterItem.getDisplayName());
				listIntent.putExtra("rss_filter", rssFilterItem);
				listIntent.putExtra("rss_min_reg_date", minRegDate);
				FragmentUtil.startActivityWithTransition(this, listIntent);
				// Removing the two extras keeps the same intent from reopening the list if it is
				// handled again.
				intent.removeExtra("rss_filter");
				intent.removeExtra("rss_min_reg_date");
				return true;
			}
		} catch(Exception ex) {}
		return false;
	}

	private String getUrlFromIntent(Intent intent) {
		String url = null;
		try {
			Uri data = intent.getData();
			String path = data.getPath();
			if(data.getScheme().equalsIgnoreCase("file")) {
				if(new File(path).exists()) {
					if(FilenameUtils.getExtension(path).equalsIgnoreCase("torrent")) {
						TorrentAddDialog.showDialog(getSupportFragmentManager(), data.toString(), null, false);
					}
				}
			} else {
				url = data.toString();
			}
		} catch(Exception ex) {}
		return url;
	}

	/**
	 * Returns the first clip item's text only when ZWebView.isWebUrl accepts it. In every other
	 * case, including errors, it returns null.
	 */
	private String getClipboardText() {
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
				ClipData data = clipboard.getPrimaryClip();
				String text = data.getItemAt(0).coerceToText(this)
						.toString();
				if (ZWebView.isWebUrl(text)) {
					return text;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns true when nothing is left to ask for: always below API 23, and otherwise when every
	 * entry in STORAGE_PERMISSIONS is granted. If any entry is missing, it requests the missing
	 * ones with code 99 and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean requestStoragePermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		List<String> requestPermissions = new ArrayList<String>();
		for (String permission : STORAGE_PERMISSIONS) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P && permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) continue;

			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions.add(permission);
			}
		}
		if(requestPermissions.size() > 0) {
			ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[requestPermissions.size()]), 99);
			return false;
		}
		return true;
	}

	// Opens the browser with a web URL found on the clipboard.
	@SuppressWarnings("unused")
	private boolean handleClipboardUrl() {
		// The load is posted so that it runs after refreshSlideMenu. If the current fragment is
		// not a BrowserFragment, the cast throws and the exception is swallowed.
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
				ClipData data = clipboard.getPrimaryClip();
				String text = data.getItemAt(0).coerceToText(this).toString();
				if (ZWebView.isWebUrl(text)) {
					refreshSlideMenu(1, 0);
					final String url = text;
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							try {
								((BrowserFragment) getCurrentFragment()).loadUrl(url);
							} catch (Exception ex) {
							}
						}
					});
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	// Exit the app after back-press handling requests termination.
	private void exitApp() {
		// Only finishes this activity. The torrent session is released later, in onDestroy.
		finish();
	}

	// No-op hook in the startup flow.
	private void finishStartup() {

	}

	// Shown on the first launch only.
	private void showFirstLaunchDialog() {
		// The sliding menu opens two seconds later whether or not the dialog is still up. The
		// storage permission request waits for NetworkSetupDialog to be dismissed, so the prompt
		// follows the dialog instead of covering it.
		try {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						getSlidingMenu().showMenu(true);
					} catch (Exception e) {}
				}
			}, 2000L);
			Dialog dialog = new NetworkSetupDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					requestStoragePermissions();
				}
			});
			dialog.show();
		} catch (Exception ex) {}
	}

	// Startup work that runs once no passcode dialog is in the way.
	private void runDeferredStartup() {
		// The pending state is read before the rating prompt runs, and onDeferredReady is called
		// only when it was true.
		boolean deferred = AppUtils.isDeferredPending();
		try {
			// The prompt is configured with thresholds of 7 days and 50 launches. When it is
			// actually shown, startupFlag is cleared.
			if (new AppRater(this).setDebug(false).setMinDays(7L).setMinLaunches(50L).showIfNeeded()) {
				startupFlag = false;
			}
		} catch (Exception ex) {}
		if(deferred) {
			onDeferredReady();
		}
	}

	// Show passcode challenge; resume startup once the dialog is dismissed.
	private boolean showPasscodeIfNeeded() {
		// Returns true when it shows the passcode dialog, and then its dismiss listener runs
		// runDeferredStartup. It returns false when passcode is disabled, no passcode is stored,
		// or a dialog is already showing, which leaves the decision to onCreate. An exception
		// while showing still returns true.
		try {
			if (PasscodeDialog.isPasscodeEnabled()
					&& PasscodeDialog.hasPasscode(getApplicationContext())
					&& !PasscodeDialog.isDialogShowing()) {
				try {
					PasscodeDialog dialog = new PasscodeDialog();
					Bundle args = new Bundle();
					args.putBoolean("mode_setting", false);
					dialog.setArguments(args);
					dialog.setDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							runDeferredStartup();
						}
					});
					getSupportFragmentManager().beginTransaction().remove(dialog).commit();
					dialog.show(getSupportFragmentManager(), "passcode");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// Register for removable storage events.
	private void registerStorageReceiver() {
		try {
			// Registers the same receiver twice. Mount and eject broadcasts carry a file-scheme
			// data URI, so their filter needs addDataScheme, while UMS broadcasts carry no data
			// and would not match a filter that has a scheme.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			registerReceiver(storageReceiver, filter);
			IntentFilter umsFilter = new IntentFilter();
			umsFilter.addAction(Intent.ACTION_UMS_CONNECTED);
			umsFilter.addAction(Intent.ACTION_UMS_DISCONNECTED);
			registerReceiver(storageReceiver, umsFilter);
		} catch (Exception ex) {}
	}

	// Hook left for post deferred-launch startup work.
	private void onDeferredReady() {
	}

	@Override
	protected boolean isBackPressReset() {
		// Reports a reset state only while no back press has been counted.
		return !(backPressCount > 0);
	}

	@Override
	protected String getDefaultMenuKey() {
		// Falls back to downloads when no menu key has been saved yet.
		return PreferenceStore.getString(getApplicationContext(), "last_menu_key", "downloads");
	}

	@NotificationCenter.NotificationHandler
	public void notiDownloadConfirm(Object obj)  {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>)obj;

		final String url       = (String)params.get("url");
		final String referer   = (String)params.get("referer");
		final String filename  = (String)params.get("filename");

		if(!BrowserFragment.isDownloadableUrl(url)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.app_browser_download_popup, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(which == 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} else if(which == 1) {
						DownloadItem item = new DownloadItem(null, url, filename, null, referer);
						DownloadManager.getInstance().addItem(item);
					} else if(which == 2) {
						BrowserFragment.copyToClipboard(getApplicationContext(), url);
					}
				} catch(Exception ex) {}
			}
		});
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.create().show();
	}

	@NotificationCenter.NotificationHandler
	public void notiSelectFolder(final Object obj) {
		// The file manager is selected first, and the path move is posted so that the notification
		// goes out after the menu switch has been processed.
		selectMenuKey("file_manager");
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				try {
					NotificationCenter.getInstance().postNotification(FileManagerHomeFragment.movePathNotification, obj);
				} catch (Exception ex) {
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@NotificationCenter.NotificationHandler
	public void noti_ACTION_OPEN_DOCUMENT_TREE(Object obj)  {
		// Accepts a tree URI only when it is not on primary storage and points at the volume root.
		// For example, /tree/ABCD-1234: splits to a single element because split drops trailing
		// empty strings, so it counts as root. /tree/ABCD-1234:Download gives a non-blank second
		// part and is rejected. /tree/primary: is rejected as primary.
		try {
			Intent data = (Intent) obj;
			Uri uri = data.getData();
			boolean isPrimary = uri.getPath().startsWith("/tree/primary");
			String[] paths = uri.getPath().split(":");

			boolean isRoot = (paths != null && (paths.length == 1 || (paths.length >= 2 && paths[1] != null && paths[1].trim().isEmpty())));
			Log.i("", "ROOT: " + isRoot);
			if(!isPrimary && isRoot) {
				if(isRoot) {
					// Only the read and write grant bits of the result intent are kept. Taking
					// them as persistable lets the saved tree URI stay usable across restarts.
					final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					AppUtils.getAppContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);

					// Save the root.
					com.priroren.zdownload.util.SdCardAccess.saveTreeUri(uri);
				}
			} else {
				// Show alert and retry.
				String message;
				// Primary storage gets the must-choose-external-card message. A non-root folder
				// gets the root explanation followed by the chosen path and its first segment.
				if(isPrimary) {
					message = getString(R.string.app_grant_ext_sd_must_external_sd_desc);
				} else {
					String root = "";
					if(paths.length >= 0) root = paths[0];
					message = getString(R.string.app_ext_sd_grant_not_root_format, uri.getPath(), root);
					message = getString(R.string.app_grant_ext_sd_must_root_desc) + "\n\n" + message;
				}
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.app_retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Retry reopens the system folder picker through SdCardAccess.
								com.priroren.zdownload.util.SdCardAccess.showGrantDialog(MainActivity.this);
							}
						})
						.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Posted on every path, including failures, so listeners refresh whether or not a root was
		// saved.
		NotificationCenter.getInstance().postNotification("NOTI_ACTION_OPEN_DOCUMENT_TREE_UPDATED", null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes 233 to 236 are wrapped in DriveActivityResult and posted whatever the result code.
		// Codes 120 and 100 are forwarded only on RESULT_OK, and 100 feeds this activity's own
		// noti_ACTION_OPEN_DOCUMENT_TREE observer.
		if(requestCode >= 233 && requestCode <= 236) {
			DriveActivityResult result = new DriveActivityResult(requestCode, resultCode, data);
			NotificationCenter.getInstance().postNotification("NOTI_RESOLVE_GD_CONNECTION_REQUEST_CODE", result);
		} else if (requestCode == 120) {
			if (resultCode == RESULT_OK) {
				NotificationCenter.getInstance().postNotification(
						"NOTI_CUSTOM_NOTI_SOUND_FILE_SELECT_CODE", data);
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				NotificationCenter.getInstance().postNotification(
						"NOTI_ACTION_OPEN_DOCUMENT_TREE", data);
			}
		}

		// super is called for every code, so the support library can still route results of
		// requests that fragments started.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Resolution order: browser history, then the optional file-manager check, then child back
		// stacks of visible fragments, then the activity back stack, and last the exit rules
		// selected by on_backpressed (default 1).
		try {
			if (getCurrentFragment() instanceof BrowserFragment) {
				BrowserFragment fragment = (BrowserFragment) getCurrentFragment();
				if (fragment != null && fragment.handleBackPressed()) {
					return;
				}
			}
			if (AppSettings.getBooleanPref("filemanager_go_up_when_back_pressed", false)) {
				if (getCurrentFragment() instanceof FileManagerHomeFragment) {
					FileManagerHomeFragment fragment = (FileManagerHomeFragment) getCurrentFragment();
					// With the go-up setting on, a true answer from the file manager consumes the
					// press here.
					if (fragment != null && fragment.isCurrentFragmentReady()) {
						return;
					}
				}
			}
		} catch (Exception ex) {
		}

		// Pop child fragment back stacks first.
		try {
			// Only the first visible fragment with a non-empty child stack is popped per press.
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null && fragment.isVisible()) {
					FragmentManager childFm = fragment.getChildFragmentManager();
					if (childFm.getBackStackEntryCount() > 0) {
						childFm.popBackStack();
						return;
					}
				}
			}

			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
			} else {
				int onBackPressed = AppSettings.getIntPref("on_backpressed", 1);
				// Double press within the delay exits.
				if(!(getSlidingMenu().isMenuShowing()) && (onBackPressed != 1 && onBackPressed != 2)) {
					backPressCount++;
					if (backPressCount > 1) {
						exitApp();
						return;
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								backPressCount=0;
							}
						}, 600);
						getSlidingMenu().toggle(true);
						return;
					}
				} else {
					// Finish
					if (backPressCount++ <= 0) {
						getSlidingMenu().toggle(true);
						int countQutMessage = PreferenceStore.getInt(this, "count_quit_message");
						// The hint is shown at most twice over the app's life, counted in
						// count_quit_message.
						if(countQutMessage < 2) {
							if(onBackPressed == 1) {
								AppUtils.showToast(this, R.string.app_quit_message, Toast.LENGTH_SHORT);
							} else {
								AppUtils.showToast(this, R.string.app_quit_message_shutdown, Toast.LENGTH_SHORT);
							}
							PreferenceStore.putInt(this, "count_quit_message", countQutMessage+1);
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								backPressCount = 0;
							}
						}, 5000);
						return;
					} else {
						if (onBackPressed == 1) {
							exitApp();
						} else {
							if(onBackPressed == 2) {
								// Setting 2 counts items that are downloading, or that are neither
								// complete nor stopped. If there are none of those and no
								// torrents, it restarts the torrent session and returns without
								// finishing. Otherwise it finishes.
								int runningCount = 0;
								for (DownloadItem item : DownloadManager.getInstance().getItems()) {
									if (item.isDownloading() || (!item.isComplete() && !item.isStopped()))
										runningCount++;
								}
								if (runningCount <= 0 && !Torrent.getInstance().hasTorrents()) {
									Torrent.getInstance().restartSession(false);
									return;
								}
								exitApp();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, ahead of anything the base class does during creation.
		AppUtils.init(this);

		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		registerStorageReceiver();

		// A stored failure time older than LOCKOUT_MINUTES is cleared, and a stored 0 always
		// counts as old. Otherwise the whole minutes left are shown and the activity closes. For
		// example, with LOCKOUT_MINUTES at 5 and a failure 150 seconds ago, integer division gives
		// 2 elapsed minutes, so 3 are left.
		long securityErrorTime = PreferenceStore.getLong(this, "security_error_time", 0L);
		Calendar cal = new GregorianCalendar();
		if (cal.getTimeInMillis() - securityErrorTime > PasscodeDialog.LOCKOUT_MINUTES * 60 * 1000) {
			PreferenceStore.putLong(this, "security_error_time", 0L);
		} else {
			long left = PasscodeDialog.LOCKOUT_MINUTES - (cal.getTimeInMillis() - securityErrorTime) / (60 * 1000);
			AppUtils.showToast(this,
					getString(R.string.app_passcode_input_limit_format, PasscodeDialog.MAX_MISTYPES, (int) left), Toast.LENGTH_SHORT);
			// finish is posted, so the rest of onCreate still runs and the toast appears first.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}


		// Observers are bound to handler methods by name string, so renaming a method breaks
		// delivery. onDestroy removes the same three keys.
		NotificationCenter.getInstance().addObserver("NOTI_SELECT_FOLDER", this, "notiSelectFolder");
		NotificationCenter.getInstance().addObserver("NOTI_DOWNLOAD_CONFIRM", this, "notiDownloadConfirm");
		NotificationCenter.getInstance().addObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE", this, "noti_ACTION_OPEN_DOCUMENT_TREE");

		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The icon database is opened only below API 18.
			WebIconDatabase.getInstance().open(this.getDir("icons", android.content.Context.MODE_PRIVATE).getPath());
		}

		if(!Torrent.getInstance().isStarted()) {
			Torrent.getInstance().start2();
		}

		// The intent URL is read only on a fresh start. A recreated activity has saved state, so
		// the same intent is not replayed.
		String url = savedInstanceState == null ? getUrlFromIntent(getIntent()) : null;
		// Intent URL takes priority - open browser with the shared URL
		if(url != null && url.length() > 0) {
			try {
				Fragment fragment = getMenuFragment("browser");
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				fragment.setArguments(bundle);
				showFragment(fragment, false);
			} catch (Exception ex) {
			}
			startupFlag = false;
		} else {
			// init_app is set to 1 after the first launch. The first launch shows the setup
			// dialog, which asks for permissions when dismissed, and later launches ask directly.
			if (PreferenceStore.getLong(getApplicationContext(), "init_app") != 1) {
				startupFlag = false;
				showFirstLaunchDialog();
				firstLaunch = true;
				PreferenceStore.putLong(getApplicationContext(), "init_app", 1L);
				// Permission request is triggered from the dialog's OnDismissListener.
			} else {
				firstLaunch = false;
				requestStoragePermissions();
			}
			finishStartup();
		}

		// Set the default menu
		if (savedInstanceState == null) {
			// Unlike handleIntent, this startup path mostly stores last_menu_key for the default
			// menu instead of switching menus directly.
			boolean showedRssFilterItems = handleRssFilterIntent(getIntent());
			if(showedRssFilterItems) {
				PreferenceStore.putString(getApplicationContext(), "last_menu_key", "rss_feed");
			} else {
				try {
					if(getIntent().hasExtra("show_file_copy_dialog")) {
						if(getIntent().getBooleanExtra("show_file_copy_dialog", true)) {
							TransferStatusDialog.show2(this);
						} else {
							TransferStatusDialog.dismissInstance();
						}
						startupFlag = false;
					} else if(getIntent().hasExtra("menu_key")) {
						PreferenceStore.putString(getApplicationContext(), "last_menu_key", getIntent().getExtras().getString("menu_key"));
					} else if(getIntent().hasExtra("menu_key_from_notibar")) {
						ArrayList<String> downloadingTorrents = Torrent.getInstance().getTorrentsByFilter(1);
						if(downloadingTorrents != null && downloadingTorrents.size() > 0) {
							PreferenceStore.putString(getApplicationContext(), "last_menu_key", getIntent().getExtras().getString("menu_key_from_notibar"));
						}
					}
				} catch(Exception ex) {}
			}
		} else {
			startupFlag = false;
		}


		// Deferred startup runs here only when this call opened no passcode dialog and none is
		// already on screen. Otherwise the passcode dialog's dismiss listener triggers it.
		if(!showPasscodeIfNeeded()) {
			if (!PasscodeDialog.isDialogShowing()) {
				runDeferredStartup();
			}
		}
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver("NOTI_SELECT_FOLDER", this);
		NotificationCenter.getInstance().removeObserver("NOTI_DOWNLOAD_CONFIRM", this);
		NotificationCenter.getInstance().removeObserver("NOTI_ACTION_OPEN_DOCUMENT_TREE", this);
		super.onDestroy();
		// The torrent session is released on every destroy. onCreate starts it again whenever
		// isStarted then reports false.
		unregisterStorageReceiver();
		Torrent.getInstance().release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// When sliding is disabled, the menu key gets the default handling.
			if (!getSlidingMenu().isSlidingEnabled()) {
				return super.onKeyDown(keyCode, event);
			} else {
				getSlidingMenu().toggle(true);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The result is ignored, so an intent that matches nothing simply leaves the current
		// screen as it is.
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		// Paired with beginBusy in onResume, so the two calls alternate with the activity
		// lifecycle.
		AppSettings.getInstance().endBusy();
		try {
			// CookieSyncManager is used only below Lollipop, mirroring the startSync call in
			// onResume.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().stopSync();
			}
		} catch (Exception ex) {
		}
		NotificationCenter.getInstance().postNotification("NOTI_ONPAUSE", null);
		// A backup is requested on every pause, after NOTI_ONPAUSE has gone out.
		BackupHelper.requestBackup(getApplicationContext());

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Other permission results call back in, so a still-missing permission is asked for again.
		// The storage request's own result is not repeated.
		if (requestCode != 99) {
			requestStoragePermissions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().startSync();
			}
		} catch (Exception ex) {
		}

		// beginBusy and the filter refreshes run on each resume, and they pair with endBusy in
		// onPause.
		AppSettings.getInstance().beginBusy();
		AppSettings.getInstance().updateIpFilter(false);

		NotificationCenter.getInstance().postNotification("NOTI_ONRESUME", null);

		AdBlockManager.getInstance().refreshFilters(getApplicationContext(), false);
	}

}
