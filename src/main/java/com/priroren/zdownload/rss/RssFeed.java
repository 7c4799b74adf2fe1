/*
 * Holds one RSS feed: its stored row id, optional user name, channel metadata, timestamps, last
 * error text and parsed RssItem list. Helpers format and parse publication dates and decide
 * staleness against the manager's refresh interval.
 */
package com.priroren.zdownload.rss;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RssFeed {
	
	public long rowId = -1;
	public int maxItems;
	public int pendingCount;
	public String name = "";
	public long regDate = -1;
	public String title = "";
	public String link = "";
	public String url = "";
	public String description = "";
	public String language = "";
	public long updateTime = 0;
	public long pubDate = 0;
	public String lastError = "";
	
	public String getPubDateText() {
		return formatDate(pubDate);
	}
	
	public String formatDate(long time) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(time));
		} catch(Exception e) {
			return "";
		}
	}
	
	public ArrayList<RssItem> items = new ArrayList<RssItem>();

	public void addItem(RssItem item) {
		this.items.add(item);
	}
	
	/**
	 * Tries an RFC 822 style pattern with a zone, then the same pattern without one; if both fail,
	 * pubDate keeps its old value.
	 */
	public void parsePubDate(String date) {
		try {
			this.pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(date).getTime();
		} catch(Exception e) {
			try {
				this.pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(date).getTime();
			} catch(Exception e2) {
			}
		}
	}

	/**
	 * A null name throws inside the try and falls through, so the title is used whenever name is
	 * null or empty.
	 */
	public String getDisplayName() {
		try {
			if(name.length() > 0)
				return name;
		} catch(Exception e) {}
		return title;
	}
	
	public boolean isStale() {
		return System.currentTimeMillis() - updateTime > RssFeedManager.getInstance().getInterval();
	}
}
