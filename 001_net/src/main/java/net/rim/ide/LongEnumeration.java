package net.rim.ide;

/**
 * An Enumeration of long values, as ToLongHashtable.elements returns.
 */
public interface LongEnumeration {
    boolean hasMoreElements();

    /**
     * Returns a primitive long, so values are not boxed.
     */
    long nextElement();
}
