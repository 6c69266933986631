package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Stand-in for Kotlin's shared empty list under a renamed class. */
public final class EmptyLists {
    public static final List empty = CollectionsKt.emptyList();
    public static final List EMPTY_LIST = empty;

    private EmptyLists() {
    }
}
