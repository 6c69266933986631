/*
 * Contract for storing a value at an integer index and clearing.
 */
package unnamed;

public interface Slot {
    void put(final int index, final Object value);

    void clear();
}
