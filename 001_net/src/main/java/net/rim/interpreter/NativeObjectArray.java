package net.rim.interpreter;

/**
 * A Java array of objects (String[], Object[] ...): elements are converted to script values when
 * read and to the component type when written.
 */
class NativeObjectArray extends TypedArrayBase
{
    private Class componentType;

    NativeObjectArray(Class componentType, Object[] array) throws ScriptException
    {
        super(array, array.length);
        this.componentType = componentType;
    }

    long getElement(long index) throws ScriptException
    {
        Object o = ((Object[]) wrapped)[toIndex(index, arrayLength)];
        if (o == null)
            return ValueOps.NULL;
        // Only String elements become script strings; boxed numbers and booleans come back as
        // wrapped Java objects.
        if (o instanceof String)
            return ValueOps.fromString((String) o);
        return ValueOps.fromObject(JavaObjectWrapper.wrap(o));
    }

    /**
     * toJava passes a wrapped Java object through unchanged, so one not of the component class
     * makes the store throw ArrayStoreException.
     */
    public boolean setElement(long index, long value) throws ScriptException
    {
        ((Object[]) wrapped)[toIndex(index, arrayLength)] = OverloadMember.toJava(value, componentType);
        return true;
    }
}
