/*
 * Reads and writes an int field by reflection, converting with ah.if_ on read and af.c on write;
 * FieldAccessor picks it for type code 4.
 */
package net.rim.c.c;

import java.lang.reflect.Field;

class IntFieldAccessor extends FieldAccessor
{
	
	IntFieldAccessor(Field field)
	{
		A = field;
	}

	protected long if__7(Object instance)
			throws IllegalAccessException, ScriptException
	{
		return ah.if_(A.getInt(instance));
	}

	protected void if__8(Object instance, long value)
			throws IllegalAccessException, ScriptException
	{
		A.setInt(instance, af.c(value));
	}

}
