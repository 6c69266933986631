/*
 * Wraps a list and, when invoked with a Number index, reads the element at that index and returns
 * null. The variant byte picks a case, but every case does the same read, and a non-Number
 * argument throws ClassCastException.
 */
package unnamed;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ListItemLookup implements Function1 {
    public final byte variant;
    public final List listItems;

    public ListItemLookup(List list, byte b) {
        this.variant = b;
        this.listItems = list;
    }

    // Reads the element at the given index; the result is always null.
    @Override
    public final Object invoke(Object index) {
        switch (this.variant) {
            case 0:
                this.listItems.get(((Number) index).intValue());
                return null;
            case 1:
                this.listItems.get(((Number) index).intValue());
                return null;
            default:
                this.listItems.get(((Number) index).intValue());
                return null;
        }
    }
}
