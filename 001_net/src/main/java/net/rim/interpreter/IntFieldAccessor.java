package net.rim.interpreter;

import java.lang.reflect.Field;

/**
 * Script property backed by a Java int field through reflection.
 */
class IntFieldAccessor extends ObjectProperty
{
	IntFieldAccessor(Field f)
	{
		super();
		field = f;
	}

	protected long readField(Object instance)
		throws IllegalAccessException, ScriptException
	{
		return ValueOps.fromInt(field.getInt(instance));
	}

	protected void writeField(Object instance, long value)
		throws IllegalAccessException, ScriptException
	{
		// Values are converted with toInt32 before the write.
		field.setInt(instance, Conversions.toInt32(value));
	}
}
