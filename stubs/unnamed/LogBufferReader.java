package unnamed;

/** Stand-in for Kotlin's asStateFlow() read-only view under a renamed class. */
public final class LogBufferReader {
    private final MutableLogs source;

    public LogBufferReader(MutableLogs source) {
        this.source = source;
    }

    public Object getValue() {
        return source.getValue();
    }
}
