package unnamed;

import android.database.sqlite.SQLiteStatement;

/** Stand-in for Room's framework SupportSQLiteStatement. */
public class SqlStatement {
    /**
     * Room's statement runs itself through execute and executeInsert. This stub has no such
     * methods, so callers go through this field.
     */
    public final SQLiteStatement statement;

    public SqlStatement(SQLiteStatement statement) {
        this.statement = statement;
    }
}
