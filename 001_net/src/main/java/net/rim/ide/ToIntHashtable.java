/*
 * Maps object keys to int values in one open-addressed table made of three parallel arrays, where
 * slot i holds a key, its cached hash code and its value. Every lookup, insert and removal goes
 * through findIndex, which probes by double hashing. During probing a null key means a never-used
 * slot and the marker object means a removed one. put grows the arrays through rehash once the
 * live count would pass 75 percent of capacity, and rehash drops removed slots. The public methods
 * that touch the arrays are synchronized on the table.
 */
package net.rim.ide;

import java.util.Enumeration;

/**
 * This class implements a key-value mapping whose keys are Objects and whose values are ints.
 * Empty slots hold null; removed entries are overwritten with an arbitrarily allocated marker object
 * so that probing continues past them.
 */
public class ToIntHashtable
{
    /**
     * Parallel with hashes and values. A slot is live only when its key is neither null nor
     * emptyMarker, the test every reader below repeats.
     */
    private Object[] keys;
    /**
     * Caches key.hashCode() per slot so findIndex calls equals only when the hashes match.
     */
    private int[] hashes;
    private int[] values;
    /**
     * Compared by identity only, so no caller key can ever equal it; each table allocates its own.
     */
    private Object emptyMarker;
    /**
     * Counts live keys only. Removed-marker slots are excluded, so they never push the table
     * toward a rehash.
     */
    private int count;
    private static final int LOAD_FACTOR_PERCENT = 75;
    /**
     * Live-key limit for the current capacity: capacity * 75 / 100 with integer division, e.g. 16
     * gives 12 and 33 gives 24.
     */
    private int threshold;

    public ToIntHashtable(final int initialCapacity) throws IllegalArgumentException {
        if (initialCapacity < 0) throw new IllegalArgumentException();
        // A requested capacity of 0 becomes 1, whose threshold is 0, so the first put rehashes to
        // 3 slots.
        final int initialCap = (initialCapacity < 1) ? 1 : initialCapacity;

        keys = new Object[initialCap];
        hashes = new int[initialCap];
        values = new int[initialCap];
        emptyMarker = new Object();
        threshold = initialCap * LOAD_FACTOR_PERCENT / 100;
    }

    public ToIntHashtable() {
        this(16);
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public synchronized Enumeration keys() {
        return new HashtableObjectEnumerator(keys, emptyMarker);
    }

    public synchronized IntEnumeration elements() {
        return new HashtableIntEnumerator(values, keys, emptyMarker);
    }

    /**
     * Scans every slot from the end, so the cost grows with capacity rather than with size.
     */
    public synchronized boolean contains(final int value) {
        final Object empty = this.emptyMarker;
        final Object[] keys = this.keys;
        final int[] values = this.values;
        int len = values.length;
        for (; ; ) {
            if (--len < 0)
                return false;
            if (keys[len] != null &&
                    (keys[len] != empty) &&
                    (values[len] == value))
                return true;
        }
    }

    public synchronized boolean containsKey(final Object key) {
        final int index = findIndex(hashes, keys, emptyMarker, key);
        return keys[index] != null &&
                (keys[index] != emptyMarker);
    }

    public synchronized int remove(final Object key) {
        final int index = findIndex(hashes, keys, emptyMarker, key);
        if (keys[index] != null &&
                (keys[index] != emptyMarker)) {
            final int result = values[index];
            // Writing the marker instead of null keeps later keys reachable when their probe chain
            // passed through this slot.
            keys[index] = emptyMarker;
            count--;
            return result;
        }
        // A stored value of -1 also comes back as -1, so containsKey is needed to tell a miss from
        // a hit.
        return -1;
    }

    public synchronized void clear() {
        // Only keys are nulled; stale hashes and values stay but are never read, and capacity and
        // threshold are kept.
        for (int i = keys.length; --i >= 0;)
            keys[i] = null;
        count = 0;
    }

    public synchronized int get(final Object key) {
        final int index = findIndex(hashes, keys, emptyMarker, key);
        // Missing keys and removed keys both read as -1, the same value remove reports.
        return ((keys[index] != null &&
                (keys[index] != emptyMarker)) ? values[index] : -1);
    }

    protected void rehash() {
        final Object[] keys = this.keys;
        final int len = keys.length;
        // Capacity grows to 2n+1: 16 becomes 33, then 67.
        final int newlen = (len << 1) + 1;

        final int[] values = this.values;
        final int[] hashes = this.hashes;

        final int[] newhash = new int[newlen];
        final Object[] newkey = new Object[newlen];
        final int[] newvalue = new int[newlen];
        final Object empty = this.emptyMarker;

        for (int i = len; --i >= 0;) {
            if (keys[i] != null &&
                    (keys[i] != empty)) {
                // Each live key is reinserted by probing the new arrays, because its slot depends
                // on the modulus. Removed-marker slots are not copied.
                final int index = findIndex(newhash, newkey, empty, keys[i]);
                newhash[index] = hashes[i];
                newkey[index] = keys[i];
                newvalue[index] = values[i];
                keys[i] = null;
            }
        }

        this.keys = newkey;
        this.hashes = newhash;
        this.values = newvalue;
        this.threshold = newlen * LOAD_FACTOR_PERCENT / 100;
    }

    public synchronized int put(final Object key, final int value) {
        // Checked before the key is looked up, so a put that only replaces a value can still grow
        // the table. Example: with 12 live keys in 16 slots, count+1 = 13 > 12, so the table
        // becomes 33 slots first.
        if (count + 1 > threshold)
            rehash();
        final int index = findIndex(hashes, keys, emptyMarker, key);
        final int result;
        if ((keys[index] == null) ||
                (keys[index] == emptyMarker)) {
            // -1 signals a new key; a returned previous value of -1 looks the same.
            result = -1;
            count++;
        }
        else {
            result = values[index];
        }

        keys[index] = key;
        // Kept in step with keys because findIndex compares cached hashes before calling equals.
        hashes[index] = key.hashCode();
        values[index] = value;
        return result;
    }

    /**
     * Find the slot for the key: the slot holding the key if it is present; otherwise the first removed-entry
     * slot met while probing, or else the empty slot that ended the probe.
     * If no slot is available, -1 is returned.
     */
    private static int findIndex(final int[] hashes, final Object[] keys, final Object empty, final Object key) {
        final int hashcode = key.hashCode();
        final int modulus = keys.length;
        // Masking the sign bit keeps the start index non-negative.
        int h1 = (hashcode & 0x7FFFFFFF) % modulus;
        final int h2 = ((hashcode << 1) + 1);
        int h = h1;
        int foundgap = -1;
        int count = 0;

        do {
            do {
                if (keys[h] == null) {
                    // A null slot ends the chain, so the key is absent. The first removed slot
                    // seen is preferred so an insert reuses it.
                    return (foundgap != -1) ? foundgap : h;
                }
                if (keys[h] != (empty)) {
                    if (hashes[h] == hashcode && keys[h].equals(key)) {
                        return h;
                    }
                }
                else if (foundgap == -1) {
                    foundgap = h;
                }
                h = (h + (h2)) % modulus;
                // The odd step can overflow to a negative number, and Java's % then gives a
                // negative remainder, so it is shifted back into range.
                if (h < 0) h += modulus;
                ++count;
            } while (h != h1);
            h1 = (h1 + 1) % modulus;
            h = h1;
        } while (count < modulus);
        return foundgap;
    }
}
