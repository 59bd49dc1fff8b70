package net.rim.interpreter;

import java.lang.reflect.Field;

/**
 * Script property backed by a Java boolean field through reflection.
 */
class BooleanFieldAccessor extends ObjectProperty
{
	BooleanFieldAccessor(Field f)
	{
		super();
		field = f;
	}

	protected long readField(Object instance)
		throws IllegalAccessException, ScriptException
	{
		return ValueOps.fromBoolean(field.getBoolean(instance));
	}

	protected void writeField(Object instance, long value)
		throws IllegalAccessException, ScriptException
	{
		// Any script value is coerced to boolean before the write.
		field.setBoolean(instance, Conversions.toBoolean(value));
	}
}
