/*
 * Stores saved website logins in a single SQLite table keyed by host name, and hands out one
 * shared helper through getInstance. insertAuth and findByUrl reduce the given address to its host
 * with extractHost. The update, disable, check and delete-by-URL methods match the string exactly
 * as passed, so callers must give them the stored host. Passwords go through AppUtils.encrypt on
 * the way in and AppUtils.decrypt on the way out. Most methods swallow exceptions and return null,
 * false, zero or an empty list instead.
 */
package com.priroren.zdownload.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AuthDatabase extends SQLiteOpenHelper {
	/**
	 * Built when the class loads, so AppUtils.getAppContext must already return a context by then.
	 */
	private static AuthDatabase instance = new AuthDatabase(AppUtils.getAppContext());
	
	public AuthDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


    public static AuthDatabase getInstance() {
    	return instance;
	}
    
    /**
     * Returns only the host, with scheme, port, path and query dropped; a string without a scheme
     * parses as a relative URI and yields null.
     */
    public static String extractHost (String strUrl) {
    	try {
	        Uri uri = Uri.parse(strUrl);
	        return uri.getHost();
    	} catch (Exception ex) {return null;}
    }
    
    /**
     * Any failure is printed and reported as 0.
     */
    public int getCount() {
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase db = getReadableDatabase();
    		cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

			if (cursor.moveToFirst()) {
		    	return cursor.getInt(0);
		    }
    	} catch (Exception ex) {ex.printStackTrace();
    	} finally {
    		if (cursor != null) {
    			try {cursor.close();} catch (Exception ex) {}
    		}
    	}
    	return 0;
    }
    
    /**
     * Returns null when the host is null or empty, when no row matches, or on any error. A null
     * host throws on length() and the catch turns that into null. At most one row can match
     * because of the unique index on url.
     */
    public AuthRecord findByUrl(String url) 
    {
    	Cursor cursor = null;
    	
    	try 
    	{
    		String host = extractHost(url);
    		if( host.length() == 0 )
    			return null;
    		
    		SQLiteDatabase db = this.getWritableDatabase();
    		cursor = db.query(TABLE_NAME, null, "url=?", new String[] {host}, null, null, null, null);  
	    	
    		if (cursor.moveToFirst())
    		{
    	     	AuthRecord auth = new AuthRecord();
				auth.id = cursor.getLong(cursor.getColumnIndex("idx"));
				auth.title = cursor.getString(cursor.getColumnIndex("title"));
				auth.url = cursor.getString(cursor.getColumnIndex("url"));
				auth.username = cursor.getString(cursor.getColumnIndex("username"));
				// The column holds the encrypted form, so it is decrypted before reaching the
				// caller.
				auth.password = AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("password")));
				auth.disabled = cursor.getInt(cursor.getColumnIndex("disable")) != 0;
				return auth;
			}
			
    	} catch (Exception ex) {
    	} finally {
    		if( cursor != null )
    		{
				try {cursor.close();} catch (Exception ex) {}
    		}
    	}
    	return null;
    }
    
    /**
     * Matches the url column exactly, so the argument must be the stored host rather than a full
     * address; no match changes nothing. Errors are printed and ignored.
     */
    public void updateTitle(String url, String title) {
    	try 
    	{
	    	SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("title", title);
			db.update(TABLE_NAME, values, "[url]=?", new String[] {url});
			db.close();
		} catch (Exception ex) {ex.printStackTrace();}
    }
    
    /**
     * The password is encrypted as in insertAuth so findByUrl and getAll can decrypt it. Rows are
     * matched on the exact host, as in updateTitle.
     */
    public void updateCredentials(String url, String title, String username, String password) {
    	try 
    	{
	    	SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("username", username);
			values.put("password", AppUtils.encrypt(password));
			db.update(TABLE_NAME, values, "[url]=?", new String[] {url});
			db.close();
		} catch (Exception ex) {ex.printStackTrace();}
    }
    
    /**
     * Adds one row keyed by the URL's host, stamped with the current time in milliseconds for
     * getAll's ordering. A second insert for the same host breaks the unique index; insert then
     * returns -1 and the existing row is kept. Exceptions here, such as from a null url, reach the
     * caller.
     */
    public void insertAuth (String url, String username, String password, String title, boolean fDisabled) {
    	// about:blank has no host to key a login on, so it is never stored.
    	if( url.trim().equalsIgnoreCase("about:blank" ) )
    		return;
    	
    	SQLiteDatabase db = getWritableDatabase();
		String host = extractHost(url);
		
		ContentValues values = new ContentValues();
		values.put("url", host);
		values.put("title", title);

		values.put("username", username);
		values.put("password", AppUtils.encrypt(password));
		values.put("disable", fDisabled ? 1 : 0);
		values.put("reg_date", System.currentTimeMillis());
		
		db.insert(TABLE_NAME, null, values);
		db.close();	
    }
    public void setDisabled(String url, boolean fDisabled) {
    	try {
	    	SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("disable", fDisabled ? 1 : 0);
			db.update(TABLE_NAME, values, "[url]=?", new String[] {url});
			db.close();
		} catch (Exception ex) {ex.printStackTrace();}
    }
    
    public boolean deleteById(long id) {
    	return getWritableDatabase().delete(TABLE_NAME, "idx=?", new String[] {"" + id}) >= 1;
    }
    
    /**
     * Same as deleteById, but the caller chooses the connection, and any transaction, the delete
     * runs in.
     */
    public boolean deleteByIdUsing(SQLiteDatabase db, long id) {
    	return db.delete(TABLE_NAME, "idx=?", new String[] {"" + id}) >= 1;
    }
    
    /**
     * Returns rows newest first by reg_date. A row that fails to read or decrypt is skipped
     * without ending the scan. Any other error returns what was collected so far.
     */
    public List<AuthRecord> getAll() {
    	List<AuthRecord> list = new ArrayList<AuthRecord>();
    	
    	Cursor cursor = null;
    	try 
    	{
    		SQLiteDatabase db = getWritableDatabase();
    		cursor = db.query(TABLE_NAME, null, null, null, null, null, "reg_date desc", null );  
	    	
    		if (cursor.moveToFirst()) 
    		{
    			do {
    				try {
    					AuthRecord auth = new AuthRecord();
    					auth.id = cursor.getLong(cursor.getColumnIndex("idx"));
    					auth.title = cursor.getString(cursor.getColumnIndex("title"));
    					auth.url = cursor.getString(cursor.getColumnIndex("url"));
    					auth.username = cursor.getString(cursor.getColumnIndex("username"));
    					auth.password = AppUtils.decrypt(cursor.getString(cursor.getColumnIndex("password")));
    					auth.disabled = cursor.getInt(cursor.getColumnIndex("disable")) != 0;
    					list.add(auth);
    				} catch (Exception ex) {}
    			} while (cursor.moveToNext());
    		}
    	} catch (Exception ex) {
    	} finally {
    		if (cursor != null) {
    			try {cursor.close();} catch (Exception ex) {}
    		}
    	}
    	return list;
    }
    
    /**
     * Returns false for an empty string, an unknown host or any error; a null url throws inside
     * the try and also gives false.
     */
    public boolean isDisabled(String url) 
    {
    	boolean fDisabled = false;
    	Cursor cursor = null;
    	try 
    	{
    		if( url.length() == 0 )
    			return false;
    		
    		SQLiteDatabase db = getWritableDatabase();
    		
    		cursor = db.query(TABLE_NAME, new String[] {"disable"}, "url=?", new String[] {url}, null, null, null, null);  
	    	if (cursor.moveToFirst()) {
				fDisabled = cursor.getInt(0) != 0;
			}
    	} catch (Exception ex) {
    	} finally {
    		if (cursor != null) {
    			try {cursor.close();} catch (Exception ex) {}
    		}
    	}
    	return fDisabled;
    }
    
    public void deleteAll() {
    	getWritableDatabase().delete(TABLE_NAME, null, null);
    }
    
    public void deleteByUrl (String url) {
    	try {
    		if( url.length() == 0 )
    			return;
    		
	    	getWritableDatabase().delete(TABLE_NAME, "url=?", new String[] {url});
    	} catch (Exception ex) {}
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase db) {
 
        // form_url, post_data and extra_data default to empty strings and are not written by the
        // methods here.
        String create = "Create Table auth (idx INTEGER primary key autoincrement, " +
        		"[title] varchar(2048), [url] varchar(2048), [username] varchar(1024), [password] varchar(1024), " +
        		"[disable] int, [form_url] varchar(2048) default '', " +
        		"[post_data] text default '', " +
        		"[extra_data] text default '', " +
        		"[reg_date] number);";
        db.execSQL(create);  
        
        // One row per host: this index is what makes a repeated insertAuth for the same host fail.
        create = "Create Unique Index i_url on auth ([url]);";
        db.execSQL(create);
   }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {

		// Any version change drops every saved login and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
    }
    private final static String TABLE_NAME = "auth";
	private final static String DATABASE_NAME = "web_auth";

	private final static int DATABASE_VERSION = 1;

}
