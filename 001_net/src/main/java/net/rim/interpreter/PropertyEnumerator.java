package net.rim.interpreter;

import java.util.Vector;

class PropertyEnumerator extends ScriptObject
{
    private Vector items = new Vector();
    private int position, size2;

    PropertyEnumerator(ScriptObject obj)
    {
        // The keys are copied once here, so keys added or removed later are not seen.
        obj.collectKeys(items);
        size2 = items.size();
        position = 0;
    }

    boolean hasNext()
    {
        return position < size2;
    }

    Object next()
    {
        // Does no bounds check, so call hasNext first.
        return items.elementAt(position++);
    }
}
