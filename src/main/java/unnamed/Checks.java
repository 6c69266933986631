/*
 * Throws IllegalStateException from report and IllegalArgumentException from fail; neither ever
 * returns.
 */
package unnamed;

/** Kotlin's check/require failures: both always throw. */
public final class Checks {
    private Checks() {
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
