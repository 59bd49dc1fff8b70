/*
 * Sets the second and the optional millisecond on the unconverted time through setUtcTime. Hour,
 * minute and day are kept.
 */
package net.rim.interpreter;

class A9Closure35 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure35(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// With fewer than two arguments counted, the existing millisecond is reused.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.msFromTime(time);
		}

		setUtcTime(
			DateBuiltins.hourFromTime(time),
			DateBuiltins.minFromTime(time),
			firstArg,
			secondArg,
			DateBuiltins.day(time));
	}
}
