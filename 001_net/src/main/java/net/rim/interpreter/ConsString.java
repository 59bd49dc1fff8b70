/*
 * Wraps a Java string as a script String object whose prototype is the current global's
 * stringPrototype. Its length and single characters by index are answered from the held string,
 * any other name is NOT_FOUND, and a put to length is refused.
 */
package net.rim.interpreter;

/**
 * A String object: the wrapper a string value is converted to. Its length and its characters
 * by index are read-only properties.
 */
class ConsString extends IndexedObject
{
    private String value;

    ConsString(String value)
    {
        super(NativeNames.STRING_CLASS, ScriptGlobal.current().stringPrototype);
        this.value = value;
    }

    String stringValue()
    {
        return value;
    }

    public long getOwnValue(String key)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        if (key == NativeNames.LENGTH)
            return ValueOps.fromInt(value.length());
        return ValueOps.NOT_FOUND;
    }

    public long getOwnIndexValue(long index)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        if (ValueOps.getTag(index) == ValueOps.TAG_NUMBER)
        {
            int i = ValueOps.getInt(index);
            // Index 1 of "abc" gives "b"; a negative index, one past the end, or an index that is
            // not a number falls to NOT_FOUND.
            if (i >= 0 && i < value.length())
                return ValueOps.fromString(value.substring(i, i + 1));
        }
        return ValueOps.NOT_FOUND;
    }

    public boolean allowPut(String key, long v) throws ScriptException
    {
        return key != NativeNames.LENGTH;
    }
}
