/*
 * Handles SQLite corruption reports by logging the database path and then passing file paths to
 * h_2.h. When the database is already closed, only its main path is passed. Otherwise the database
 * is closed first, and then each attached database's path is passed, or the main path if the
 * attached list could not be read.
 */
package app.database;

import M1.h_2;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.util.Iterator;
import java.util.List;

public final class CorruptionHandler implements DatabaseErrorHandler {

    public final SQLiteHandle[] dbRefs;
    public final h_2 callback;

    public CorruptionHandler(h_2 callback, SQLiteHandle[] sQLiteHandleArr) {
        this.callback = callback;
        this.dbRefs = sQLiteHandleArr;
    }

    @Override
    public final void onCorruption(SQLiteDatabase sQLiteDatabase) {
        SQLiteHandle databaseHolder = DatabaseHolder.wrapDatabase(dbRefs, sQLiteDatabase);
        // Throws NullPointerException here if callback is null, before anything is logged.
        this.callback.getClass();
        Log.e("SupportSQLite", "Corruption reported by sqlite on database: " + ((SQLiteDatabase) databaseHolder.handle).getPath());
        // A closed database cannot list its attached databases, so only its own path is handed on.
        if (!((SQLiteDatabase) databaseHolder.handle).isOpen()) {
            String path = ((SQLiteDatabase) databaseHolder.handle).getPath();
            h_2.h(path);
            return;
        }
        List list = null;
        // A SQLiteException from getAttachedDbs is swallowed and leaves list null, and the finally
        // block still runs if close throws.
        try {
            try {
                list = ((SQLiteDatabase) databaseHolder.handle).getAttachedDbs();
            } catch (SQLiteException e) {
            }
            databaseHolder.close();
        } finally {
            // Delete the files of all attached databases, or the main one if none are known
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    // Each Pair holds a database name and its file path; only the path in second
                    // is used.
                    h_2.h((String) ((Pair) it.next()).second);
                }
            } else {
                String path2 = ((SQLiteDatabase) databaseHolder.handle).getPath();
                h_2.h(path2);
            }
        }
    }
}
