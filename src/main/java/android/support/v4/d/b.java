package android.support.v4.d;

/**
 * Array helpers of d.
 */
class b {
    static final int[] a = new int[0];
    static final Object[] c = new Object[0];

    /**
     * Binary search over the first size sorted hashes: the index of hash, or ~insertionPoint when
     * it is absent.
     */
    static int a(int[] hashes, int size, int hash) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = hashes[mid];
            if (midVal < hash) {
                lo = mid + 1;
            } else if (midVal > hash) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
