package unnamed;

/** Placeholder for h4's NumberParser (compile only): the members StartTmController calls. */
public final class NumberParser {
    private NumberParser() {
    }

    public static boolean textEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static Integer toIntOrNull(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }
}
