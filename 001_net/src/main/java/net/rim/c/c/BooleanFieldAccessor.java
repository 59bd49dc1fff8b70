/*
 * Reads and writes a boolean field by reflection, converting with ah.a on read and af.b on write;
 * FieldAccessor picks it for type code 7.
 */
package net.rim.c.c;

import java.lang.reflect.Field;

class BooleanFieldAccessor extends FieldAccessor
{

	BooleanFieldAccessor(Field field)
	{
		A = field;
	}

	protected long if__7(Object instance)
			throws IllegalAccessException, ScriptException
	{
		return ah.a(A.getBoolean(instance));
	}

	protected void if__8(Object instance, long value)
			throws IllegalAccessException, ScriptException
	{
		A.setBoolean(instance, af.b(value));
	}

}
