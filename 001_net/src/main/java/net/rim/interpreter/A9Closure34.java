/*
 * Sets the second from the first argument and, if given, the millisecond from the second. The
 * local hour, minute and day are kept.
 */
package net.rim.interpreter;

class A9Closure34 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure34(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		time = DateBuiltins.localTime(time);

		// With fewer than two arguments counted, the current local millisecond is kept.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.msFromTime(time);
		}

		setLocalTime(
			DateBuiltins.hourFromTime(time),
			DateBuiltins.minFromTime(time),
			firstArg,
			secondArg,
			DateBuiltins.day(time));
	}
}
