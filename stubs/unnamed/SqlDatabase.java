package unnamed;

import android.database.sqlite.SQLiteDatabase;

/** Stand-in for Room's framework SupportSQLiteDatabase over Android's SQLiteDatabase. */
public final class SqlDatabase {
    public static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};
    public final SQLiteDatabase database;

    public SqlDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public SqlStatement compileStatement(String sql) {
        return new SqlProgram(database.compileStatement(sql));
    }
}
