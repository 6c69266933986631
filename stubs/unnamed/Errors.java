package unnamed;

/** Stand-in for Kotlin's error-throwing helpers (error(), Nothing, index checks) under a renamed class. */
public final class Errors {
    private Errors() {
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalStateFor(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void indexError(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static void nothing() {
        throw new kotlin.KotlinNothingValueException();
    }
}
