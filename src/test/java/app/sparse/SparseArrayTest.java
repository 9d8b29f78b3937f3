/*
 * Tests IntSparseArray and LongSparseArray, which keep their entries in ascending key order
 * whatever order the puts come in. toString lists the entries as {key=value, ...}, so the tests
 * can compare order and content in one string. The tests cover removal, index access, capacity
 * growth from 0, cloning, lookup with a default value and clear.
 */
package app.sparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseArrayTest {
    @Test
    public void outOfOrderPutsKeepTheKeysSorted() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(30, "c");
        ints.put(10, "a");
        ints.put(20, "b");
        assertEquals("{10=a, 20=b, 30=c}", ints.toString());
        LongSparseArray<String> longs = new LongSparseArray<>();
        // A key above Integer.MAX_VALUE shows that long keys keep their full width.
        longs.put(3_000_000_000L, "c");
        longs.put(-1L, "a");
        // insert is expected to keep the same sorted order that put keeps.
        longs.insert(7L, "b");
        assertEquals("{-1=a, 7=b, 3000000000=c}", longs.toString());
    }

    @Test
    public void removeThenSizeAndKeyAtCompact() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(5, "a");
        ints.put(7, "b");
        ints.put(9, "c");
        ints.remove(7);
        // Removing key 8, which is absent, must leave the array unchanged.
        ints.remove(8);
        assertEquals(2, ints.size());
        // After 7 is removed, index 1 holds key 9, so keyAt and valueAt count only the entries
        // still present.
        assertEquals(9, ints.keyAt(1));
        assertEquals("c", ints.valueAt(1));
        assertNull(ints.get(7));
        LongSparseArray<String> longs = new LongSparseArray<>();
        longs.put(1L, "a");
        longs.put(2L, "b");
        longs.remove(1L);
        assertEquals(1, longs.size());
        assertEquals(2L, longs.keyAt(0));
    }

    @Test
    public void aPutBetweenItsNeighboursReusesADeletedSlot() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(10, "a");
        ints.put(20, "b");
        ints.put(30, "c");
        ints.remove(20);
        // 15 falls between 10 and 30, where the slot freed by 20 lies, so this put can fill that
        // slot.
        ints.put(15, "x");
        assertEquals("{10=a, 15=x, 30=c}", ints.toString());
    }

    @Test
    public void anArrayOfCapacity0Grows() {
        IntSparseArray<Integer> ints = new IntSparseArray<>(0);
        LongSparseArray<Integer> longs = new LongSparseArray<>(0);
        // Descending keys make each put insert at the front, which shifts every entry and grows
        // both arrays from capacity 0 again and again.
        for (int i = 100; i > 0; i--) {
            ints.put(i, i);
            longs.put(i, i);
        }
        assertEquals(100, ints.size());
        assertEquals(100, longs.size());
        // Key 1 was put last but sorts first.
        assertEquals(Integer.valueOf(1), ints.valueAt(0));
        assertEquals(100L, longs.keyAt(99));
    }

    @Test
    public void aCloneChangesApartFromItsOriginal() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(1, "a");
        // The put and the remove on copy must not show in ints, so the clone needs key and value
        // arrays of its own.
        IntSparseArray<String> copy = ints.clone();
        copy.put(2, "b");
        copy.remove(1);
        assertEquals("{1=a}", ints.toString());
        assertEquals("{2=b}", copy.toString());
    }

    @Test
    public void getOfAMissingKeyAnswersTheDefault() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(1, "a");
        assertEquals("none", ints.get(2, "none"));
        assertEquals("a", ints.get(1, "none"));
        LongSparseArray<String> longs = new LongSparseArray<>();
        assertEquals("none", longs.get(2L, "none"));
    }

    @Test
    public void clearEmptiesTheArray() {
        IntSparseArray<String> ints = new IntSparseArray<>();
        ints.put(1, "a");
        // After clear, the old key must no longer be found, not just the size reset.
        ints.clear();
        assertEquals("{}", ints.toString());
        assertNull(ints.get(1));
    }
}
