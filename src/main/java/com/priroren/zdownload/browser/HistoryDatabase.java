/*
 * Keeps browsing history in one SQLite table, one row per URL, holding a title and an
 * epoch-millisecond timestamp, behind a single process-wide instance. Writers go through addEntry,
 * which replaces any existing row for the same URL so that a revisit moves to the top. Readers get
 * newest-first lists, either capped by the caller's limit (getRecent) or fixed at 20 keyword
 * matches (search). Rows can be removed by id, by age (deleteOld) or all at once (clearAll).
 */
package com.priroren.zdownload.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "history";
	private static final String TABLE_NAME = "history";

	/**
	 * Built once, at class initialization, with whatever context AppUtils.getAppContext() returns
	 * at that moment.
	 */
	private static HistoryDatabase instance = new HistoryDatabase(AppUtils.getAppContext());

	private HistoryDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static HistoryDatabase getInstance() {
		return instance;
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so the trailing 0 is reached only when the query
	 * throws.
	 */
	public int getCount() {
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
			if (c.moveToFirst()) {
				return c.getInt (0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
		return 0;
	}

	public List<HistoryItem> getRecent(int limit) {
		List<HistoryItem> list = new ArrayList<HistoryItem>();
		SQLiteDatabase db = getWritableDatabase();
		// Newest first by reg_date, with the limit passed as text (200 becomes "200"). regDate is
		// never read here, so items keep 0 in that field; a row that fails to read is skipped.
		Cursor c = db.query(TABLE_NAME, new String[] { "idx", "title", "url" }, null, null, null, null, "reg_date desc", "" + limit);
		if (c.moveToFirst()) {
			do {
				try {
					HistoryItem item = new HistoryItem();
					item.index = c.getLong (c.getColumnIndex("idx"));
					item.title = c.getString (c.getColumnIndex("title"));
					item.url = c.getString (c.getColumnIndex("url"));
					list.add(item);
				} catch (Exception e) {
					
				}
			} while (c.moveToNext());
		}

		c.close();
		return list;
	}

	public List<HistoryItem> search(String keyword) {
		List<HistoryItem> list = new ArrayList<HistoryItem>();
		// An empty keyword returns an empty list without touching the database; a null keyword
		// throws.
		if (keyword.length() == 0) {
			return list;
		}

		SQLiteDatabase db = getWritableDatabase();
		// Wrapping the keyword in % matches it anywhere in the title or the URL. For example,
		// "wiki" matches the title "My wiki page". Items from this query leave index unset.
		String _keyword = "%" + keyword + "%"; 
		
		Cursor c = db.query(TABLE_NAME, 
											new String[] { "title", "url" }, 
											"[title] like ? Or [url] like ?", 
											new String[] { _keyword, _keyword }, 
											null, null, 
											"reg_date desc", 
											"20");
		
		if (c.moveToFirst()) {
			do {
				try {
					HistoryItem item = new HistoryItem();
					item.title = c.getString (c.getColumnIndex("title"));
					item.url = c.getString (c.getColumnIndex("url"));
					list.add(item);
				} catch (Exception e) {
				}
			} while (c.moveToNext());
		}

		c.close();

		return list;
	}

	public void addEntry(final String title, final String url) {
		// about:blank is never recorded, in any letter case.
		if(url.equalsIgnoreCase("about:blank")) {
			return;
		}
		
		final SQLiteDatabase db = getWritableDatabase();

		// Deleting any row with this URL first avoids a clash with the unique index i_url. The
		// revisit is then stored as a new row, with a new idx and the current time.
		db.delete(TABLE_NAME, "url=?", new String[] { url });

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("reg_date", System.currentTimeMillis());
		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	public boolean deleteById(long id) {
		// True when at least one row with that idx was removed.
		return getWritableDatabase().delete(TABLE_NAME, "idx=?", new String[] { "" + id }) >= 1;
	}

	/**
	 * Same as deleteById, but runs on a database handle that the caller supplies.
	 */
	public boolean deleteIdUsing(SQLiteDatabase db, long id) {
		return db.delete(TABLE_NAME, "idx=?", new String[] { "" + id }) >= 1;
	}

	public void clearAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	public void deleteOld() {
		// The L suffix keeps the product in long: 365*24*60*60*1000 is 31,536,000,000, which is
		// beyond the int range. Rows whose reg_date is earlier than now minus that span are
		// removed; leap days are not counted.
		long oneYearMillis = 365L * 24 * 60 * 60 * 1000;
		String where = "reg_date<?";
		String[] whereArgs = { "" + (System.currentTimeMillis() - oneYearMillis) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, where, whereArgs);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// idx autoincrements as the row id, and reg_date holds milliseconds since the epoch. The
		// unique index on url allows only one row per address.
		db.execSQL("Create Table " + TABLE_NAME + " (idx INTEGER primary key autoincrement," + "[title] varchar(2048), [url] varchar(2048), [reg_date] number);");
		db.execSQL("Create Index i_title on " + TABLE_NAME + " ([title]);");
		db.execSQL("Create Unique Index i_url on " + TABLE_NAME + " ([url]);");
		db.execSQL("Create Index i_reg_date on " + TABLE_NAME + " ([reg_date]);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored history is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
