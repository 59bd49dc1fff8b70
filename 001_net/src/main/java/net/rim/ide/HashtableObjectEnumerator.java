package net.rim.ide;

/**
 * Walks the keys of a ToIntHashtable or ToLongHashtable, skipping empty slots and slots holding the
 * removed-entry marker.
 */
final class HashtableObjectEnumerator extends ObjectEnumerator {
    private Object emptyValue;

    HashtableObjectEnumerator(Object[] keys, Object empty) {
        super(keys);
        emptyValue = empty;
    }

    protected boolean findNextElement() {
        while (super.findNextElement()) {
            // Compared by identity: only the marker object itself is skipped.
            if (elements[index] != emptyValue)
                return true;
            // Step past the marker, so the next search starts after it.
            index++;
        }
        return false;
    }
}
