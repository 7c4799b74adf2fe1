/*
 * Turns a torrent source passed in the "url" argument (a local path, magnet link, http/https, smb,
 * app_ftp or content URI) into parsed torrent info, then lets the user pick files, a save path or
 * group, and start options before adding it. onCreateView reads the arguments, wires the widgets
 * and calls resolveUrl, which picks a loader by scheme. Remote sources are copied into the cache
 * directory in the background and passed to loadTorrentFile. That method reads the file through
 * Torrent and calls showTorrentInfo, which sorts the files, builds the FileNode tree and fills the
 * labels; scheduleEnable then turns the buttons on.
 */
package com.priroren.zdownload.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;
import com.galnoto.util.http.HttpRequest;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.TorrentPickActivity;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.download.data.FileItem;
import com.priroren.zdownload.download.data.FileNode;
import com.priroren.zdownload.download.group.GroupItem;
import com.priroren.zdownload.download.group.GroupListActivity;
import com.priroren.zdownload.download.group.GroupManager;
import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.rss.RssTorrentCache;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.widget.BaseDialogFragment;

import com.priroren.zdownload.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Dialog fragment whose fields are shared across the loading steps and the OK handler, so every
 * step runs against the single inflated dialogView.
 */
public class TorrentAddDialog extends BaseDialogFragment
{
	/**
	 * Starts as the raw argument; loadTorrentFile overwrites it with the local torrent path, and
	 * that path is what the OK handler passes to addTorrentFileWithOptions.
	 */
	String url;
	/**
	 * Scheme, user info, host, port and path of the argument with query and fragment dropped,
	 * built in parseArguments.
	 */
	String normalizedUrl;
	/**
	 * Query parameters of the argument, each value decoded and then re-encoded as UTF-8 in
	 * parseArguments.
	 */
	HttpRequest.RequestParams queryParams;
	String referer;
	String accessToken;
	/**
	 * Cache file that holds the metadata fetched for a magnet link; onDismiss deletes it.
	 */
	String torrentTempPath;
	boolean darkTheme = false;
	boolean showAddMessage = false;
	View dialogView;
	GroupItem selectedGroup;
	TextView groupText;
	/**
	 * Maps from the torrent info "files" entry, each read for "path", "size" and "name";
	 * showTorrentInfo sorts this list in place by name.
	 */
	List<Map<String, Object>> torrentFiles;
	/**
	 * FileItem.index holds the position in the sorted list, so the OK handler must translate it
	 * through this map before passing indices to Torrent.
	 */
	SparseIntArray fileIndexMap; // sorted index → original file index
	/**
	 * Root of the directory tree the user edits; the file selector swaps in the root it returns on
	 * confirm.
	 */
	FileNode fileTreeRoot;
	DonutProgress donutProgress;
	ProgressBar progressBar;
	/**
	 * Also acts as a stop flag: posted poll runnables do nothing once it is null.
	 */
	Timer metadataTimer;
	/**
	 * Delayed button-enable timer; cancelled before each reschedule and in onDestroy.
	 */
	Timer enableTimer;
	boolean magnetStarted = false;
	/**
	 * Stays false until scheduleEnable runs, which keeps updateCountInfo from enabling OK while
	 * the list is still loading.
	 */
	boolean listReady;
	/**
	 * Hash of a magnet torrent opened in the engine but not yet confirmed; onCancel removes it,
	 * and the OK handler configures it directly when it is still set.
	 */
	String pendingHash;

	/**
	 * Splits each file path on "/" after trimming leading slashes and walks down from the root,
	 * adding one child per component. Inner components become directory items whose path ends in
	 * "/"; the last becomes a file item carrying the full path, the size and sorted index i. For
	 * example, "a/b/c.mkv" adds dir "a" ("a/"), dir "b" ("a/b/") and file "c.mkv" ("a/b/c.mkv").
	 */
	private void buildFileTree()
	{
		// Without a file list the previous tree, if any, is kept.
		if(torrentFiles == null) return;

		// Synthetic root with index -1; it stands for no file and is never collected as one.
		fileTreeRoot = new FileNode(new FileItem("", "", 0, true, -1, true));

		for(int i = 0; i < torrentFiles.size(); i++)
		{
			Map<String, Object> f = torrentFiles.get(i);
			String pathT = (String)f.get("path");
			Long size = (Long)f.get("size");

			String path = StringUtils2.trimLeadingRepeats(pathT, "/");
			String[] arr = path.split("/");

			FileNode node = fileTreeRoot;
			String fullPath = "";
			for(int j = 0; j < arr.length; j++)
			{
				String key = arr[j];
				fullPath += key;
				boolean isFile = (j == arr.length - 1);
				if(!isFile) fullPath += "/";
				FileItem item = new FileItem(key, isFile ? path : fullPath, isFile ? size : 0, !isFile, i, true);
				// addChild returns the node the next component is added under.
				node = node.addChild(item);
			}
		}
	}

	/**
	 * Exceptions are swallowed, so calling this before the view exists or after it is gone has no
	 * effect.
	 */
	private void setNameRes(int nameRes)
	{
		try
		{
			((TextView)dialogView.findViewById(R.id.textName)).setText(nameRes);
		}
		catch(Exception e) {}
	}

	/**
	 * Convenience overload that uses the activity's support fragment manager.
	 */
	public static void showDialog(FragmentActivity activity, String url, String referer, boolean showAddMessage)
	{
		showDialog(activity.getSupportFragmentManager(), url, referer, showAddMessage);
	}

	/**
	 * Overload that passes no access token.
	 */
	public static void showDialog(FragmentManager fm, String url, String referer, boolean showAddMessage)
	{
		showDialog(fm, url, referer, null, showAddMessage);
	}

	/**
	 * Packs the arguments under the keys that parseArguments reads back; accessToken is only
	 * stored when non-null. Any exception from building or showing is swallowed, in which case no
	 * dialog appears.
	 */
	public static void showDialog(FragmentManager fm, String url, String referer, String accessToken, boolean showAddMessage)
	{
		try
		{
			TorrentAddDialog dialog = new TorrentAddDialog();
			Bundle args = new Bundle();
			args.putString("url", url);
			args.putString("referer", referer);
			if(accessToken != null) args.putString("accessToken", accessToken);
			args.putBoolean("show_add_message", showAddMessage);
			dialog.setArguments(args);
			dialog.show(fm, null);
		}
		catch(Exception e){}
	}

	/**
	 * Recursively walks the tree and sorts file items into selected or notSelected by their
	 * checked flag; for each directory child an item is added to folders before recursing. Any of
	 * the three lists may be null to skip collecting that kind, as the OK handler does with only
	 * the selected list.
	 */
	private void collectFiles(FileNode node, List<FileItem> folders, List<FileItem> notSelected, List<FileItem> selected)
	{
		for(FileNode child : node.children)
		{
			FileItem file = child.file;
			if(file.isDir)
			{
				if(folders != null) folders.add(node.file);
				collectFiles(child, folders, notSelected, selected);
			}
			else
			{
				if(file.checked)
				{
					if(selected != null) selected.add(file);
				}
				else
				{
					if(notSelected != null) notSelected.add(file);
				}
			}
		}
	}

	private void loadFileList(String magnetUrl)
	{
		Map<String, Object> info = Torrent.getInstance().getFileList(magnetUrl);
		showTorrentInfo(info);
		scheduleEnable();
	}

	/**
	 * true shows the percentage donut used by the HTTP download, which reports progress; false
	 * shows the indeterminate bar used by SMB and FTP.
	 */
	private void setLoading(boolean loadingDonut)
	{
		if(loadingDonut)
		{
			donutProgress.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		else
		{
			donutProgress.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private boolean handleContentUri(Uri uri)
	{
		Uri fileUri = CommonUtils.toFileUri(getContext(), uri);
		String fileUrl = fileUri != null ? fileUri.toString() : null;
		if(fileUrl == null)
		{
			try
			{
				final ParcelFileDescriptor parcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
				final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

				if(fileDescriptor != null)
				{
					CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
						@Override
						public Object run()
						{
							// A fixed name, so each content load overwrites the previous copy.
							String documentName = "__temp__.tmp";
							File file = new File(getContext().getCacheDir(), documentName);
							String filePath = file.getAbsolutePath();
							InputStream inputStream = null;
							try
							{
								inputStream = new FileInputStream(fileDescriptor);
								CommonUtils.writeStreamToFile(getContext(), inputStream, filePath);
							}
							finally
							{
								try
								{
									if(inputStream != null)
									{
										inputStream.close();
									}
								}
								catch(Exception e2) {}
								// The descriptor is closed whether or not the copy succeeded,
								// since the ParcelFileDescriptor owns the underlying file.
								try
								{
									parcelFileDescriptor.close();
								}
								catch(Exception e3) {}
							}
							return filePath;
						}
						@Override
						public void onResult(Object object)
						{
							// Loading happens only after the copy is finished; a null result from
							// run would throw here.
							loadTorrentFile(object.toString());
						}
					});
				}
				else
				{
					try
					{
						parcelFileDescriptor.close();
					}
					catch(Exception e2) {}
				}
				// Returns true as soon as the copy is started; a later failure to parse the copy
				// does not dismiss the dialog.
				return true;
			}
			catch(Exception e)
			{
				try
				{
					if(uri.getHost().equalsIgnoreCase("com.android.chrome.FileProvider"))
					{
						String fileName = uri.toString().replace("content://com.android.chrome.FileProvider/downloads/", "");
						fileUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
						return loadTorrentFile(fileUrl);
					}
				}
				catch(Exception e2){}
				// false makes onCreateView dismiss the dialog.
				return false;
			}
		}
		else
		{
			return loadTorrentFile(fileUri.getPath());
		}
	}

	/**
	 * A selected group with a non-empty name overrides the text field and supplies its display
	 * path. Otherwise the field text is used, and it becomes null when empty or not an existing
	 * directory; null is passed to Torrent unchanged.
	 */
	private String getSavePath()
	{
		if(selectedGroup != null && selectedGroup.name != null && !selectedGroup.name.isEmpty())
		{
			return selectedGroup.getDisplayPath();
		}
		TextView savePathText = (TextView)dialogView.findViewById(R.id.textSavePath);
		String savePath = savePathText.getText().toString();
		if(savePath == null || savePath.length() == 0 || !new File(savePath).isDirectory()) savePath = null;
		return savePath;
	}
	
	/**
	 * Parses the torrent at path through the engine. A null result returns false so the caller can
	 * dismiss; an empty hash shows the failure text and also returns false. On success it points
	 * url at this path, fills the UI and schedules enabling the buttons.
	 */
	private boolean loadTorrentFile(String path)
	{
		final String torrentPath = path;
		Map<String, Object> info = Torrent.getInstance().readTorrentFile(torrentPath);
		if(info == null)
		{
			return false;
		}
		else
		{
			String hash = (String)info.get("hash");
			if(hash == null || hash.length() == 0)
			{
				AppUtils.showToast(getContext(), R.string.app_torrent_file_fail, Toast.LENGTH_SHORT);
				setNameRes(R.string.app_torrent_file_fail);
				return false;
			}
			// "DUP" means the torrent is already known: the user is asked whether to add its
			// trackers to the existing one, and this dialog is hidden behind the prompt.
			// Dismissing the prompt dismisses this fragment as well. Execution still continues
			// below to fill in the info.
			if(hash.equalsIgnoreCase("DUP"))
			{
				// Posted so the prompt is built after the current call has finished updating this
				// dialog.
				new Handler().post(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(R.string.app_confirm_torrent_duplicated)
								.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Torrent.getInstance().addTorrentTrackersFromFile(torrentPath);
								}
							})
								.setNegativeButton(R.string.app_no, null);
							Dialog dialog = builder.create();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0)
								{
									try
									{
										dismiss();
									}
									catch(Exception e){}
								}
							});
							dialog.show();
							getDialog().hide();
						}
						catch(Exception e)
						{
							try
							{
								getDialog().hide();
							}
							catch(Exception e2) {}
							AppUtils.showToast(getContext(), R.string.app_done_torrent_duplicated, Toast.LENGTH_SHORT);
						}
					}
				});
			}
			// From here on the dialog works from the local file, which the OK handler adds.
			url = torrentPath;
			showTorrentInfo(info);
			scheduleEnable();
			return true;
		}
	}
	
	private void setInfoText(String text)
	{
		try
		{
			((TextView)dialogView.findViewById(R.id.textInfo)).setText(text);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Opens FileListFragment inside contentFrame with fileTreeRoot.copy() as its "files" argument.
	 * On confirm the returned root replaces fileTreeRoot and the counts are recomputed. The
	 * transaction goes on the back stack so the dialog's Back handler can pop it instead of
	 * closing the dialog.
	 */
	private void showFileSelector()
	{
		try
		{
			FileListFragment fragment = new FileListFragment();
			
			Bundle args = new Bundle();
			args.putSerializable("files", fileTreeRoot.copy());
			fragment.setArguments(args);
			
			fragment.setCallback(new FileListFragment.FileListCallback() {
				@Override
				public void onSelectionConfirmed(FileNode root)
				{
					try
					{
						fileTreeRoot = root;
						updateCountInfo();
					}
					catch(Exception e) {e.printStackTrace();}
				}
			});

			getChildFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).addToBackStack(null).commit();
		}
		catch(Exception e){e.printStackTrace();}
	}

	private void setNameText(String text)
	{
		try
		{
			((TextView)dialogView.findViewById(R.id.textName)).setText(text);
		}
		catch(Exception e) {}
	}

	/**
	 * Called while nothing has loaded yet; scheduleEnable undoes it once a file list is ready.
	 */
	private void disableButtons()
	{
		try
		{
			dialogView.findViewById(R.id.btnOK).setEnabled(false);
			dialogView.findViewById(R.id.btnSelectFolder).setEnabled(false);
			dialogView.findViewById(R.id.textCount).setEnabled(false);
			dialogView.findViewById(R.id.textFreeSpace).setEnabled(false);
			dialogView.findViewById(R.id.btnSelectFile).setEnabled(false);
		}
		catch(Exception e) {}
	}

	/**
	 * Reads the keys written by showDialog. Each query value is decoded and then re-encoded, so a
	 * value that is already encoded is not encoded twice: "a%20b" decodes to "a b" and encodes to
	 * "a+b". If the URI cannot be rebuilt, url keeps the raw argument.
	 */
	private void parseArguments()
	{
		Bundle args = getArguments();
		if(args != null)
		{
			String urlT = args.getString("url");
			referer = args.getString("referer");
			showAddMessage = args.getBoolean("show_add_message");
			accessToken = args.getString("accessToken");
			url = urlT;
			// URL 정규화/쿼리파라미터 파싱
			try
			{
				Uri parsedUri = Uri.parse(urlT);
				normalizedUrl = new URI(parsedUri.getScheme(), parsedUri.getUserInfo(), parsedUri.getHost(), parsedUri.getPort(), parsedUri.getPath(), null, null).toString();
				if(parsedUri.getQueryParameterNames() != null)
				{
					queryParams = new HttpRequest.RequestParams();
					for(String key : parsedUri.getQueryParameterNames())
					{
						String value = parsedUri.getQueryParameter(key);
						try { value = URLDecoder.decode(value, "UTF-8"); } catch(Exception ex) {}
						queryParams.put(key, URLEncoder.encode(value, "UTF-8"));
					}
				}
			}
			catch(Exception e)
			{
				url = urlT;
			}
		}
		// Read once here; the progress and arrow colors query AppUtils again on their own.
		darkTheme = AppUtils.isDarkTheme();
	}

	/**
	 * Chooses a loader for url and returns whether the dialog should stay open. An existing local
	 * path wins before any scheme check. Each scheme then has its own downloader, and unknown
	 * schemes are treated as paths. Progress indicators are hidden first, and each downloader
	 * shows the one it needs.
	 */
	private boolean resolveUrl()
	{
		hideProgress();

		try
		{
			File file = new File(url);
			if(file.exists())
			{
				return loadTorrentFile(url);
			}
		}
		catch(Exception e) {}

		try
		{
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if(scheme != null)
			{
				// Both spellings are routed to the magnet handler.
				if(scheme.equalsIgnoreCase("magnet") || scheme.equalsIgnoreCase("agnet"))
				{
					return startMagnetDownload();
				}
				else if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				{
					return downloadHttpTorrent();
				}
				else if(scheme.equalsIgnoreCase("smb"))
				{
					return downloadSmbTorrent();
				}
				else if(scheme.equalsIgnoreCase("app_ftp"))
				{
					return downloadFtpTorrent();
				}
				else if(scheme.equalsIgnoreCase("content"))
				{
					return handleContentUri(uri);
				}
				else
				{
					String path = uri.getPath();
					File file = new File(path);
					if(file.exists())
					{
						return loadTorrentFile(path);
					}
					else
					{
						return loadTorrentFile(uri.getEncodedPath());
					}
				}
			}
			else
			{
				// A URL with no scheme is only accepted if it names an existing file.
				File file = new File(url);
				if(file.exists())
				{
					return loadTorrentFile(uri.getPath());
				}
			}
		}
		catch(Exception e) {}

		return false;
	}

	/**
	 * The URI host carries a Base64-serialized FileTabItem that supplies the FTP connection. The
	 * remote path is that item's path with trailing slashes trimmed, plus "/" and the URI path
	 * with leading slashes trimmed, then URL-decoded. For example, "/pub/" and "/x%20y.torrent"
	 * give "/pub/x y.torrent". It always returns true; failure only shows up as the failure text
	 * in onResult.
	 */
	private boolean downloadFtpTorrent()
	{
		setNameRes(R.string.app_download_torrent_file);
		disableButtons();
		setLoading(false);

		CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
			@Override
			public Object run()
			{
				try
				{
					Uri uri = Uri.parse(url);

					FileTabItem fileItem = (FileTabItem)CommonUtils.deserializeFromBase64(uri.getHost(), 10);
					// The cache name comes from the md5 of url, so repeated loads of the same
					// source reuse one file, which is deleted first so no stale bytes remain.
					File file = new File(getContext().getCacheDir(), CommonUtils.md5(url) + ".tmp");
					file.delete();

					String path = StringUtils2.trimTrailingRepeats(fileItem.getPath(), "/") + "/" + StringUtils2.trimLeadingRepeats(uri.getPath(), "/");
					path = URLDecoder.decode(path, "UTF-8");
					FTPClient ftpClient = fileItem.connectFtp(true);
					InputStream inputStream = ftpClient.retrieveFileStream(path);
					OutputStream outputStream = new FileOutputStream(file);
					try
					{
						byte[] buffer = new byte[32*1024];
						int length;
						// The loop ends on end of stream (-1) or a zero-length read.
						while((length = inputStream.read(buffer)) > 0)
						{
							outputStream.write(buffer, 0, length);
						}
						return file;
					}
					catch(Exception e)
					{
						return null;
					}
					finally
					{
						try
						{
							inputStream.close();
							outputStream.close();
						}
						catch(Exception e2) {}
						try
						{
							// The FTP transfer has to be finished with completePendingCommand
							// after the data stream is closed.
							ftpClient.completePendingCommand();
						}
						catch(Exception e2) {}
					}
				}
				catch(Exception e)
				{
					return null;
				}
			}
			@Override
			public void onResult(Object object)
			{
				try
				{
					// Once the fragment is detached the result is dropped, because touching the
					// views would fail.
					if(getActivity() != null)
					{
						hideProgress();
						File file = (File)object;
						if(file == null)
						{
							setNameRes(R.string.app_torrent_file_fail);
						}
						else
						{
							String path = file.getAbsolutePath();
							loadTorrentFile(path);
						}
					}
				}
				catch(Exception e){}
			}
		});

		return true;
	}

	/**
	 * openMagnetLink returns null on failure, which dismisses the dialog. "INVALID_HASH" keeps the
	 * dialog open with the buttons disabled and an error shown, and "DUP" asks about merging
	 * trackers. Any other value is the hash of a torrent now running in the engine. That torrent
	 * is polled for metadata, which is saved to a cache file and loaded like any torrent file.
	 */
	private boolean startMagnetDownload()
	{
		String hash = Torrent.getInstance().openMagnetLink(url, (String)null, false);
		if(hash == null)
		{
			return false;
		}
		else if(hash.equals("INVALID_HASH"))
		{
			setNameRes(R.string.app_magnet_invalid_hash);
			setInfoText(getString(R.string.app_magnet_invalid_hash));
			disableButtons();
		}
		else if(hash.equalsIgnoreCase("DUP"))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(R.string.app_confirm_torrent_duplicated)
							.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Torrent.getInstance().addTorrentTrackersFromFile(url);
									}
								})
							.setNegativeButton(R.string.app_no, null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0)
								{
									try
									{
										dismiss();
									}
									catch(Exception e){}
								}
							})
						.create()
						.show();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						AppUtils.showToast(getContext(), R.string.app_done_torrent_duplicated, Toast.LENGTH_SHORT);
					}
				}
			});
		}
		else
		{
			// The buttons are enabled even before metadata arrives, so OK can configure the
			// pending torrent through pendingHash.
			setLoading(false);
			scheduleEnable();
			
			Map<String, Object> info = Torrent.getInstance().getTorrentStatusWithHash(hash);
			String name = (String)info.get("name");
			setNameText(name);
			((TextView)dialogView.findViewById(R.id.textCount)).setText(Html.fromHtml(Torrent.getStatusText(getContext(), 2, darkTheme, false)));

			pendingHash = hash;

			magnetStarted = true;
			metadataTimer = new Timer();
			// First check after 1000 ms, then every 500 ms; each tick is posted to the main looper
			// because it touches views.
			metadataTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run()
						{
							try
							{
								// A tick already queued when the timer was cancelled sees null
								// here and stops.
								if(metadataTimer != null)
								{
									boolean ready = Torrent.getInstance().hasMetadata(pendingHash);
									if(ready)
									{
										String destPath = AppUtils.getAppContext().getCacheDir().getAbsolutePath() + "/" + pendingHash + ".temp";
										// The metadata is written to "<hash>.temp" in the cache,
										// and the engine copy is then removed so that confirming
										// re-adds it from the file with the chosen options.
										Torrent.getInstance().saveTorrentFile(pendingHash, destPath);
										Torrent.getInstance().removeTorrentSynchronously(pendingHash, false, false);
										metadataTimer.cancel();
										metadataTimer = null;
										hideProgress();
										// Cleared before loading so onCancel does not remove the
										// torrent again and OK takes the file path branch.
										pendingHash = null;
										loadTorrentFile(destPath);
										torrentTempPath = destPath;
									}
								}
							}
							catch(Exception e){}
						}
					});
				}
			}, 1000, 500);
		}

		return true;
	}

	/**
	 * Same flow as the FTP loader, but reads straight from the smb URL; it always returns true and
	 * reports failure in onResult.
	 */
	private boolean downloadSmbTorrent()
	{
		setNameRes(R.string.app_download_torrent_file);
		disableButtons();
		setLoading(false);

		CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
			@Override
			public Object run()
			{
				try
				{
					SmbFile smbFile = new SmbFile(url);

					File file = new File(getContext().getCacheDir(), CommonUtils.md5(url) + ".tmp");
					file.delete();
					InputStream inputStream = smbFile.getInputStream();
					OutputStream outputStream = new FileOutputStream(file);
					try
					{
						byte[] buffer = new byte[32*1024];
						int length;
						while((length = inputStream.read(buffer)) > 0)
						{
							outputStream.write(buffer, 0, length);
						}
						return file;
					}
					catch(Exception e)
					{
						return null;
					}
					finally
					{
						try
						{
							inputStream.close();
							outputStream.close();
						}
						catch(Exception e2) {}
					}
				}
				catch(Exception e)
				{
					return null;
				}
			}
			@Override
			public void onResult(Object object)
			{
				try
				{
					if(getActivity() != null)
					{
						hideProgress();
						File file = (File)object;
						if(file == null)
						{
							setNameRes(R.string.app_torrent_file_fail);
						}
						else
						{
							String path = file.getAbsolutePath();
							loadTorrentFile(path);
						}
					}
				}
				catch(Exception e){}
			}
		});

		return true;
	}

	/**
	 * Uses the donut because this download reports progress; the return value of
	 * RssTorrentCache.download decides whether the dialog stays open.
	 */
	private boolean downloadHttpTorrent()
	{
		setNameRes(R.string.app_download_torrent_file);
		disableButtons();
		setLoading(true);
		return RssTorrentCache.getInstance().download(url, referer, accessToken, false, new RssTorrentCache.DownloadCallback() {
			@Override
			public void onProgress(long downloadSize, long totalSize)
			{
				// Integer percent of bytes received: 512 of 2048 gives 25, shown as "25%"; an
				// unknown total (0) shows 0%.
				float progress = totalSize > 0 ? downloadSize * 100 / totalSize : 0;
				String percent = String.format(Locale.ENGLISH, "%.0f%%", progress);
				donutProgress.setText(percent);
				if(totalSize > 0)
				{
					donutProgress.setProgress(downloadSize * 100 / totalSize);
				}
				else
				{
					donutProgress.setProgress(0f);
				}
			}
			@Override
			public void onComplete(String url, File file, Throwable error)
			{
				try
				{
					if(getActivity() != null)
					{
						hideProgress();
						if(file == null)
						{
							setNameRes(R.string.app_torrent_file_fail);
							// The error message fills the info area; a null error here throws, and
							// the catch below stops it.
							setInfoText(error.getLocalizedMessage());
						}
						else
						{
							String path = file.getAbsolutePath();
							loadTorrentFile(path);
						}
					}
				}
				catch(Exception e){}
			}
		});
	}

	/**
	 * The chosen directory is stored under "download_path" in the default shared preferences, and
	 * other listeners are told through NOTI_UPDATE_DOWNLOAD_PATH. The path label and free-space
	 * line are then refreshed.
	 */
	private void selectDownloadPath()
	{
		try
		{
			final FileChooserDialog dlg = FileChooserDialog.create("", AppSettings.getInstance().getDownloadPath(), true, false, false);
			dlg.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
				@Override
				public void onCancel()
				{
					dlg.dismiss();
				}

				@Override
				public void onPathSelected(String path)
				{
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("download_path", path);
					editor.apply();

					NotificationCenter.getInstance().postNotification("NOTI_UPDATE_DOWNLOAD_PATH", null);
					updateStorageInfo();

					dlg.dismiss();
				}
			});
			dlg.show(getChildFragmentManager(), "");
		}
		catch(Exception e){}
	}
	
	/**
	 * Enables OK without checking the selection; updateCountInfo narrows that once listReady is
	 * true.
	 */
	private void enableButtons()
	{
		try
		{
			dialogView.findViewById(R.id.btnOK).setEnabled(true);
			dialogView.findViewById(R.id.btnSelectFolder).setEnabled(true);
			dialogView.findViewById(R.id.textCount).setEnabled(true);
			dialogView.findViewById(R.id.textFreeSpace).setEnabled(true);
			dialogView.findViewById(R.id.btnSelectFile).setEnabled(true);
		}
		catch(Exception e) {}
	}

	/**
	 * Any pending enable is cancelled first so two timers never race. When
	 * AppUtils.isLiteVersion() is true, enabling waits 1000 ms on a Timer and is then posted to
	 * the main looper; otherwise it happens at once. listReady is set together with the enable.
	 */
	private void scheduleEnable()
	{
		cancelEnableTimer();
		if(AppUtils.isLiteVersion())
		{
			enableTimer = new Timer();
			enableTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run()
						{
							listReady = true;
							enableButtons();
						}
					});
				}
			}, 1000);
		}
		else
		{
			listReady = true;
			enableButtons();
		}
	}

	private void cancelEnableTimer()
	{
		try
		{
			if(enableTimer != null)
			{
				enableTimer.cancel();
			}
		}
		catch(Exception e) {}
	}

	private void hideProgress()
	{
		donutProgress.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The try absorbs the call when no magnet timer was started.
	 */
	private void cancelMetadataTimer()
	{
		try
		{
			metadataTimer.cancel();
			metadataTimer = null;
		}
		catch(Exception e) {}
	}

	/**
	 * With a named group selected getSavePath ignores the text field, so the field and its folder
	 * button are disabled to match.
	 */
	private void updateSavePathState()
	{
		TextView savePathText = (TextView)dialogView.findViewById(R.id.textSavePath);
		View selectBtn = dialogView.findViewById(R.id.btnSelectFolder);
		boolean enabled = selectedGroup == null || selectedGroup.name == null || selectedGroup.name.isEmpty();
		savePathText.setEnabled(enabled);
		selectBtn.setEnabled(enabled);
	}

	/**
	 * Runs at creation and again on every group change notification. A selection no longer present
	 * in the group list is dropped. With no groups the label shows the default and the row gets no
	 * click handler. Otherwise a tap opens a single-choice list with a default entry (null name)
	 * prepended at index 0 and the entry with the same uuid preselected.
	 */
	private void setupGroupSelector()
	{
		View folderGroupLayout = dialogView.findViewById(R.id.layoutFolderGroup);
		groupText = (TextView)dialogView.findViewById(R.id.textGroup);
		ImageView dropdownArrow = (ImageView)dialogView.findViewById(R.id.imageDropdownArrow);
		dropdownArrow.setImageResource(AppUtils.isDarkTheme() ? R.drawable.ic_arrow_drop_down_white_18dp : R.drawable.ic_arrow_drop_down_black_18dp);

		dialogView.findViewById(R.id.btnFolderGroupSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					Intent intent = new Intent(getActivity(), GroupListActivity.class);
					FragmentUtil.startActivityWithTransition(getActivity(), intent);
				}catch(Exception e){}
			}
		});

		List<GroupItem> groups = GroupManager.getInstance().getGroups();
		if(selectedGroup != null && !groups.contains(selectedGroup))
		{
			selectedGroup = null;
		}
		if(groups == null || groups.size() == 0)
		{
			groupText.setText(R.string.app_torrent_picker_group_default);
		}
		else
		{
			if(selectedGroup != null)
			{
				groupText.setText(selectedGroup.toString());
			}
			else
			{
				groupText.setText(R.string.app_torrent_picker_group_default);
			}

			folderGroupLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						final List<GroupItem> choices = new ArrayList<>(GroupManager.getInstance().getGroups());
						// The default entry has a null name, so picking it makes getSavePath fall
						// back to the text field.
						GroupItem defaultItem = new GroupItem(null, 0, null, null, false);
						choices.add(0, defaultItem);
						ArrayAdapter<GroupItem> adapter = new ArrayAdapter(getActivity(), R.layout.app_search_site_cell, android.R.id.text1, choices);
						int checkedItem = 0;
						if(selectedGroup != null)
						{
							for(int i=0; i<choices.size(); i++)
							{
								GroupItem item = choices.get(i);
								if(item.uuid.equals(selectedGroup.uuid))
								{
									checkedItem = i;
									break;
								}
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try
								{
									dialog.dismiss();
								}
								catch(Exception e){}
								try{
									GroupItem item = choices.get(which);
									if(item != null)
									{
										selectedGroup = item;
										groupText.setText(item.toString());
										updateSavePathState();
									}
									else
									{
										groupText.setText(R.string.app_torrent_picker_group_default);
									}
								}catch(Exception e){}
							}
						});
						builder.setCancelable(true);
						Dialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}catch(Exception e){}
				}
			});
		}
		updateSavePathState();
	}

	/**
	 * Shows the configured download path and a free-space line. Free space is a percent of the
	 * total and is colored one way at 20% or more and another below. For example, 15 GB free of
	 * 100 GB gives 15.0, which takes the second color. A total of 0 gives 0%.
	 */
	private void updateStorageInfo()
	{
		((TextView)dialogView.findViewById(R.id.textSavePath)).setText(AppSettings.getInstance().getDownloadPath());

		TextView freeSpaceText = (TextView)dialogView.findViewById(R.id.textFreeSpace);
		AppSettings.StorageInfo info = AppSettings.getInstance().getStorageInfo();
		long totalSize = info.totalBytes;
		long freeSpace = info.freeBytes;
		double percent = totalSize > 0 ? freeSpace * 100.0 / totalSize : 0.0;
		String colorString = percent >= 20.0 ? "b0f5a0" : "ffa0a0";
		String freeString = String.format(Locale.ENGLISH, "<font color='#%s'>%s</font>", colorString, SizeFormatter.formatSize(freeSpace));
		String freeSpaceString = getString(R.string.app_storage) + ": " + getString(R.string.app_storage_free_format, freeString, SizeFormatter.formatSize(totalSize), percent);
		freeSpaceText.setText(Html.fromHtml(freeSpaceString));
	}

	/**
	 * Counts the checked files and sums sizes over the current tree, for example "File: 2 / 3" and
	 * "Size: 300 MB / 1 GB" with localized labels. Once listReady is set, OK needs at least one
	 * checked file unless getStorageMode() returns 2, in which case it stays enabled.
	 */
	private void updateCountInfo()
	{
		TextView countText = (TextView)dialogView.findViewById(R.id.textCount);

		ArrayList<FileItem> folders = new ArrayList<FileItem>();
		List<FileItem> unselected = new ArrayList<FileItem>();
		List<FileItem> selected = new ArrayList<FileItem>();

		collectFiles(fileTreeRoot, folders, unselected, selected);

		long selectedSize = 0;
		long totalSize = 0;

		for(FileItem f : selected)
		{
			selectedSize += f.size;
			totalSize += f.size;
		}

		for(FileItem f : unselected)
		{
			totalSize += f.size;
		}

		countText.setText(String.format(Locale.ENGLISH, "%s: %d / %d\n%s: %s / %s",
				getString(R.string.app_file),
				selected.size(),
				selected.size() + unselected.size(),
				getString(R.string.app_size),
				SizeFormatter.formatSize(selectedSize),
				SizeFormatter.formatSize(totalSize)));

		if(listReady)
		{
			if(Torrent.getInstance().getStorageMode() != 2)
			{
				dialogView.findViewById(R.id.btnOK).setEnabled(selected.size() > 0);
			}
			else
			{
				dialogView.findViewById(R.id.btnOK).setEnabled(true);
			}
		}
	}

	/**
	 * Fills the dialog from the parsed info map. Files are sorted by name, and the
	 * sorted-to-original index map is kept for the OK handler. The tree is built and the count,
	 * name and details text are filled. Any exception, such as a missing key, is printed and
	 * leaves the UI partly filled.
	 */
	public void showTorrentInfo(Map<String, Object> info)
	{
		try
		{
			String hash = (String)info.get("hash");
			String name = (String)info.get("name");
			torrentFiles = (List)info.get("files");

			// 원본 인덱스 보존 후 이름순 정렬 → fileIndexMap으로 매핑
			fileIndexMap = new SparseIntArray(torrentFiles.size());
			// Keys by object identity, so two file maps with equal contents still keep their own
			// original positions.
			IdentityHashMap<Map<String, Object>, Integer> origIndex = new IdentityHashMap<>();
			for(int i = 0; i < torrentFiles.size(); i++)
			{
				origIndex.put(torrentFiles.get(i), i);
			}

			Collections.sort(torrentFiles, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs)
				{
					String leftT = (String)lhs.get("name");
					String rightT = (String)rhs.get("name");
					return leftT.compareTo(rightT);
				}
			});

			// 정렬 후 원본 인덱스를 fileIndexMap에 기록
			for(int i = 0; i < torrentFiles.size(); i++)
			{
				// Example: original order [b, a] sorts to [a, b], giving the map 0→1 and 1→0.
				int orig = origIndex.get(torrentFiles.get(i));
				fileIndexMap.append(i, orig);
			}

			buildFileTree();

			TextView nameText = (TextView)dialogView.findViewById(R.id.textName);
			TextView savePathText = (TextView)dialogView.findViewById(R.id.textSavePath);
			nameText.setText(name);
			updateCountInfo();

			TextView infoText = (TextView)dialogView.findViewById(R.id.textInfo);

			int totalPieces = (int)info.get("total_pieces");
			int pieceLength = (int)info.get("piece_length");
			long cdate = (long)info.get("creation_date");
			// creation_date is in seconds, so it is multiplied by 1000 for Date.
			String cdateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(new Date(cdate * 1000));
			String infoString = getString(R.string.app_torrent_info_pieces) + ": " + SizeFormatter.formatSize(pieceLength) + " X " + totalPieces;
			infoString += "\n";
			if(cdateString != null && !cdateString.isEmpty())
			{
				infoString += getString(R.string.app_torrent_info_create_on) + ": " + cdateString;
				infoString += "\n";
			}
			if(info.get("creator") != null && !info.get("creator").toString().isEmpty())
			{
				infoString += getString(R.string.app_torrent_info_created_by) + ": " + info.get("creator");
				infoString += "\n";
			}
			if(info.get("hash") != null && !info.get("hash").toString().isEmpty())
			{
				infoString += getString(R.string.app_torrent_info_hash) + ": " + info.get("hash");
				infoString += "\n";
			}
			if(info.get("comment") != null && !info.get("comment").toString().isEmpty())
			{
				infoString += getString(R.string.app_torrent_info_comment) + ": " + info.get("comment");
			}
			infoText.setText(infoString);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Registered by method name in onCreateView, so renaming it breaks the subscription.
	 */
	@NotificationCenter.NotificationHandler
	public void notiGroupItemChanged(Object groupItem)
	{
		setupGroupSelector();
	}

	/**
	 * Removes a magnet torrent opened for preview whose metadata never arrived. After metadata
	 * arrives pendingHash is already null and the engine copy was already removed.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		try
		{
			if(pendingHash != null && pendingHash.length() > 0)
			{
				Torrent.getInstance().removeTorrentChecked(pendingHash, false, false);
			}
		}
		catch(Exception e){}
	}

	/**
	 * Picks the no-title dialog style matching the current theme.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, AppUtils.isDarkTheme() ? R.style.AppThemeDialogNoTitle : R.style.AppThemeDialogNoTitleLight);
	}

	/**
	 * Order matters: arguments are parsed before resolveUrl uses url, and the buttons stay
	 * disabled until a list is ready. The group observer registered here is removed in onDestroy.
	 * If resolveUrl returns false, dismissal is posted so it runs after this method has returned
	 * the view.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		parseArguments();
		
		View view = dialogView = inflater.inflate(R.layout.app_torrent_add_home_fragment, null);
		disableButtons();

		donutProgress = (DonutProgress)view.findViewById(R.id.progBar);
		progressBar = (ProgressBar)view.findViewById(R.id.progView);
		donutProgress.setFinishedStrokeWidth(CommonUtils.dpToPx(getContext(), 5));
		donutProgress.setUnfinishedStrokeWidth(CommonUtils.dpToPx(getContext(), 5));
		donutProgress.setTextSize(CommonUtils.dpToPx(getContext(), 13));
		donutProgress.setFinishedStrokeColor(0xFF1E88E5);
		donutProgress.setUnfinishedStrokeColor(AppUtils.isDarkTheme() ? Color.WHITE : 0xffBBBBBB);
		donutProgress.setTextColor(AppUtils.isDarkTheme() ? Color.WHITE : 0xff707070);
		donutProgress.setText("0%");

		NotificationCenter.getInstance().addObserver(GroupManager.ITEM_CHANGED_NOTI, this, "notiGroupItemChanged");

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The dim flag must be set for dimAmount 0.8 to darken the activity behind.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount=0.8f;
		getDialog().getWindow().setAttributes(layoutParams);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.app_add_torrent);
		
		// Back first closes the file selector when it is on the child back stack. Returning false
		// otherwise lets the dialog handle Back as a normal cancel.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				{
					if(getChildFragmentManager().getBackStackEntryCount() > 0)
					{
						 getChildFragmentManager().popBackStack();
						 return true;
					}
				}
				return false;
			}
		});
		
		View btnSelectFolder = view.findViewById(R.id.btnSelectFolder);
		View btnCancel = view.findViewById(R.id.btnCancel);
		View btnOK = view.findViewById(R.id.btnOK);
		View btnSelectFile = view.findViewById(R.id.btnSelectFile);
		CheckBox checkSequenceDownload = (CheckBox)view.findViewById(R.id.checkSequenceDownload);
		CheckBox checkPause = (CheckBox)view.findViewById(R.id.checkPause);

		// Defaults to 1 (checked); a change is saved and applied as the engine's global sequential
		// setting.
		int torrentDownloadPlayType = PreferenceStore.getInt(getContext(), "sequential_download", 1);
		checkSequenceDownload.setChecked(torrentDownloadPlayType != 0);
		checkSequenceDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				PreferenceStore.putInt(getContext(), "sequential_download", arg1 ? 1 : 0);
				Torrent.getInstance().setSeqDownloadGlobalSet((PreferenceStore.getInt(getContext(), "sequential_download", 1) != 0));
			}
			
		});

		// Defaults to 0, so new torrents start running unless the user opted in.
		int initPauseState = PreferenceStore.getInt(getContext(), "init_pause_state", 0);
		checkPause.setChecked(initPauseState != 0);
		checkPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PreferenceStore.putInt(getContext(), "init_pause_state", isChecked ? 1 : 0);
			}
		});

		btnSelectFolder.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				selectDownloadPath();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				getDialog().cancel();
			}
		});
		
		// The dialog is dismissed first; the views are still read through the held dialogView.
		// Checked files are mapped back to original indices, and none selected passes null. A
		// still pending magnet torrent is configured directly, so file selection does not apply to
		// it. Otherwise the torrent at url is added with the options.
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				try
				{
					dismiss();
					String savePath = getSavePath();

					CheckBox sequentialView = (CheckBox)dialogView.findViewById(R.id.checkSequenceDownload);
					boolean sequential = sequentialView.isChecked();
					CheckBox pauseCheckBox = (CheckBox)dialogView.findViewById(R.id.checkPause);
					boolean initialPause = pauseCheckBox.isChecked();

					List<FileItem> selectedItems = new ArrayList<FileItem>();
					if(fileTreeRoot != null) collectFiles(fileTreeRoot, null, null, selectedItems);

					int[] selected;
					if(selectedItems.size() > 0)
					{
						selected = new int[selectedItems.size()];
						int ii = 0;
						for(FileItem f : selectedItems)
						{
							selected[ii] = fileIndexMap.get(f.index);
							ii++;
						}
					}
					else
					{
						selected = null;
					}

					if(pendingHash != null && pendingHash.length() > 0)
					{
						if(initialPause)
						{
							Torrent.getInstance().pauseTorrent(pendingHash);
						}
						Torrent.getInstance().setSeqDownload(pendingHash, sequential);
						Torrent.getInstance().setSavePathWithHash(pendingHash, savePath);
						pendingHash = null;
					}
					else
					{
						Torrent.getInstance().addTorrentFileWithOptions(url, savePath, null, sequential, selected, initialPause);
					}

					if(showAddMessage)
					{
						// The name label holds the torrent name after a successful load.
						String name = ((TextView)dialogView.findViewById(R.id.textName)).getText().toString();;
						String message = getContext().getString(R.string.app_name);
						message += " - ";
						message += getContext().getString(R.string.app_torrent_added);
						message += "\r\n\r\n";
						message += name;
						AppUtils.showToast(getContext(), message, Toast.LENGTH_SHORT);
					}
				}
				catch(Exception e){}
			}
		});
		
		btnSelectFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showFileSelector();
			}
		});

		setupGroupSelector();
		updateStorageInfo();

		// false covers unreadable input and unhandled schemes.
		if(!resolveUrl())
		{
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						dismiss();
					}
					catch(Exception e){}
				}
			});
		}

		return view;
	}

	/**
	 * The timers are cancelled so their posted work stops touching the destroyed view.
	 */
	@Override
	public void onDestroy()
	{
		NotificationCenter.getInstance().removeObserver(GroupManager.ITEM_CHANGED_NOTI, this);
		super.onDestroy();
		cancelEnableTimer();
		cancelMetadataTimer();
	}

	/**
	 * Deletes the magnet temp file; with no magnet it is null and the exception is ignored. A
	 * TorrentPickActivity host is finished, since this dialog is its only content.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		try
		{
			new File(torrentTempPath).delete();
		}
		catch(Exception e){}

		try
		{
			if(getActivity() instanceof TorrentPickActivity) getActivity().finish();
		}
		catch(Exception e){}
	}

	/**
	 * Phones get a full-screen dialog; tablets keep the default size.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			if(!CommonUtils.isTablet(getContext()))
			{
				WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				getDialog().getWindow().setAttributes(params);
			}
		}
		catch(Exception e){}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
