package net.rim.ide;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements a simple, low-overhead enumerator for the non-null elements of
 * an array. Elements in the array could be modified while they are being
 * enumerated.
 */
public class ObjectEnumerator implements Enumeration
{
    /**
     * The elements to enumerate.
     */
    protected Object[] elements;

    /**
     * The index of the next element to be enumerated.
     */
    protected int index;

    /**
     * The public constructor for ObjectEnumerator
     *
     * @param elements
     *            the array of elements to enumerate.
     */
    public ObjectEnumerator(Object[] elements)
    {
        setElements(elements);
    }

    /**
     * Assigns the given array of elements to this enumerator and resets the
     * enumerator to the beginning of the list of elements.
     *
     * @param elements
     *            the array of elements to enumerate.
     */
    protected void setElements(Object[] elements)
    {
        // A null array is rejected here, so findNextElement can read elements.length without a
        // null check.
        if (elements == null)
        {
            throw new NullPointerException();
        }
        this.elements = elements;

        // We haven't enumerated anything just yet.
        index = 0;
    }

    /*
     * Finds the next non-null element and returns true if there still exists
     * such an element.
     *
     * The array is checked again on every call, so modifications made while
     * enumerating are seen the next time this function is called.
     */
    protected boolean findNextElement()
    {
        // Scanning starts at index, which still points at the element found by the last call, so
        // calling hasMoreElements twice in a row skips nothing.
        int i = index;

        int len = elements.length;

        for (; i < len; ++i)
        {
            if (elements[i] != null)
            {
                /*
                 * We found the next enumerated element in the array. Save the
                 * position of this element in the array.
                 */
                index = i;
                return true;
            }
        }

        /*
         * We are done enumerating the elements in the array.
         */
        index = i;
        return false;
    }

    /**
     * Tests whether this enumerator has more elements.
     *
     * @return true if this enumerator has more elements, else false.
     */
    public boolean hasMoreElements()
    {
        return findNextElement();
    }

    /**
     * Returns the next element of this enumerator.
     *
     * @return The next element of this enumerator.
     */
    public Object nextElement()
    {
        // The array is scanned again here, so an element set to null after hasMoreElements
        // returned true is skipped; if no non-null element remains, this throws.
        if (findNextElement())
        {
            // The post-increment moves index past the returned element, so the next scan starts
            // after it.
            return elements[index++];
        }
        else
        {
            throw new NoSuchElementException("Enumerator");
        }
    }
}
