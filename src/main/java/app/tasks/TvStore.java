package app.tasks;

import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps App's first load of user.db in one transaction: attach begins it, commit ends it
 * successfully. If the load throws before commit, App closes the database and the open
 * transaction is discarded.
 */
public abstract class TvStore {
    public static SQLiteDatabase attached;

    public static void attach(SQLiteDatabase db) {
        synchronized (CategoryRules.lock) {
            attached = db;
            if (db != null) db.beginTransaction();
        }
    }

    public static void commit() {
        synchronized (CategoryRules.lock) {
            SQLiteDatabase db = attached;
            attached = null;
            if (db == null) return;
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
