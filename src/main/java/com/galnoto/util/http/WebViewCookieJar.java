/*
 * Lets OkHttp share cookies with Android's WebView cookie store by reading from and writing to the
 * CookieManager singleton for each request url.
 */
package com.galnoto.util.http;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieJar implements CookieJar {
	private CookieManager cookieManager;

	public WebViewCookieJar() {
		this.cookieManager = CookieManager.getInstance();
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl httpUrl) {
		String url = httpUrl.toString();
		// CookieManager returns the cookies as one "a=1; b=2" header string; each piece is parsed
		// against the request url, and pieces that fail to parse are dropped.
		String cookie = cookieManager.getCookie(url);

		if (cookie == null || cookie.isEmpty()) {
			return Collections.emptyList();
		} else {
			String[] cookies = cookie.split(";");
			List<Cookie> okCookies = new ArrayList<Cookie>(cookies.length);

			for (String cc : cookies) {
				Cookie parsed = Cookie.parse(httpUrl, cc);
				if (parsed != null) {
					okCookies.add(parsed);
				}
			}

			return okCookies;
		}
	}

	@Override
	public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
		String url = httpUrl.toString();

		for (Cookie cookie : cookies) {
			// Each cookie is stored in its Set-Cookie text form, so the WebView store keeps
			// attributes such as path and expiry.
			cookieManager.setCookie(url, cookie.toString());
		}
	}
}
