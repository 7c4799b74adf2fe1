package com.priroren.zdownload.search;

/**
 * Names shared by the site search screen and whoever delivers its results.
 */
public class SearchConstants {
	/**
	 * Posted with a SearchResult as data; SearchAllActivity files it under its key.
	 */
	public static final String SEARCH_RESULT_NOTIFICATION = "NOTI_SEARCH_RESULT";
}
