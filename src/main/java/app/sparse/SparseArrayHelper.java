package app.sparse;

import java.util.Arrays;

/**
 * Shared empty arrays, capacities and the key search of IntSparseArray and LongSparseArray.
 */
final class SparseArrayHelper {
    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private SparseArrayHelper() {
    }

    /**
     * A capacity of at least need ints, rounded up so that the array fills an allocation of a
     * power of two bytes less its 12-byte header. For example, 10 gives 13.
     */
    static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * A capacity of at least need longs, rounded up as idealIntArraySize does. For example, 10
     * gives 14.
     */
    static int idealLongArraySize(int need) {
        return idealByteArraySize(need * 8) / 8;
    }

    private static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    /**
     * Searches the first size keys, which are sorted.
     * @return the index of key, or the bitwise complement of the index it would be inserted at
     */
    static int binarySearch(int[] keys, int size, int key) {
        return Arrays.binarySearch(keys, 0, size, key);
    }

    /**
     * Searches the first size keys, which are sorted.
     * @return the index of key, or the bitwise complement of the index it would be inserted at
     */
    static int binarySearch(long[] keys, int size, long key) {
        return Arrays.binarySearch(keys, 0, size, key);
    }
}
