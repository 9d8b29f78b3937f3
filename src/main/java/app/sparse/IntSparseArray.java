package app.sparse;

/**
 * Maps int keys to values in parallel sorted arrays. Removal only marks slots DELETED, and gc()
 * compacts them before size() or any index-based access.
 */
public class IntSparseArray<E> implements Cloneable {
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
     * storage of int keys
     */
    private int[] keys;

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
    public IntSparseArray() {
        this(10);
    }

    /**
     * Constructor. The capacity will be set to {@link SparseArrayHelper#idealIntArraySize(int)}.
     *
     * @param initialCapacity The initial capacity of the IntSparseArray after construction.
     */
    public IntSparseArray(int initialCapacity) {
        // A zero capacity uses the shared empty arrays, so the first put grows them.
        if (initialCapacity == 0) {
            keys = SparseArrayHelper.EMPTY_INTS;
            values = SparseArrayHelper.EMPTY_OBJECTS;
        } else {
            initialCapacity = SparseArrayHelper.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    // -------------------------------------------------------------

    /**
     * Garbage collect the data: compacts the arrays by dropping deleted entries.
     */
    private void gc() {
        // This is a stable compaction: survivors keep their relative order, so the keys stay
        // sorted. Example: keys 5,7,9 with 7 deleted become 5,9 and size drops from 3 to 2.
        int n = size;
        int o = 0;
        int[] keys = this.keys;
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
    public void put(int key, E value) {
        int i = size;

        // Keys larger than the last used key are appended directly. Any other key needs a search
        // in insert() to replace or shift.
        if ((i == 0) || (key > keys[i - 1])) {
            if (gcPending && (i >= keys.length)) {
                gc();

                // Size may have changed after gc
                i = size;
            }

            if (i >= keys.length) {
                int n = SparseArrayHelper.idealIntArraySize(i + 1);
                int[] nk = new int[n];
                Object[] nv = new Object[n];

                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);

                keys = nk;
                values = nv;
            }

            keys[i] = key;
            values[i] = value;
            size = i + 1;
        } else {
            insert(key, value);
        }
    }

    // -------------------------------------------------------------

    /**
     * Removes all key-value mappings from this IntSparseArray.
     */
    public void clear() {
        // Only used slots are nulled. Keys need no reset because size bounds every search, and
        // capacity is kept.
        int n = size;
        Object[] values = this.values;

        // Help the GC
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        gcPending = false;
    }

    // -------------------------------------------------------------

    /**
     * Creates a copy of this IntSparseArray within this object.
     *
     * @return A copy of this IntSparseArray
     */
    @Override
    public IntSparseArray<E> clone() {
        IntSparseArray<E> clone = null;

        try {
            // The arrays are cloned so structural changes stay separate, but the stored values are
            // shared by both copies.
            clone = (IntSparseArray<E>)super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    // -------------------------------------------------------------

    /**
     * Gets the Object mapped from the specified key, or <code>null</code> if no such mapping has been made.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);
        Object val;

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
    public int keyAt(int index) {
        // Compacting first makes index count live mappings only, matching size().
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
    public void insert(int key, E value) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);

        // An exact hit overwrites the value, which also revives a slot marked DELETED.
        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // The DELETED slot at the insertion point lies between a smaller and a larger key, so
            // reusing it keeps the order.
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
                int n = SparseArrayHelper.idealIntArraySize(size + 1);
                int[] nk = new int[n];
                Object[] nv = new Object[n];

                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);

                keys = nk;
                values = nv;
            }

            // Open slot i by moving the size - i entries after it one place right.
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
    public void remove(int key) {
        int i = SparseArrayHelper.binarySearch(keys, size, key);

        if ((i >= 0) && (values[i] != DELETED)) {
            values[i] = DELETED;
            gcPending = true;
        }
    }

    // -------------------------------------------------------------

    /**
     * Gets the number of key-value mappings that this IntSparseArray currently stores.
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
     * key-value mapping that this IntSparseArray stores.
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
        // size() compacts first, so the loop can read size directly and the keyAt/valueAt calls
        // have nothing left to compact.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);

        buffer.append('{');

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');

            E value = valueAt(i);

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
