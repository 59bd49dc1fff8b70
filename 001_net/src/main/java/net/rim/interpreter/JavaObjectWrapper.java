/*
 * Wraps any Java object as a script object whose prototype is the current thread's global Object
 * prototype. wrap chooses a subclass from the object's runtime type: each primitive array type
 * gets its own wrapper, other object arrays keep their component class, and any other object gets
 * a general wrapper. The default value conversions use the wrapped object's toString, except that
 * a Number converts to its double value.
 */
package net.rim.interpreter;

public class JavaObjectWrapper extends IndexedObject
{
    protected Object wrapped;

    protected JavaObjectWrapper(Object obj)
            throws ScriptException
    {
        // current() throws unless a global is bound to the calling thread, so wrappers can only be
        // built on such a thread.
        super("JavaObject", ScriptGlobal.current().objectPrototype);
        wrapped = obj;
    }

    public static JavaObjectWrapper wrap(Object o)
            throws ScriptException
    {
        if (o instanceof boolean[])
        {
            return new BooleanArrayWrapper((boolean[]) o);
        }
        else if (o instanceof byte[])
        {
            return new ByteArrayObject((byte[]) o);
        }
        else if (o instanceof char[])
        {
            return new CharArrayObject((char[]) o);
        }
        else if (o instanceof short[])
        {
            return new NativeShortArray((short[]) o);
        }
        else if (o instanceof int[])
        {
            return new IntArrayWrapper((int[]) o);
        }
        else if (o instanceof float[])
        {
            return new NativeFloatArray((float[]) o);
        }
        else if (o instanceof long[])
        {
            return new LongArrayObject((long[]) o);
        }
        else if (o instanceof double[])
        {
            return new DoubleArrayObject((double[]) o);
        }
        else if (o instanceof Object[])
        {
            // For a String[] this is String.class.
            Class objClass = o.getClass().getComponentType();
            return new NativeObjectArray(objClass, (Object[]) o);
        }
        else
        {
            return new JavaObjectWrapper2(o);
        }
    }

    Object unwrap()
    {
        return wrapped;
    }

    public long getDefaultValue()
    {
        return defaultToString();
    }

    public long getDefaultNumber()
    {
        return wrapped instanceof Number ? ValueOps.fromDouble(((Number) wrapped).doubleValue()) : defaultToString();
    }

    public long defaultToString()
    {
        return ValueOps.box(wrapped.toString());
    }
}
