/*
 * Overrides property lookup, attributes and writes so that "prototype" always gives the object
 * passed to the constructor and cannot be written. Every other name goes to HostFunction, except
 * for attributes.
 */
package net.rim.interpreter;

/** 
 * Host function that returns a fixed object as its "prototype" property.
 */
public abstract class FunctionBase extends HostFunction
{
    /**
     * Set once by the constructor and returned for each read of "prototype".
     */
    private ScriptObject prototypeObject;

    public FunctionBase(String name, ScriptObject proto)
    {
        // Without a length argument the function gets length 1.
        this(name, proto, 1);
    }

    FunctionBase(String name, ScriptObject proto, int length)
    {
        // The name is passed as both the function name and the class name.
        super(name, name, length, true);

        prototypeObject = proto;
    }

    public long getOwnValue(
        String name)
        throws ScriptException, ThrownValueSignal, ErrorSignal
    {
        if(name == "prototype")
        {
            return ValueOps.fromObject(prototypeObject);
        }

        return super.getOwnValue(name);
    }

    /**
     * Returns 1 for "prototype" and 2 for every other name, without asking the superclass.
     */
    public int getAttributes(String name)
    {
        if(name == "prototype")
        {
            return 1;
        }

        return 2;
    }

    public boolean allowPut(String name, long value)
        throws ScriptException
    {
        // Writes to "prototype" are always refused, so the stored object cannot be swapped out
        // through a put.
        if(name == "prototype")
        {
            return false;
        }

        return super.allowPut(name, value);
    }
}
