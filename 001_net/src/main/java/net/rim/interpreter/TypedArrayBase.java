package net.rim.interpreter;

import java.util.Vector;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * The base of the wrappers of Java arrays (int[], byte[], Object[] ...): script code reads and
 * writes their elements by index and reads their length. Each subclass converts the elements of
 * its array type.
 */
abstract class TypedArrayBase extends JavaObjectWrapper
{
    /**
     * Fixed at construction; only indexes 0..arrayLength-1 are listed as keys.
     */
    protected int arrayLength;

    TypedArrayBase(Object array, int length) throws ScriptException
    {
        super(array);
        this.arrayLength = length;
    }

    abstract long getElement(long index) throws ScriptException, ErrorSignal, ThrownValueSignal;

    public abstract boolean setElement(long index, long value) throws ScriptException;

    static int toIndex(long value) throws ScriptException
    {
        // With no upper bound, a bad value is reported as an invalid length rather than a
        // RangeError.
        return toIndex(value, Integer.MAX_VALUE);
    }

    /** The element index the value names; an error if it is not an index below max. */
    static int toIndex(long value, int max) throws ScriptException
    {
        long index;
        if (ValueOps.getTag(value) == ValueOps.TAG_STRING)
            index = stringToIndex(ValueOps.getString(value));
        else
            index = valueToIndex(value);
        // -1 marks a value that is not an index. Indexes at or above max are rejected, so max 10
        // allows 0..9.
        if (index == -1L || index >= max)
        {
            if (max == Integer.MAX_VALUE)
                throw ScriptException.invalidLength(Conversions.toDisplayString(value, false));
            throw ScriptException.newRangeErrorWithParm(MessageLookup.lookupMessage(32), Long.toString(index));
        }
        return (int) index;
    }

    public long getOwnValue(String s)
    {
        // Compared by identity, so only the same String instance as NativeNames.LENGTH matches.
        if (s == NativeNames.LENGTH)
            return ValueOps.fromInt(arrayLength);
        return ValueOps.NOT_FOUND;
    }

    public long getOwnIndexValue(long index)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        return getElement(index);
    }

    public boolean putElement(long index, long value) throws ScriptException
    {
        return setElement(index, value);
    }

    /**
     * Named properties cannot be added; element writes go through putElement.
     */
    public boolean allowPut(String s, long value)
    {
        return false;
    }

    void collectKeys(Vector v, boolean showHidden)
    {
        for (int i = 0; i < arrayLength; i++)
            v.addElement(RuntimeHelper.intern(Integer.toString(i)));
    }
}
