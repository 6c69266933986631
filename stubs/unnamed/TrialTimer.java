package unnamed;

/** Stand-in for Kotlin's MutableStateFlow(value) factory under a renamed class. */
public final class TrialTimer {
    private TrialTimer() {
    }

    public static MutableLogs mutableLogsOf(Object value) {
        return new MutableLogs(value);
    }
}
