/*
 * Sets the hour from the first argument, with optional minute, second and millisecond. The local
 * day is kept and the fields go through setLocalTime.
 */
package net.rim.interpreter;

class A9Closure38 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure38(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		time = DateBuiltins.localTime(time);

		// The checks go from the second argument to the fourth. With argCount 2, for example, the
		// second and millisecond come from the current local time.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.minFromTime(time);
		}
		if(argCount < 3)
		{
			thirdArg = DateBuiltins.secFromTime(time);
		}
		if(argCount < 4)
		{
			fourthArg = DateBuiltins.msFromTime(time);
		}

		setLocalTime(
			firstArg,
			secondArg,
			thirdArg,
			fourthArg,
			DateBuiltins.day(time));
	}
}
