/*
 * readValue reads the int through the inherited javaField and wraps it with ValueOps.fromInt.
 * writeValue coerces any script value with Conversions.toInt32 before setInt. Reflection access
 * failures propagate as IllegalAccessException.
 */
package net.rim.interpreter;

import java.lang.reflect.Field;

/**
 * Script property backed by a Java int javaField through reflection.
 */
class IntFieldAccessor extends ObjectProperty
{
	IntFieldAccessor(Field f)
	{
		super();
		javaField = f;
	}

	protected long readValue(Object instance)
		throws IllegalAccessException, ScriptException
	{
		return ValueOps.fromInt(javaField.getInt(instance));
	}

	protected void writeValue(Object instance, long value)
		throws IllegalAccessException, ScriptException
	{
		javaField.setInt(instance, Conversions.toInt32(value));
	}
}
