/*
 * Plain holder for one history row: id, title, URL, timestamp.
 */
package com.priroren.zdownload.browser;

public class HistoryItem {
	public long index;
	public String title;
	public String url;
	public long regDate;

}
