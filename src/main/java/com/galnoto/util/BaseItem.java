/*
 * Base for serializable items whose data lives in a JSONObject. Because JSONObject is not
 * Serializable, the field is transient and the custom writeObject and readObject pair carries it
 * as its text form.
 */
package com.galnoto.util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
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
	
	/**
	 * A null JSON object is written as a null string so readObject can restore null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(_json != null ? _json.toString() : null);
	}

	/**
	 * Reads in the same order writeObject wrote; unparsable JSON becomes InvalidObjectException so
	 * deserialization fails instead of yielding a partial item.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String json = (String)in.readObject();
		try
		{
			_json = json != null ? new JSONObject(json) : null;
		}
		catch(JSONException ex)
		{
			throw new InvalidObjectException(ex.getMessage());
		}
	}
	
	/**
	 * Serialized by defaultWriteObject along with any non-transient subclass fields.
	 */
	protected long _sequence = 0;
	protected transient JSONObject _json = null;
}
