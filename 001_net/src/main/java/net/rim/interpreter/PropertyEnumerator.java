/*
 * Fills a vector with the keys that the object collects at construction, then hands them out one
 * at a time in that order.
 */
package net.rim.interpreter;

import java.util.Vector;

class PropertyEnumerator extends ScriptObject
{
    private Vector items = new Vector();
    private int position, size;

    PropertyEnumerator(ScriptObject obj)
    {
        obj.collectKeys(items);
        size = items.size();
        position = 0;
    }

    boolean hasNext()
    {
        return position < size;
    }

    /**
     * Call hasNext first, because reading past the end makes elementAt throw.
     */
    Object next()
    {
        return items.elementAt(position++);
    }
}
