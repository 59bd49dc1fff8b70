/*
 * Reads and writes a float field of a Java object through reflection, so a script can use the
 * field as a property.
 */
package net.rim.interpreter;

import java.lang.reflect.Field;

class FloatFieldSlot extends ObjectProperty
{
    FloatFieldSlot(Field field)
    {
        javaField = field;
    }

    protected long readValue(Object instance)
            throws IllegalAccessException, ScriptException
    {
        return ValueOps.box(javaField.getFloat(instance));
    }

    protected void writeValue(Object instance, long value)
            throws IllegalAccessException, ScriptException
    {
        // Narrowing the script number to float may lose precision.
        javaField.setFloat(instance, (float) Conversions.toNumber(value));
    }
}
