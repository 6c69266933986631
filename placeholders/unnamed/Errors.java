package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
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
