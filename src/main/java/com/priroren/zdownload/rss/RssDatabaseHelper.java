/*
 * Stores RSS feed subscriptions in one SQLite table, torrent_url, where a unique index makes the
 * url the natural key and the rowid serves as the numeric id. The query and update methods lock on
 * this helper and open the database on demand, and every write method closes the writable handle
 * again when it is done. Most writes then ask BackupHelper for a backup. Reads meant for display
 * (listItems, findByUrl) add per-feed counts from RssFeedManager's cache, keyed by the md5 of the
 * feed url. exportToJson and importFromJson exchange a JSON array of name/url objects.
 */
package com.priroren.zdownload.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.backup.BackupHelper;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RssDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "torrent_rss_url";
    /**
     * Raising this version makes onUpgrade run, which drops the table and every stored feed with
     * it.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "torrent_url";

    public RssDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /**
     * Errors are printed and swallowed, so a failing statement in onCreate or onUpgrade does not
     * stop the statements after it.
     */
    private void execSql(SQLiteDatabase sqLiteDatabase, String sql) {
        try {
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row count, or 0 both for an empty table and on any failure. deleteById calls
     * this while already holding the lock, which works because Java monitors are reentrant.
     */
    public int count() {
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"COUNT(*)"}, null, null, null, null, null, null);
                if (!cursor.moveToFirst()) {
                    return 0;
                }
                return cursor.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Returns the new rowid, -2 when the url is already stored (the unique index i_url rejects
     * it), or -1 on any other failure.
     */
    public long insert(String url, RssFeed feed) {
        long rowId;
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", url);
                contentValues.put("name", feed.name);
                contentValues.put("title", feed.title);
                contentValues.put("link", feed.link);
                contentValues.put("description", feed.description);
                contentValues.put("language", feed.language);
                // update_time starts at 0 and only update() stamps it. reg_date is set once here
                // and is never rewritten by update().
                contentValues.put("update_time", Integer.valueOf(0));
                contentValues.put("pub_date", Long.valueOf(feed.pubDate));
                contentValues.put("reg_date", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("last_error", feed.lastError);
                // insertOrThrow is used instead of insert so a duplicate url surfaces as
                // SQLiteConstraintException and can be reported as -2.
                rowId = writableDatabase.insertOrThrow(TABLE_NAME, null, contentValues);
                writableDatabase.close();
                // A backup is requested only after a successful insert, since both failure paths
                // return before reaching this line.
                BackupHelper.requestBackup(AppUtils.getAppContext());
            } catch (SQLiteConstraintException e) {
                // the url is already registered
                return -2;
            } catch (Exception e2) {
                return -1;
            }
        }
        return rowId;
    }

    /**
     * Returns the stored name, or the feed title when the name is null or empty, or null when the
     * rowid is unknown or the query fails.
     */
    public String getDisplayName(long rowId) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                // The single projection string becomes "SELECT [name],[title]", so the cursor has
                // two columns: index 0 is the name and index 1 is the title.
                cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"[name],[title]"}, "rowid=?", new String[]{rowId + ""}, null, null, null, null);
                if (!cursor.moveToFirst()) {
                    return null;
                }
                String displayName = cursor.getString(0);
                if (displayName == null || displayName.length() <= 0) {
                    // no name set: fall back to the feed title
                    displayName = cursor.getString(1);
                }
                return displayName;
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads at most 1000 feeds with the same field mapping as findByUrl, each with two counts
     * taken from the cache. On an exception the list gathered so far is returned.
     */
    public ArrayList<RssFeed> listItems(String orderColumn, boolean descending) {
        Cursor query;
        ArrayList<RssFeed> arrayList = new ArrayList<>();
        synchronized(this) {
            try {
                // orderColumn goes into the ORDER BY text as is, so it must be a column of this
                // table. For example, null or "" gives "reg_date desc", and ("pub_date", false)
                // gives "pub_date asc".
                query = getReadableDatabase().query(TABLE_NAME, new String[]{"rowid", "*"},
                    null, null, null, null, (orderColumn == null || orderColumn.isEmpty()) ? "reg_date desc" : descending ? orderColumn + " desc" : orderColumn + " asc", "1000");
                if (query.moveToFirst()) {
                    do {
                        RssFeed feed = new RssFeed();
                        feed.rowId = query.getLong(query.getColumnIndex("rowid"));
                        feed.url = query.getString(query.getColumnIndex("url"));
                        feed.name = query.getString(query.getColumnIndex("name"));
                        feed.title = query.getString(query.getColumnIndex("title"));
                        feed.link = query.getString(query.getColumnIndex("link"));
                        feed.description = query.getString(query.getColumnIndex("description"));
                        feed.language = query.getString(query.getColumnIndex("language"));
                        feed.updateTime = query.getLong(query.getColumnIndex("update_time"));
                        feed.pubDate = query.getLong(query.getColumnIndex("pub_date"));
                        feed.regDate = query.getLong(query.getColumnIndex("reg_date"));
                        feed.lastError = query.getString(query.getColumnIndex("last_error"));
                        // Both counts look up the cache by the md5 of the url, the same key that
                        // findByUrl uses.
                        feed.pendingCount = RssFeedManager.getInstance().getCache().countVisitedByKey(CommonUtils.md5(feed.url));
                        feed.maxItems = RssFeedManager.getInstance().getCache().countByKey(CommonUtils.md5(feed.url));
                        arrayList.add(feed);
                    } while (query.moveToNext());
                }
                query.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Rows are matched by url, so this cannot change a feed's url; updateUrl does that. With
     * includeName false the stored name is left as it is. update_time becomes now, reg_date is
     * untouched, and failures are silent.
     */
    public void update(RssFeed feed, boolean includeName) {
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", feed.url);
                if (includeName) {
                    contentValues.put("name", feed.name);
                }
                contentValues.put("title", feed.title);
                contentValues.put("link", feed.link);
                contentValues.put("description", feed.description);
                contentValues.put("language", feed.language);
                contentValues.put("update_time", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("pub_date", Long.valueOf(feed.pubDate));
                contentValues.put("last_error", feed.lastError);
                writableDatabase.update(TABLE_NAME, contentValues, "[url]=?", new String[]{feed.url});
                writableDatabase.close();
                BackupHelper.requestBackup(AppUtils.getAppContext());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Expects an array of objects, each with string fields "name" and "url". A missing field
     * throws and silently stops the loop, but rows already inserted stay. Duplicates are rejected
     * by insert with -2 and ignored. The refresh notification is posted only if the whole array
     * was processed.
     */
    public void importFromJson(String json) {
        try {
            JSONArray jSONArray = new JSONArray(json);
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String string = jSONObject.getString("name");
                String string2 = jSONObject.getString("url");
                RssFeed feed = new RssFeed();
                feed.name = string;
                feed.url = string2;
                RssFeedManager.getInstance().getFilterStore().insert(string2, feed);
            }
            NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        execSql(sQLiteDatabase, "CREATE TABLE torrent_url([url] TEXT, [name] TEXT, [title] TEXT, [link] TEXT, [description] TEXT, [language] TEXT, [update_time] NUMBER, [pub_date] NUMBER, [reg_date] NUMBER, [last_error] TEXT)");
        // This unique index is what makes insert return -2 and updateUrl return false when the url
        // already exists.
        execSql(sQLiteDatabase, "CREATE UNIQUE INDEX i_url ON torrent_url ([url]);");
        execSql(sQLiteDatabase, "CREATE INDEX i_pub_date ON torrent_url ([pub_date]);");
        execSql(sQLiteDatabase, "CREATE INDEX i_reg_date ON torrent_url ([reg_date]);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading keeps no data: the table is dropped and recreated empty.
        execSql(sQLiteDatabase, "DROP TABLE IF EXISTS torrent_url");
        onCreate(sQLiteDatabase);
    }

    /**
     * Unlike the other writes, this one neither touches update_time nor requests a backup.
     */
    public void updateLastError(String url, String lastError) {
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("last_error", lastError);
                writableDatabase.update(TABLE_NAME, contentValues, "[url]=?", new String[]{url});
                writableDatabase.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true when the UPDATE ran without throwing, even if no row had that rowid. It returns
     * false when the new url collides with another row through i_url, or on other errors.
     */
    public boolean updateUrl(long rowId, String url) {
        boolean isWrite = false;
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", url);
                writableDatabase.update(TABLE_NAME, contentValues, "rowid=?", new String[]{rowId + ""});
                writableDatabase.close();
                BackupHelper.requestBackup(AppUtils.getAppContext());
                isWrite = true;
            } catch (Exception e) {
            }
        }
        return isWrite;
    }

    /**
     * Uses the modification time of the database file, and returns 0 when the path cannot be
     * resolved.
     */
    public long getLastModified() {
        try {
            return new File(getReadableDatabase().getPath()).lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the feed stored under this url, with its cache counts filled in, or null when no row
     * matches or any step fails.
     */
    public RssFeed findByUrl(String url) {
        RssFeed result = null;
        synchronized (this) {
            try {
                Cursor query = getReadableDatabase().query(TABLE_NAME, new String[]{"rowid", "*"}, "[url]=?", new String[]{url}, null, null, null, null);
                if (!query.moveToFirst()) {
                    query.close();
                } else {
                    RssFeed feed = new RssFeed();
                    feed.rowId = query.getLong(query.getColumnIndex("rowid"));
                    feed.name = query.getString(query.getColumnIndex("name"));
                    feed.url = query.getString(query.getColumnIndex("url"));
                    feed.title = query.getString(query.getColumnIndex("title"));
                    feed.link = query.getString(query.getColumnIndex("link"));
                    feed.description = query.getString(query.getColumnIndex("description"));
                    feed.language = query.getString(query.getColumnIndex("language"));
                    feed.updateTime = query.getLong(query.getColumnIndex("update_time"));
                    feed.pubDate = query.getLong(query.getColumnIndex("pub_date"));
                    feed.regDate = query.getLong(query.getColumnIndex("reg_date"));
                    feed.lastError = query.getString(query.getColumnIndex("last_error"));
                    query.close();
                    // The md5 is computed once here and reused for both cache counts.
                    String hash = CommonUtils.md5(feed.url);
                    feed.pendingCount = RssFeedManager.getInstance().getCache().countVisitedByKey(hash);
                    feed.maxItems = RssFeedManager.getInstance().getCache().countByKey(hash);
                    result = feed;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Deletes by rowid and then recounts. When the last feed is gone, RssFeedManager is asked to
     * re-check its active state. A backup is requested even if the delete threw.
     */
    public void deleteById(long rowId) {
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                writableDatabase.delete(TABLE_NAME, "rowid=?", new String[]{rowId + ""});
                writableDatabase.close();
            } catch (Exception e) {
            }
            if (count() == 0) {
                RssFeedManager.getInstance().notifyActiveCheck(AppUtils.getAppContext());
            }
            BackupHelper.requestBackup(AppUtils.getAppContext());
        }
    }

    /**
     * Matched by url, not rowid. A backup is requested whether or not the update succeeded.
     */
    public void updateName(String url, String name) {
        synchronized (this) {
            try {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", name);
                writableDatabase.update(TABLE_NAME, contentValues, "[url]=?", new String[]{url});
                writableDatabase.close();
            } catch (Exception e) {
            }
            BackupHelper.requestBackup(AppUtils.getAppContext());
        }
    }

    /**
     * Returns the rowid for the url, or -1 when none matches or the query fails.
     */
    public long findRowId(String url) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"rowid"}, "[url]=?", new String[]{url}, null, null, null, null);
                if (!cursor.moveToFirst()) {
                    return -1;
                }
                return cursor.getLong(0);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Not synchronized, unlike the other readers. Rows come out oldest first, so feeding the
     * output to importFromJson inserts the feeds in their original registration order. Returns
     * null on failure.
     */
    public String exportToJson() {
        try{
            JSONArray array = new JSONArray();
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, "reg_date asc", null);
            if(cursor.moveToFirst()){
                do{
                    JSONObject obj = new JSONObject();
                    obj.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    obj.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    array.put(obj);
                }while(cursor.moveToNext());
            }
            cursor.close();
            return array.toString();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
