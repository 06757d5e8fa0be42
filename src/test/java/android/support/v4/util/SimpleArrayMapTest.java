/*
 * Drives SimpleArrayMap through its public operations, then reads mHashes and mArray directly, so
 * growth, shrinking, ordering and the release of storage are checked against the layout and not
 * only through get. assertSorted is the shared invariant check, run after mutations. Each test
 * builds its own maps. The pool test depends on arrays handed back by one map being taken up by
 * the next map that grows.
 */
package android.support.v4.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** SimpleArrayMap (hashes sorted in mHashes, keys and values interleaved in mArray). */
public class SimpleArrayMapTest {

    /**
     * Compares only the first size() hashes, since slots past size are spare capacity and take no
     * part in the order.
     */
    private static void assertSorted(SimpleArrayMap<?, ?> m) {
        for (int i = 1; i < m.size(); i++) assertTrue(m.mHashes[i - 1] <= m.mHashes[i]);
    }

    @Test
    public void putGrowsByTheRuleAndKeepsEveryEntryFindable() {
        SimpleArrayMap<Object, Object> m = new SimpleArrayMap<>();
        // Expected mHashes length after each put: capacity 4 holds four entries, the fifth put
        // moves to 8, the ninth to 12 (8 + 4) and the thirteenth to 18 (12 + 6).
        int[] capacityAfter = {4, 4, 4, 4, 8, 8, 8, 8, 12, 12, 12, 12, 18};
        for (int i = 0; i < 13; i++) {
            // 37 and 13 share no factor, so i*37 % 13 visits 0..12 once each. The keys are
            // therefore -6..6 without repeats, arriving out of order as -6, 5, 3, and so on.
            assertNull(m.put((i * 37) % 13 - 6, "v" + i)); // hashes out of order, negatives too
            assertEquals(capacityAfter[i], m.mHashes.length);
        }
        // keys sharing a hash: "Aa"/"BB" (2112), and null/0/"" (0)
        m.put("Aa", "a");
        m.put("BB", "b");
        m.put("", "empty");
        m.put(null, "null");
        // 13 integer keys plus the 4 keys added in colliding runs make 17 distinct entries.
        assertEquals(17, m.size());
        assertSorted(m);
        // Keys in a run of equal hashes are each found, so a lookup must not stop at the first
        // matching hash.
        for (int i = 0; i < 13; i++) assertEquals("v" + i, m.get((i * 37) % 13 - 6));
        assertEquals("a", m.get("Aa"));
        assertEquals("b", m.get("BB"));
        assertEquals("empty", m.get(""));
        assertEquals("null", m.get(null));
        assertEquals("v10", m.put(0, "zero")); // (10*37)%13-6 == 0: replaced, not added
        assertEquals(17, m.size());
        assertEquals("zero", m.get(0));
        // "Ab" hashes to 2113, one above the 2112 run, so this is a miss on a hash that is not
        // stored.
        assertNull(m.get("Ab"));
    }

    @Test
    public void removeShiftsOrShrinksAndEmptiesTheArrays() {
        SimpleArrayMap<Integer, Integer> m = new SimpleArrayMap<>();
        for (int i = 0; i < 30; i++) m.put(i, i * 10);
        // Past 8 the array grows by half: 12, 18, 27, then 40 (27 + 13) once the 28th entry
        // arrives.
        assertEquals(40, m.mHashes.length);
        // from the middle, the front and the back, so both copies around the index run
        int[] order = {15, 0, 29, 7, 22, 1, 28, 10, 20, 2, 27, 12, 18, 3, 26, 5, 24, 25, 13};
        for (int k : order) {
            assertEquals(Integer.valueOf(k * 10), m.remove(k));
            for (int i = 0; i < 30; i++) {
                boolean gone = false;
                // Marks i as gone when it appears in order up to and including the key just
                // removed.
                for (int r : order) { gone |= r == i; if (r == k) break; }
                assertEquals(gone ? null : Integer.valueOf(i * 10), m.get(i));
            }
            assertSorted(m);
        }
        assertEquals(11, m.size());
        assertEquals(18, m.mHashes.length); // shrunk at size 12 < 40/3 to 12 * 1.5, removing 13 mid-array
        // Key 15 went first, so this is a miss and size stays 11.
        assertNull(m.remove(15));
        m.remove(4); // the vacated last slot is cleared
        // After the tail shifts down, the pair at index 2*size would otherwise still hold a copy
        // of the moved last entry.
        assertNull(m.mArray[2 * m.size()]);
        assertNull(m.mArray[2 * m.size() + 1]);
        while (m.size() > 0) m.removeAt(0);
        assertTrue(m.isEmpty());
        // Removing the last entry swaps in the shared empty arrays rather than keeping the old
        // storage.
        assertSame(ContainerHelpers.EMPTY_INTS, m.mHashes);
        assertSame(ContainerHelpers.EMPTY_OBJECTS, m.mArray);
        m.put(1, 1); // usable again after emptying
        assertEquals(Integer.valueOf(1), m.get(1));
    }

    @Test
    public void indexLookupsAndValueAccessByIndex() {
        SimpleArrayMap<Object, String> m = new SimpleArrayMap<>();
        assertEquals(-1, m.indexOfKey(null));
        m.put(0, "zero");
        m.put("", null);
        m.put(5, "five");
        assertEquals(~2, m.indexOfKey(null)); // mHashes = [0, 0, 5]: after the run of hash 0
        assertEquals(~2, m.indexOfKey(3));
        // 9 sorts after 5, so the insertion point is 3 and the result is ~3, that is -4.
        assertEquals(~3, m.indexOfKey(9));
        int i = m.indexOfKey(5);
        assertEquals(5, m.keyAt(i));
        assertEquals("five", m.valueAt(i));
        assertEquals("five", m.setValueAt(i, "FIVE"));
        assertEquals("FIVE", m.get(5));
        // The null value is stored under "", so both lookups give the same index.
        assertEquals(m.indexOfKey(""), m.indexOfValue(null));
        assertEquals(i, m.indexOfValue("FIVE"));
        assertEquals(-1, m.indexOfValue("five"));
        assertTrue(m.containsKey("") && m.containsValue(null) && !m.containsKey(null));
        m.ensureCapacity(20); // keeps the entries
        assertEquals(20, m.mHashes.length);
        assertEquals("zero", m.get(0));
        m.ensureCapacity(4); // never shrinks
        assertEquals(20, m.mHashes.length);
        m.clear();
        assertEquals(0, m.size());
        assertNull(m.get(0));
        m.put(null, "n"); // first in its run of hash 0: found scanning back
        m.put(0, "z");
        m.put("", "e");
        assertEquals(0, m.indexOfKey(null));
        assertEquals("n", m.remove(null));
        assertEquals("e", m.get(""));
    }

    @Test
    public void pooledArraysAreNeverSharedBetweenLiveMaps() {
        SimpleArrayMap<Integer, Integer> a = new SimpleArrayMap<>(), b2 = new SimpleArrayMap<>(), c = new SimpleArrayMap<>(), e = new SimpleArrayMap<>();
        for (int i = 0; i < 5; i++) { a.put(i, i); b2.put(i, -i); } // both give a 4-array back
        // c and e each get a 4-size array on their first put, which may be one of the two just
        // handed back.
        c.put(1, 100);
        e.put(1, 200);
        a.clear(); // an 8-array back to its pool
        // f grows to 8 on its fifth put and may take the array that a released. The checks below
        // confirm that no two live maps share storage.
        SimpleArrayMap<Integer, Integer> f = new SimpleArrayMap<>();
        for (int i = 0; i < 6; i++) f.put(i, 1000 + i);
        assertEquals(Integer.valueOf(100), c.get(1));
        assertEquals(Integer.valueOf(200), e.get(1));
        assertEquals(Integer.valueOf(-4), b2.get(4));
        assertEquals(Integer.valueOf(1005), f.get(5));
    }

    @Test
    public void equalsAndHashCodeFollowTheMapContract() {
        SimpleArrayMap<String, Integer> m = new SimpleArrayMap<>();
        m.put("x", null);
        m.put("y", 1);
        m.put(null, 2);
        Map<String, Integer> h = new HashMap<>();
        h.put(null, 2);
        h.put("y", 1);
        h.put("x", null);
        // Both sides hold a null key and a null value, so equality must treat null as a real key
        // and a real value.
        assertTrue(m.equals(h));
        assertEquals(h.hashCode(), m.hashCode());
        SimpleArrayMap<String, Integer> same = new SimpleArrayMap<>();
        same.put(null, 2);
        same.put("y", 1);
        same.put("x", null);
        assertTrue(m.equals(same));
        assertEquals(same.hashCode(), m.hashCode());

        h.remove("x");
        h.put("z", null); // null value under another key is no match
        assertFalse(m.equals(h));
        same.put("y", 3);
        // Same keys but a different value under "y" is unequal.
        assertFalse(m.equals(same));
        same.remove("y");
        assertFalse(m.equals(same));
        assertFalse(m.equals("{x=null}"));
        Map<Integer, Integer> tree = new TreeMap<>();
        tree.put(1, 1);
        tree.put(2, 2);
        tree.put(3, 3);
        assertFalse(m.equals(tree)); // null key: NullPointerException counts as unequal
        m.remove(null);
        tree.remove(3);
        assertFalse(m.equals(tree)); // String keys: ClassCastException counts as unequal
    }

    @Test
    public void toStringListsEntriesInHashOrder() {
        SimpleArrayMap<Object, Object> m = new SimpleArrayMap<>();
        assertEquals("{}", m.toString());
        m.put(2, "two");
        m.put(null, null);
        // The map becomes its own key, with its hash at that moment. setValueAt below also stores
        // it as a value, and toString prints it as (this Map) instead of recursing.
        m.put(m, 1);
        m.setValueAt(m.indexOfKey(2), m);
        // hashes: null 0, 2, then the map's own hash when it was put
        assertEquals("{null=null, 2=(this Map), (this Map)=1}", m.toString());
    }
}
