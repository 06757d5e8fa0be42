package android.support.v4.d;

import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * Entries are kept in two parallel arrays. f[i] holds the hash of entry i in the order the search
 * expects, and g holds its key at 2*i and its value at 2*i+1. Nothing is synchronized; a change to
 * h seen in the middle of a call is reported as ConcurrentModificationException.
 */
public class d<K, V> {
    // pool of reusable arrays for a capacity of 4
    static Object[] b_3;
    /**
     * Pooled arrays form a linked list. Slot 0 of each pooled array points to the next one and
     * slot 1 holds its hash array. c counts the list and is capped at 10.
     */
    static int c = 0;
    // pool of reusable arrays for a capacity of 8
    static Object[] d;
    /**
     * Same scheme as c, for the capacity-8 pool.
     */
    static int e = 0;
    // sorted key hashes
    int[] f;
    // keys and values, interleaved
    Object[] g;
    /**
     * Number of entries in use. f and g may be longer than this.
     */
    int h;

    public d() {
        this.f = b.a;
        this.g = b.c;
        this.h = 0;
    }

    /**
     * A negative result means the hash is absent. An index that falls off the arrays is taken as a
     * sign that the map changed under the caller.
     */
    private static int a(int[] hashes, int size, int hash) {
        try {
            return b.a(hashes, size, hash);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Only arrays whose hash array has length exactly 4 or 8 are pooled, and only while that pool
     * holds fewer than 10. Other sizes are dropped. Slots 2 through 2*size-1 are cleared so a
     * pooled array does not keep keys or values alive; slots 0 and 1 are reused for the list link.
     */
    private static void a(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            synchronized (a.class) {
                if (e < 10) {
                    array[0] = d;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    d = array;
                    e++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (a.class) {
                if (c < 10) {
                    array[0] = b_3;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    b_3 = array;
                    c++;
                }
            }
        }
    }

    /**
     * Installs new, uncopied arrays of the given capacity into f and g, reusing a pooled pair for
     * 4 or 8. The caller must hold the old arrays before calling. The link slots of a pooled array
     * are nulled before it is used.
     */
    private void e(int size) {
        if (size == 8) {
            synchronized (a.class) {
                if (d != null) {
                    Object[] array = d;
                    g = array;
                    d = (Object[]) array[0];
                    f = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    e--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (a.class) {
                if (b_3 != null) {
                    Object[] array = b_3;
                    g = array;
                    b_3 = (Object[]) array[0];
                    f = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    c--;
                    return;
                }
            }
        }
        f = new int[size];
        g = new Object[size << 1];
    }

    /**
     * Looks up the null key, which is stored with hash 0. Several keys can share hash 0, so the
     * whole run of equal hashes is scanned in both directions. A miss returns ~end, one past the
     * run, so new keys go after existing keys with the same hash. For example, with f = [0, 0, 5]
     * and no null key, the result is ~2 = -3.
     */
    int a() {
        int size = this.h;
        if (size == 0) {
            return -1;
        }
        int index = a(this.f, size, 0);
        if (index < 0) {
            return index;
        }
        if (this.g[index << 1] == null) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && this.f[end] == 0; end++) {
            if (this.g[end << 1] == null) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && this.f[i] == 0; i--) {
            if (this.g[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    public int a(Object key) {
        if (key == null) {
            return a();
        }
        return a(key, key.hashCode());
    }

    /**
     * Same search for a non-null key, comparing with equals within the run of entries whose hash
     * equals the given hash.
     */
    int a(Object key, int hash) {
        int size = this.h;
        if (size == 0) {
            return -1;
        }
        int index = a(this.f, size, hash);
        if (index < 0 || key.equals(this.g[index << 1])) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && this.f[end] == hash; end++) {
            if (key.equals(this.g[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && this.f[i] == hash; i--) {
            if (key.equals(this.g[i << 1])) {
                return i;
            }
        }
        return ~end;
    }

    public V a(int index, V value) {
        int i = (index << 1) + 1;
        Object[] array = this.g;
        Object old = array[i];
        array[i] = value;
        return (V) old;
    }

    /**
     * Grows only when the current capacity is below minimumCapacity. The first size entries are
     * copied and the old arrays are offered to the pool.
     */
    public void a(int minimumCapacity) {
        int size = this.h;
        int[] oldHashes = this.f;
        if (oldHashes.length < minimumCapacity) {
            Object[] oldArray = this.g;
            e(minimumCapacity);
            if (this.h > 0) {
                System.arraycopy(oldHashes, 0, this.f, 0, size);
                System.arraycopy(oldArray, 0, this.g, 0, size << 1);
            }
            a(oldHashes, oldArray, size);
        }
        if (this.h != size) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Linear scan of the value slots (odd indices of g). Returns the entry index or -1.
     */
    int b(Object value) {
        int i;
        int end = this.h * 2;
        Object[] objArr = this.g;
        if (value == null) {
            i = 1;
            while (i < end) {
                if (objArr[i] == null) {
                    return i >> 1;
                }
                i += 2;
            }
        } else {
            i = 1;
            while (i < end) {
                if (value.equals(objArr[i])) {
                    return i >> 1;
                }
                i += 2;
            }
        }
        return -1;
    }

    public K b(int index) {
        return (K) this.g[index << 1];
    }

    public V c(int index) {
        return (V) this.g[(index << 1) + 1];
    }

    public void clear() {
        int size = this.h;
        if (size > 0) {
            int[] iArr = this.f;
            Object[] objArr = this.g;
            // Fields are reset before the old arrays are pooled, so the map never refers to an
            // array that is in the pool.
            this.f = b.a;
            this.g = b.c;
            this.h = 0;
            a(iArr, objArr, size);
        }
        if (this.h > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean containsKey(Object key) {
        return a(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return b(value) >= 0;
    }

    /**
     * Removes entry index and returns its value. It shrinks when capacity exceeds 8 and size is
     * below a third of it. The new capacity is 1.5 times size, or 8 when size is at most 8; for
     * example, capacity 30 with size 9 gives 13. Otherwise the entries are shifted down in place.
     */
    public V d(int index) {
        Object[] array = this.g;
        int keyIndex = index << 1;
        Object obj = array[keyIndex + 1];
        int size = this.h;
        int newSize;
        if (size <= 1) {
            a(this.f, array, size);
            this.f = b.a;
            this.g = b.c;
            newSize = 0;
        } else {
            newSize = size - 1;
            int[] hashes = this.f;
            if (hashes.length > 8 && size < hashes.length / 3) {
                int allocSize = size > 8 ? size + (size >> 1) : 8;
                int[] oldHashes = this.f;
                Object[] oldArray = this.g;
                e(allocSize);
                if (size != this.h) {
                    throw new ConcurrentModificationException();
                }
                if (index > 0) {
                    System.arraycopy(oldHashes, 0, this.f, 0, index);
                    System.arraycopy(oldArray, 0, this.g, 0, keyIndex);
                }
                if (index < newSize) {
                    System.arraycopy(oldHashes, index + 1, this.f, index, newSize - index);
                    System.arraycopy(oldArray, (index + 1) << 1, this.g, keyIndex, (newSize - index) << 1);
                }
            } else {
                if (index < newSize) {
                    System.arraycopy(this.f, index + 1, this.f, index, newSize - index);
                    System.arraycopy(this.g, (index + 1) << 1, this.g, keyIndex, (newSize - index) << 1);
                }
                // The vacated last slot is nulled so it does not hold on to its key or value.
                this.g[newSize << 1] = null;
                this.g[(newSize << 1) + 1] = null;
            }
        }
        if (size != this.h) {
            throw new ConcurrentModificationException();
        }
        this.h = newSize;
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
        if (object instanceof d) {
            d dVar = (d) object;
            if (size() != dVar.size()) {
                return false;
            }
            index = 0;
            try {
                while (index < this.h) {
                    K keyAt = b(index);
                    valueAt = c(index);
                    Object obj = dVar.get(keyAt);
                    if (valueAt == null) {
                        if (obj != null || !dVar.containsKey(keyAt)) {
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
                while (index < this.h) {
                    K keyAt = b(index);
                    valueAt = c(index);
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
        int index = a(key);
        return index >= 0 ? (V) this.g[(index << 1) + 1] : null;
    }

    /**
     * Sum over entries of (value hash XOR key hash). The stored hash is the key's hashCode, or 0
     * for null, so this matches the Map.hashCode rule.
     */
    @Override
    public int hashCode() {
        int[] iArr = this.f;
        Object[] objArr = this.g;
        int size = this.h;
        int valueIndex = 1;
        int i = 0;
        int result = 0;
        while (i < size) {
            Object obj = objArr[valueIndex];
            result += (obj == null ? 0 : obj.hashCode()) ^ iArr[i];
            i++;
            valueIndex += 2;
        }
        return result;
    }

    public boolean isEmpty() {
        return this.h <= 0;
    }

    /**
     * An existing key only has its value replaced. Growth happens when size reaches capacity:
     * below 4 it grows to 4, below 8 to 8, and otherwise to 1.5 times; for example, size 12 grows
     * to 18.
     */
    public V put(K key, V value) {
        int index;
        int hashCode;
        int size = this.h;
        if (key == null) {
            index = a();
            hashCode = 0;
        } else {
            hashCode = key.hashCode();
            index = a((Object) key, hashCode);
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object obj = this.g[valueIndex];
            this.g[valueIndex] = value;
            return (V) obj;
        }
        index = ~index;
        if (size >= this.f.length) {
            int newSize = 4;
            if (size >= 8) {
                newSize = size + (size >> 1);
            } else if (size >= 4) {
                newSize = 8;
            }
            int[] iArr = this.f;
            Object[] objArr = this.g;
            e(newSize);
            if (size != this.h) {
                throw new ConcurrentModificationException();
            }
            if (this.f.length > 0) {
                System.arraycopy(iArr, 0, this.f, 0, iArr.length);
                System.arraycopy(objArr, 0, this.g, 0, objArr.length);
            }
            a(iArr, objArr, size);
        }
        // Shift later entries up one slot to open the insertion point.
        if (index < size) {
            System.arraycopy(this.f, index, this.f, index + 1, size - index);
            System.arraycopy(this.g, index << 1, this.g, (index + 1) << 1, (this.h - index) << 1);
        }
        // If size changed during the call or the index is past capacity, nothing is written and
        // the call throws.
        if (size == this.h && index < this.f.length) {
            this.f[index] = hashCode;
            this.g[index << 1] = key;
            this.g[(index << 1) + 1] = value;
            this.h = size + 1;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    public V remove(Object key) {
        int index = a(key);
        if (index >= 0) {
            return d(index);
        }
        return null;
    }

    public int size() {
        return this.h;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Buffer starts at an estimated 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.h * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.h; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object keyAt = b(i);
            // A map holding itself as key or value prints a marker to avoid endless recursion.
            if (keyAt != this) {
                stringBuilder.append(keyAt);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object valueAt = c(i);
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
