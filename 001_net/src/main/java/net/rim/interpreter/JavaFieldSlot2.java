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
        field = f;
    }

    protected long readField(Object o)
        throws IllegalAccessException, ScriptException
    {
        // The Java long is converted to a script value, so very large values may lose precision.
        return ValueOps.fromLong(field.getLong(o));
    }

    protected void writeField(Object o, long value)
        throws IllegalAccessException, ScriptException
    {
        // The script value goes through double and is then truncated toward zero, e.g. 3.9 stores
        // 3.
        field.setLong(o, (long)Conversions.toDouble(value));
    }

}
