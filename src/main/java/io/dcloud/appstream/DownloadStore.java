/*
 * Keeps a SQLite table of partial downloads, one row per temp-file path with bytes written and
 * total size, so a download can resume where it stopped. DownloadLog is the row value and
 * LogDatabase the single helper per application context that reads and writes it. Callers must
 * call open() before query, insert, delete or updateDownloadedSize, since the database handle is
 * null until then, and pair each open() with a close().
 */
package io.dcloud.appstream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The log of partial downloads, so that a download goes on where it stopped, also after a
 * restart: one row per temp file with the bytes written and the total.
 */
public class DownloadStore {

    public static class DownloadLog {
        private String path;
        private int downloadedSize;
        private int totalSize;

        public int getDownloadedSize() {
            return downloadedSize;
        }

        public void setDownloadedSize(int downloadedSize) {
            this.downloadedSize = downloadedSize;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /** One database shared by the workers: open() and close() are counted. */
    public static class LogDatabase extends SQLiteOpenHelper {
        private static final String TABLE = "download_log";
        private static LogDatabase instance;
        private final Context appContext;
        private SQLiteDatabase db;
        private int opened;

        private LogDatabase(Context context) {
            super(context, "streamdownload.db", null, 1);
            appContext = context;
        }

        /**
         * The instance is keyed on the application context, so an activity is never held; a
         * different application context gets a new helper.
         */
        public static synchronized LogDatabase getInstance(Context context) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.appContext != app) {
                instance = new LogDatabase(app);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key on path keeps at most one row per temp file.
            db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, downloaded INTEGER, total INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public synchronized void open() {
            // Only the first opener fetches the database; later ones just count. Example: open,
            // open, close leaves the count at 1 with the database open; the next close brings it
            // to 0 and closes it.
            if (opened++ == 0) {
                db = getWritableDatabase();
            }
        }

        public synchronized void close() {
            // A close at count 0 does nothing, so the count never goes negative.
            if (opened > 0 && --opened == 0) {
                super.close();
                db = null;
            }
        }

        public synchronized DownloadLog query(String path) {
            Cursor c = db.query(TABLE, new String[] {"downloaded", "total"}, "path=?", new String[] {path}, null, null, null);
            try {
                // No row means no partial download is recorded for that path.
                if (!c.moveToFirst()) {
                    return null;
                }
                DownloadLog log = new DownloadLog();
                log.setPath(path);
                log.setDownloadedSize(c.getInt(0));
                log.setTotalSize(c.getInt(1));
                return log;
            } finally {
                c.close();
            }
        }

        public synchronized void insert(DownloadLog log) {
            ContentValues v = new ContentValues();
            v.put("path", log.path);
            v.put("downloaded", log.downloadedSize);
            v.put("total", log.totalSize);
            // A row already stored for the same path is replaced, not duplicated.
            db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public synchronized void delete(DownloadLog log) {
            db.delete(TABLE, "path=?", new String[] {log.path});
        }

        public synchronized void updateDownloadedSize(String path, int size) {
            ContentValues v = new ContentValues();
            v.put("downloaded", size);
            // Changes only an existing row; for a path with no row nothing is written.
            db.update(TABLE, v, "path=?", new String[] {path});
        }
    }
}
