/*
 * Specializes SQLiteHandle for a compiled SQLiteStatement. It passes kind 1 so close takes the
 * program branch, and keeps a typed reference for running updates.
 */
package app.database;

import android.database.sqlite.SQLiteStatement;

public final class SQLiteStatementWrapper extends SQLiteHandle {

    public final SQLiteStatement statement;

    public SQLiteStatementWrapper(SQLiteStatement sQLiteStatement) {
        super(sQLiteStatement, 1);
        this.statement = sQLiteStatement;
    }

    public final void executeUpdate() {
        // The affected row count returned here is dropped.
        this.statement.executeUpdateDelete();
    }
}
