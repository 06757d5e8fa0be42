package android.support.v4.d;

/**
 * Used by d only as the lock of its shared array pools.
 */
class a {
}
