/*
 * One feed entry, either parsed from XML or read from the item cache, and Serializable so it can
 * be serialized. It resolves a magnet link from either URL field. For an ordinary torrent link it
 * downloads the file through RssTorrentCache, checks it with Torrent.readTorrentFile and hands the
 * result to a TorrentCallback, optionally behind a progress dialog.
 */
package com.priroren.zdownload.rss;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;

import com.priroren.zdownload.Torrent;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.priroren.zdownload.R;

public class RssItem implements Serializable {
	
	/**
	 * A null file with a null throwable means there is no usable torrent: either no HTTP torrent
	 * URL or a downloaded file that did not parse. A non-null throwable is the download error.
	 */
	public interface TorrentCallback {
		void onDownloaded(File file, Throwable t);
	}
	
	private static final long	serialVersionUID	= 5070496372895813851L;
	public String 				guid = "";
	public String 				title = "";
	public String 				link = "";
	public String 				torrent_url = "";
	public String 				magnet_url = "";
	public long 				length = 0;
	public String				hash = "";
	public long 				pub_date = 0;
	public boolean				visited = false;
	
	public String getLink() {
		return link == null ? "" : link;
	}
	
	/**
	 * Reads the columns by name, so the cursor must include all eight. The hash is not read and
	 * keeps its empty default, and any nonzero visited value counts as true.
	 */
	public static RssItem fromCursor(Cursor c) {
		RssItem i            = new RssItem();
		i.guid       	  = c.getString(c.getColumnIndex("guid"));
		i.title     = c.getString(c.getColumnIndex("title"));
		i.link           = c.getString(c.getColumnIndex("link"));
		i.torrent_url          = c.getString(c.getColumnIndex("torrent_url"));
		i.magnet_url    = c.getString(c.getColumnIndex("magnet_url"));
		i.length     = c.getLong(c.getColumnIndex("length"));
		i.pub_date       = c.getLong(c.getColumnIndex("pub_date"));
		i.visited        = c.getInt(c.getColumnIndex("visited")) != 0;
		return i;
	}
	
	public String formatDate(long time) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(time));
		} catch(Exception e) {
			return "";
		}
	}
	
	public void fetchTorrent(Context context, final boolean showProgress, final TorrentCallback callback) {
		// Magnet or empty URLs answer synchronously with (null, null) before any dialog or
		// download starts.
		if(torrent_url == null || torrent_url.length() == 0 || torrent_url.trim().startsWith("magnet:")) {
			callback.onDownloaded(null, null);
			return;
		}
		ProgressDialog dialog = null;
		if(showProgress) {
			// Showing the dialog is best effort, so progress may stay null even when showProgress
			// is true; the dismiss below is guarded for that.
			try {
				dialog = new ProgressDialog(context);
				dialog.setMessage(context.getString(R.string.app_rss_loading_torrent));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch(Exception e) {
			}
		}
		final ProgressDialog progress = dialog;

		// The stored URL may still carry the XML escape &amp;, which is turned back into & before
		// downloading.
		RssTorrentCache.getInstance().download(torrent_url.replace("&amp;", "&"), null, true, new RssTorrentCache.DownloadCallback() {
			
			@Override
			public void onProgress(long downloaded, long contentLength) {
			}
			
			@Override
			public void onComplete(String url, File f, Throwable t) {
				if(showProgress) {
					try {
						progress.dismiss();
					} catch(Exception e) {}
				}
				if(f != null) {
					Map<String, Object> torrent = Torrent.getInstance().readTorrentFile(f.getAbsolutePath());
					callback.onDownloaded(torrent == null ? null : f, null);
				}
				else
					callback.onDownloaded(null, t);
			}
		});
	}
	
	public void parsePubDate(String date) {
		try {
			this.pub_date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(date).getTime();
		} catch(Exception e) {
			try {
				this.pub_date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(date).getTime();
			} catch(Exception e2) {
			}
		}
	}

	public String getMagnetUrl() {
		// The prefix test ignores case while the returned link keeps its case, and magnet_url is
		// checked before torrent_url. For example, an empty magnet_url and a torrent_url of
		// "Magnet:?xt=a&amp;b" return "Magnet:?xt=a&b".
		if((this.magnet_url != null ? this.magnet_url.toLowerCase(Locale.ENGLISH) : "").startsWith("magnet:"))
			return this.magnet_url.replace("&amp;", "&");
		else if((this.torrent_url != null ? this.torrent_url.toLowerCase(Locale.ENGLISH) : "").startsWith("magnet:"))
			return this.torrent_url.replace("&amp;", "&");
		else
			return "";
	}
	
	public String getPubDateText() {
		return formatDate(pub_date);
	}

}
