/*
 * Keeps download tasks in a SQLite table keyed by task_key, through static helpers that all go
 * through one cached helper instance. queryTask rebuilds a DownloadInfo with its stored progress.
 * insertTask adds a row whose progress columns take their defaults. updateStatus and updateTask
 * write changed columns for a key.
 */
package com.ixtatec.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.download.task.DownloadInfo;

/**
 * The download store: one row per task key, with the progress DownloadTask saves
 * ({@code size}, {@code download_size}, {@code status}).
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "download_task";
    private static DownloadDatabase instance;
    private final Context context;

    private DownloadDatabase(Context context) {
        super(context, "download.db", null, 1);
        this.context = context;
    }

    private static synchronized SQLiteDatabase open(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt whenever a different application context arrives, so a later
        // context never works through a helper tied to an earlier one.
        if (instance == null || instance.context != app) {
            instance = new DownloadDatabase(app);
        }
        // Synchronized so two threads can't both build a helper; getWritableDatabase creates the
        // file and runs onCreate on first use.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults agree with a new DownloadInfo: size not known yet, nothing written, queued.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " task_key TEXT UNIQUE, type INTEGER, name TEXT, url TEXT, file_path TEXT,"
                + " extra TEXT, size INTEGER DEFAULT -1, download_size INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static DownloadInfo queryTask(Context context, String key) {
        Cursor c = open(context).query(TABLE, null, "task_key = ?", new String[]{key},
                null, null, null);
        try {
            // No row for the key gives null; the finally block closes the cursor in either case.
            if (!c.moveToFirst()) {
                return null;
            }
            // The key is passed through rather than read back, since it is the value the query
            // matched on.
            DownloadInfo info = new DownloadInfo(key, c.getInt(c.getColumnIndexOrThrow("type")),
                    c.getString(c.getColumnIndexOrThrow("name")),
                    c.getString(c.getColumnIndexOrThrow("url")),
                    c.getString(c.getColumnIndexOrThrow("file_path")),
                    c.getString(c.getColumnIndexOrThrow("extra")));
            info.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            info.setTotalSize(c.getLong(c.getColumnIndexOrThrow("size")));
            info.setDownloadedSize(c.getLong(c.getColumnIndexOrThrow("download_size")));
            info.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
            return info;
        } finally {
            c.close();
        }
    }

    public static long insertTask(Context context, String key, int type, String name, String url,
                                  String filePath, String extra) {
        ContentValues values = new ContentValues();
        // Only the identifying columns are written, so size, download_size and status start at -1,
        // 0 and 1. A key that already exists breaks the UNIQUE constraint, and
        // SQLiteDatabase.insert then returns -1 instead of a row id.
        values.put("task_key", key);
        values.put("type", type);
        values.put("name", name);
        values.put("url", url);
        values.put("file_path", filePath);
        values.put("extra", extra);
        return open(context).insert(TABLE, null, values);
    }

    public static void updateStatus(Context context, String key, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateTask(context, key, values);
    }

    public static void updateTask(Context context, String key, ContentValues values) {
        // Touches only the columns in values; a key with no row updates nothing and raises no
        // error.
        open(context).update(TABLE, values, "task_key = ?", new String[]{key});
    }
}
