package com.galnoto.util;

import android.content.Context;

import com.velvabex.network.HttpRequester;
import com.velvabex.network.RequestParams;

/**
 * Posts a report as form fields to a report server. The system property
 * "zdownload.report.url", when set, takes the place of the given URL (a loopback server in
 * tests); otherwise the given URL is used.
 */
public class ReportUploader
{
	private static final String URL_PROPERTY = "zdownload.report.url";

	private final Context context;
	private final String tag;
	private final String url;
	private final RequestParams params;
	private final HttpRequester.RequestCallback callback;
	private final String userAgent;

	/**
	 * A null userAgent gives HttpRequester's default one.
	 */
	public ReportUploader(Context context, String tag, String url, RequestParams params,
			HttpRequester.RequestCallback callback, String userAgent)
	{
		this.context = context;
		this.tag = tag;
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.userAgent = userAgent;
	}

	private static String resolveUrl(String url)
	{
		String override = System.getProperty(URL_PROPERTY);
		if(override != null && override.length() > 0)
			return override;
		return url;
	}

	/**
	 * Must be called on a Looper thread; the callback runs on it.
	 */
	public void start()
	{
		HttpRequester requester = new HttpRequester.RequestBuilder(context)
				.setUrl(resolveUrl(url))
				.setParams(params)
				.setTag(tag)
				.setUserAgent(userAgent)
				.setCallback(callback)
				.build();
		requester.start();
	}
}
