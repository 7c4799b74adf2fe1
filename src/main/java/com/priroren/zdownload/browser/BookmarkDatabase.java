/*
 * Stores browser bookmarks in an SQLite table of title, url and registration time, with a unique
 * index on url, behind a single instance created when the class loads. Writes open the writable
 * database, run their statement, close it and ask BackupHelper for a backup.
 * deleteBookmarkInTransaction instead works inside a database and transaction the caller already
 * holds open. importBookmarks and exportBookmarks move bookmarks as a JSON object holding a
 * bookmark array. Exceptions are swallowed, so failures come back as 0, an empty list, null or
 * false.
 */
package com.priroren.zdownload.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priroren.zdownload.backup.BackupHelper;
import com.priroren.zdownload.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bookmark";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "bookmark";

    private static BookmarkDatabase INSTANCE = null;

    static {
        // Built during class initialisation, so AppUtils.getAppContext must already return a
        // context when BookmarkDatabase is first used.
        INSTANCE = new BookmarkDatabase(AppUtils.getAppContext());
    }

    private BookmarkDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes any row with the same url before inserting. Adding a known url therefore replaces
     * its title, refreshes reg_date and gives it a new idx instead of breaking the unique url
     * index.
     */
    private void upsertBookmark(String title, String url) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete(TABLE_NAME, "url=?", new String[]{url});

            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("url", url);
            values.put("reg_date", System.currentTimeMillis());

            db.insert(TABLE_NAME, null, values);
            db.close();
        } catch (Exception e) {

        }
    }

    public static BookmarkDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0 when the query fails or yields no row.
     */
    public int getBookmarkCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Rewrites the row whose idx equals index and resets its reg_date to now; an index that
     * matches no row changes nothing.
     */
    public void updateBookmark(long index, String title, String url) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("url", url);
                values.put("reg_date", System.currentTimeMillis());

                db.update(TABLE_NAME, values, "idx=?", new String[]{index + ""});

                // Backup is requested only when the update call returned without an exception.
                BackupHelper.requestBackup(AppUtils.getAppContext());
            } catch (Exception e) {

            } finally {
                db.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Goes through upsertBookmark, so it acts as add-or-replace keyed by url.
     */
    public void addBookmark(String title, String url) {
        this.upsertBookmark(title, url);

        BackupHelper.requestBackup(AppUtils.getAppContext());
    }

    /**
     * Adds each title and url through addBookmark, so existing urls are replaced and a backup is
     * requested per item. The first malformed item stops the loop, and items already added stay.
     */
    public void importBookmarks(JSONObject data) {
        try {
            JSONArray jsonArray = data.getJSONArray("bookmark");
            for (int i=0; i<jsonArray.length(); i ++) {
                JSONObject item = jsonArray.getJSONObject(i);

                String title = item.getString("title");
                String url = item.getString("url");
                this.addBookmark(title, url);
            }
        }
        catch (Exception e) {

        }
    }

    public boolean deleteBookmark(long index) {
        boolean ok = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // ok is true only if at least one row with this idx was removed.
                ok = db.delete(TABLE_NAME, "idx=?", new String[]{index + ""}) >= 1;
            } catch (Exception e) {
            } finally {
                db.close();

                // Sits in the finally block, so a backup is requested even when the delete threw.
                BackupHelper.requestBackup(AppUtils.getAppContext());
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Works on the caller's database: it neither closes db nor ends the transaction, and the
     * backup request is made before the caller commits.
     */
    public boolean deleteBookmarkInTransaction(SQLiteDatabase db, long index) {
        boolean ok = db.delete(TABLE_NAME, "idx=?", new String[]{index + ""}) >= 1;

        BackupHelper.requestBackup(AppUtils.getAppContext());

        return ok;
    }

    /**
     * Returns rows ordered by title. A row that fails to read is skipped, and a failed query gives
     * an empty list.
     */
    public List<HistoryItem> getBookmarks() {
        List<HistoryItem> bookmarks = new ArrayList<HistoryItem>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {"idx", "title", "url"};
            Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, "title asc");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        HistoryItem item = new HistoryItem();
                        item.index = cursor.getLong(cursor.getColumnIndex("idx"));
                        item.title = cursor.getString(cursor.getColumnIndex("title"));
                        item.url = cursor.getString(cursor.getColumnIndex("url"));
                        bookmarks.add(item);
                    } catch (Exception ignored) {}
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }

        return bookmarks;
    }

    public long getLastModified() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Uses the database file's modification time; the result is 0 when anything fails.
            File file = new File(db.getPath());
            long time = file.lastModified();

            return time;
        }
        catch (Exception e) {

        }

        return 0;
    }

    public void clearBookmarks() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // A null where clause deletes every row.
                db.delete(TABLE_NAME, null, null);

                BackupHelper.requestBackup(AppUtils.getAppContext());
            } catch (Exception e) {
            } finally {
                db.close();
            }
        } catch (Exception e) {
        }
    }

    public void deleteOldBookmarks() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // 365 days in ms is 31,536,000,000. The 1L makes the product a long, since that
                // value is past the int maximum of 2,147,483,647.
                long maxAgeMillis = 365 * 1L * 24 * 60 * 60 * 1000;
                db.delete(TABLE_NAME, "reg_date<%?", new String[]{"" + (System.currentTimeMillis() - maxAgeMillis)});

                BackupHelper.requestBackup(AppUtils.getAppContext());
            } catch (Exception e) {

            } finally {
                db.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Produces {"bookmark":[{"idx":..,"title":..,"url":..}]} in title order, with idx as a string;
     * importBookmarks reads only title and url. With no rows the bookmark key is left out, giving
     * {}, and a failure returns null.
     */
    public String exportBookmarks() {
        try {
            JSONObject result = new JSONObject();
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {"idx", "title", "url"};
            Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, "title asc");
            if (cursor.moveToFirst()) {
                JSONArray list = new JSONArray();
                do {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("idx", cursor.getString(cursor.getColumnIndex("idx")));
                        item.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        item.put("url", cursor.getString(cursor.getColumnIndex("url")));
                        list.put(item);
                    } catch (Exception ignored) {}
                } while (cursor.moveToNext());
                result.put("bookmark", list);
            }
            cursor.close();

            String content = result.toString();

            return content;
        }
        catch (Exception e) {

        }

        return null;
    }

    /**
     * Builds the table with an autoincrement idx. The unique url index allows one row per url,
     * which upsertBookmark's delete-then-insert keeps satisfied.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create BOOKMARK table
        String query = "Create Table bookmark" + " (" + "idx"
                + " INTEGER primary key autoincrement," + "[title]"
                + " varchar(2048), " + "[url]" + " varchar(2048), [reg_date]"
                + " number);";
        db.execSQL(query);
        query = "Create Index i_title on bookmark ([title]);";
        db.execSQL(query);
        query = "Create Unique Index i_url on bookmark ([url]);";
        db.execSQL(query);
        query = "Create Index i_reg_date on bookmark ([reg_date]);";
        db.execSQL(query);
    }

    /**
     * Any version change drops the table, discarding all stored bookmarks, before recreating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);
    }
}
