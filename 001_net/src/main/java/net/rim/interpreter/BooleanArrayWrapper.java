/*
 * Exposes a Java boolean array to scripts as an indexed object: each write converts the script
 * value to boolean, and each read boxes the stored boolean back into a script value.
 */
package net.rim.interpreter;

class BooleanArrayWrapper extends TypedArrayBase
{
    BooleanArrayWrapper(boolean[] array)
            throws ScriptException
    {

        super(array, array.length);
    }

    BooleanArrayWrapper(int length)
            throws ScriptException
    {
        // A new boolean array starts with every element false.
        this(new boolean[length]);
    }

    public boolean setElement(long element, long value) throws ScriptException
    {
        ((boolean[]) wrapped)[toIndex(element, arrayLength)]
                = Conversions.toBoolean(value);
        return true;
    }

    public long getElement(long element)
            throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        return ValueOps.box(((boolean[]) wrapped)[toIndex(element, arrayLength)]);
    }
}
