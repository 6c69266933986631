package unnamed;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

/** Stand-in for Kotlin's Reader.readText under a renamed class; hands on to kotlin-stdlib. */
public final class ReaderUtils {
    private ReaderUtils() {
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
