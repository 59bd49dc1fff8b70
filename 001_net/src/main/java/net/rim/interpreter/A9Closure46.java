/*
 * Sets the year, optional month and optional day of the month on the unconverted time through
 * setUtcDate, keeping the time within the day.
 */
package net.rim.interpreter;

class A9Closure46 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure46(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// Missing trailing arguments are filled from the existing fields; with argCount 1 only the
		// year changes.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.monthFromTime(time);
		}
		if(argCount < 3)
		{
			thirdArg = DateBuiltins.dateFromTime(time);
		}

		setUtcDate(
			firstArg,
			secondArg,
			thirdArg,
			DateBuiltins.timeWithinDay(time));
	}
}
