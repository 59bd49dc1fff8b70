/*
 * Wraps a boolean primitive as a script object whose prototype is the current global's Boolean
 * prototype; booleanValue returns the stored value unchanged.
 */
package net.rim.interpreter;

/**
 * This object is an object-wrapper for boolean primitives.
 */
public class BooleanObject extends ScriptObject
{

    private boolean value;

    BooleanObject(boolean b, boolean nullPrototypeOK)
    {
        super("Boolean", ScriptGlobal.current().booleanPrototype, nullPrototypeOK);
        value = b;
    }
    
    public BooleanObject(boolean b)
    {
        super("Boolean", ScriptGlobal.current().booleanPrototype);
        value = b;
    }

    public boolean booleanValue()
    {
        return value;
    }
}
