/*
 * Script function that holds a fixed prototype. Reads of "prototype" return it, h gives 1 for that
 * name and 2 for every other, and writes to it are refused with false while other names go to ba.
 * Names are compared by reference with the literal "prototype".
 */
package net.rim.c.c;

public abstract class PrototypeObject extends ba
{
	/**
	 * the objects prototype
	 */
	private p prototypeValue;

	public PrototypeObject(final String className, final p prototype)
	{
		this(className, prototype, 1);
	}
	
	PrototypeObject(final String className, final p prototype,
			final int length)
	{
		super(className, className, length, true);
		prototypeValue = prototype;
	}
	

	public long g(final String name) throws ScriptException,
			m, y
	{
		if (name == "prototype")
		{
			return ah.a(prototypeValue);
		}
		else
		{
			return super.g(name);
		}
	}

	public int h(final String name)
	{
		if (name == "prototype")
		{
			return 1;
		}
		else
		{
			return 2;
		}
	}

	public boolean byte__4(final String name, final long value)
			throws ScriptException
	{
		if (name == "prototype")
		{
			return false;
		}
		else
		{
			return super.byte__4(name, value);
		}
	}
}
