/*
 * Sets the year from the first argument, with optional month and day of the month. Missing fields
 * come from local time, and the result goes through setLocalDate.
 */
package net.rim.interpreter;

class A9Closure44 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure44(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		time = DateBuiltins.localTime(time);

		// Missing trailing arguments fall back to local fields; with argCount 1 only the year
		// changes.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.monthFromTime(time);
		}
		if(argCount < 3)
		{
			thirdArg = DateBuiltins.dateFromTime(time);
		}

		setLocalDate(
			firstArg,
			secondArg,
			thirdArg,
			DateBuiltins.timeWithinDay(time));
	}
}
