package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's toLongOrNull / toIntOrNull and String.equals(other) under a renamed class. */
public final class NumberParser {
    private NumberParser() {
    }

    public static Long parseLong(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static boolean textEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
