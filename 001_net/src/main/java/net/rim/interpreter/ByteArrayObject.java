package net.rim.interpreter;

/**
 * This object is the byte array typed array object.
 * Because there is no extra data in this object, it currently maps one-to-one with the byte array.
 */
class ByteArrayObject extends TypedArrayBase
{
    ByteArrayObject(byte[] a) throws ScriptException
    {
        super(a, a.length);
    }

    ByteArrayObject(int numBytes) throws ScriptException
    {
        this(new byte[numBytes]);
    }

    public boolean setElement(long index, long value) throws ScriptException
    {
        byte [] data = (byte[]) wrapped;
        // The value is converted to int and then cast, so only the low 8 bits are kept, e.g. 300
        // stores 44.
        data[toIndex(index, arrayLength)] = (byte)Conversions.toInt(value);
        return true;
    }

    public long getElement(long index)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        byte [] data = (byte[]) wrapped;
        // Bytes are signed, so a stored 200 reads back as -56.
        return ValueOps.valueOf(data[toIndex(index, arrayLength)]);
    }
}
