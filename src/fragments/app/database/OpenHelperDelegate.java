/*
 * Lazily builds one DatabaseHolder per instance and routes close and handle requests to it.
 * Creation and the write-ahead logging flag are both guarded by mLock. A flag set before the
 * holder exists is applied when the holder is built, and later changes go straight to the holder
 * as well as being recorded.
 */
package app.database;

import M1.h_2;

import sqlite.OpenHelper;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class OpenHelperDelegate implements OpenHelper {

    public final Context mContext;
    public final h_2 mCallback;
    public final Object mLock;
    public final boolean mUseNoBackupDirectory;
    public final String mName;
    /**
     * Null until getOpenDelegate first runs; read and written only under mLock.
     */
    public DatabaseHolder openHelper;
    public boolean writeAheadLoggingEnabled;

    public OpenHelperDelegate(Context context, String str, h_2 callback, boolean z) {
        this.mContext = context;
        this.mName = str;
        this.mCallback = callback;
        this.mUseNoBackupDirectory = z;
        this.mLock = new Object();
    }

    public final DatabaseHolder getOpenDelegate() {
        DatabaseHolder databaseHolder;
        synchronized (this.mLock) {
            // Because of the lock, only the first caller builds the holder, and every later caller
            // gets that same instance.
            if (this.openHelper == null) {
                // A one-element array handed to the new holder; its slot starts empty.
                SQLiteHandle[] handles = new SQLiteHandle[1];
                // A null name is passed through unchanged even when mUseNoBackupDirectory is set.
                // Only a named database is placed, by absolute path, under the no-backup files
                // directory: for example, "app.db" becomes that directory's path followed by
                // /app.db.
                if (this.mName == null || !this.mUseNoBackupDirectory) {
                    this.openHelper = new DatabaseHolder(this.mContext, this.mName, handles, this.mCallback);
                } else {
                    this.openHelper = new DatabaseHolder(this.mContext, new File(this.mContext.getNoBackupFilesDir(), this.mName).getAbsolutePath(), handles, this.mCallback);
                }
                this.openHelper.setWriteAheadLoggingEnabled(this.writeAheadLoggingEnabled);
            }
            databaseHolder = this.openHelper;
        }
        return databaseHolder;
    }

    @Override
    public final void close() {
        // Calling close before any other method still builds the holder first, then closes it.
        getOpenDelegate().close();
    }

    @Override
    public final SQLiteHandle getDatabaseHandle() {
        return getOpenDelegate().getHandle();
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean z) {
        synchronized (this.mLock) {
            SQLiteOpenHelper helper = this.openHelper;
            if (helper != null) {
                helper.setWriteAheadLoggingEnabled(z);
            }
            this.writeAheadLoggingEnabled = z;
        }
    }
}
