package net.rim.interpreter;

import java.lang.reflect.Field;

/**
 * This object can be used to
 * map name-object relationships for object java fields which are longs.
 */
class JavaFieldSlot2
    extends ObjectProperty
{

    JavaFieldSlot2(Field f)
    {
        javaField = f;
    }

    protected long readValue(Object o)
        throws IllegalAccessException, ScriptException
    {
        // The Java long is converted to a script value, so very large values may lose precision.
        return ValueOps.fromLong(javaField.getLong(o));
    }

    protected void writeValue(Object o, long value)
        throws IllegalAccessException, ScriptException
    {
        // The script value goes through double and is then truncated toward zero, e.g. 3.9 stores
        // 3.
        javaField.setLong(o, (long)Conversions.toDouble(value));
    }

}
