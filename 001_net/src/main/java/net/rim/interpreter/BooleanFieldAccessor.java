/*
 * readValue reads the boolean from the given instance through the inherited javaField and wraps it
 * with ValueOps.fromBoolean. writeValue stores Conversions.toBoolean of the script value, so any
 * value is coerced rather than rejected. Reflection access failures propagate as
 * IllegalAccessException.
 */
package net.rim.interpreter;

import java.lang.reflect.Field;

/**
 * Script property backed by a Java boolean javaField through reflection.
 */
class BooleanFieldAccessor extends ObjectProperty
{
	BooleanFieldAccessor(Field f)
	{
		super();
		javaField = f;
	}

	protected long readValue(Object instance)
		throws IllegalAccessException, ScriptException
	{
		return ValueOps.fromBoolean(javaField.getBoolean(instance));
	}

	protected void writeValue(Object instance, long value)
		throws IllegalAccessException, ScriptException
	{
		javaField.setBoolean(instance, Conversions.toBoolean(value));
	}
}
