package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for Room's connection manager, its configuration and SQLite driver, and the database file lock. */
final class DatabaseConnection {
    final SQLiteDatabase db;

    DatabaseConnection(SQLiteDatabase db) {
        this.db = db;
    }

    /** Runs one statement, reading and dropping any rows (PRAGMAs answer with one). */
    void execute(String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
        }
    }
}

final class AndroidSqliteDriver implements DatabaseDriver {
    @Override
    public DatabaseConnection open(String name) {
        return new DatabaseConnection(name.equals(":memory:") ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(name, null));
    }
}

enum JournalMode { TRUNCATE, WRITE_AHEAD_LOGGING }

final class DatabaseConfiguration {
    final Context context;
    final JournalMode journalMode;

    DatabaseConfiguration(Context context, JournalMode journalMode) {
        this.context = context;
        this.journalMode = journalMode;
    }
}

interface DatabaseCallbacks {
    void onOpen(DatabaseConnection connection);
}

final class ConnectionManager {
    final DatabaseConfiguration configuration;
    final DatabaseCallbacks callbacks;
    boolean configured;
    boolean initializing;

    ConnectionManager(DatabaseConfiguration configuration, DatabaseCallbacks callbacks) {
        this.configuration = configuration;
        this.callbacks = callbacks;
    }

    /** The first connection's setup: journal mode, synchronous flag, connection settings, onOpen. */
    void configure(DatabaseConnection connection) {
        boolean wal = configuration.journalMode == JournalMode.WRITE_AHEAD_LOGGING;
        SharedUtils.execute(connection, wal ? "PRAGMA journal_mode = WAL" : "PRAGMA journal_mode = TRUNCATE");
        SharedUtils.execute(connection, wal ? "PRAGMA synchronous = NORMAL" : "PRAGMA synchronous = FULL");
        applyConnectionSettings(connection);
        callbacks.onOpen(connection);
        configured = true;
    }

    static void applyConnectionSettings(DatabaseConnection connection) {
        SharedUtils.execute(connection, "PRAGMA busy_timeout = 3000");
    }
}

/** The in-process lock for one database name and, when asked, the file lock beside it. */
final class FileLockGuard {
    private static final Map<String, ReentrantLock> LOCKS = new HashMap<>();
    final ReentrantLock lock;
    final StartTmController fileLock;

    FileLockGuard(String name, boolean useFileLock) {
        synchronized (LOCKS) {
            lock = LOCKS.computeIfAbsent(name, key -> new ReentrantLock());
        }
        fileLock = useFileLock ? new StartTmController((Object) (name + ".lck")) : null;
    }
}

final class SharedUtils {
    private SharedUtils() {
    }

    static void execute(DatabaseConnection connection, String sql) {
        connection.execute(sql);
    }

    static Object getOrNull(SemanticsConfig config, SemanticsKey key) {
        return config.props.get(key);
    }
}
