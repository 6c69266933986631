package unnamed;

/** Stand-in for a Kotlin MutableStateFlow under a renamed class: a value replaced as a whole. */
public final class MutableLogs {
    private volatile Object value;

    public MutableLogs(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value when expected is null or is the current value; tells whether it did. */
    public synchronized boolean update(Object expected, Object newValue) {
        if (expected != null && expected != value) {
            return false;
        }
        value = newValue;
        return true;
    }
}
