package unnamed;

/**
 * Stateless marker: all instances are equal and share one class-name-based hash code.
 */
public final class RetryMarker extends WorkResultFactory {
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && RetryMarker.class == obj.getClass();
    }

    @Override
    public final int hashCode() {
        return RetryMarker.class.getName().hashCode();
    }

    @Override
    public final String toString() {
        return "Retry";
    }
}
