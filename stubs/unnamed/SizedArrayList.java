package unnamed;

import java.util.ArrayList;

/** Stand-in for Kotlin's ArrayList(initialCapacity) under a renamed class. */
public final class SizedArrayList extends ArrayList<Object> {
    public SizedArrayList(int capacity) {
        super(capacity);
    }
}
