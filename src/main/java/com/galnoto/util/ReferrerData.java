package com.galnoto.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The install referrer as the store hands it over: a query string such as
 * "utm_source=a&utm_medium=b", split into its fields.
 */
public class ReferrerData
{
	private final String referrer;
	private final Map<String, String> fields = new HashMap<String, String>();

	public ReferrerData(String referrer)
	{
		this.referrer = referrer;
		if(referrer == null || referrer.isEmpty())
			return;

		for(String part : referrer.split("&"))
		{
			int pos = part.indexOf('=');
			String name = pos < 0 ? part : part.substring(0, pos);
			String value = pos < 0 ? "" : part.substring(pos + 1);
			if(!name.isEmpty())
				fields.put(Uri.decode(name), Uri.decode(value));
		}
	}

	public String getReferrer()
	{
		return referrer;
	}

	/**
	 * Null when the referrer has no such field.
	 */
	public String get(String name)
	{
		return fields.get(name);
	}

	public Map<String, String> getFields()
	{
		return fields;
	}
}
