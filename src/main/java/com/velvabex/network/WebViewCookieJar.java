/*
 * Bridges OkHttp's cookie handling to the WebView CookieManager, so cookies received by HTTP
 * responses and by WebView pages are shared in both directions.
 */
package com.velvabex.network;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieJar implements CookieJar 
{
	private CookieManager cookieManager;
	
	public WebViewCookieJar() 
	{
		cookieManager = CookieManager.getInstance();
	}

	@Override  
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) 
	{
		String urlString = url.toString();
		    
		for (Cookie cookie : cookies) 
		{
			// Each cookie is stored under the full request URL in Set-Cookie form, including its
			// attributes.
			cookieManager.setCookie(urlString, cookie.toString());
		}
	}

	@Override  
	public List<Cookie> loadForRequest(HttpUrl url) 
	{
		String urlString = url.toString();
	
		String cookiesString = cookieManager.getCookie(urlString);
		
		if (cookiesString != null && !cookiesString.isEmpty()) 
		{
		// Split the cookie string into individual cookies
			String[] cookieHeaders = cookiesString.split(";");
			    
			List<Cookie> cookies = new ArrayList<Cookie>(cookieHeaders.length);
				
			for (String header : cookieHeaders) 
			{
				Cookie cookie = Cookie.parse(url, header);
				if (cookie != null)
					cookies.add(cookie);
			}
				
				return cookies;
		}
			
		return Collections.emptyList();
	}
}
