/*
 * Sets the minute, optional second and optional millisecond on the unconverted time. The hour and
 * day are kept and the result goes through setUtcTime.
 */
package net.rim.interpreter;

class A9Closure37 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure37(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// Each missing trailing argument is filled from the existing field, so one argument
		// changes only the minute.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.secFromTime(time);
		}
		if(argCount < 3)
		{
			thirdArg = DateBuiltins.msFromTime(time);
		}

		setUtcTime(
			DateBuiltins.hourFromTime(time),
			firstArg,
			secondArg,
			thirdArg,
			DateBuiltins.day(time));
	}
}
