/*
 * Wraps either an SQLiteDatabase or an SQLiteProgram behind one Closeable, chosen by kind: 0 means
 * a database and any other value means a program. Transaction, execSQL and query methods cast the
 * handle to SQLiteDatabase, and bind methods cast it to SQLiteProgram, so calling one on the wrong
 * kind throws ClassCastException.
 */
package app.database;

import sqlite.SqlQuery;
import sqlite.StringSqlQuery;

import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import java.io.Closeable;

public class SQLiteHandle implements Closeable {

    /**
     * Shared empty selection-argument array passed to every raw query.
     */
    public static final String[] NO_ARGS = new String[0];
    public final int kind;
    public final SQLiteClosable handle;

    public SQLiteHandle(SQLiteClosable handle, int kind) {
        this.kind = kind;
        this.handle = handle;
    }

    public void beginTransaction2() {
        ((SQLiteDatabase) handle).beginTransaction();
    }

    public void bindBlob2(int i, byte[] bArr) {
        ((SQLiteProgram) handle).bindBlob(i, bArr);
    }

    @Override
    public final void close() {
        switch (kind) {
            case 0:
                ((SQLiteDatabase) handle).close();
                return;
            default:
                ((SQLiteProgram) handle).close();
        }
    }

    /**
     * Takes the value before the index, the reverse of SQLiteProgram.bindLong; indices stay
     * 1-based as on the platform.
     */
    public void bindLong2(long j,int i) {
        ((SQLiteProgram) handle).bindLong(i, j);
    }

    public void bindNull2(int i) {
        ((SQLiteProgram) handle).bindNull(i);
    }

    /**
     * Uses the same swapped order as bindLong2: the string first, then the index.
     */
    public void bindString2(String str, int i) {
        ((SQLiteProgram) handle).bindString(i, str);
    }

    public void endTransaction2() {
        ((SQLiteDatabase) handle).endTransaction();
    }

    public void execSQL2(String str) {
        ((SQLiteDatabase) handle).execSQL(str);
    }

    public Cursor query(SqlQuery sqlQuery2) {
        CursorFactoryAdapter factory = new CursorFactoryAdapter(sqlQuery2);
        // The factory is built from the same query object whose SQL is run, and editTable is null.
        return ((SQLiteDatabase) handle).rawQueryWithFactory(factory, sqlQuery2.getSql(), NO_ARGS, null);
    }

    public Cursor queryBySql(String str) {
        // Wraps plain SQL in a StringSqlQuery and goes through query, so both paths use
        // CursorFactoryAdapter.
        StringSqlQuery stringSqlQuery = new StringSqlQuery(str);
        return query(stringSqlQuery);
    }

    public void setTransactionSuccessful2() {
        ((SQLiteDatabase) handle).setTransactionSuccessful();
    }
}
