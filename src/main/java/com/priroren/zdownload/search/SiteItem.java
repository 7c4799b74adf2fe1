/*
 * Serializable search-site record holding id, code, name and RSS URL. It is built from a database
 * Cursor row or from plain values, and toString returns the name.
 */
package com.priroren.zdownload.search;

import android.database.Cursor;

import java.io.Serializable;

public class SiteItem implements Serializable {

	private static final long serialVersionUID = 1579237958701901194L;

	public String id = null;
	public String code = null;
	public String name = null;
	public String rssUrl = null;

	/**
	 * Reads columns by name from the cursor's current row; if a read throws, that field and every
	 * later one stay null.
	 */
	public SiteItem(Cursor row) {
		try {
			this.id = row.getString(row.getColumnIndex("_ID"));
			this.code = row.getString(row.getColumnIndex("CODE"));
			this.name = row.getString(row.getColumnIndex("NAME"));
			this.rssUrl = row.getString(row.getColumnIndex("RSSURL"));
		} catch (Exception e) {
		}
	}

	public SiteItem(String id, String code, String name, String rssUrl) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.rssUrl = rssUrl;
	}

	@Override
	public String toString() {
		return name;
	}
}
