package app.sparse;

/**
 * Maps long keys to values in parallel arrays sorted by key, and lookups binary-search the first
 * size slots. remove() only marks a slot DELETED, and gc() compacts before any index access or
 * size().
 */
public class LongSparseArray<E> implements Cloneable {
    // ~ Static Fields/Initializers ~-----------------------------

    /**
     * The 'delete' garbage object
     */
    private static final Object DELETED = new Object();

    // ~ Instance Fields ~-----------------------------------------

    /**
     * true is GC is pending, false otherwise
     */
    private boolean gcPending = false;

    /**
     * storage of long keys
     */
    private long[] keys;

    /**
     * storage of Objects
     */
    private Object[] values;

    /**
     * number of used slots, including deleted ones until the next gc
     */
    private int size;

    // ~ Constructors ~--------------------------------------------

    /**
     * Constructor
     */
    public LongSparseArray() {
        this(10);
    }

    /**
     * Constructor. The capacity will be set to {@link SparseArrayHelper#idealLongArraySize(int)}.
     *
     * @param initialCapacity The initial capacity of the LongSparseArray after construction.
     */
    public LongSparseArray(int initialCapacity) {
        // A zero capacity shares the helper's empty arrays, so the first put finds size >=
        // keys.length and allocates.
        if (initialCapacity == 0) {
            keys = SparseArrayHelper.EMPTY_LONGS;
            values = SparseArrayHelper.EMPTY_OBJECTS;
        } else {
            // Use idealLongArraySize, not idealIntArraySize, because we're storing long keys
            initialCapacity = SparseArrayHelper.idealLongArraySize(initialCapacity);
            keys = new long[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    // -------------------------------------------------------------

    /**
     * Garbage collect the data: compacts the arrays by dropping deleted entries.
     */
    private void gc() {
        // o is the write index and never passes i, so survivors keep their order and the keys stay
        // sorted. Example: keys 1,2,3,4 with 2 deleted become 1,3,4 and size drops to 3.
        int n = size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;

                    // Null original values, so GC can work
                    values[i] = null;
                }

                o++;
            }
        }

        gcPending = false;
        size = o;
    }

    // ~ Methods --------------------------------------------------

    /**
     * Adds a mapping from the specified key to the specified value, replacing
     * the previous mapping from the specified key if there was one.
     */
    public void put(long key, E value) {
        int i = size;

        // This is the append path for a key above the last used one. A DELETED slot there keeps
        // its key, so the check still holds. Equal or smaller keys go to insert().
        if ((i == 0) || (key > keys[i - 1])) {
            // Compact only when full, because dropping deleted entries may avoid growing.
            if (gcPending && (i >= keys.length)) {
                gc();

                // Size may have changed after gc
                i = size;
            }

            if (i >= keys.length) {
                int ns = SparseArrayHelper.idealLongArraySize(i + 1);
                long[] nk = new long[ns];
                Object[] nv = new Object[ns];

                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);

                keys = nk;
                values = nv;
            }

            keys[i] = key;
            values[i] = value;
            i += 1;
            size = i;
        } else {
            insert(key, value);
        }
    }

    // -------------------------------------------------------------

    /**
     * Removes all key-value mappings from this LongSparseArray.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;

        // Helps GC
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        gcPending = false;
    }

    // -------------------------------------------------------------

    /**
     * Creates a copy of this LongSparseArray within this object.
     *
     * @return A copy of this LongSparseArray
     */
    @Override
    public LongSparseArray<E> clone() {
        LongSparseArray<E> clone = null;

        try {
            // super.clone() copies size and gcPending. The arrays are cloned so later puts and
            // removes stay separate, but the stored values themselves are shared.
            clone = (LongSparseArray<E>)super.clone();
            clone.keys = (long[])keys.clone();
            clone.values = (Object[])values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    // -------------------------------------------------------------

    /**
     * Gets the Object mapped from the specified key, or <code>null</code> if no such mapping has been made.
     */
    public E get(long key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfKeyNotFound) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);
        Object val;

        // Deleted entries keep their key, so the search can land on them, and they must be
        // reported as absent.
        if ((i < 0) || (values[i] == DELETED)) {
            val = valueIfKeyNotFound;
        } else {
            val = values[i];
        }

        return (E)val;
    }

    // -------------------------------------------------------------

    /**
     * Returns the key from the index.
     */
    public long keyAt(int index) {
        if (gcPending) {
            gc();
        }

        return keys[index];
    }

    // -------------------------------------------------------------

    /**
     * Stores a key/value pair at its sorted position, replacing an existing mapping
     * or reusing a deleted slot where possible.
     */
    public void insert(long key, E value) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // Reusing a DELETED slot at the insertion point keeps the order, because its key is
            // greater than the new key and the previous key is smaller.
            if ((i < size) && (values[i] == DELETED)) {
                keys[i] = key;
                values[i] = value;

                return;
            }

            if (gcPending && (size >= keys.length)) {
                gc();

                // Search again because indices may have changed
                i = ~SparseArrayHelper.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int ns = SparseArrayHelper.idealLongArraySize(size + 1);
                long[] nk = new long[ns];
                Object[] nv = new Object[ns];

                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);

                keys = nk;
                values = nv;
            }

            // Shift the tail right by one to open slot i. With size 5 and i 2, entries 2..4 move
            // to 3..5.
            if ((size - i) != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    // -------------------------------------------------------------

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);

        // The key stays in place so searches still work. A missing or already deleted key leaves
        // gcPending unchanged.
        if ((i >= 0) && (values[i] != DELETED)) {
            values[i] = DELETED;
            gcPending = true;
        }
    }

    // -------------------------------------------------------------

    /**
     * Gets the number of key-value mappings that this LongSparseArray currently stores.
     */
    public int size() {
        if (gcPending) {
            gc();
        }

        return size;
    }

    // -------------------------------------------------------------

    /**
     * Given an index in the range <code>0...size()-1</code>, returns the value from the <code>index</code>th
     * key-value mapping that this LongSparseArray stores.
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (gcPending) {
            gc();
        }

        return (E)values[index];
    }

    // -------------------------------------------------------------

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);

        buffer.append('{');

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            long key = keyAt(i);

            buffer.append(key);
            buffer.append('=');

            E value = valueAt(i);

            // A value that is this array prints as a marker instead of recursing into its own
            // toString().
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }

        buffer.append('}');

        return buffer.toString();
    }

    // -------------------------------------------------------------
}
