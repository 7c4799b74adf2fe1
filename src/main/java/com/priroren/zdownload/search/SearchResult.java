package com.priroren.zdownload.search;

import com.priroren.zdownload.rss.RssItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The result of searching one site: key is the site's SiteItem.code, items the entries found in its
 * feed.
 */
public class SearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public String key = null;
	public ArrayList<RssItem> items = new ArrayList<RssItem>();

	public SearchResult(String key, ArrayList<RssItem> items) {
		this.key = key;
		if (items != null) {
			this.items = items;
		}
	}
}
