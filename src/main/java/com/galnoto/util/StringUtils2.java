package com.galnoto.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.DecimalFormat;

public class StringUtils2 {

	/**
	 * Reads the DATA column of the first row for the uri, and closes the cursor before returning.
	 */
	public static String getFilePathFromUri(Activity activity, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String imagePath = cursor.getString(column_index);
		cursor.close();
		return imagePath;
	}

	/**
	 * "1234567" becomes "1,234,567" where ',' is the locale's grouping sign. Input that is not a
	 * whole long is returned unchanged.
	 */
	public static String formatNumber(String string) {
		try {
			DecimalFormat formatter = new DecimalFormat("#,###,###,###,###");
			string = formatter.format(Long.parseLong(string));
		} catch (Exception e) {
		}
		return string;
	}

	public static String trimRepeatedAffixes(String trimMe, String affix) {
		return trimTrailingRepeats(trimLeadingRepeats(trimMe, affix), affix);
	}

	/**
	 * Only decimal references like "&#65;" become characters ("A"). Named entities, hex forms and
	 * values above 0xFFFF are copied back as written.
	 */
	public static String decodeHtmlEntities(String str) {
		if (str == null)
			return str;
		if (str.length() == 0)
			return str;
		StringBuffer sb = new StringBuffer(str.length());
		int oldIndex = 0;
		int amp = str.indexOf("&");
		while (amp >= 0) {
			// check for single '&' then anopther one
			int amp1 = str.indexOf("&", amp + 1);
			int semicolon = str.indexOf(";", amp + 1);

			// An '&' with no later ';', or with another '&' before its ';', stays plain text, so
			// "a & b &#66;" gives "a & b B".
			if (semicolon == -1 || (amp1 < semicolon && amp1 != -1)) {
				amp = amp1;
				continue;
			}

			String escape = str.substring(amp + 1, semicolon);
			int entNum = -1;
			try {
				// only decimal numeric references are decoded
				if (escape.startsWith("#")) {
					entNum = Integer.parseInt(escape.substring(1), 10);
				}
			} catch (NumberFormatException e) {
			}
			// append before escape
			sb.append(str.substring(oldIndex, amp));
			if (entNum >= 0 && entNum <= 0xffff) {
				sb.append((char) entNum);
			} else {
				sb.append("&");
				sb.append(escape);
				sb.append(";");
			}

			oldIndex = semicolon + 1;
			amp = amp1;
		} // remainder
		sb.append(str.substring(oldIndex));

		return sb.toString();
	}

	/**
	 * Strips whole copies of affix only, so "--a--" with "-" gives "a--". trimRepeatedAffixes
	 * gives "a".
	 */
	public static String trimLeadingRepeats(String trimMe, String affix) {
		int trimMeLen = trimMe.length();
		int startIndex = 0;

		while (trimMe.substring(startIndex, trimMeLen).startsWith(affix)) {
			startIndex += affix.length();
		}

		return trimMe.substring(startIndex, trimMeLen);
	}

	public static String trimTrailingRepeats(String trimMe, String affix) {
		int endIndex = trimMe.length();

		while (trimMe.substring(0, endIndex).endsWith(affix)) {
			endIndex -= affix.length();
		}

		return trimMe.substring(0, endIndex);
	}

}
