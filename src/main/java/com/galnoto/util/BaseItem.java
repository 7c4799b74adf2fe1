package com.galnoto.util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * JSON-backed item with defaults: id 0, compare 0, not a folder, not a child.
 */
public abstract class BaseItem implements Serializable 
{
	public int compare(Object another)
	{
		return 0;
	}
	
	public long getId()
	{
		return 0;
	}

	public long getSequence()
	{
		return _sequence;
	}

	public JSONObject getJson() 
	{
		return _json;
	}
	
	protected void setJson(JSONObject json)
	{
		try
		{
			_json = json;
		}
		catch(Exception ex)
		{}
	}
	
	public boolean isFolder()
	{
		return false;
	}

	public boolean isChild()
	{
		return false;
	}
	
	protected long _sequence = 0;
	protected JSONObject _json = null;
}
