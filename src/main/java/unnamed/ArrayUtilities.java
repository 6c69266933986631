/*
 * Static array helpers: structural equality that descends into nested object and primitive arrays,
 * range copies over System.arraycopy, range copy and fill over java.util.Arrays, linear search,
 * and conversion to a sorted list or an order-keeping set. The copy and fill methods call
 * getClass() on their array arguments, so a null array fails with a NullPointerException before
 * any work. The $default variants read a bit mask to replace omitted arguments with defaults, then
 * delegate to the full method.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ArrayUtilities extends KotlinIntrinsics {
    /**
     * Compares element by element. Identical references, including two nulls, match, and a single
     * null fails. Nested Object[] recurses, each primitive array type goes to the matching
     * Arrays.equals, and anything else, including arrays of different types, falls back to equals.
     * Example: {new int[]{1}} and {new int[]{1}} are equal here, though equals on the two int
     * arrays is false. Neither argument may be null unless both are the same reference.
     */
    public static boolean deepEquals(Object[] a, Object[] b) {
        if (a == b) {
            return true;
        }
        if (a.length != b.length) {
            return false;
        }
        int length = a.length;
        for (int i = 0; i < length; i++) {
            Object obj = a[i];
            Object obj2 = b[i];
            if (obj != obj2) {
                if (obj != null && obj2 != null) {
                    if ((obj instanceof Object[]) && (obj2 instanceof Object[])) {
                        if (!deepEquals((Object[]) obj, (Object[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof byte[]) && (obj2 instanceof byte[])) {
                        if (!Arrays.equals((byte[]) obj, (byte[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof short[]) && (obj2 instanceof short[])) {
                        if (!Arrays.equals((short[]) obj, (short[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof int[]) && (obj2 instanceof int[])) {
                        if (!Arrays.equals((int[]) obj, (int[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof long[]) && (obj2 instanceof long[])) {
                        if (!Arrays.equals((long[]) obj, (long[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof float[]) && (obj2 instanceof float[])) {
                        if (!Arrays.equals((float[]) obj, (float[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof double[]) && (obj2 instanceof double[])) {
                        if (!Arrays.equals((double[]) obj, (double[]) obj2)) {
                            return false;
                        }
                    } else if ((obj instanceof char[]) && (obj2 instanceof char[])) {
                        if (!Arrays.equals((char[]) obj, (char[]) obj2)) {
                            return false;
                        }
                    } else if (!(obj instanceof boolean[]) || !(obj2 instanceof boolean[])) {
                        if (!obj.equals(obj2)) {
                            return false;
                        }
                    } else if (!Arrays.equals((boolean[]) obj, (boolean[]) obj2)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public static void copyInts(int[] source, int[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        // Copies endIndex - startIndex elements; startIndex 2 and endIndex 5 move three ints into
        // destination from destinationOffset onward. Indices out of range fail inside
        // System.arraycopy.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyLongs(long[] source, long[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyInts$default(int[] source, int[] destination, int destinationOffset, int endIndex, int mask) {
        // Bit 2 replaces destinationOffset with 0 and bit 8 replaces endIndex with source.length;
        // the start index is always 0, so mask 10 copies the whole source to the front of
        // destination.
        copyInts(source, destination, (mask & 2) != 0 ? 0 : destinationOffset, 0, (mask & 8) != 0 ? source.length : endIndex);
    }

    public static void copyObjects$default(Object[] source, Object[] destination, int startIndex, int endIndex, int mask) {
        // Here the destination offset is always 0, bit 4 resets startIndex to 0 and bit 8 sets
        // endIndex to source.length.
        copyObjects(source, destination, 0, (mask & 4) != 0 ? 0 : startIndex, (mask & 8) != 0 ? source.length : endIndex);
    }

    public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
        array.getClass();
        int length = array.length;
        // Arrays.copyOfRange itself would accept a toIndex past the end and pad with nulls, so
        // that case is handed to Exceptions.throwIndexOutOfBounds with the index, the size and the
        // two message pieces.
        if (toIndex <= length) {
            Object[] copyOfRange = Arrays.copyOfRange(array, fromIndex, toIndex);
            copyOfRange.getClass();
            return copyOfRange;
        }
        Exceptions.throwIndexOutOfBounds(toIndex, length, ") is greater than size (", "toIndex (");
        return null;
    }

    /**
     * Fills the half-open range [fromIndex, toIndex) with value; the array comes last in the
     * parameter list.
     */
    public static void fillRange(int fromIndex, int toIndex, Object value, Object[] array) {
        array.getClass();
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    public static void fillLongs(long[] array, long value) {
        int length = array.length;
        array.getClass();
        Arrays.fill(array, 0, length, value);
    }

    /**
     * Returns -1 for an empty array.
     */
    public static int lastIndexLong(long[] array) {
        array.getClass();
        return array.length - 1;
    }

    /**
     * A null element is matched by reference, so equals is never called on null; otherwise
     * element.equals tests each slot in order and the first match wins, or -1 if none.
     */
    public static int indexOf(Object[] array, Object element) {
        int index = 0;
        if (element == null) {
            int length = array.length;
            while (index < length) {
                if (array[index] == null) {
                    return index;
                }
                index++;
            }
            return -1;
        }
        for (Object obj2 : array) {
            if (element.equals(obj2)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Sorts a copy so the caller's array keeps its order, and a one-element copy skips the sort.
     * An empty array is wrapped as it is, and the returned Arrays.asList view is fixed-size.
     */
    public static List asSortedList(Object[] array, ElementComparator comparator) {
        if (array.length != 0) {
            array = Arrays.copyOf(array, array.length);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
        }
        List list = Arrays.asList(array);
        list.getClass();
        return list;
    }

    /**
     * Zero elements give the shared SetUtils.empty and one gives an immutable
     * Collections.singleton. More give a LinkedHashSet in first-occurrence order with duplicates
     * dropped: [b, a, b] becomes [b, a].
     */
    public static Set toSet(Object[] array) {
        int length = array.length;
        if (length != 0) {
            if (length != 1) {
                Set<Object> linkedHashSet = new LinkedHashSet<>(CollectionSizes.mapCapacity(array.length));
                for (Object obj : array) {
                    linkedHashSet.add(obj);
                }
                return linkedHashSet;
            }
            Set singleton = Collections.singleton(array[0]);
            singleton.getClass();
            return singleton;
        }
        return SetUtils.empty;
    }
}
