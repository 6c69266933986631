package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Stand-in for Kotlin's use { } closing helper under a renamed class; hands on to kotlin-stdlib. */
public final class CloseUtils {
    private CloseUtils() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
