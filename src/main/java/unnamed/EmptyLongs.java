/*
 * Holds one shared zero-length long array for callers needing an empty result.
 */
package unnamed;

public abstract class EmptyLongs {

    public static final long[] EMPTY_ARRAY;

    static {
        new LongHashSet(0);
        EMPTY_ARRAY = new long[0];
    }
}
