/*
 * Exposes one reflected Java field as a script value. The factory picks a subclass from the code
 * net.rim.c.a.c.a gives the field's type, and each subclass supplies its own if__7 read and if__8
 * write conversion. The a overloads call these and turn IllegalAccessException into a
 * ScriptException naming z's class and A's field.
 */
package net.rim.c.c;

import java.lang.reflect.Field;

abstract class FieldAccessor extends p
{
	/**
	 * the reflected field behind this accessor
	 */
	protected Field A;
	/**
	 * class owning the field, used in error messages
	 */
	protected Class z;

	
	static FieldAccessor a(Class owner, Field f)
	{
		Class type = f.getType();
		switch (net.rim.c.a.c.a(type))
		{
		case 0:
			return new al(f);
		case 1:
			return new an(f);
		case 2:
			return new ax(f);
		case 3:
			return new k(f);
		case 4:
			return new IntFieldAccessor(f);
		case 5:
			return new bn(f);
		case 6:
			return new i(f);
		case 7:
			return new BooleanFieldAccessor(f);
		default:
			return new s(f);
		}
	}
	
	private ScriptException e()
	{
		return ScriptException.if__4(net.rim.c.a.d.a(60),
				z.getName(), A.getName());
	}

    long a(Object instance) throws ScriptException
	{
		try
        {
            return if__7(instance);
        }
        catch (IllegalAccessException ex)
        {
            throw e();
        }
	}

	boolean a(Object instance, long value) throws ScriptException
	{
		try
        {
            if__8(instance, value);
        }
        catch (IllegalAccessException ex)
        {
            throw e();
        }
		// A completed write always reports true; failures leave by exception.
		return true;
	}

    protected abstract long if__7(Object instance)
			throws IllegalAccessException, ScriptException;

	protected abstract void if__8(Object instance, long value)
			throws IllegalAccessException, ScriptException;

}
