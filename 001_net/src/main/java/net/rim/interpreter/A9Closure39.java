/*
 * Sets the hour, optional minute, second and millisecond on the unconverted time through
 * setUtcTime. The day is kept.
 */
package net.rim.interpreter;

class A9Closure39 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure39(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// Missing trailing arguments are filled from the existing fields; with argCount 1 only the
		// hour changes.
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

		setUtcTime(
			firstArg,
			secondArg,
			thirdArg,
			fourthArg,
			DateBuiltins.day(time));
	}
}
