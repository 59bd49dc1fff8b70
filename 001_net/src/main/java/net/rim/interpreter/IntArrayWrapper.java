/*
 * Exposes a Java int array to scripts as an indexed object: writes convert the script value with
 * toInt32, and reads box the stored int back into a script value.
 */
package net.rim.interpreter;

class IntArrayWrapper extends TypedArrayBase
{
    IntArrayWrapper(int[] array)
            throws ScriptException
    {
        super(array, array.length);
    }

    IntArrayWrapper(int length)
            throws ScriptException
    {
        // A new int array starts with every element 0.
        this(new int[length]);
    }

    public boolean setElement(long element, long value) throws ScriptException
    {
        ((int[]) wrapped)[toIndex(element, arrayLength)]
                = Conversions.toInt32(value);
        return true;
    }

    public long getElement(long element)
            throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        return ValueOps.box(((int[]) wrapped)[toIndex(element, arrayLength)]);
    }
}
