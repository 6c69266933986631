package unnamed;

/** Severity of a debug log record; ordinal 0 is the most severe. */
public enum LogLevel {
    ERROR,
    INFO,
    VERBOSE
}
