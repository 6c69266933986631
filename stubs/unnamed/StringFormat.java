package unnamed;

/** Stand-in for Kotlin's string-template concatenation helpers under a renamed class. */
public final class StringFormat {
    private StringFormat() {
    }

    public static String format(String prefix, Object value) {
        return prefix + value;
    }

    public static String joinWith(String first, String separator, String second) {
        return first + separator + second;
    }

    public static String finishInt(StringBuilder builder, int value, char end) {
        return builder.append(value).append(end).toString();
    }

    public static String finishFloat(StringBuilder builder, float value, char end) {
        return builder.append(value).append(end).toString();
    }
}
