/*
 * Sets the minute from the first argument, with optional second and millisecond. Any fields not
 * given are taken from the local time, and the result goes through setLocalTime.
 */
package net.rim.interpreter;

class A9Closure36 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure36(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		time = DateBuiltins.localTime(time);

		// Each missing trailing argument falls back to the current local field, so a single
		// argument changes only the minute.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.secFromTime(time);
		}
		if(argCount < 3)
		{
			thirdArg = DateBuiltins.msFromTime(time);
		}

		setLocalTime(
			DateBuiltins.hourFromTime(time),
			firstArg,
			secondArg,
			thirdArg,
			DateBuiltins.day(time));
	}
}
