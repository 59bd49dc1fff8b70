/*
 * Reads and writes a short field of a Java object through reflection, so scripts can use the field
 * as a property.
 */
package net.rim.interpreter;

import java.lang.reflect.Field;

class ShortFieldSlot extends ObjectProperty
{
    ShortFieldSlot(Field field)
    {
        javaField = field;
    }

    protected long readValue(Object instance)
            throws IllegalAccessException, ScriptException
    {
        return ValueOps.box(javaField.getShort(instance));
    }

    protected void writeValue(Object instance, long value)
            throws IllegalAccessException, ScriptException
    {
        // Only the low 16 bits of the 32-bit value are kept, so 65537 is stored as 1.
        javaField.setShort(instance, (short) Conversions.toInt32(value));
    }
}
