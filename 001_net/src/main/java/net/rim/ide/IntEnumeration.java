package net.rim.ide;

/**
 * An Enumeration of int values, as ToIntHashtable.elements returns.
 */
public interface IntEnumeration {
    boolean hasMoreElements();

    /**
     * Returns a primitive int, so values are not boxed.
     */
    int nextElement();
}
