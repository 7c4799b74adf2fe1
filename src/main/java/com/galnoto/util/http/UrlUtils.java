/*
 * Rewrites a url's query so that each value is decoded and then encoded again with UTF-8 form
 * encoding, leaving the part before '?' unchanged.
 */
package com.galnoto.util.http;

import com.galnoto.util.StringUtils2;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UrlUtils {

	// re-encodes every query parameter value of the url
	public static String normalizeUrl(String url) {
		try {
			String[] parts = url.split("\\?");
			// Only a url with exactly one '?' is changed; a url with none or several is returned
			// as given.
			if (parts.length == 2) {
				ArrayList<String> queryParams = new ArrayList<String>();

				String query = parts[1];
				String[] params = query.split("&");
				for (String p : params) {
					try {
						// The split needs a character after '=', so "a=" has no value part and
						// that pair is left out; "q=a%20b" decodes to "a b" and encodes to
						// "q=a+b", and a bad escape like "%zz" keeps the pair as written.
						String[] px = p.split("=(?=.)", 2);
						queryParams.add(px[0] + "=" + URLEncoder.encode(URLDecoder.decode(px[1], "UTF-8"), "UTF-8"));
					} catch (IllegalArgumentException e) {
						queryParams.add(p);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				url = parts[0] + "?";
				for (String p : queryParams) {
					try {
						url += (p + "&");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Removes the '&' appended after the last pair.
				url = StringUtils2.trimTrailingRepeats(url, "&");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

}
