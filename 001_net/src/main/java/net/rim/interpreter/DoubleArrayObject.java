package net.rim.interpreter;

/**
 * This object is the double array typed array object.
 * Because there is no extra data in this object, it currently maps one-to-one with the double array.
 */
class DoubleArrayObject extends TypedArrayBase
{
    DoubleArrayObject(double[] a) throws ScriptException
    {
        super(a, a.length);
    }

    DoubleArrayObject(int nel) throws ScriptException
    {
        // A new array starts filled with 0.0.
        this(new double[nel]);
    }

    public boolean setElement(long index, long value) throws ScriptException
    {
        double [] data = (double[]) wrapped;
        // Numbers are stored as doubles exactly; toIndex maps the index against length.
        data[toIndex(index, arrayLength)] = Conversions.toNumber(value);
        return true;
    }

    public long getElement(long index)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        double [] data = (double[]) wrapped;
        // Values are read back without narrowing.
        return ValueOps.valueOf(data[toIndex(index, arrayLength)]);
    }
}
