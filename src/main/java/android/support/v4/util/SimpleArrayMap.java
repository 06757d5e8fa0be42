/*
 * Implements a map over two arrays kept sorted by key hash. Lookups binary-search mHashes, then
 * scan the run of equal hashes comparing keys in mArray. put and removeAt shift entries with
 * System.arraycopy and resize through allocArrays and freeArrays. Those two methods share static
 * pools of capacity-4 and capacity-8 arrays across all instances, guarded by a lock on
 * ArrayMap.class. Mutating methods record mSize on entry and compare it again after resizing or
 * copying, throwing ConcurrentModificationException on a mismatch. equals and hashCode follow the
 * java.util.Map rules, so an instance can compare equal to any Map.
 */
package android.support.v4.util;

import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * Entries are kept in two parallel arrays. mHashes[i] holds the hash of entry i in the order the
 * search expects, and mArray holds its key at 2*i and its value at 2*i+1. Nothing is synchronized;
 * a change to mSize seen in the middle of a call is reported as ConcurrentModificationException.
 */
public class SimpleArrayMap<K, V> {
    // pool of reusable arrays for a capacity of 4
    static Object[] mBaseCache;
    /**
     * Pooled arrays form a linked list. Slot 0 of each pooled array points to the next one and
     * slot 1 holds its hash array. mBaseCacheSize counts the list and is capped at 10.
     */
    static int mBaseCacheSize = 0;
    // pool of reusable arrays for a capacity of 8
    static Object[] mTwiceBaseCache;
    /**
     * Same scheme as mBaseCacheSize, for the capacity-8 pool.
     */
    static int mTwiceBaseCacheSize = 0;
    // sorted key hashes
    int[] mHashes;
    // keys and values, interleaved
    Object[] mArray;
    /**
     * Number of entries in use. mHashes and mArray may be longer than this.
     */
    int mSize;

    public SimpleArrayMap() {
        // Starts with the shared empty arrays, so capacity is 0 and the first put grows to 4
        // through allocArrays, where a pooled pair may be reused.
        this.mHashes = ContainerHelpers.EMPTY_INTS;
        this.mArray = ContainerHelpers.EMPTY_OBJECTS;
        this.mSize = 0;
    }

    /**
     * A negative result means the hash is absent. An index that falls off the arrays is taken as a
     * sign that the map changed under the caller.
     */
    private static int binarySearchHashes(int[] hashes, int size, int hash) {
        try {
            // size, not hashes.length, bounds the search, because slots past mSize are not part of
            // the sorted run.
            return ContainerHelpers.binarySearch(hashes, size, hash);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Only arrays whose hash array has length exactly 4 or 8 are pooled, and only while that pool
     * holds fewer than 10. Other sizes are dropped. Slots 2 through 2*size-1 are cleared so a
     * pooled array does not keep keys or values alive; slots 0 and 1 are reused for the list link.
     */
    private static void freeArrays(int[] hashes, Object[] array, int size) {
        // The pool is chosen from hashes.length, the capacity, not from size, so a map holding 3
        // entries in a capacity-4 array still returns it to the base pool.
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (mTwiceBaseCacheSize < 10) {
                    array[0] = mTwiceBaseCache;
                    array[1] = hashes;
                    // i starts at the last used value slot: size 3 clears slots 5 down to 2. With
                    // size 1 the loop clears nothing, since the only entry sits in slots 0 and 1,
                    // which the link overwrites.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    mTwiceBaseCache = array;
                    mTwiceBaseCacheSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (mBaseCacheSize < 10) {
                    array[0] = mBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    mBaseCache = array;
                    mBaseCacheSize++;
                }
            }
        }
    }

    /**
     * Installs new, uncopied arrays of the given capacity into mHashes and mArray, reusing a pooled
     * pair for 4 or 8. The caller must hold the old arrays before calling. The link slots of a pooled array
     * are nulled before it is used.
     */
    private void allocArrays(int size) {
        // Only the exact sizes 4 and 8 can come from a pool; an empty pool, or any other size,
        // falls through to fresh arrays at the end.
        if (size == 8) {
            synchronized (ArrayMap.class) {
                if (mTwiceBaseCache != null) {
                    Object[] array = mTwiceBaseCache;
                    mArray = array;
                    // The head is unlinked by following its slot 0 before the link slots are
                    // cleared, so the next pooled array becomes the new head.
                    mTwiceBaseCache = (Object[]) array[0];
                    mHashes = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    mTwiceBaseCacheSize--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (ArrayMap.class) {
                if (mBaseCache != null) {
                    Object[] array = mBaseCache;
                    mArray = array;
                    mBaseCache = (Object[]) array[0];
                    mHashes = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    mBaseCacheSize--;
                    return;
                }
            }
        }
        // Fresh arrays start zero- and null-filled, and mArray is twice as long so each hash has a
        // key slot and a value slot.
        mHashes = new int[size];
        mArray = new Object[size << 1];
    }

    /**
     * Looks up the null key, which is stored with hash 0. Several keys can share hash 0, so the
     * whole run of equal hashes is scanned in both directions. A miss returns ~end, one past the
     * run, so new keys go after existing keys with the same hash. For example, with mHashes = [0, 0, 5]
     * and no null key, the result is ~2 = -3.
     */
    int indexOfNull() {
        int size = this.mSize;
        if (size == 0) {
            return -1;
        }
        int index = binarySearchHashes(this.mHashes, size, 0);
        if (index < 0) {
            return index;
        }
        if (this.mArray[index << 1] == null) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && this.mHashes[end] == 0; end++) {
            if (this.mArray[end << 1] == null) {
                return end;
            }
        }
        // The binary search can land anywhere inside a run of equal hashes, so entries before
        // index must be checked as well as those after it.
        for (int i = index - 1; i >= 0 && this.mHashes[i] == 0; i--) {
            if (this.mArray[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Null keys take a separate path because they have no hashCode; both paths return a negative
     * insertion point on a miss.
     */
    public int indexOfKey(Object key) {
        if (key == null) {
            return indexOfNull();
        }
        return indexOf(key, key.hashCode());
    }

    /**
     * Same search for a non-null key, comparing with equals within the run of entries whose hash
     * equals the given hash.
     */
    int indexOf(Object key, int hash) {
        int size = this.mSize;
        if (size == 0) {
            return -1;
        }
        int index = binarySearchHashes(this.mHashes, size, hash);
        // equals is called on the caller's key with the stored key as argument, so the caller's
        // key class decides what matches.
        if (index < 0 || key.equals(this.mArray[index << 1])) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && this.mHashes[end] == hash; end++) {
            if (key.equals(this.mArray[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && this.mHashes[i] == hash; i--) {
            if (key.equals(this.mArray[i << 1])) {
                return i;
            }
        }
        return ~end;
    }

    public V setValueAt(int index, V value) {
        // Entry index keeps its value at slot 2*index+1, so entry 3 is at slot 7.
        int i = (index << 1) + 1;
        Object[] array = this.mArray;
        Object old = array[i];
        array[i] = value;
        return (V) old;
    }

    /**
     * Grows only when the current capacity is below minimumCapacity. The first size entries are
     * copied and the old arrays are offered to the pool.
     */
    public void ensureCapacity(int minimumCapacity) {
        // size is captured before allocArrays so the final check can detect entries added or
        // removed by another thread during the copy.
        int size = this.mSize;
        int[] oldHashes = this.mHashes;
        // Capacity never shrinks here, and the request is not rounded: asking for 5 allocates
        // exactly 5, which neither pool will take back later.
        if (oldHashes.length < minimumCapacity) {
            Object[] oldArray = this.mArray;
            allocArrays(minimumCapacity);
            if (this.mSize > 0) {
                System.arraycopy(oldHashes, 0, this.mHashes, 0, size);
                System.arraycopy(oldArray, 0, this.mArray, 0, size << 1);
            }
            freeArrays(oldHashes, oldArray, size);
        }
        if (this.mSize != size) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Linear scan of the value slots (odd indices of mArray). Returns the entry index or -1.
     */
    int indexOfValue(Object value) {
        int i;
        // Values sit at odd slots, so i steps 1, 3, 5 and i >> 1 turns slot 5 back into entry 2.
        int end = this.mSize * 2;
        Object[] array = this.mArray;
        // A null value can only be matched by identity, because null has no equals to call.
        if (value == null) {
            i = 1;
            while (i < end) {
                if (array[i] == null) {
                    return i >> 1;
                }
                i += 2;
            }
        } else {
            i = 1;
            while (i < end) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
                i += 2;
            }
        }
        return -1;
    }

    public K keyAt(int index) {
        return (K) this.mArray[index << 1];
    }

    public V valueAt(int index) {
        return (V) this.mArray[(index << 1) + 1];
    }

    public void clear() {
        int size = this.mSize;
        // An already empty map keeps its current arrays, even if ensureCapacity gave them room.
        if (size > 0) {
            int[] hashes = this.mHashes;
            Object[] array = this.mArray;
            // Fields are reset before the old arrays are pooled, so the map never refers to an
            // array that is in the pool.
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            this.mSize = 0;
            freeArrays(hashes, array, size);
        }
        // A put from another thread between the reset and this check would leave mSize positive.
        if (this.mSize > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Removes entry index and returns its value. It shrinks when capacity exceeds 8 and size is
     * below a third of it. The new capacity is 1.5 times size, or 8 when size is at most 8; for
     * example, capacity 30 with size 9 gives 13. Otherwise the entries are shifted down in place.
     */
    public V removeAt(int index) {
        Object[] array = this.mArray;
        int keyIndex = index << 1;
        Object obj = array[keyIndex + 1];
        int size = this.mSize;
        int newSize;
        // Removing the only entry hands the arrays to the pool and drops back to the shared empty
        // arrays.
        if (size <= 1) {
            freeArrays(this.mHashes, array, size);
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            newSize = 0;
        } else {
            newSize = size - 1;
            int[] hashes = this.mHashes;
            if (hashes.length > 8 && size < hashes.length / 3) {
                int allocSize = size > 8 ? size + (size >> 1) : 8;
                int[] oldHashes = this.mHashes;
                Object[] oldArray = this.mArray;
                allocArrays(allocSize);
                // The size check comes before any copying, so nothing is copied from a map that
                // changed in the meantime.
                if (size != this.mSize) {
                    throw new ConcurrentModificationException();
                }
                // Entries before index are copied to the same positions; those after it are copied
                // one slot lower, which leaves entry index out.
                if (index > 0) {
                    System.arraycopy(oldHashes, 0, this.mHashes, 0, index);
                    System.arraycopy(oldArray, 0, this.mArray, 0, keyIndex);
                }
                if (index < newSize) {
                    System.arraycopy(oldHashes, index + 1, this.mHashes, index, newSize - index);
                    System.arraycopy(oldArray, (index + 1) << 1, this.mArray, keyIndex, (newSize - index) << 1);
                }
            } else {
                // Shifting down by one overwrites entry index; when index is the last entry,
                // nothing moves.
                if (index < newSize) {
                    System.arraycopy(this.mHashes, index + 1, this.mHashes, index, newSize - index);
                    System.arraycopy(this.mArray, (index + 1) << 1, this.mArray, keyIndex, (newSize - index) << 1);
                }
                // The vacated last slot is nulled so it does not hold on to its key or value.
                this.mArray[newSize << 1] = null;
                this.mArray[(newSize << 1) + 1] = null;
            }
        }
        // mSize is lowered only after this final check, so a detected concurrent change leaves the
        // count as it was.
        if (size != this.mSize) {
            throw new ConcurrentModificationException();
        }
        this.mSize = newSize;
        return (V) obj;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        int index;
        Object valueAt;
        // Equal means the same size and every key mapping to an equal value. A null value also
        // needs containsKey, to tell it apart from a missing key. NullPointerException or
        // ClassCastException from the other map counts as not equal.
        if (object instanceof SimpleArrayMap) {
            SimpleArrayMap other = (SimpleArrayMap) object;
            // With equal sizes and unique keys, it is enough that every key of this map has an
            // equal value in the other.
            if (size() != other.size()) {
                return false;
            }
            index = 0;
            try {
                while (index < this.mSize) {
                    K keyAt = keyAt(index);
                    valueAt = valueAt(index);
                    // A typed Map may throw ClassCastException here for a key of the wrong class;
                    // the catch below turns that into false.
                    Object obj = other.get(keyAt);
                    if (valueAt == null) {
                        if (obj != null || !other.containsKey(keyAt)) {
                            return false;
                        }
                    } else if (!valueAt.equals(obj)) {
                        return false;
                    }
                    index++;
                }
                return true;
            } catch (NullPointerException ex) {
                return false;
            } catch (ClassCastException ex) {
                return false;
            }
        } else if (!(object instanceof Map)) {
            return false;
        } else {
            Map map = (Map) object;
            if (size() != map.size()) {
                return false;
            }
            index = 0;
            try {
                while (index < this.mSize) {
                    K keyAt = keyAt(index);
                    valueAt = valueAt(index);
                    Object obj = map.get(keyAt);
                    if (valueAt == null) {
                        if (obj != null || !map.containsKey(keyAt)) {
                            return false;
                        }
                    } else if (!valueAt.equals(obj)) {
                        return false;
                    }
                    index++;
                }
                return true;
            } catch (NullPointerException ex) {
                return false;
            } catch (ClassCastException ex) {
                return false;
            }
        }
    }

    public V get(Object key) {
        int index = indexOfKey(key);
        // A stored null value and a missing key both return null; containsKey tells them apart.
        return index >= 0 ? (V) this.mArray[(index << 1) + 1] : null;
    }

    /**
     * Sum over entries of (value hash XOR key hash). The stored hash is the key's hashCode, or 0
     * for null, so this matches the Map.hashCode rule.
     */
    @Override
    public int hashCode() {
        int[] hashes = this.mHashes;
        Object[] array = this.mArray;
        int size = this.mSize;
        int valueIndex = 1;
        int i = 0;
        int result = 0;
        while (i < size) {
            Object obj = array[valueIndex];
            // For example, a key hash of 7 and a value hash of 3 add 7 ^ 3 = 4 to the result.
            result += (obj == null ? 0 : obj.hashCode()) ^ hashes[i];
            i++;
            valueIndex += 2;
        }
        return result;
    }

    public boolean isEmpty() {
        return this.mSize <= 0;
    }

    /**
     * An existing key only has its value replaced. Growth happens when size reaches capacity:
     * below 4 it grows to 4, below 8 to 8, and otherwise to 1.5 times; for example, size 12 grows
     * to 18.
     */
    public V put(K key, V value) {
        int index;
        int hashCode;
        int size = this.mSize;
        // Null keys are stored with hash 0, so they sort among keys whose hashCode is 0.
        if (key == null) {
            index = indexOfNull();
            hashCode = 0;
        } else {
            hashCode = key.hashCode();
            index = indexOf(key, hashCode);
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object obj = this.mArray[valueIndex];
            this.mArray[valueIndex] = value;
            return (V) obj;
        }
        // ~index turns a miss back into the insertion point, so -3 becomes 2.
        index = ~index;
        if (size >= this.mHashes.length) {
            int newSize = 4;
            if (size >= 8) {
                newSize = size + (size >> 1);
            } else if (size >= 4) {
                newSize = 8;
            }
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            allocArrays(newSize);
            if (size != this.mSize) {
                throw new ConcurrentModificationException();
            }
            if (this.mHashes.length > 0) {
                System.arraycopy(oldHashes, 0, this.mHashes, 0, oldHashes.length);
                System.arraycopy(oldArray, 0, this.mArray, 0, oldArray.length);
            }
            // The old arrays must be pooled only after the copy, because pooling overwrites their
            // slots 0 and 1 with links and nulls the rest.
            freeArrays(oldHashes, oldArray, size);
        }
        // Shift later entries up one slot to open the insertion point.
        if (index < size) {
            System.arraycopy(this.mHashes, index, this.mHashes, index + 1, size - index);
            System.arraycopy(this.mArray, index << 1, this.mArray, (index + 1) << 1, (this.mSize - index) << 1);
        }
        // If size changed during the call or the index is past capacity, nothing is written and
        // the call throws.
        if (size == this.mSize && index < this.mHashes.length) {
            this.mHashes[index] = hashCode;
            this.mArray[index << 1] = key;
            this.mArray[(index << 1) + 1] = value;
            this.mSize = size + 1;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return removeAt(index);
        }
        return null;
    }

    public int size() {
        return this.mSize;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Buffer starts at an estimated 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.mSize * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.mSize; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object keyAt = keyAt(i);
            // A map holding itself as key or value prints a marker to avoid endless recursion.
            if (keyAt != this) {
                stringBuilder.append(keyAt);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object valueAt = valueAt(i);
            if (valueAt != this) {
                stringBuilder.append(valueAt);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
