/*
 * Stores torrent RSS items in SQLite and answers the app's filter, count, delete and visited-flag
 * queries over them. Each item becomes a row in the torrent table, and a matching row goes into an
 * FTS4 table that holds the title and links back through row_id. Title filters use either a regex,
 * through SQLite REGEXP or Java's String.matches depending on the platform, or LIKE patterns
 * against the full-text table. A delete trigger removes the full-text rows, while
 * updateNotiChecked writes the noti_checked flag to both tables. Public methods lock on this
 * instance, apart from the transaction helpers and insertItem.
 */
package com.priroren.zdownload.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.setting.AppSettings;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper over the torrent table and its full-text mirror. Some methods open and close
 * their own database handle, while others work on a handle the caller passes in and leave it open.
 */
public class TorrentDatabase extends SQLiteOpenHelper {
    
    /**
     * Raising this number makes the helper call onUpgrade, which re-runs onCreate on the existing
     * database.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "torrent_rss";

    private static final String TORRENT_TABLE = "torrent";
    /**
     * FTS4 table holding each item's title plus row_id, the rowid of the matching torrent row, so
     * title searches can be turned back into full rows.
     */
    private static final String VIRTUAL_TABLE = "torrent_virtual";

    public TorrentDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are stored as epoch milliseconds. reg_date records when a row was inserted, and
        // pub_date is the item's own publish time.
        String sql = "CREATE TABLE torrent ([feed_rowid] INTEGER, [key] TEXT, [guid] TEXT, [title] TEXT, [link] TEXT"
                + ", [torrent_url] TEXT, [magnet_url] TEXT, [length] INTEGER, [hash] TEXT, [visited] INTEGER DEFAULT 0"
                + ", [pub_date] INTEGER DEFAULT 0, [reg_date] INTEGER DEFAULT 0"
                + ", [noti_checked] INTEGER DEFAULT 0 )";

        execSafely(db, sql);
        
        // The full-text table repeats feed_rowid, reg_date and noti_checked, so title searches can
        // filter on them without joining back to torrent.
        execSafely(db
                , "CREATE VIRTUAL TABLE " + VIRTUAL_TABLE + " USING fts4([title] TEXT, [row_id] INTEGER, [feed_rowid] INTEGER, [reg_date] INTEGER, [noti_checked] INTEGER DEFAULT 0);");
        
        execSafely(db,
                "CREATE INDEX i_key ON torrent" + " ([key]);");
        // guid is unique, so inserting a second item with the same guid fails rather than creating
        // a duplicate row.
        execSafely(db,
                "CREATE UNIQUE INDEX i_guid ON torrent" + " ([guid]);");
        execSafely(db,
                "CREATE INDEX i_pub_date ON torrent" + " ([pub_date]);");
        execSafely(db,
                "CREATE INDEX i_reg_date ON torrent" + " ([reg_date]);");
        execSafely(db,
                "CREATE INDEX i_visited ON torrent" + " ([visited]);");
        execSafely(db,
                "CREATE INDEX i_noti_checked ON torrent" + " ([noti_checked]);");
        
        // Keep the full-text table in sync when torrent rows are deleted
        execSafely(db
                , "CREATE TRIGGER Delete_Virtual_Trigger" + " AFTER DELETE ON "
                + TORRENT_TABLE + " FOR EACH ROW BEGIN DELETE FROM " + VIRTUAL_TABLE
                + " WHERE row_id = OLD.rowid; END");
    }

    /**
     * Nothing is dropped here. Creating an object that already exists raises an error, which
     * execSafely swallows, so this only adds tables, indexes or the trigger that are still
     * missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Runs one DDL statement and logs any failure. This lets onCreate carry on with the remaining
     * statements and makes it safe to re-run on a database that is already populated.
     */
    private void execSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an open cursor, which the caller must close, over rows whose key equals the argument
     * as given, newest pub_date first. A limit of zero or less means no LIMIT clause.
     */
    public Cursor queryByKey(String key, int limit) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            String sql = 
                    "SELECT * FROM " + TORRENT_TABLE + " Where [key]=? ORDER BY [pub_date] DESC, [rowid] DESC "
                            + (limit > 0 ? ("LIMIT " + limit + ";") : ";");
            
            Cursor item = db.rawQuery(sql, new String[]{key});
            return item;
        }
    }

    /**
     * Regex title filter. On Lollipop and later the work is delegated to queryItemsByRegex, which
     * filters in SQL. Below that, up to 1000 of the newest candidate rows are read and each title
     * is tested in Java, so only matches found within those 1000 rows can be returned.
     */
    public ArrayList<RssItem> queryItems(String filter, long feed_rowid, long reg_date, boolean noti_checked, int limit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return queryItemsByRegex(filter, feed_rowid, reg_date, noti_checked, limit);
        }
        
        // Older platforms: titles are matched against the regex in Java
        synchronized (this) {
            ArrayList<RssItem> list = new ArrayList<RssItem>();
            
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                // notCheckedStmt ends in AND because it is placed before another condition.
                // noti_checked_select is a complete WHERE clause, used only in the branch that has
                // no other condition.
                String notCheckedStmt = noti_checked ? "[noti_checked]=0 AND" : "";
                String noti_checked_select = noti_checked ? "WHERE [noti_checked]=0" : "";
                
                // reg_date and feed_rowid values of zero or less disable their condition. That
                // gives four SQL shapes. reg_date is written into the SQL as a number, and
                // feed_rowid is bound as a parameter.
                if (reg_date > 0) {
                    String sql;
                    if (feed_rowid > 0) {
                        sql = 
                            "SELECT * FROM " + TORRENT_TABLE + " WHERE " + notCheckedStmt + " [reg_date]>=" + reg_date
                                + " AND [feed_rowid]=? ORDER BY [pub_date] DESC, [rowid] DESC LIMIT 1000;";

                        cursor = db.rawQuery(sql, new String[]{"" + feed_rowid});                        
                    } else {
                        sql = 
                                "SELECT * FROM " + TORRENT_TABLE + " WHERE " + notCheckedStmt + " [reg_date]>=" + reg_date
                                    + " ORDER BY [pub_date] DESC, [rowid] DESC LIMIT 1000;";
                        cursor = db.rawQuery(sql, null);                        
                    }
                } else {
                    String sql;
                    if (feed_rowid > 0) {
                        sql = "SELECT * FROM " + TORRENT_TABLE + " WHERE " + notCheckedStmt
                                        + " [feed_rowid]=?"
                                        + " ORDER BY [pub_date] DESC, [rowid] DESC LIMIT 1000;";
                        cursor = db.rawQuery(sql, new String[]{"" + feed_rowid});
                    } else {
                        sql = "SELECT * FROM " + TORRENT_TABLE + " " + noti_checked_select
                                + " ORDER BY [pub_date] DESC, [rowid] DESC LIMIT 1000;";
                        cursor = db.rawQuery(sql, null);
                    }
                }
                
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        // String.matches must match the whole title. For example, filter
                        // ".*1080p.*" accepts "Show 1080p", but "1080p" alone does not.
                        if (title.matches(filter)) {
                            RssItem item = new RssItem();
                            
                            item.guid = cursor.getString(cursor.getColumnIndex("guid"));
                            item.title = title;
                            item.link = cursor.getString(cursor.getColumnIndex("link"));
                            item.torrent_url = cursor.getString(cursor.getColumnIndex("torrent_url"));
                            item.magnet_url = cursor.getString(cursor.getColumnIndex("magnet_url"));
                            item.length = cursor.getLong(cursor.getColumnIndex("length"));
                            item.pub_date = cursor.getLong(cursor.getColumnIndex("pub_date"));
                            item.visited = cursor.getInt(cursor.getColumnIndex("visited")) != 0;
                            
                            list.add(item);
                            
                            // A limit of zero or less keeps every match from the 1000 rows
                            // scanned.
                            if (limit > 0) {
                                if (list.size() >= limit) {
                                    break;
                                }                        
                            }
                        }
                    } while (cursor.moveToNext());
                }
                
                // On any exception the catch only logs, so the caller gets whatever items were
                // collected before the failure, possibly an empty list.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
            
            return list; 
        }
    }
    
    /**
     * Finds items whose titles match every pattern in titles (LIKE) and none in titles_ne (NOT
     * LIKE). The search runs on the full-text table, and the full torrent rows are then loaded by
     * rowid. titles must not be null, while titles_ne may be. Patterns are used as SQL LIKE
     * patterns, so callers include their own % wildcards.
     */
    public ArrayList<RssItem> queryItemsByTitle(String[] titles, String[] titles_ne, long feed_rowid, long reg_date, boolean noti_checked, int limit) {        
        synchronized (this) {
            ArrayList<RssItem> list = new ArrayList<RssItem>();
            
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                String notCheckedStmt = noti_checked ? "[noti_checked]=0 AND" : "";
               
                String whereClose = "";
                
                // Only the title patterns are bound as parameters, in the order their placeholders
                // appear. feed_rowid and reg_date are written straight into the SQL.
                String[] args = new String[titles.length + (titles_ne != null ? titles_ne.length : 0)];
                int i = 0;
                int j = 0;
                while (i < titles.length) {
                    // For titles {"%foo%"} and titles_ne {"%bar%"}, whereClose becomes "[title]
                    // LIKE ? AND [title] NOT LIKE ? AND " and args is {"%foo%", "%bar%"}.
                    whereClose += "[title] LIKE ? AND ";
                    args[j++] = titles[i];
                    i++;
                }
                
                if (titles_ne != null) {
                    i = 0;
                    while (i < titles_ne.length) {
                        whereClose += "[title] NOT LIKE ? AND ";
                        args[j++] = titles_ne[i];
                        i++;
                    }
                    
                }
                // Every term ends with "AND ", so the last one would leave a dangling operator
                // before ORDER BY. That suffix is what this call is given.
                whereClose = StringUtils2.trimTrailingRepeats(whereClose, "AND ");
                
                String sql;
                if (feed_rowid > 0) {
                    if (reg_date > 0) {
                        // The inner query applies the limit to the highest row_id values, which
                        // are the most recently inserted items. The outer query then reorders
                        // those rows by pub_date, so the limit picks rows by insertion order, not
                        // by publish date.
                        String s = 
                                "SELECT [row_id] FROM " + VIRTUAL_TABLE
                                    + " Where " + notCheckedStmt + " [reg_date]>=" + reg_date 
                                    + " AND [feed_rowid]=" + feed_rowid 
                                    + " AND " + whereClose
                                    + " ORDER BY [row_id] DESC " + (limit > 0 ? " LIMIT " + limit : "");
                        
                        sql = "SELECT * FROM " + TORRENT_TABLE + " Where rowid IN ("
                                + s
                                + ") ORDER BY [pub_date] DESC, [rowid] DESC;";
                    } else {
                        String s = 
                                "SELECT [row_id] FROM " + VIRTUAL_TABLE
                                    + " Where " + notCheckedStmt + " [feed_rowid]=" + feed_rowid 
                                    + " AND " + whereClose
                                    + " ORDER BY [row_id] DESC " + (limit > 0 ? " LIMIT " + limit : "");
                        
                        sql = "SELECT * FROM " + TORRENT_TABLE + " Where rowid IN ("
                                + s
                                + ") ORDER BY [pub_date] DESC, [rowid] DESC;";                        
                    }
                } else {
                    if (reg_date > 0) {
                        String s = 
                                "SELECT [row_id] FROM " + VIRTUAL_TABLE
                                    + " Where " + notCheckedStmt + " [reg_date]>=" + reg_date 
                                    + " AND " + whereClose
                                    + " ORDER BY [row_id] DESC " + (limit > 0 ? " LIMIT " + limit : "");
                        sql = "SELECT * FROM " + TORRENT_TABLE + " Where rowid IN ("
                                + s
                                + ") ORDER BY [pub_date] DESC, [rowid] DESC;";
                        
                    } else {
                        // With neither feed nor date set, whereClose is the only condition, after
                        // the optional noti_checked term.
                        String s = 
                                "SELECT [row_id] FROM " + VIRTUAL_TABLE
                                    + " Where " + notCheckedStmt
                                    + " " + whereClose
                                    + " ORDER BY [row_id] DESC " + (limit > 0 ? " LIMIT " + limit : "");
                        sql = "SELECT * FROM " + TORRENT_TABLE + " Where rowid IN ("
                                + s
                                + ") ORDER BY [pub_date] DESC, [rowid] DESC;";
                    }
                }
                cursor = db.rawQuery(sql, args);
                if (cursor.moveToFirst()) {
                    do {
                        RssItem item = new RssItem();
                        item.guid = cursor.getString(cursor.getColumnIndex("guid"));
                        item.title = cursor.getString(cursor.getColumnIndex("title"));
                        item.link = cursor.getString(cursor.getColumnIndex("link"));
                        item.torrent_url = cursor.getString(cursor.getColumnIndex("torrent_url"));
                        item.magnet_url = cursor.getString(cursor.getColumnIndex("magnet_url"));
                        item.length = cursor.getLong(cursor.getColumnIndex("length"));
                        item.pub_date = cursor.getLong(cursor.getColumnIndex("pub_date"));
                        item.visited = cursor.getInt(cursor.getColumnIndex("visited")) != 0;
                        
                        // No limit check is needed here because the inner query has already capped
                        // how many rowids are returned.
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
            
            return list;
        }
    }
    
    /**
     * Starts a transaction on the writable database and ignores any error. Callers are expected to
     * pair this with endTransaction2. Changes made in between are kept only if the transaction has
     * been marked successful on that database before SQLiteDatabase.endTransaction runs; otherwise
     * they are rolled back.
     */
    public void beginTransaction2() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
        } catch (Exception e) {
        }
    }
    
    public void endTransaction2() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.endTransaction();
        } catch (Exception e) {
        }
    }
    
    /**
     * Sets the noti_checked flag in both tables, so the filters on either table see the same
     * state. A feed_rowid of zero or less updates every row.
     */
    public void updateNotiChecked(long feed_rowid, boolean checked) {
        synchronized (this) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                
                ContentValues args = new ContentValues();
                args.put("noti_checked", checked ? 1 : 0);
                
                if (feed_rowid > 0) {
                    db.update(TORRENT_TABLE, args, "[feed_rowid]=?", new String[]{"" + feed_rowid});
                    db.update(VIRTUAL_TABLE, args, "[feed_rowid]=?", new String[]{"" + feed_rowid});
                } else {
                    db.update(TORRENT_TABLE, args, null, null);
                    db.update(VIRTUAL_TABLE, args, null, null);
                }
                
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
    }
    
    /**
     * Deletes rows registered before now minus the keep duration set in AppSettings, using the
     * caller's database, which stays open. Durations of one minute (60000 ms) or less skip the
     * cleanup. For example, a 7-day setting removes rows whose reg_date is 604800000 ms or more
     * before now. The delete trigger removes the matching full-text rows.
     */
    public void deleteOldItems(Context context, SQLiteDatabase db) {
        try {
            final long diffTimeMax = AppSettings.getRssKeepDurationMillis();
            if (diffTimeMax > (1 * 60 * 1000)) {
                final long now = System.currentTimeMillis();
                final long begin = now - diffTimeMax;
                
                synchronized (this) {
                    try {
                        db.delete(TORRENT_TABLE, "[reg_date]<=?", new String[]{"" + begin});
                    } catch (Exception e) {
                    }
                }
            }        
        } catch (Exception e) {
        }
    }

    /**
     * Deletes by CommonUtils.md5 of the given name, not by the name itself. This differs from
     * queryByKey and countByKey, which compare key with their argument directly.
     */
    public void deleteByKey(String name) {
        synchronized (this) {
            final String hash = CommonUtils.md5(name);
            
            try {
                SQLiteDatabase db = getWritableDatabase();
                String where = "[key]=?";
                db.delete(TORRENT_TABLE, where, new String[]{hash});
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on the caller's database and leaves it open, so it can run inside a batch such as one
     * framed by beginTransaction2 and endTransaction2.
     */
    public void deleteByGuid(SQLiteDatabase db, String guid) {
        synchronized (this) {
            try {
                String where = "[guid]=?";
                db.delete(TORRENT_TABLE, where, new String[]{guid});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same update as updateVisitedByGuid, but on the caller's open database, which it does not
     * close.
     */
    public void updateVisited(SQLiteDatabase db, String guid, boolean visited) {
        synchronized (this) {
            try {
                ContentValues args = new ContentValues();
                args.put("visited", visited ? 1 : 0);
                
                db.update(TORRENT_TABLE, args, "[guid]=?", new String[]{guid});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Opens its own writable database and closes it afterwards. Use updateVisited when a database
     * handle is already held.
     */
    public void updateVisitedByGuid(String guid, boolean visited) {
        synchronized (this) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                
                ContentValues args = new ContentValues();
                args.put("visited", visited ? 1 : 0);
                
                db.update(TORRENT_TABLE, args, "[guid]=?", new String[]{guid});
                
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
    }
    
    /**
     * Adds one item under the caller's database and key. Items with no title are skipped. Every
     * failure, including a duplicate guid, is silently dropped. This method does not take the
     * instance lock.
     */
    public void insertItem(SQLiteDatabase db, String key, RssItem item, long feed_rowid) {
        try {
            if (item.title == null) return;
            if (item.title.length() == 0) return;
            
            // Without a guid, derive one from the hash or else from the title
            if (item.guid == null || item.guid.length() == 0) {
                if (item.hash != null && item.hash.length() > 0) {
                    item.guid = CommonUtils.md5(item.hash);
                }
            }
            if (item.guid == null || item.guid.length() == 0) {
                item.guid = CommonUtils.md5(item.title);
            }
            if (item.guid == null || item.guid.length() == 0) {
                return;
            }
            
            ContentValues args = new ContentValues();
            args.put("feed_rowid", feed_rowid);
            args.put("key", key);
            args.put("guid", item.guid);
            args.put("title", item.title);
            args.put("link", item.link);
            args.put("torrent_url", item.torrent_url);
            args.put("magnet_url", item.magnet_url);
            args.put("length", item.length);
            args.put("pub_date", item.pub_date);
            args.put("reg_date", System.currentTimeMillis());
            args.put("noti_checked", 0);
            // insertOrThrow throws when the unique guid index rejects a duplicate. That exits
            // through the catch, so a full-text row is added only when a torrent row was actually
            // created.
            long rowId = db.insertOrThrow(TORRENT_TABLE, null, args);
            if (rowId >= 0) {
                ContentValues args2 = new ContentValues();
                args2.put("title", item.title);
                // row_id links the full-text row to the torrent rowid. This link is what
                // queryItemsByTitle and the delete trigger use.
                args2.put("row_id", rowId);
                args2.put("feed_rowid", feed_rowid);
                args2.put("reg_date", System.currentTimeMillis());
                args2.put("noti_checked", 0);
                db.insert(VIRTUAL_TABLE, null, args2);
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Counts rows with the given key, or every row if key is null or empty. Returns 0 if the query
     * fails.
     */
    public int countByKey(String key) {
        synchronized (this) {
            int cnt = 0;
            Cursor cursor = null;
            
            try {
                SQLiteDatabase db = getReadableDatabase();
                
                String sql;
                if (key == null || key.length() == 0) {
                    sql = "SELECT COUNT(*) FROM " + TORRENT_TABLE + ";";
                    
                    cursor = db.rawQuery(sql, null);
                } else {
                    sql = "SELECT COUNT(*) FROM " + TORRENT_TABLE + " Where [key]=?;";
                    
                    cursor = db.rawQuery(sql, new String[]{key});
                }
                
                if (cursor.moveToFirst()) {
                    cnt = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
            
            return cnt;
        }
    }
    
    /**
     * Counts rows with the given key whose visited flag is 1. Returns 0 if the query fails.
     */
    public int countVisitedByKey(String key) {
        synchronized (this) {
            int cnt = 0;
            Cursor cursor = null;
            
            try {
                SQLiteDatabase db = getReadableDatabase();
                
                String sql = "SELECT COUNT(*) FROM " + TORRENT_TABLE + " Where [key]=? AND [visited]=1;";
                
                cursor = db.rawQuery(sql, new String[]{key});
                
                if (cursor.moveToFirst()) {
                    cnt = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
            
            return cnt;
        }
    }
    
    /**
     * Regex title filter done inside SQL with the REGEXP operator, which queryItems uses only on
     * Lollipop and later. filter and feed_rowid are bound as parameters, and reg_date is written
     * in as a number. Values of zero or less for reg_date, feed_rowid and limit turn their part
     * off.
     */
    public ArrayList<RssItem> queryItemsByRegex(String filter, long feed_rowid, long reg_date, boolean noti_checked, int limit) {
        
        synchronized (this) {
            ArrayList<RssItem> list = new ArrayList<RssItem>();
            
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                String notCheckedStmt = noti_checked ? "[noti_checked]=0 AND" : "";
                // Unlike in queryItems, this fragment starts with AND because it follows the
                // REGEXP condition in the branch that has no other filter.
                String noti_checked_select = noti_checked ? "AND [noti_checked]=0" : "";
                
                if (reg_date > 0) {
                    String sql;
                    if (feed_rowid > 0) {
                        sql = 
                            "SELECT * FROM " + TORRENT_TABLE + " WHERE [title] REGEXP ? AND " + notCheckedStmt + " [reg_date]>=" + reg_date
                                + " AND [feed_rowid]=? ORDER BY [pub_date] DESC, [rowid] DESC "
                                + (limit > 0 ? (" LIMIT " + limit) : "");

                        cursor = db.rawQuery(sql, new String[]{filter, "" + feed_rowid});
                    } else {
                        sql = 
                                "SELECT * FROM " + TORRENT_TABLE + " WHERE [title] REGEXP ? AND " + notCheckedStmt + " [reg_date]>=" + reg_date
                                    + " ORDER BY [pub_date] DESC, [rowid] DESC "
                                    + (limit > 0 ? (" LIMIT " + limit) : "");
                        cursor = db.rawQuery(sql, new String[]{filter});
                    }
                } else {
                    String sql;
                    if (feed_rowid > 0) {
                        sql = "SELECT * FROM " + TORRENT_TABLE + " WHERE [title] REGEXP ? AND " + notCheckedStmt
                                        + " [feed_rowid]=?"
                                        + " ORDER BY [pub_date] DESC, [rowid] DESC "
                                        + (limit > 0 ? (" LIMIT " + limit) : "");
                        cursor = db.rawQuery(sql, new String[]{filter, "" + feed_rowid});
                    } else {
                        sql = "SELECT * FROM " + TORRENT_TABLE + " WHERE [title] REGEXP ? " + noti_checked_select
                                + " ORDER BY [pub_date] DESC, [rowid] DESC "
                                + (limit > 0 ? (" LIMIT " + limit) : "");
                        cursor = db.rawQuery(sql, new String[]{filter});
                    }
                }
                
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        
                        RssItem item = new RssItem();
                        
                        item.guid = cursor.getString(cursor.getColumnIndex("guid"));
                        item.title = title;
                        item.link = cursor.getString(cursor.getColumnIndex("link"));
                        item.torrent_url = cursor.getString(cursor.getColumnIndex("torrent_url"));
                        item.magnet_url = cursor.getString(cursor.getColumnIndex("magnet_url"));
                        item.length = cursor.getLong(cursor.getColumnIndex("length"));
                        item.pub_date = cursor.getLong(cursor.getColumnIndex("pub_date"));
                        item.visited = cursor.getInt(cursor.getColumnIndex("visited")) != 0;
                        
                        list.add(item);
                        
                        // SQL has already applied the LIMIT, so this check only repeats that cap
                        // on the Java side.
                        if (limit > 0) {
                            if (list.size() >= limit) {
                                break;
                            }                        
                        }
                    } while (cursor.moveToNext());
                }
                
                // As in queryItems, an exception leaves the list with the items gathered so far,
                // and the caller does not learn about the failure.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
            
            return list; 
        }
    }
}
