/*
 * Sets the month from the first argument and, if given, the day of the month from the second. The
 * local year and time within the day are kept.
 */
package net.rim.interpreter;

class A9Closure42 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure42(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		time = DateBuiltins.localTime(time);

		// With fewer than two arguments counted, the current local day of the month is kept.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.dateFromTime(time);
		}

		setLocalDate(
			DateBuiltins.yearFromTime(time),
			firstArg,
			secondArg,
			DateBuiltins.timeWithinDay(time));
	}
}
