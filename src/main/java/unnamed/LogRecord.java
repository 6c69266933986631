/*
 * Holds one log entry's time, level, category, tag and message, each set once by the constructor
 * and never changed after.
 */
package unnamed;

/** One debug log record kept by DebugLogger. */
public final class LogRecord {
    public final long timestamp;
    public final LogLevel level;
    public final LogCategory category;
    public final String tag;
    public final String message;

    public LogRecord(long timestamp, LogLevel level, LogCategory category, String tag, String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.category = category;
        this.tag = tag;
        this.message = message;
    }
}
