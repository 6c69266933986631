package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

/** Stand-in for Kotlin's listOf(vararg) under a renamed class. */
public final class Lists {
    private Lists() {
    }

    public static List listOf(Object[] items) {
        return ArraysKt.asList(items);
    }
}
