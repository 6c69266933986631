package unnamed;

import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

/** Stand-in for Room's framework SupportSQLiteProgram: binds by 1-based index. */
public final class SqlProgram extends SqlStatement {
    public final SQLiteProgram program;

    public SqlProgram(SQLiteStatement statement) {
        super(statement);
        this.program = statement;
    }

    public void bindNull(int index) {
        program.bindNull(index);
    }

    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }
}
