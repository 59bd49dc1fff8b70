/*
 * Script array backed by a plain long[], passed with its length to bj.
 */
package net.rim.c.c;

class LongArray extends bj {
    LongArray(final long[] array) throws a7 {
        super(array, array.length);
    }

    LongArray(final int length) throws a7 {
        this(new long[length]);
    }

    public boolean else__4(final long index, final long elementArg) throws a7 {
        long element;
        // When ah.else_ gives 0, the low 32 bits are kept as a signed int. Other values are turned
        // into a double by af.e and truncated toward zero, e.g. 3.9 is stored as 3.
        if (ah.else_(elementArg) == 0) {
            element = (int)elementArg;
        } else {
            final double tmp = af.e(elementArg);
            element = (long)tmp;
        }
        ((long[]) bz)[bj.if__7(index, bA)] = element;
        return true;
    }

    public long z(final long index) throws a7, y, m {
        return ah.long_(((long[]) bz)[bj.if__7(index, bA)]);
    }
}
