/*
 * Plain holder for one saved login row, filled by AuthDatabase.
 */
package com.priroren.zdownload.browser;

public class AuthRecord {
	public long id;
	public String title;
	public String url;
	public String username;
	public String password;
	
	public long regDate;
	boolean disabled;
}
