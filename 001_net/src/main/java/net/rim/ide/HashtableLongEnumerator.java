/*
 * Enumerates the long values of a table whose slots are live only where occupied holds neither
 * null nor the empty marker; occupied must be at least as long as table. advance moves to the next
 * live slot without consuming it, so hasMoreElements can be called repeatedly. nextElement returns
 * that slot and steps past it, and reset lets the enumerator be reused.
 */
package net.rim.ide;

import java.util.NoSuchElementException;

final class HashtableLongEnumerator
    implements LongEnumeration {
    private long[] table;
    private Object[] occupied;
    private Object emptyValue;
    private int position;

    HashtableLongEnumerator(long[] table, Object[] occupied, Object empty) {
        reset(table, occupied, empty);
    }

    void reset(long[] table, Object[] occupied, Object empty) {
        this.table = table;
        this.occupied = occupied;
        emptyValue = empty;
        position = 0;
    }

    boolean advance() {
        int i = position;
        int len = table.length;
        for (; i < len; ++i) {
            if (occupied[i] != null && occupied[i] != emptyValue) {
                position = i;
                return true;
            }
        }
        position = i;
        return false;
    }

    public boolean hasMoreElements() {
        return advance();
    }

    public long nextElement() {
        if (advance())
            return table[position++];
        throw new NoSuchElementException("EnumeratorExtra");
    }
}
