/*
 * Sets the month and optional day of the month on the unconverted time through setUtcDate. Year
 * and time within the day are kept.
 */
package net.rim.interpreter;

class A9Closure43 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure43(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// With fewer than two arguments counted, the existing day of the month is reused.
		if(argCount < 2)
		{
			secondArg = DateBuiltins.dateFromTime(time);
		}

		setUtcDate(
			DateBuiltins.yearFromTime(time),
			firstArg,
			secondArg,
			DateBuiltins.timeWithinDay(time));
	}
}
