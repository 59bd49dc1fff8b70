/*
 * Reads and writes the reflected field A on a given object, turning the field's Java object into a
 * long through n.do__8 and ah.a on reads. Writes go the other way through ah.do_ and n.F().
 */
package net.rim.c.c;

import java.lang.reflect.Field;

class FieldSlot extends ac {
    FieldSlot(final Field field) {
        A = field;
    }

    protected long if__7(final Object thisArg) throws
        IllegalAccessException, a7 {
        final Object value = A.get(thisArg);
        // A null field is returned as ah.g_2, and if__8 turns ah.g_2 back into null, so null
        // survives a read followed by a write.
        if (value == null) {
            return ah.g_2;
        }
        return ah.a(n.do__8(value));
    }

    protected void if__8(final Object thisArg, final long valueArg)
        throws IllegalAccessException, a7 {

        final Object value;
        if (valueArg == ah.g_2) {
            value = null;
        } else {
            final p valueObj = ah.do_(valueArg);
            // Any other value must come back from ah.do_ as an n, whose F() result is stored;
            // otherwise a7 is thrown before the field is touched.
            if (valueObj == null
             || !(valueObj instanceof n)) {
                throw a7.a(
                    net.rim.c.a.d.a(40)); 
            }
            value = ((n)valueObj).F();
        }
        A.set(thisArg, value);
    }
}
