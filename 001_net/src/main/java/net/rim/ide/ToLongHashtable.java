/*
 * Keeps object keys with long values in parallel key, hash and value arrays addressed by double
 * hashing. findIndex is the one place that locates a slot; containsKey, get, remove and put act on
 * the index it returns. put first calls rehash when one more live key would exceed 75 percent of
 * capacity. Removal leaves the marker object in the key slot so probe chains survive, and rehash
 * rebuilds the table from live keys only.
 */
package net.rim.ide;

import java.util.Enumeration;

/**
 * This class implements a key-value mapping whose keys are Objects and whose values are longs.
 * Empty slots hold null; removed entries are overwritten with an arbitrarily allocated marker object
 * so that probing continues past them.
 */
public class ToLongHashtable
{
    /**
     * A null entry has never held a key; an entry equal to emptyMarker held one that was removed.
     */
    private Object[] keys;
    /**
     * Stored with each key at put so probes compare ints before calling equals.
     */
    private int[] hashes;
    private long[] values;
    /**
     * Fresh per table and tested by reference, so it cannot collide with a caller key.
     */
    private Object emptyMarker;
    /**
     * Live keys only, as returned by size.
     */
    private int count;
    private static final int LOAD_FACTOR_PERCENT = 75;
    /**
     * Recomputed on each rehash as capacity * 75 / 100, rounded down.
     */
    private int threshold;

    public ToLongHashtable(final int initialCapacity) throws IllegalArgumentException {
        if (initialCapacity < 0) throw new IllegalArgumentException();
        // Negative capacities are rejected above, and zero is raised to 1 so the modulus in
        // findIndex is never zero.
        final int initialCap = (initialCapacity < 1) ? 1 : initialCapacity;

        keys = new Object[initialCap];
        hashes = new int[initialCap];
        values = new long[initialCap];
        emptyMarker = new Object();
        // With the default capacity of 16 this is 12, so the 13th new key triggers growth.
        threshold = initialCap * LOAD_FACTOR_PERCENT / 100;
    }

    public ToLongHashtable() {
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

    public synchronized LongEnumeration elements() {
        return new HashtableLongEnumerator(values, keys, emptyMarker);
    }

    /**
     * Checks every slot and filters on the key, because nothing indexes the values.
     */
    public synchronized boolean contains(final long value) {
        final Object empty = this.emptyMarker;
        final Object[] keys = this.keys;
        final long[] values = this.values;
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

    public synchronized long remove(final Object key) {
        final int index = findIndex(hashes, keys, emptyMarker, key);
        if (keys[index] != null &&
                (keys[index] != emptyMarker)) {
            final long result = values[index];
            // A tombstone instead of null: nulling would cut off keys stored further along the
            // same probe sequence.
            keys[index] = emptyMarker;
            count--;
            return result;
        }
        // -1 doubles as not found, so a stored -1 needs containsKey to tell the cases apart.
        return -1L;
    }

    public synchronized void clear() {
        // Values and cached hashes are left in place; with null keys they are never read.
        for (int i = keys.length; --i >= 0;)
            keys[i] = null;
        count = 0;
    }

    public synchronized long get(final Object key) {
        final int index = findIndex(hashes, keys, emptyMarker, key);
        // Like remove, a missing key yields -1.
        if (keys[index] != null &&
                (keys[index] != emptyMarker)) {
            return values[index];
        }
        return -1L;
    }

    protected void rehash() {
        final Object[] keys = this.keys;
        final int len = keys.length;
        // Example: a 1-slot table becomes 3, then 7, then 15.
        final int newlen = (len << 1) + 1;

        final long[] values = this.values;
        final int[] hashes = this.hashes;

        final int[] newhash = new int[newlen];
        final Object[] newkey = new Object[newlen];
        final long[] newvalue = new long[newlen];
        final Object empty = this.emptyMarker;

        // Old key entries are nulled as they move. Removed markers are skipped, so the new table
        // starts with none.
        for (int i = len; --i >= 0;) {
            if (keys[i] != null &&
                    (keys[i] != empty)) {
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

    public synchronized long put(final Object key, final long value) {
        // Happens before the lookup, even when the key already exists.
        if (count + 1 > threshold)
            rehash();
        // A null key fails with NullPointerException inside findIndex, before anything is written.
        final int index = findIndex(hashes, keys, emptyMarker, key);
        final long result;
        if ((keys[index] == null) ||
                (keys[index] == emptyMarker)) {
            result = -1L;
            // Only a new key, landing in a null or removed slot, raises the count.
            count++;
        }
        else {
            result = values[index];
        }

        keys[index] = key;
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
        // Example with modulus 16 and hash code 5: start 5, step 11, probing 5, 0, 11, 6, 1 and so
        // on. Since 11 and 16 share no factor, one cycle reaches every slot.
        int h1 = (hashcode & 0x7FFFFFFF) % modulus;
        final int h2 = ((hashcode << 1) + 1);
        int h = h1;
        int foundgap = -1;
        int count = 0;

        do {
            do {
                if (keys[h] == null) {
                    // Stopping at the first never-used slot is what makes tombstones necessary.
                    return (foundgap != -1) ? foundgap : h;
                }
                if (keys[h] != (empty)) {
                    if (hashes[h] == hashcode && keys[h].equals(key)) {
                        return h;
                    }
                }
                else if (foundgap == -1) {
                    // Remembered, but probing continues because the key may still sit later in the
                    // chain.
                    foundgap = h;
                }
                h = (h + (h2)) % modulus;
                // Corrects the negative remainder left when the step overflowed to a negative
                // value.
                if (h < 0) h += modulus;
                ++count;
            } while (h != h1);
            // Starts a new cycle one slot over, covering slots the previous cycle skipped.
            h1 = (h1 + 1) % modulus;
            h = h1;
        } while (count < modulus);
        // Reached only after modulus probes without meeting a null slot. It returns the first
        // removed slot, or -1 if none was seen.
        return foundgap;
    }
}
