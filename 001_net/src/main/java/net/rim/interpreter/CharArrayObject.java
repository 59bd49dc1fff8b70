package net.rim.interpreter;

/**
 * This object is the char array typed array object.
 * Because there is no extra data in this object, it currently maps one-to-one with the char array.
 */
class CharArrayObject extends TypedArrayBase
{
    CharArrayObject(char[] a) throws ScriptException
    {
        super(a, a.length);
    }

    CharArrayObject(int numChars) throws ScriptException
    {
        this(new char[numChars]);
    }

    public boolean setElement(long index, long value) throws ScriptException
    {
        // Numbers are narrowed to 16 bits, e.g. 65 stores 'A'.
        char theChar = (char)Conversions.toInt(value);
        // a one-character string is stored as that character
        if (ValueOps.getTag(value) == 5) {
            String s = ValueOps.stringValue(value);
            if (s.length() == 1)
                theChar = s.charAt(0);
        }
        char [] data = (char[]) wrapped;
        data[toIndex(index, arrayLength)] = theChar;
        return true;
    }

    public long getElement(long index)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        char [] data = (char[]) wrapped;
        // Elements come back as chars, not as numbers.
        return ValueOps.valueOf(data[toIndex(index, arrayLength)]);
    }
}
