package net.rim.interpreter;

/**
 * This class uses a long[] to store the data in a Typed Array.
 */
class LongArrayObject extends TypedArrayBase {

    LongArrayObject(long[] values) throws ScriptException {
        super(values, values.length);
    }

    LongArrayObject(int size) throws ScriptException {
        this(new long[size]);
    }

    /**
     * Ints are sign-extended; other values are converted to a number and truncated toward zero by
     * the cast, e.g. 3.9 stores 3 and NaN stores 0.
     */
    public boolean setElement(long index, long value) throws ScriptException {
        long valueI;
        if (ValueOps.getType(value) == 0) {
            valueI = (long) (int) value;
        } else {
            valueI = (long) Conversions.toNumber(value);
        }
        (((long[]) wrapped)[toIndex(index, arrayLength)]) = valueI;
        return true;
    }

    /**
     * Return the value of the element with given index.
     */
    public long getElement(long index) throws ScriptException, ErrorSignal, ThrownValueSignal {
        return ValueOps.fromLong(((long[]) wrapped)[toIndex(index, arrayLength)]);
    }
}
